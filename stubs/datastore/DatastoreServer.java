/*
 * Unlike the Datastore service, nothing here outlives the process, and requests run one at a time
 * under the server's own lock.
 */
package datastore;

import com.google.datastore.v1.AllocateIdsRequest;
import com.google.datastore.v1.AllocateIdsResponse;
import com.google.datastore.v1.CommitRequest;
import com.google.datastore.v1.CommitResponse;
import com.google.datastore.v1.CompositeFilter;
import com.google.datastore.v1.Entity;
import com.google.datastore.v1.EntityResult;
import com.google.datastore.v1.Filter;
import com.google.datastore.v1.Key;
import com.google.datastore.v1.LookupRequest;
import com.google.datastore.v1.LookupResponse;
import com.google.datastore.v1.Mutation;
import com.google.datastore.v1.MutationResult;
import com.google.datastore.v1.PropertyFilter;
import com.google.datastore.v1.PropertyOrder;
import com.google.datastore.v1.Query;
import com.google.datastore.v1.QueryResultBatch;
import com.google.datastore.v1.RunQueryRequest;
import com.google.datastore.v1.RunQueryResponse;
import com.google.datastore.v1.Value;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.rpc.Code;
import com.google.rpc.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Google Cloud Datastore, which cannot be had here: a small in-memory server on
 * localhost that answers the real client's HTTP transport (POST /v1/projects/{project}:{method},
 * protobuf bodies). It serves lookup, allocateIds, non-transactional commit and runQuery with the
 * filters, orders, offsets, limits and cursors that DORM builds. Anything else answers UNIMPLEMENTED.
 */
public class DatastoreServer {
    private static final Logger log = LoggerFactory.getLogger(DatastoreServer.class);

    private final Map<Key, Entity> entities = new HashMap<>();
    private long nextId = 1;
    private final HttpServer server;

