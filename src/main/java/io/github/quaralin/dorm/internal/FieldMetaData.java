/*
 * Reads, for one reflected entity field, the Datastore column name and whether the field is
 * indexed, and keeps both. Mapping code can then ask for them without reading the annotations
 * again.
 */
package io.github.quaralin.dorm.internal;

import io.github.quaralin.dorm.annotation.Column;
import io.github.quaralin.dorm.annotation.Index;

import java.lang.reflect.Field;

class FieldMetaData {
    private final Field field;
    private final String columnName;
    private final boolean index;

    /**
     * The column name is the @Column value, or the field's own name when it is absent or empty.
     */
    public FieldMetaData(final Field field) {
        final Column columnAnnotation = field.getAnnotation(Column.class);
        this.field = field;
        // For example, @Column("label") on field title gives "label", and @Column("") on the same
        // field gives "title".
        this.columnName = columnAnnotation == null || columnAnnotation.value().isEmpty() ? field.getName() : columnAnnotation.value();
        // Only the presence of @Index counts here; none of its contents are read.
        this.index = field.getAnnotation(Index.class) != null;
    }

    public Field getField() {
        return field;
    }

    public Class<?> getType() {
        return field.getType();
    }

    public String getFieldName() {
        return field.getName();
    }

    public String getColumnName() {
        return columnName;
    }

    public boolean isIndex() {
        return index;
    }
}
