/*
 * Holds process-wide metadata for entity classes, built once per class by EntityInspector when the
 * class is registered. Classes are registered first. check() then requires at least one
 * registration and freezes the registry, so later register calls throw, while get() and asMap()
 * serve lookups. A read-write lock guards the map, so inspecting a class and inserting its
 * metadata happen together under the write lock.
 */
package io.github.quaralin.dorm.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a map of registered Entity classes and their EntityClassMetaData.
 */
class EntityRegistry {
    private static final Logger log = LoggerFactory.getLogger(EntityRegistry.class);

    /**
     * Keyed by the entity class itself; a class gets an entry only through register.
     */
    private static final Map<Class<?>, EntityClassMetaData> classMetaDataMap = new ConcurrentHashMap<>();
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Starts false; once check() sets it, nothing here resets it.
     */
    private static final AtomicBoolean frozen = new AtomicBoolean();

    public static Map<Class<?>, EntityClassMetaData> asMap() {
        lock.readLock().lock();
        try {
            // Returns a copy taken under the read lock, so classes registered afterwards do not
            // show up in it and callers cannot change the registry through it.
            return Collections.unmodifiableMap(new HashMap<>(classMetaDataMap));
        } finally {
            lock.readLock().unlock();
        }
    }

    public static void register(Class<?> clazz) {
        if (frozen.get()) {
            throw new IllegalStateException("Attempt to register new entity class " + clazz + " on the fly. Already frozen.");
        }

        if (clazz == null) {
            throw new IllegalArgumentException("Null values are not allowed");
        }

        lock.writeLock().lock();

        try {
            // Registering the same class again only logs a warning; the metadata from the first
            // inspection is kept.
            if (classMetaDataMap.containsKey(clazz)) {
                log.warn("Entity " + clazz + " already registered");
            } else {
                EntityClassMetaData entityClassMetaData = EntityInspector.inspect(clazz);
                classMetaDataMap.put(clazz, entityClassMetaData);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public static void check() {
        lock.readLock().lock();
        try {
            if (classMetaDataMap.isEmpty()) {
                throw new IllegalStateException("No entities registered.");
            }
            // Every class is registered before the first DORM is created, so the registry freezes here.
            frozen.set(true);
        } finally {
            lock.readLock().unlock();
        }
    }

    public static EntityClassMetaData get(Class<?> clazz) {
        lock.readLock().lock();
        try {
            EntityClassMetaData entityClassMetaData = classMetaDataMap.get(clazz);
            // Throws rather than returning null, so a caller such as the QueryInfo constructor
            // fails at once for a class that was never registered.
            if (entityClassMetaData == null) {
                throw new IllegalStateException("No entities registered for class " + clazz + ".");
            }
            return entityClassMetaData;
        } finally {
            lock.readLock().unlock();
        }
    }

}