    public DatastoreServer(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(final String[] args) throws IOException {
        final DatastoreServer server = new DatastoreServer(Integer.parseInt(args[0]));
        log.info("Datastore stand-in listening on localhost:{}", server.getPort());
    }

    private static final class Failure extends RuntimeException {
        private final Code code;

        Failure(final Code code, final String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String method = path.substring(path.lastIndexOf(':') + 1);
        int status = 200;
        Message response;
        try (InputStream body = exchange.getRequestBody()) {
            synchronized (this) {
                response = switch (method) {
                    case "lookup" -> lookup(LookupRequest.parseFrom(body));
                    case "allocateIds" -> allocateIds(AllocateIdsRequest.parseFrom(body));
                    case "commit" -> commit(CommitRequest.parseFrom(body));
                    case "runQuery" -> runQuery(RunQueryRequest.parseFrom(body));
                    default -> throw new Failure(Code.UNIMPLEMENTED, "Method " + method + " is not served");
                };
            }
        } catch (Failure e) {
            status = switch (e.code) {
                case ALREADY_EXISTS -> 409;
                case NOT_FOUND -> 404;
                case UNIMPLEMENTED -> 501;
                default -> 400;
            };
            response = Status.newBuilder().setCode(e.code.getNumber()).setMessage(e.getMessage()).build();
        }
        final byte[] bytes = response.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private LookupResponse lookup(final LookupRequest request) {
        final LookupResponse.Builder response = LookupResponse.newBuilder();
        for (final Key key : request.getKeysList()) {
            final Entity entity = entities.get(key);
            if (entity != null) {
                // Every found entity reports version 1, whereas the service returns a version that
                // changes with each write of that entity.
                response.addFound(EntityResult.newBuilder().setEntity(entity).setVersion(1));
            } else {
                response.addMissing(EntityResult.newBuilder().setEntity(Entity.newBuilder().setKey(key)));
            }
        }
        return response.build();
    }

    private AllocateIdsResponse allocateIds(final AllocateIdsRequest request) {
        final AllocateIdsResponse.Builder response = AllocateIdsResponse.newBuilder();
        for (final Key key : request.getKeysList()) {
            final int last = key.getPathCount() - 1;
            // Ids count up from 1 across all kinds and namespaces, whereas the service hands out
            // scattered ids.
            response.addKeys(key.toBuilder().setPath(last, key.getPath(last).toBuilder().setId(nextId++)));
        }
        return response.build();
    }

    private CommitResponse commit(final CommitRequest request) {
        if (request.getMode() == CommitRequest.Mode.TRANSACTIONAL) {
            // The service also runs transactional commits, begun through beginTransaction, which
            // this server does not answer.
            throw new Failure(Code.UNIMPLEMENTED, "Transactions are not served");
        }
        // Mutations apply to a copy that replaces the store only when all of them succeed.
        final Map<Key, Entity> changed = new HashMap<>(entities);
        final CommitResponse.Builder response = CommitResponse.newBuilder();
        for (final Mutation mutation : request.getMutationsList()) {
            switch (mutation.getOperationCase()) {
                case INSERT -> {
                    if (changed.putIfAbsent(mutation.getInsert().getKey(), mutation.getInsert()) != null) {
                        throw new Failure(Code.ALREADY_EXISTS, "Entity already exists: " + mutation.getInsert().getKey());
                    }
                }
                case UPDATE -> {
                    if (changed.replace(mutation.getUpdate().getKey(), mutation.getUpdate()) == null) {
                        throw new Failure(Code.NOT_FOUND, "No entity to update: " + mutation.getUpdate().getKey());
                    }
                }
                case UPSERT -> changed.put(mutation.getUpsert().getKey(), mutation.getUpsert());
                case DELETE -> changed.remove(mutation.getDelete());
                default -> throw new Failure(Code.UNIMPLEMENTED, "Mutation " + mutation.getOperationCase() + " is not served");
            }
            // The version is fixed at 1 here too, unlike the service.
            response.addMutationResults(MutationResult.newBuilder().setVersion(1));
        }
        entities.clear();
        entities.putAll(changed);
        return response.build();
    }

    private RunQueryResponse runQuery(final RunQueryRequest request) {
        // The service also serves kindless queries and GQL queries, but both fail here.
        if (!request.hasQuery() || request.getQuery().getKindCount() != 1) {
            throw new Failure(Code.UNIMPLEMENTED, "Only a query of one kind is served");
        }
        final Query query = request.getQuery();
        final String namespace = request.getPartitionId().getNamespaceId();
        final String kind = query.getKind(0).getName();

        final List<Entity> matches = new ArrayList<>();
        for (final Entity entity : entities.values()) {
            final Key key = entity.getKey();
            if (key.getPartitionId().getNamespaceId().equals(namespace)
                    && key.getPath(key.getPathCount() - 1).getKind().equals(kind)
                    && (!query.hasFilter() || matches(query.getFilter(), entity))
                    && query.getOrderList().stream().allMatch(order -> indexed(entity, order.getProperty().getName()) != null)) {
                matches.add(entity);
            }
        }
        matches.sort(order(query.getOrderList()));

        // A cursor is the position after an entity in the ordered matches.
        final int start = query.getStartCursor().isEmpty() ? 0 : position(query.getStartCursor());
        // A cursor here is a 4-byte index into the freshly sorted matches rather than the
        // service's opaque cursor, so it marks a position, not an entity.
        final int end = Math.max(start, query.getEndCursor().isEmpty() ? matches.size() : Math.min(position(query.getEndCursor()), matches.size()));
        final int first = Math.min(start + query.getOffset(), end);
        final int last = query.hasLimit() ? Math.min(end, first + query.getLimit().getValue()) : end;

        // Projection and distinct-on settings are ignored and full entities are always returned,
        // whereas the service returns only the projected properties.
        final QueryResultBatch.Builder batch = QueryResultBatch.newBuilder()
                .setEntityResultType(EntityResult.ResultType.FULL)
                .setSkippedResults(first - start)
                .setEndCursor(cursor(last))
                .setMoreResults(last < end ? QueryResultBatch.MoreResultsType.MORE_RESULTS_AFTER_LIMIT
                        : end < matches.size() ? QueryResultBatch.MoreResultsType.MORE_RESULTS_AFTER_CURSOR
                        : QueryResultBatch.MoreResultsType.NO_MORE_RESULTS);
        for (int i = first; i < last; i++) {
            batch.addEntityResults(EntityResult.newBuilder().setEntity(matches.get(i)).setVersion(1).setCursor(cursor(i + 1)));
        }
        return RunQueryResponse.newBuilder().setBatch(batch).build();
    }

    private static ByteString cursor(final int position) {
        return ByteString.copyFrom(ByteBuffer.allocate(4).putInt(position).array());
    }

    private static int position(final ByteString cursor) {
        return cursor.asReadOnlyByteBuffer().getInt();
    }

    /**
     * A property stored excluded from indexes counts as absent: it never matches a filter or an
     * order.
     */
    private static Value indexed(final Entity entity, final String name) {
        final Value value = entity.getPropertiesMap().get(name);
        return value == null || value.getExcludeFromIndexes() ? null : value;
    }

    private static boolean matches(final Filter filter, final Entity entity) {
        if (filter.hasCompositeFilter()) {
            final CompositeFilter composite = filter.getCompositeFilter();
            if (composite.getOp() != CompositeFilter.Operator.AND) {
                // The service also accepts OR, but only AND is served here.
                throw new Failure(Code.UNIMPLEMENTED, "Composite operator " + composite.getOp() + " is not served");
            }
            return composite.getFiltersList().stream().allMatch(inner -> matches(inner, entity));
        }
        final PropertyFilter property = filter.getPropertyFilter();
        final Value value = indexed(entity, property.getProperty().getName());
        final int comparison = value == null ? 0 : compare(value, property.getValue());
        final boolean result = switch (property.getOp()) {
            case EQUAL -> comparison == 0;
            case LESS_THAN -> comparison < 0;
            case LESS_THAN_OR_EQUAL -> comparison <= 0;
            case GREATER_THAN -> comparison > 0;
            case GREATER_THAN_OR_EQUAL -> comparison >= 0;
            // NOT_EQUAL, IN, NOT_IN and HAS_ANCESTOR, which the service supports, fail here.
            default -> throw new Failure(Code.UNIMPLEMENTED, "Operator " + property.getOp() + " is not served");
        };
        return value != null && result;
    }

    private static Comparator<Entity> order(final List<PropertyOrder> orders) {
        Comparator<Entity> comparator = (a, b) -> 0;
        for (final PropertyOrder order : orders) {
            final String name = order.getProperty().getName();
            final Comparator<Entity> byProperty = (a, b) -> compare(indexed(a, name), indexed(b, name));
            comparator = comparator.thenComparing(order.getDirection() == PropertyOrder.Direction.DESCENDING ? byProperty.reversed() : byProperty);
        }
        return comparator.thenComparing((a, b) -> compareKeys(a.getKey(), b.getKey()));
    }

    private static int compareKeys(final Key a, final Key b) {
        final Key.PathElement x = a.getPath(a.getPathCount() - 1);
        final Key.PathElement y = b.getPath(b.getPathCount() - 1);
        if (x.hasName() != y.hasName()) {
            return x.hasName() ? 1 : -1;
        }
        return x.hasName() ? x.getName().compareTo(y.getName()) : Long.compare(x.getId(), y.getId());
    }

    /**
     * Values of different types order by type: numbers, timestamps, booleans, blobs, strings.
     */
    private static int compare(final Value a, final Value b) {
        final int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) {
            return rank;
        }
        return switch (a.getValueTypeCase()) {
            case INTEGER_VALUE -> b.hasIntegerValue() ? Long.compare(a.getIntegerValue(), b.getIntegerValue()) : Double.compare(a.getIntegerValue(), b.getDoubleValue());
            case DOUBLE_VALUE -> Double.compare(a.getDoubleValue(), b.hasIntegerValue() ? b.getIntegerValue() : b.getDoubleValue());
            case TIMESTAMP_VALUE -> a.getTimestampValue().getSeconds() != b.getTimestampValue().getSeconds()
                    ? Long.compare(a.getTimestampValue().getSeconds(), b.getTimestampValue().getSeconds())
                    : Integer.compare(a.getTimestampValue().getNanos(), b.getTimestampValue().getNanos());
            case BOOLEAN_VALUE -> Boolean.compare(a.getBooleanValue(), b.getBooleanValue());
            case BLOB_VALUE -> ByteString.unsignedLexicographicalComparator().compare(a.getBlobValue(), b.getBlobValue());
            case STRING_VALUE -> a.getStringValue().compareTo(b.getStringValue());
            case NULL_VALUE -> 0;
            default -> throw new Failure(Code.UNIMPLEMENTED, "Value type " + a.getValueTypeCase() + " is not served");
        };
    }

    private static int rank(final Value value) {
        return switch (value.getValueTypeCase()) {
            case NULL_VALUE -> 0;
            case INTEGER_VALUE, DOUBLE_VALUE -> 1;
            case TIMESTAMP_VALUE -> 2;
            case BOOLEAN_VALUE -> 3;
            case BLOB_VALUE -> 4;
            case STRING_VALUE -> 5;
            default -> 6;
        };
    }
}
