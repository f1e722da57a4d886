/*
 * Converts between registered entity objects and Google Cloud Datastore entities using metadata
 * from EntityRegistry. Writing builds a key from the object's identity, from a given Key, or as an
 * incomplete key of the kind. It then copies each persisted field into a Datastore Value, excluded
 * from indexes unless the field reports isIndex. Reading creates the object through its no-arg
 * constructor, fills the identity from the entity key, and copies stored properties back by column
 * name. The Datastore client is used only to obtain key factories.
 */
package io.github.quaralin.dorm.internal;

import com.google.cloud.Timestamp;
import com.google.cloud.datastore.Blob;
import com.google.cloud.datastore.BlobValue;
import com.google.cloud.datastore.BooleanValue;
import com.google.cloud.datastore.Datastore;
import com.google.cloud.datastore.DoubleValue;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.FullEntity;
import com.google.cloud.datastore.IncompleteKey;
import com.google.cloud.datastore.Key;
import com.google.cloud.datastore.KeyFactory;
import com.google.cloud.datastore.LongValue;
import com.google.cloud.datastore.NullValue;
import com.google.cloud.datastore.StringValue;
import com.google.cloud.datastore.TimestampValue;
import com.google.cloud.datastore.Value;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityMapper {
	private static final Logger log = LoggerFactory.getLogger(EntityMapper.class);

	private final Datastore datastore;

	public EntityMapper(final Datastore datastore) {
		this.datastore = datastore;
	}

	/**
	 * Requires an object whose identity is already set. The key kind is the entity name, so the
	 * result matches what DORM.save writes for a stored object.
	 */
	public <T> Entity toDatastoreEntity(T entity) {
		try {
			final EntityClassMetaData metadata = EntityRegistry.get(entity.getClass());
			final EntityClassMetaData.IdentityType identityType = metadata.getIdentityType();

			final Key key;
			switch (identityType) {
                case ID:
                    final Long id = (Long) metadata.getId().getField().get(entity);
                    if (id == null) {
                        throw new IllegalArgumentException("Can't convert Datastore entity which was not saved yet");
                    }
                    key = datastore.newKeyFactory().setKind(metadata.getEntityName()).newKey(id);
                    break;
                case NAME:
                    final String name = (String) metadata.getName().getField().get(entity);

                    if (name == null) {
                        throw new IllegalArgumentException("Can't convert Datastore entity which was not saved yet");
                    }

                    key = datastore.newKeyFactory().setKind(metadata.getEntityName()).newKey(name);
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown identity type " + identityType);

            }

			return toDatastoreEntity(key,entity);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * With a null key, the result carries an incomplete key of the class's kind, leaving the
	 * numeric id to be assigned when Datastore writes it.
	 */
	public <T> FullEntity<? extends IncompleteKey> toDatastoreFullEntity(Key key,T entity) {
		final FullEntity.Builder<IncompleteKey> builder;

		final EntityClassMetaData metadata = EntityRegistry.get(entity.getClass());

		if (key != null) {
			builder =  FullEntity.newBuilder(key);
		} else {
			final IncompleteKey incompleteKey = datastore.newKeyFactory().setKind(metadata.getEntityName()).newKey();
			builder =  FullEntity.newBuilder(incompleteKey);
		}

		for (final FieldMetaData field : metadata.getFields()) {
			// Indexing is opt-in: only fields whose isIndex is true are indexed and so usable in
			// Datastore property filters or sort orders.
			final Value<?> value = toDatastoreType(field, entity).toBuilder().setExcludeFromIndexes(!field.isIndex()).build();

			builder.set(field.getColumnName(), value);
		}

		return builder.build();
	}

	/**
	 * The key is used as given; its kind is not compared with the object's class.
	 */
	public <T> Entity toDatastoreEntity(Key key, T entity) {
		final Entity.Builder builder = Entity.newBuilder(key);
		final EntityClassMetaData metadata = EntityRegistry.get(entity.getClass());
		final List<FieldMetaData> fields = metadata.getFields();

		for (final FieldMetaData field : fields) {
			final Value<?> value = toDatastoreType(field, entity).toBuilder().setExcludeFromIndexes(!field.isIndex()).build();

			builder.set(field.getColumnName(), value);
		}

		return builder.build();
	}

	/**
	 * Picks the conversion by the field's declared type, not the runtime value. Primitive fields
	 * are read with typed getters and never produce NullValue. Boxed, Date, Blob, byte[] and
	 * String fields store NullValue when null. int and Integer widen to LongValue, so 7 becomes
	 * 7L. Other types such as float, short or collections reach the UnsupportedOperationException,
	 * which is thrown outside the try and so is not wrapped.
	 */
	private Value<?> toDatastoreType(final FieldMetaData field, final Object obj) {
		final Class<?> type = field.getType();

		try {
			if (type == int.class) {
				return new LongValue(field.getField().getInt(obj));
			} else if (type == Integer.class) {
				final Integer value = getValue(field.getField(), obj);
				return value != null ? new LongValue(value) : new NullValue();
			} else if (type == long.class) {
				return new LongValue(field.getField().getLong(obj));
			} else if (type == Long.class) {
				final Long value = getValue(field.getField(), obj);
				return value != null ? new LongValue(value) : new NullValue();
			} else if (type == double.class) {
				return new DoubleValue(field.getField().getDouble(obj));
			} else if (type == Double.class) {
				final Double value = getValue(field.getField(), obj);
				return value != null ? new DoubleValue(value) : new NullValue();
			} else if (type == boolean.class) {
				return new BooleanValue(field.getField().getBoolean(obj));
			} else if (type == Boolean.class) {
				final Boolean value = getValue(field.getField(), obj);
				return value != null ? new BooleanValue(value) : new NullValue();
			} else if (type == Date.class) {
				final Date value = getValue(field.getField(), obj);
				return value != null ? new TimestampValue(Timestamp.of(value)) : new NullValue();
			} else if (type == Blob.class) {
				final Blob value = getValue(field.getField(), obj);
				return value != null ? new BlobValue(value) : new NullValue();
			} else if (type == byte[].class) {
				// The array is copied into a new Blob, so later changes to the object's array do
				// not alter the built value.
				final byte[] value = getValue(field.getField(), obj);
				return value != null ? new BlobValue(Blob.copyFrom(value)) : new NullValue();
			} else if (type == String.class) {
				final String value = getValue(field.getField(), obj);
				return value != null ? StringValue.of(value) : new NullValue();
			}
		} catch (Exception ex) {
			log.warn("An exception occured while trying to get value for field {} for entity {}", field.getFieldName(), obj, ex);
			// Any failure reading the field is logged with the field name and rethrown unchecked.
			throw new RuntimeException(ex);
		}

		throw new UnsupportedOperationException("Don't know how to convert to type " + type + " for field " + field.getFieldName() + " from internal entity " + obj);
	}

	@SuppressWarnings("unchecked")
	private <T> T getValue(final Field field, final Object o) throws IllegalAccessException {
		return (T) field.get(o);
	}

	public <T> T toInternalEntity(Class<?> clazz, Entity entity) {
		return toInternalEntity(EntityRegistry.get(clazz), entity);
	}

	/**
	 * A null entity yields null. Properties absent from the stored entity are skipped, leaving the
	 * values the no-arg constructor set, and stored properties with no matching field are ignored.
	 */
	public <T> T toInternalEntity(final EntityClassMetaData metadata, final Entity entity) {
		if (entity == null) {
			return null;
		}
		final List<FieldMetaData> fields = metadata.getFields();

		try {
			@SuppressWarnings("unchecked")
			final T o = (T) metadata.getClazz().newInstance();

			final EntityClassMetaData.IdentityType identityType = metadata.getIdentityType();
			switch (identityType){
				case ID:
					// The numeric id or string name comes from the entity's key rather than a
					// property, matching how identity fields are kept out of the persisted field
					// list.
					metadata.getId().getField().set(o, entity.getKey().getId());
					break;
				case NAME:
					metadata.getName().getField().set(o, entity.getKey().getName());
					break;
				default:
					throw new UnsupportedOperationException("Don't know how to convert raw response to entities identity with type "+identityType);
			}

			for (final FieldMetaData field : fields) {
				if (!entity.getNames().contains(field.getColumnName())) {
					continue;
				}

				final Object value = toInternalType(field, entity);

				// Field.set with null on a primitive field throws IllegalArgumentException, which
				// is not caught here. A stored NullValue for an int, long, double or boolean field
				// therefore fails the read.
				field.getField().set(o, value);
			}

			return o;
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Converts by declared field type, mapping a stored null to Java null for every type except
	 * String, which is read directly.
	 */
	private Object toInternalType(final FieldMetaData field, final Entity entity) {

		final Class<?> type = field.getType();
		final String columnName = field.getColumnName();
		final boolean isNonNull = !entity.isNull(columnName);

		if (type == Long.class || type == long.class) {
			return isNonNull ? entity.getLong(columnName) : null;
		} else if (type == Integer.class || type == int.class) {
			// The stored long is narrowed with a plain cast that keeps its low 32 bits, so
			// 4294967297 (2^32 + 1) reads back as 1.
			return isNonNull ? (int) entity.getLong(columnName) : null;
		} else if (type == Double.class || type == double.class) {
			return isNonNull ? entity.getDouble(columnName) : null;
		} else if (type == Date.class) {
			return isNonNull ? entity.getTimestamp(columnName).toDate() : null;
		} else if (type == Boolean.class || type == boolean.class) {
			return isNonNull ? entity.getBoolean(columnName) : null;
		} else if (type == byte[].class) {
			return isNonNull ? entity.getBlob(columnName).toByteArray() : null;
		} else if (type == Blob.class) {
			// A new Blob is built from the stored bytes instead of returning the value as read.
			return isNonNull ? Blob.copyFrom(entity.getBlob(columnName).toByteArray()) : null;
		} else if (type == String.class) {
			return entity.getString(columnName);
		} else {
			// Reading accepts exactly the same set of field types that toDatastoreType writes.
			throw new UnsupportedOperationException("Don't know how to convert to type " + type + " for field " + columnName + " from DS entity " + entity);
		}
	}
}
