/*
 * Adapts Datastore query results to an iterator of entity-class instances, converting each result
 * through EntityMapper only when next() is called.
 */
package io.github.quaralin.dorm.internal;

import com.google.cloud.datastore.Cursor;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.QueryResults;

import java.util.Iterator;

public class QueryResultIterator<T> implements Iterator<T> {

    private final QueryResults<Entity> queryResults;
    private final Class<T> targetClass;
    private final EntityMapper entityMapper;

    public QueryResultIterator(EntityMapper entityMapper, QueryResults<Entity> queryResults, Class<T> targetClass) {
        this.entityMapper = entityMapper;
        this.queryResults = queryResults;
        this.targetClass = targetClass;
    }

    /**
     * Exposes the cursor after the results read so far, so a later query can resume from it with
     * setStartCursor.
     */
    public Cursor getCursorAfter() {
        return queryResults.getCursorAfter();
    }

    @Override
    public boolean hasNext() {
        return queryResults.hasNext();
    }

    @Override
    public T next() {
        return entityMapper.toInternalEntity(targetClass, queryResults.next());
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Remove not supported");
    }

}
