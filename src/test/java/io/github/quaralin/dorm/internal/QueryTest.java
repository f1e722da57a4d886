package io.github.quaralin.dorm.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.cloud.datastore.StructuredQuery.OrderBy;
import com.google.cloud.datastore.StructuredQuery.PropertyFilter;
import io.github.quaralin.dorm.internal.Fixture.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queries run over Item entities whose titles start with "q", ranked 1 to 5.
 */
public class QueryTest {
    private static final DORM dorm = Fixture.dorm;

    @BeforeClass
    public static void store() {
        for (int rank = 1; rank <= 5; rank++) {
            final Item item = new Item();
            item.title = "q" + rank;
            item.rank = rank;
            dorm.save(item);
        }
    }

    private static QueryInfo<Item> ranked() {
        // The two label bounds select titles from "q" up to but not including "r". No other test
        // stores such a title, so exactly ranks 1 to 5 match, ordered by the indexed rank.
        return dorm.query(Item.class).setFilters(PropertyFilter.ge("label", "q"), PropertyFilter.lt("label", "r")).setOrderBy(OrderBy.asc("rank"));
    }

    private static List<Integer> ranks(final List<Item> items) {
        return items.stream().map(item -> item.rank).collect(Collectors.toList());
    }

    @Test
    public void filtersAreAndedAndOrdered() {
        assertEquals(List.of(1, 2, 3, 4, 5), ranks(ranked().listAll()));
        // Descending order comes first, then limit 3 keeps ranks 5, 4 and 3.
        assertEquals(List.of(5, 4, 3), ranks(ranked().setOrderBy(OrderBy.desc("rank")).setLimit(3).listAll()));
        // Offset 2 skips ranks 1 and 2, and limit 2 then keeps ranks 3 and 4.
        assertEquals(List.of(3, 4), ranks(ranked().setOffset(2).setLimit(2).listAll()));
        assertEquals(List.of(2), ranks(dorm.query(Item.class).setFilters(List.of(PropertyFilter.eq("label", "q2"))).listAll()));
        // The list repeats the label bounds and adds rank > 1 and rank <= 3, which leaves ranks 2
        // and 3.
        assertEquals(List.of(2, 3), ranks(ranked().setFilters(List.of(PropertyFilter.ge("label", "q"), PropertyFilter.lt("label", "r"), PropertyFilter.gt("rank", 1), PropertyFilter.le("rank", 3))).listAll()));
    }

    @Test
    public void onlyIndexedFieldsMatchFilters() {
        assertTrue(dorm.query(Item.class).setFilters(PropertyFilter.eq("label", "q1")).hasResults());
        // note is stored unindexed, so the filter matches nothing even though q1's note is exactly
        // "saved q1".
        assertFalse(dorm.query(Item.class).setFilters(PropertyFilter.eq("note", "saved q1")).hasResults());
    }

    @Test
    public void namespaceSeparatesEntities() {
        // The items were saved with no namespace, which the query names as the empty string;
        // "other" sees none of them.
        assertTrue(ranked().setNamespace("").hasResults());
        assertFalse(ranked().setNamespace("other").hasResults());
    }

    @Test
    public void firstResults() {
        assertEquals("q1", ranked().getFirst().title);
        assertEquals("q1", ranked().getFirstQuick().title);
        final QueryInfo<Item> empty = dorm.query(Item.class).setFilters(PropertyFilter.eq("label", "none"));
        assertNull(empty.getFirst());
        assertNull(empty.getFirstQuick());
        assertFalse(empty.hasResults());
    }

    @Test
    public void cursorResumesWithoutRepeats() {
        final QueryResultIterator<Item> firstPage = ranked().iterator();
        final List<Integer> seen = new ArrayList<>(List.of(firstPage.next().rank, firstPage.next().rank));
        // The cursor after the second result starts the next query at rank 3, so the two
        // iterations together list each rank exactly once.
        final QueryResultIterator<Item> rest = ranked().setStartCursor(firstPage.getCursorAfter()).iterator();
        while (rest.hasNext()) {
            seen.add(rest.next().rank);
        }
        assertEquals(List.of(1, 2, 3, 4, 5), seen);
        // Used as an end cursor, the same position stops the query after rank 2.
        assertEquals(List.of(1, 2), ranks(ranked().setEndCursor(firstPage.getCursorAfter()).listAll()));
    }
}
