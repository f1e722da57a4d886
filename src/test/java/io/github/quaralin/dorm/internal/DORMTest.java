/*
 * Runs save, load and delete against the in-memory server through the shared Fixture DORM. Item
 * has a numeric id and Tag has a string name. The tests check the identity rules: a null id is
 * allocated and written back into the object, a preset id must already be stored, saving by name
 * replaces any entity with that name, and a missing identity makes save or delete fail.
 */
package io.github.quaralin.dorm.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.cloud.datastore.DatastoreException;
import io.github.quaralin.dorm.internal.Fixture.Item;
import io.github.quaralin.dorm.internal.Fixture.Tag;

import java.util.List;
import org.junit.Test;

public class DORMTest {
    /**
     * Every test class shares this one DORM and store, so tests depend on fresh ids or on names
     * that no other test uses.
     */
    private final DORM dorm = Fixture.dorm;

    private static Item item(final String title) {
        final Item item = new Item();
        item.title = title;
        return item;
    }

    private static Tag tag(final String name, final String color) {
        final Tag tag = new Tag();
        tag.name = name;
        tag.color = color;
        return tag;
    }

    @Test
    public void saveAllocatesIdThenUpdates() {
        final Item item = item("new");
        assertNull(item.id);
        // The value that save returns carries the new id, and that id must equal the one written
        // into item.id.
        final long id = dorm.save(item).getId();
        assertEquals(id, item.id.longValue());
        assertEquals("new", dorm.load(Item.class, id).title);

        item.title = "changed";
        dorm.save(item);
        assertEquals("changed", dorm.load(Item.class, id).title);

        final Item neverStored = item("ghost");
        neverStored.id = id + 1000;
        // The server only fails an update when its key is absent, so a preset id that was never
        // stored is written as an update and surfaces as a DatastoreException.
        assertThrows(DatastoreException.class, () -> dorm.save(neverStored));
    }

    @Test
    public void onSaveRunsBeforeTheWrite() {
        final Item item = item("hooked");
        dorm.save(item);
        // The @OnSave hook copies title into note before the write, so the stored note reads
        // "saved hooked".
        assertEquals("saved hooked", dorm.load(Item.class, item.id).note);
    }

    @Test
    public void nameIdentityUpsertsAndNeedsAName() {
        dorm.save(tag("upsert", "red"));
        dorm.save(tag("upsert", "blue"));
        assertEquals("blue", dorm.load(Tag.class, "upsert").color);
        // A Tag with a null name gives no key, so save refuses it with IllegalStateException
        // rather than storing it.
        assertThrows(IllegalStateException.class, () -> dorm.save(new Tag()));
    }

    @Test
    public void saveCollectionAndVarargs() {
        final Item a = item("a");
        final Item b = item("b");
        dorm.save(List.of(a, b));
        dorm.save(tag("va1", "x"), tag("va2", "y"));
        assertEquals("a", dorm.load(Item.class, a.id).title);
        assertEquals("b", dorm.load(Item.class, b.id).title);
        assertEquals("y", dorm.load(Tag.class, "va2").color);
    }

    @Test
    public void loadMissingKeysGivesNull() {
        assertNull(dorm.load(Item.class, 987654321L));
        assertNull(dorm.load(Tag.class, "nothing"));
    }

    @Test
    public void deleteByIdNameAndCollection() {
        final Item a = item("del-a");
        final Item b = item("del-b");
        final Tag tag = tag("del", "red");
        dorm.save(a, b);
        dorm.save(tag);
        assertNotNull(dorm.load(Tag.class, "del"));

        dorm.delete(tag);
        dorm.delete(List.of(a, b));
        assertNull(dorm.load(Tag.class, "del"));
        assertNull(dorm.load(Item.class, a.id));
        assertNull(dorm.load(Item.class, b.id));

        // Delete without an identity throws IllegalArgumentException, which differs from the
        // IllegalStateException thrown when saving a nameless Tag.
        assertThrows(IllegalArgumentException.class, () -> dorm.delete(new Item()));
        assertThrows(IllegalArgumentException.class, () -> dorm.delete(new Tag()));
    }
}
