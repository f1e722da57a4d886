/*
 * Reflects over one @Entity class and builds its EntityClassMetaData. It requires a no-arg
 * constructor and splits the class's own non-static fields into one @Id Long or one @Name String
 * identity plus the fields to persist. It also finds at most one @OnSave method. Fields and that
 * method are made accessible so later reflective reads, writes and calls work on private members.
 * Each rule it enforces fails with an exception instead of being skipped.
 */
package io.github.quaralin.dorm.internal;

import io.github.quaralin.dorm.annotation.Entity;
import io.github.quaralin.dorm.annotation.Id;
import io.github.quaralin.dorm.annotation.Name;
import io.github.quaralin.dorm.annotation.OnSave;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EntityInspector {
    private static final Logger log = LoggerFactory.getLogger(EntityInspector.class);

    public static EntityClassMetaData inspect(final Class<?> clazz) {
        // Because @Entity is @Inherited, a subclass of an annotated class also passes this check.
        final Entity entityAnnotation = clazz.getAnnotation(Entity.class);
        if (entityAnnotation == null) {
            throw new IllegalArgumentException("Trying to register " + clazz + " that's not marked with " + Entity.class.getName() + " annotation");
        }

        try {
            // Only presence is checked here; EntityMapper.toInternalEntity later creates objects
            // through this constructor.
            clazz.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Entity " + clazz + " should have no-arg constructor");
        }

        // getDeclaredFields returns only this class's own fields, so superclass fields are neither
        // persisted nor usable as identity.
        final Field[] declaredFields = clazz.getDeclaredFields();

        Field idField = null;
        Field nameField = null;

        final List<FieldMetaData> fields = new ArrayList<FieldMetaData>();

        for (final Field field : declaredFields) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }

            final Name nameAnnotation = field.getAnnotation(Name.class);
            final Id idAnnotation = field.getAnnotation(Id.class);

            // A field carrying both @Id and @Name is treated as the id only, because @Id is tested
            // first.
            if (idAnnotation != null) {
                final Class<?> type = field.getType();
                // The type must be exactly Long; a primitive long fails, and DORM.save relies on a
                // null id to mean not yet stored.
                if (type != Long.class) {
                    throw new IllegalStateException("Id type of entity " + clazz + " should either be of class " + Long.class);
                }

                if (idField != null) {
                    throw new IllegalStateException("Id field for class " + clazz + " already registered: " + idField + ". Trying to override it with " + field);
                }

                field.setAccessible(true);
                idField = field;
            } else if(nameAnnotation != null){
                final Class<?> type = field.getType();
                if (type != String.class) {
                    throw new IllegalStateException("Name type of entity " + clazz + " should be of class " + String.class);
                }

                if (nameField != null) {
                    throw new IllegalStateException("Name field for class " + clazz + " already registered: " + nameField + ". Trying to override it with " + field);
                }

                field.setAccessible(true);
                nameField = field;
            } else {
                field.setAccessible(true);
                fields.add(new FieldMetaData(field));
            }
        }

        if(idField != null && nameField != null){
            throw new IllegalStateException("Either @Id or @Name should be used. They can't be used at the same time.");
        }

        Method onSaveMethod = null;



        // Only methods declared on this class are searched; DORM.save later invokes the one found
        // with no arguments.
        for (final Method method : clazz.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            final OnSave onSaveAnnotation = method.getAnnotation(OnSave.class);
            if (onSaveAnnotation != null) {
                if (onSaveMethod != null) {
                    throw new IllegalStateException("On Save Method for class " + clazz + " already registered: " + onSaveMethod + ". Trying to override it with " + method);
                }

                method.setAccessible(true);
                onSaveMethod = method;
            }
        }

        if (idField == null && nameField == null) {
            throw new IllegalStateException("Entity " + clazz + " has no id/name fields in it");
        }

        // Example: @Entity on class User gives kind User, while @Entity("people") gives kind
        // people.
        final String entityName = entityAnnotation.value().isEmpty() ? clazz.getSimpleName() : entityAnnotation.value();

        log.debug("Introspection result of entity {}. Id field: {}. Name field: {}", clazz, idField != null ? idField.getName() : null,nameField != null ? nameField.getName() : null);

        log.debug("Fields: ");
        for (final FieldMetaData field : fields) {
            log.debug("Field: {}", field.getFieldName());
        }


        // The identity checks above throw IllegalStateException first, so the constructor's
        // IllegalArgumentException checks are not reached from here.
        return new EntityClassMetaData(clazz, idField != null ? new FieldMetaData(idField) : null, nameField != null ? new FieldMetaData(nameField):null,fields, entityName, onSaveMethod);
    }
}
