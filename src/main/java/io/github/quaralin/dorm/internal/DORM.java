/*
 * Stores and reads annotated Java objects in Google Cloud Datastore. create registers the given
 * classes and builds one instance whose EntityMapper and QueryUtil share its Datastore client.
 * Each operation looks up the class metadata in EntityRegistry and builds a Key from the entity
 * name and the @Id Long or @Name String field. EntityMapper then converts between the object and
 * the Datastore entity. save also runs the @OnSave method and writes a generated id back into the
 * object.
 */
package io.github.quaralin.dorm.internal;

import com.google.cloud.datastore.Datastore;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.FullEntity;
import com.google.cloud.datastore.IncompleteKey;
import com.google.cloud.datastore.Key;
import com.google.cloud.datastore.KeyFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DORM {
    private static final Logger log = LoggerFactory.getLogger(DORM.class);

    private final Datastore datastore;
    private final EntityMapper entityMapper;
    private final QueryUtil queryUtil;




    /**
     * Classes are registered in argument order, and all of them before the constructor calls
     * EntityRegistry.check.
     */
    public static DORM create(final Datastore datastore,final Class<?> ...classes ){
        for(final Class<?> aClass : classes){
            log.info("Registering entity class {}",aClass);
            EntityRegistry.register(aClass);
        }

        return new DORM(datastore);
    }

    private DORM(final Datastore datastore) {
        EntityRegistry.check();
        this.datastore = datastore;
        this.entityMapper = new EntityMapper(datastore);
        this.queryUtil = new QueryUtil(datastore,entityMapper);
    }

    /**
     * Returns null when Datastore has no entity for the key, because Datastore.get yields null and
     * toInternalEntity maps a null entity to null.
     */
    public <T> T load(final Class<T> clazz, final Long id) {
        final EntityClassMetaData entityClassMetaData = EntityRegistry.get(clazz);
        final Key key = datastore.newKeyFactory().setKind(entityClassMetaData.getEntityName()).newKey(id);

        final Entity entity = datastore.get(key);

        return entityMapper.toInternalEntity(entityClassMetaData, entity);
    }


    public <T> T load(final Class<T> clazz, final String name) {
        final EntityClassMetaData entityClassMetaData = EntityRegistry.get(clazz);
        final Key key = datastore.newKeyFactory().setKind(entityClassMetaData.getEntityName()).newKey(name);

        final Entity entity = datastore.get(key);

        return entityMapper.toInternalEntity(entityClassMetaData, entity);
    }

    /**
     * toArray gives an Object[] that is passed straight through as the varargs array. Elements are
     * then saved one at a time with no batching, so a failure leaves earlier elements already
     * written.
     */
    public <T> void save(final Collection<T> entities) {
        save(entities.toArray());
    }

    public <T> void save(final T... entities) {
        for (final T entity : entities) {
            save(entity);
        }
    }

    public <T> Key save(final T entity) {
        Key result = null;
        final EntityClassMetaData entityClassMetaData = EntityRegistry.get(entity.getClass());
        try {
            final EntityClassMetaData.IdentityType identityType = entityClassMetaData.getIdentityType();
            switch (identityType) {
                case ID:
                    // The identity is read before @OnSave runs. A callback that changes the
                    // identity field therefore does not change the key used, although its changes
                    // to other fields are stored.
                    final Long id = (Long) entityClassMetaData.getId().getField().get(entity);

                    final Method onSaveMethod = entityClassMetaData.getOnSaveMethod();
                    if (onSaveMethod != null) {
                        onSaveMethod.invoke(entity);
                    }

                    // A null id means the object was never stored. Datastore allocates a numeric
                    // id for an incomplete key of this kind, and add creates the entity, failing
                    // if that key already exists.
                    if (id == null) {
                        final IncompleteKey incompleteKey = datastore.newKeyFactory().setKind(entityClassMetaData.getEntityName()).newKey();
                        final Key allocatedKey = datastore.allocateId(incompleteKey);
                        final Entity datastoreEntity = entityMapper.toDatastoreEntity(allocatedKey, entity);

                        final Entity addedEntity = datastore.add(datastoreEntity);

                        // The id is copied into the @Id field so the next save on the same object
                        // takes the update branch. Example: an allocated id of 5 makes the next
                        // save build key(kind, 5).
                        final Long generatedId = addedEntity.getKey().getId();
                        entityClassMetaData.getId().getField().set(entity, generatedId);

                        result = allocatedKey;
                    } else {
                        final Key existingKey = datastore.newKeyFactory().setKind(entityClassMetaData.getEntityName()).newKey(id);
                        final Entity datastoreEntity = entityMapper.toDatastoreEntity(existingKey, entity);
                        // update only writes an entity that already exists, so an id set by hand
                        // for a key that was never stored makes Datastore fail instead of creating
                        // the entity.
                        datastore.update(datastoreEntity);

                        result = existingKey;
                    }
                    break;
                case NAME:
                    final String name = (String) entityClassMetaData.getName().getField().get(entity);

                    final Method onSaveMethod2 = entityClassMetaData.getOnSaveMethod();
                    if (onSaveMethod2 != null) {
                        onSaveMethod2.invoke(entity);
                    }

                    // The check uses the value read before @OnSave ran, so a name assigned inside
                    // the callback does not prevent this exception.
                    if (name == null) {
                        throw new IllegalStateException("Attempt to save entity " + entityClassMetaData.getEntityName() + " with name identity without assiging it beforehand");
                    }

                    final Key existingKey = datastore.newKeyFactory().setKind(entityClassMetaData.getEntityName()).newKey(name);
                    final Entity datastoreEntity = entityMapper.toDatastoreEntity(existingKey, entity);
                    // put creates or replaces, so saving under an existing name overwrites every
                    // stored property of that entity.
                    datastore.put(datastoreEntity);

                    result = existingKey;
                    break;
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Reflection failures, including exceptions thrown inside the @OnSave method (wrapped
            // in InvocationTargetException), surface as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
        return result;
    }

    public <T> QueryInfo<T> query(final Class<T> clazz) {
        return new QueryInfo<T>(this.entityMapper,this.queryUtil,clazz);
    }

    public <T> void delete(final Collection<T> entities) {
        for (final T entity : entities) {
            delete(entity);
        }
    }

    /**
     * Deletes by the identity the object currently holds; a null identity is rejected because no
     * key can be built. The object itself, including its id field, is left unchanged.
     */
    public <T> void delete(final T entity) {
        final EntityClassMetaData entityClassMetaData = EntityRegistry.get(entity.getClass());
        try {
            final EntityClassMetaData.IdentityType identityType = entityClassMetaData.getIdentityType();
            switch (identityType) {
                case ID:
                    final Long id = (Long) entityClassMetaData.getId().getField().get(entity);
                    if (id == null) {
                        throw new IllegalArgumentException("Can't delete entity that was not stored");
                    }

                    final Key existingKey = datastore.newKeyFactory().setKind(entityClassMetaData.getEntityName()).newKey(id);
                    datastore.delete(existingKey);
                    break;
                case NAME:
                    final String name = (String) entityClassMetaData.getName().getField().get(entity);
                    if (name == null) {
                        throw new IllegalArgumentException("Can't delete entity that was not stored");
                    }

                    final Key existingKey2 = datastore.newKeyFactory().setKind(entityClassMetaData.getEntityName()).newKey(name);
                    datastore.delete(existingKey2);
                    break;
                default:
                    throw new UnsupportedOperationException("Can't delete with identity " + identityType);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public Datastore getDatastore() {
        return datastore;
    }

    public EntityMapper getEntityMapper() {
        return entityMapper;
    }

    public QueryUtil getQueryUtil() {
        return queryUtil;
    }
}
