/*
 * Holds, in final fields, the reflection results for one entity class: the class, its single
 * identity field, the fields to persist, the Datastore kind name and an optional @OnSave method.
 */
package io.github.quaralin.dorm.internal;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

class EntityClassMetaData {
    private final Class<?> clazz;
    private final FieldMetaData id;
    private final FieldMetaData name;
    private final String entityName;
    private final List<FieldMetaData> fields;
    private final Method onSaveMethod;

    /**
     * Exactly one of id and name must be non-null, otherwise an IllegalArgumentException is
     * thrown. The fields list is copied, so later changes to the caller's list are not seen;
     * onSaveMethod may be null.
     */
    public EntityClassMetaData(final Class<?> clazz, final FieldMetaData id, final FieldMetaData name, final List<FieldMetaData> fields, final String entityName, final Method onSaveMethod) {
        if(id != null && name != null){
            throw new IllegalArgumentException("Either id or name should be used");
        } else if(id == null && name == null){
            throw new IllegalArgumentException("Neither id nor name are used for entity. "+entityName);
        }

        this.clazz = clazz;
        this.id = id;
        this.name = name;
        this.fields = new ArrayList<FieldMetaData>(fields);
        this.entityName = entityName;
        this.onSaveMethod = onSaveMethod;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public FieldMetaData getId() {
        return id;
    }

    public FieldMetaData getName() {
        return name;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Returns the internal copy itself, so a caller that modifies it changes which fields are
     * mapped for this class.
     */
    public List<FieldMetaData> getFields() {
        return fields;
    }

    public Method getOnSaveMethod() {
        return onSaveMethod;
    }

    enum IdentityType {
        ID,
        NAME
    }

    /**
     * Relies on the constructor rule: a null id implies a non-null name, so NAME always has a
     * field to read.
     */
    public IdentityType getIdentityType(){
        return this.id != null ? IdentityType.ID : IdentityType.NAME;
    }
}
