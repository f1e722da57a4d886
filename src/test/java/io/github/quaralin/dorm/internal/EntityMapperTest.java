/*
 * Checks the EntityMapper that DORM uses to turn registered objects into Datastore entities and
 * back, without calling the server. The tests cover every field type on Item, the @Column rename,
 * which properties stay indexed, how an id or a name moves into and out of the key, and the
 * failures for a missing identity or an unsupported field type.
 */
package io.github.quaralin.dorm.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.cloud.datastore.Blob;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.FullEntity;
import com.google.cloud.datastore.IncompleteKey;
import com.google.cloud.datastore.Key;
import com.google.cloud.datastore.ValueType;
import io.github.quaralin.dorm.internal.Fixture.Item;
import io.github.quaralin.dorm.internal.Fixture.Tag;
import io.github.quaralin.dorm.internal.Fixture.Unsupported;

import java.util.Date;
import org.junit.Test;

public class EntityMapperTest {
    /**
     * The mapper comes from the shared DORM so that it already knows the Fixture classes.
     */
    private final EntityMapper mapper = Fixture.dorm.getEntityMapper();

    @Test
    public void roundTripKeepsEveryTypeColumnNamesAndIndexes() {
        final Item item = new Item();
        item.id = 7L;
        item.title = "first";
        item.rank = 3;
        item.count = 4;
        item.big = 5L;
        item.ratio = 0.5;
        item.flag = true;
        item.flagBox = false;
        // The date carries milliseconds, so the round trip must keep precision below one second.
        item.when = new Date(1234567890123L);
        item.blob = Blob.copyFrom(new byte[]{1, 2});
        item.bytes = new byte[]{3, 4};

        final Entity entity = mapper.toDatastoreEntity(item);
        assertEquals(7L, entity.getKey().getId().longValue());
        assertEquals("first", entity.getString("label"));
        // Once @Column renames a field, its own name is not written, and the id is kept only in
        // the key, never as a property.
        assertFalse(entity.contains("title"));
        assertFalse(entity.contains("id"));
        assertFalse(entity.getValue("label").excludeFromIndexes());
        // note has no @Index, so it is stored excluded from indexes, while label stays indexed.
        assertTrue(entity.getValue("note").excludeFromIndexes());
        // A null boxed field is still written, as an explicit NULL value rather than a missing
        // property.
        assertEquals(ValueType.NULL, entity.getValue("bigBox").getType());

        final Item back = mapper.toInternalEntity(Item.class, entity);
        assertEquals(7L, back.id.longValue());
        assertEquals("first", back.title);
        // note is null because mapping alone never ran the @OnSave hook; only DORM's save runs it.
        assertNull(back.note);
        assertEquals(3, back.rank);
        assertEquals(4, back.count.intValue());
        assertEquals(5L, back.big);
        assertNull(back.bigBox);
        assertEquals(0.5, back.ratio, 0);
        assertNull(back.ratioBox);
        assertTrue(back.flag);
        assertEquals(false, back.flagBox);
        assertEquals(item.when, back.when);
        assertEquals(item.blob, back.blob);
        assertArrayEquals(item.bytes, back.bytes);
    }

    @Test
    public void nameIdentityComesBackFromTheKey() {
        final Tag tag = new Tag();
        tag.name = "red";
        final Entity entity = mapper.toDatastoreEntity(tag);
        assertEquals("TagKind", entity.getKey().getKind());
        assertEquals("red", mapper.<Tag>toInternalEntity(Tag.class, entity).name);
    }

    @Test
    public void unsupportedTypeAndMissingIdentityFail() {
        final Unsupported unsupported = new Unsupported();
        unsupported.id = 1L;
        // float is not a mapped type, so Unsupported fails even though its id is valid.
        assertThrows(UnsupportedOperationException.class, () -> mapper.toDatastoreEntity(unsupported));
        // A null id or a null name leaves no complete key, and toDatastoreEntity rejects that with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> mapper.toDatastoreEntity(new Item()));
        assertThrows(IllegalArgumentException.class, () -> mapper.toDatastoreEntity(new Tag()));
    }

    @Test
    public void fullEntityWithoutKeyGetsIncompleteKeyOfItsKind() {
        // With a null key the mapper builds an incomplete key, which carries the kind but no id or
        // name.
        final FullEntity<? extends IncompleteKey> entity = mapper.toDatastoreFullEntity(null, new Item());
        assertEquals("Item", entity.getKey().getKind());
        // Key is the complete subtype, so an incomplete key is not an instance of it.
        assertFalse(entity.getKey() instanceof Key);
    }
}
