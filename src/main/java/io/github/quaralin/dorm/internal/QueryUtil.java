/*
 * Runs QueryInfo queries against a Datastore and maps the resulting entities with EntityMapper.
 * getFirst retries an empty result several times with short, growing pauses. getFirstQuick,
 * listAll, hasResults and getEntityQueryResults each run the query once.
 */
package io.github.quaralin.dorm.internal;

import com.google.cloud.datastore.Datastore;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.QueryResults;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryUtil {

    private static final Logger log = LoggerFactory.getLogger(QueryUtil.class);
    /**
     * Bounds the retries in doGetFirst: only an attempt numbered up to this value may be followed
     * by another.
     */
    private final int MAX_ATTEMPTS = 5;

    private final Datastore datastore;
    private final EntityMapper entityMapper;

    public QueryUtil(Datastore datastore, EntityMapper entityMapper) {
        this.datastore = datastore;
        this.entityMapper = entityMapper;
    }

    public <T> T getFirst(QueryInfo<T> queryInfo) {
        return doGetFirst(queryInfo, 1);
    }

    public <T> T getFirstQuick(QueryInfo<T> queryInfo) {
        // Starting past MAX_ATTEMPTS means the first empty result returns null without a retry.
        return doGetFirst(queryInfo, MAX_ATTEMPTS + 1);
    }

    /**
     * Trace for getFirst: attempt 1 finds nothing, sleeps 2 ms and tries attempt 2, and so on
     * until attempt 5 sleeps 6 ms. Attempt 6 is the last, giving six queries and 20 ms of sleep in
     * all before null. Only the first result is mapped.
     */
    private <T> T doGetFirst(QueryInfo<T> queryInfo, int attemptNumber) {
        QueryResults<Entity> queryResults = datastore.run(queryInfo.builder().build());
        if (queryResults.hasNext()) {
            return entityMapper.toInternalEntity(queryInfo.getClazz(), queryResults.next());
        } else {
            if (attemptNumber <= MAX_ATTEMPTS) {
                int nextAttemptNumber = attemptNumber + 1;
                log.trace("Not found, will make attempt #[{}] after retry", nextAttemptNumber);
                // Waits the next attempt's number in milliseconds, and an interrupt does not cut
                // the wait short.
                Uninterruptibles.sleepUninterruptibly(nextAttemptNumber, TimeUnit.MILLISECONDS);
                return doGetFirst(queryInfo, nextAttemptNumber);
            } else {
                return null;
            }
        }
    }

    public <T> List<T> listAll(QueryInfo<T> queryInfo) {
        QueryResults<Entity> queryResults = getEntityQueryResults(queryInfo);
        List<T> result = new ArrayList<>();
        // The metadata is looked up once and reused for every entity in the loop.
        EntityClassMetaData entityClassMetaData = EntityRegistry.get(queryInfo.getClazz());
        while (queryResults.hasNext()) {
            T e = entityMapper.toInternalEntity(entityClassMetaData, queryResults.next());
            result.add(e);
        }
        return result;
    }

    public <T> QueryResults<Entity> getEntityQueryResults(QueryInfo<T> queryInfo) {
        return datastore.run(queryInfo.builder().build());
    }

    public <T> boolean hasResults(QueryInfo<T> queryInfo) {
        QueryResults<Entity> queryResults = datastore.run(queryInfo.builder().build());
        return queryResults.hasNext();
    }

}
