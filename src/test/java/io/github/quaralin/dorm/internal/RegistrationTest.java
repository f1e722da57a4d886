/*
 * Checks the rules EntityInspector applies to a class and that EntityRegistry refuses new classes
 * once a DORM exists. Each nested class breaks one rule. A class without @Entity must give
 * IllegalArgumentException, and an entity of invalid shape must give IllegalStateException.
 */
package io.github.quaralin.dorm.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import io.github.quaralin.dorm.annotation.Entity;
import io.github.quaralin.dorm.annotation.Id;
import io.github.quaralin.dorm.annotation.Name;
import io.github.quaralin.dorm.annotation.OnSave;

import org.junit.Test;

public class RegistrationTest {
    static class NotAnEntity {
        @Id
        Long id;
    }

    @Entity
    static class NoDefaultConstructor {
        @Id
        Long id;

        NoDefaultConstructor(final Long id) {
            this.id = id;
        }
    }

    @Entity
    static class IntId {
        @Id
        Integer id;
    }

    @Entity
    static class LongName {
        @Name
        Long name;
    }

    @Entity
    static class TwoIds {
        @Id
        Long id;
        @Id
        Long other;
    }

    @Entity
    static class IdAndName {
        @Id
        Long id;
        @Name
        String name;
    }

    @Entity
    static class NoIdentity {
        String value;
    }

    @Entity
    static class TwoOnSave {
        @Id
        Long id;

        @OnSave
        void one() {
        }

        @OnSave
        void two() {
        }
    }

    @Entity
    static class Late {
        @Id
        Long id;
    }

    @Test
    public void kindDefaultsToSimpleNameOrEntityValue() {
        // Without a value the kind is the simple class name, and @Entity("TagKind") replaces it.
        assertEquals("Item", EntityInspector.inspect(Fixture.Item.class).getEntityName());
        assertEquals("TagKind", EntityInspector.inspect(Fixture.Tag.class).getEntityName());
    }

    @Test
    public void invalidClassesAreRejected() {
        assertThrows(IllegalArgumentException.class, () -> EntityInspector.inspect(NotAnEntity.class));
        for (final Class<?> clazz : new Class<?>[]{NoDefaultConstructor.class, IntId.class, LongName.class, TwoIds.class, IdAndName.class, NoIdentity.class, TwoOnSave.class}) {
            // The class name serves as the assertion message, so a failure shows which class was
            // wrongly accepted.
            assertThrows(clazz.getSimpleName(), IllegalStateException.class, () -> EntityInspector.inspect(clazz));
        }
    }

    @Test
    public void registrationAfterCreateIsRefused() {
        // Reading Fixture.dorm runs the Fixture static block, so the registry is already frozen
        // when Late tries to register.
        assertNotNull(Fixture.dorm);
        assertThrows(IllegalStateException.class, () -> EntityRegistry.register(Late.class));
    }
}
