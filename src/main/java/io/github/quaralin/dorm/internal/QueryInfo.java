/*
 * Wraps a Datastore entity query builder for one registered entity class, preset to that class's
 * kind, and adds ways to run the query and map its results to that class. Each setter passes
 * through to the wrapped builder and returns this object, so a chain of calls can end in getFirst,
 * listAll, hasResults or iterator. Running is delegated to QueryUtil and mapping to EntityMapper.
 * Every run builds the query from the builder's current state, so setters called later affect
 * later runs.
 */
package io.github.quaralin.dorm.internal;

import com.google.cloud.datastore.Cursor;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.EntityQuery;
import com.google.cloud.datastore.QueryResults;
import com.google.cloud.datastore.StructuredQuery;
import com.google.cloud.datastore.StructuredQuery.CompositeFilter;
import com.google.cloud.datastore.StructuredQuery.Filter;
import com.google.cloud.datastore.StructuredQuery.OrderBy;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.List;

public class QueryInfo<T> implements StructuredQuery.Builder<T> {
    private final EntityMapper entityMapper;
    private final QueryUtil queryUtil;
    private final Class<T> clazz;
    private EntityQuery.Builder queryBuilder;

    public QueryInfo(EntityMapper entityMapper, QueryUtil queryUtil, Class<T> clazz) {
        this.entityMapper = entityMapper;
        this.queryUtil = queryUtil;
        this.clazz = clazz;
        // EntityRegistry.get throws IllegalStateException for a class that was never registered,
        // so a QueryInfo can only be made for a registered class.
        this.queryBuilder = EntityQuery.newEntityQueryBuilder().setKind(EntityRegistry.get(clazz).getEntityName());
    }

    public Class<T> getClazz() {
        return clazz;
    }

    /**
     * Hands out the live builder held in the field; QueryUtil builds from it, so changes made
     * through it apply to later runs.
     */
    public EntityQuery.Builder builder() {
        return this.queryBuilder;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public StructuredQuery<T> build() {
        // The builder yields a query over Datastore entities; the raw cast only relabels it as
        // StructuredQuery<T> to satisfy the interface.
        return (StructuredQuery) queryBuilder.build();
    }

    @Override
    public QueryInfo<T> setNamespace(String namespace) {
        this.queryBuilder = this.queryBuilder.setNamespace(namespace);
        return this;
    }

    @Override
    public QueryInfo<T> setKind(String kind) {
        this.queryBuilder = this.queryBuilder.setKind(kind);
        return this;
    }

    @Override
    public QueryInfo<T> setStartCursor(Cursor startCursor) {
        this.queryBuilder = this.queryBuilder.setStartCursor(startCursor);
        return this;
    }

    @Override
    public QueryInfo<T> setEndCursor(Cursor endCursor) {
        this.queryBuilder = this.queryBuilder.setEndCursor(endCursor);
        return this;
    }

    @Override
    public QueryInfo<T> setOffset(int offset) {
        this.queryBuilder = this.queryBuilder.setOffset(offset);
        return this;
    }

    @Override
    public QueryInfo<T> setLimit(Integer limit) {
        this.queryBuilder = this.queryBuilder.setLimit(limit);
        return this;
    }

    @Override
    public QueryInfo<T> setFilter(Filter filter) {
        this.queryBuilder = this.queryBuilder.setFilter(filter);
        return this;
    }

    /**
     * An empty collection leaves any filter already set in place, and a single filter is set as
     * is. With more, the first and the rest go to the varargs overload; for example, filters [a,
     * b, c] become setFilters(a, [b, c]).
     */
    public QueryInfo<T> setFilters(Collection<Filter> filters) {
        if (filters.isEmpty()) return this;
        if (filters.size() == 1) return setFilter(Iterables.getFirst(filters, null));
        Filter firstFilter = Iterables.getFirst(filters, null);
        Iterable<Filter> otherFilters = Iterables.skip(filters, 1);
        return setFilters(firstFilter, Iterables.toArray(otherFilters, Filter.class));
    }

    public QueryInfo<T> setFilters(Filter firstFilter, Filter... otherFilters) {
        if (otherFilters.length == 0) return setFilter(firstFilter);
        // Several filters are joined with AND into one composite filter, which becomes the query's
        // filter.
        this.queryBuilder = this.queryBuilder.setFilter(CompositeFilter.and(firstFilter, otherFilters));
        return this;
    }

    @Override
    public QueryInfo<T> clearOrderBy() {
        this.queryBuilder = this.queryBuilder.clearOrderBy();
        return this;
    }

    @Override
    public QueryInfo<T> setOrderBy(OrderBy order, OrderBy... orders) {
        this.queryBuilder = this.queryBuilder.setOrderBy(order, orders);
        return this;
    }

    @Override
    public QueryInfo<T> addOrderBy(OrderBy order, OrderBy... orders) {
        this.queryBuilder = this.queryBuilder.addOrderBy(order, orders);
        return this;
    }

    public T getFirst() {
        return queryUtil.getFirst(this);
    }

    public T getFirstQuick() {
        return queryUtil.getFirstQuick(this);
    }

    public List<T> listAll() {
        return queryUtil.listAll(this);
    }

    public boolean hasResults() {
        return queryUtil.hasResults(this);
    }

    public QueryResults<Entity> getEntityQueryResults() {
        return queryUtil.getEntityQueryResults(this);
    }

    public QueryResultIterator<T> iterator() {
        // Runs the query when called, afresh on every call, and maps stored entities one at a time
        // as the iterator advances.
        return new QueryResultIterator<>(entityMapper, getEntityQueryResults(), clazz);
    }

}
