package stubs;

import com.facebook.thrift.protocol.THeaderProtocol;
import com.facebook.thrift.server.example.TThreadPoolServer;
import com.facebook.thrift.transport.TServerSocket;
import com.facebook.thrift.transport.TTransportFactory;
import com.vesoft.nebula.Coordinate;
import com.vesoft.nebula.DataSet;
import com.vesoft.nebula.Date;
import com.vesoft.nebula.DateTime;
import com.vesoft.nebula.Duration;
import com.vesoft.nebula.ErrorCode;
import com.vesoft.nebula.Geography;
import com.vesoft.nebula.LineString;
import com.vesoft.nebula.NullType;
import com.vesoft.nebula.Point;
import com.vesoft.nebula.Polygon;
import com.vesoft.nebula.Row;
import com.vesoft.nebula.Tag;
import com.vesoft.nebula.Time;
import com.vesoft.nebula.Value;
import com.vesoft.nebula.Vertex;
import com.vesoft.nebula.graph.AuthResponse;
import com.vesoft.nebula.graph.ExecutionResponse;
import com.vesoft.nebula.graph.GraphService;
import com.vesoft.nebula.graph.HealthResp;
import com.vesoft.nebula.graph.VerifyClientVersionReq;
import com.vesoft.nebula.graph.VerifyClientVersionResp;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for a NebulaGraph graph server, which this machine cannot have. It serves the client
 * library's own thrift interface and keeps in memory the spaces, tag and edge type definitions,
 * vertices, edges, indexes, users and roles, answering from what it holds. It understands the
 * statement shapes that this project sends (../shared/nebula-statements.txt), not nGQL in general.
 * Usage: NebulaStub host port user password space
 */
public class NebulaStub implements GraphService.Iface {

    /** A statement the stand-in refuses; answered as an error reply, never a dropped connection. */
    static class NebulaError extends RuntimeException {
        final ErrorCode code;

        NebulaError(ErrorCode code, String message) {
            super(message);
            this.code = code;
        }
    }

    record Prop(String name, String type, boolean notNull, String defaultValue, String comment) {
    }

    record Geo(String wkt, Geography geography) {
    }

    record NDuration(long seconds, int microseconds, int months) {
    }

    record V(String id, Map<String, Map<String, Object>> tags) {
    }

    record E(String type, String src, String dst, long rank, Map<String, Object> props) {
    }

    record Result(List<String> columns, List<List<Object>> rows) {
    }

    static class Space {
        final String name;
        final String options;
        final Map<String, LinkedHashMap<String, Prop>> tags = new LinkedHashMap<>();
        final Map<String, LinkedHashMap<String, Prop>> edgeTypes = new LinkedHashMap<>();
        final Map<String, String> tagIndexes = new LinkedHashMap<>();
        final Map<String, String> edgeIndexes = new LinkedHashMap<>();
        final Map<String, V> vertices = new LinkedHashMap<>();
        final Map<List<Object>, E> edges = new LinkedHashMap<>();

        Space(String name, String options) {
            this.name = name;
            this.options = options;
        }
    }

    static class Session {
        Space space;
    }

    private static final Result EMPTY = new Result(List.of(), List.of());
    private static final String Q = "(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*')";
    private static final Pattern AGGREGATE = Pattern.compile("(?i)(COUNT|SUM|AVG|MIN|MAX)\\((.*)\\)");

    private final Map<String, Space> spaces = new ConcurrentHashMap<>();
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> userRoles = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> rolePermissions = new ConcurrentHashMap<>();
    private final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicLong sessionIds = new AtomicLong();

    public NebulaStub(String user, String password, String space) {
        users.put(user, password);
        spaces.put(space, new Space(space, "partition_num=1, replica_factor=1, vid_type=FIXED_STRING(64)"));
    }

    public static void main(String[] args) throws Exception {
        NebulaStub stub = new NebulaStub(args[2], args[3], args[4]);
        new TThreadPoolServer(new GraphService.Processor(stub),
                new TServerSocket(new InetSocketAddress(args[0], Integer.parseInt(args[1]))),
                new TTransportFactory(), new THeaderProtocol.Factory()).serve();
    }

    // ---- the thrift interface ----

    @Override
    public AuthResponse authenticate(byte[] username, byte[] password) {
        String user = text(username);
        if (!text(password).equals(users.get(user))) {
            return new AuthResponse(ErrorCode.E_BAD_USERNAME_PASSWORD)
                    .setError_msg(bytes("Invalid password or user " + user));
        }
        long id = sessionIds.incrementAndGet();
        sessions.put(id, new Session());
        return new AuthResponse(ErrorCode.SUCCEEDED, null, id, 0, bytes("UTC"));
    }

    @Override
    public void signout(long sessionId) {
        sessions.remove(sessionId);
    }

    @Override
    public ExecutionResponse execute(long sessionId, byte[] statement) {
        return executeWithParameter(sessionId, statement, Map.of());
    }

    @Override
    public ExecutionResponse executeWithParameter(long sessionId, byte[] statement, Map<byte[], Value> parameters) {
        Session session = sessions.computeIfAbsent(sessionId, id -> new Session());
        try {
            Result result = runScript(session, text(statement));
            List<byte[]> columns = result.columns().stream().map(NebulaStub::bytes).toList();
            List<Row> rows = result.rows().stream()
                    .map(row -> new Row(row.stream().map(NebulaStub::toValue).toList())).toList();
            return new ExecutionResponse(ErrorCode.SUCCEEDED, 0, new DataSet(columns, rows),
                    session.space == null ? null : bytes(session.space.name), null, null, null);
        } catch (NebulaError e) {
            return new ExecutionResponse(e.code, 0).setError_msg(bytes(e.getMessage()));
        } catch (RuntimeException e) {
            return new ExecutionResponse(ErrorCode.E_SEMANTIC_ERROR, 0).setError_msg(bytes(String.valueOf(e)));
        }
    }

    @Override
    public byte[] executeJson(long sessionId, byte[] statement) {
        return executeJsonWithParameter(sessionId, statement, Map.of());
    }

    @Override
    public byte[] executeJsonWithParameter(long sessionId, byte[] statement, Map<byte[], Value> parameters) {
        ExecutionResponse response = executeWithParameter(sessionId, statement, parameters);
        String message = response.error_msg == null ? "" : text(response.error_msg).replace("\"", "'");
        return bytes("{\"errors\":[{\"code\":" + response.error_code.getValue() + ",\"message\":\"" + message + "\"}]}");
    }

    @Override
    public VerifyClientVersionResp verifyClientVersion(VerifyClientVersionReq request) {
        return new VerifyClientVersionResp(ErrorCode.SUCCEEDED);
    }

    @Override
    public HealthResp health() {
        return new HealthResp();
    }

    // ---- statements ----

    /** Runs the statements of a script in turn; the answer is the last one's, or the first error. */
    synchronized Result runScript(Session session, String script) {
        Result result = EMPTY;
        for (String statement : split(script, ';')) {
            if (!statement.isBlank()) {
                result = run(session, statement.trim());
            }
        }
        return result;
    }

    private Result run(Session session, String statement) {
        Matcher m;
        if ((m = match("YIELD\\s+(.+)", statement)) != null) {
            return new Result(List.of(m.group(1)), List.of(List.of(literal(m.group(1)))));
        }
        if ((m = match("USE\\s+`?(\\w+)`?", statement)) != null) {
            session.space = space(m.group(1));
            return EMPTY;
        }
        if ((m = match("CREATE\\s+SPACE\\s+(IF\\s+NOT\\s+EXISTS\\s+)?`?(\\w+)`?\\s*\\((.*)\\)", statement)) != null) {
            if (spaces.containsKey(m.group(2)) && m.group(1) == null) {
                throw semantic("Existed: space `" + m.group(2) + "`");
            }
            spaces.putIfAbsent(m.group(2), new Space(m.group(2), m.group(3).trim()));
            return EMPTY;
        }
        if ((m = match("DESCRIBE\\s+SPACE\\s+`?(\\w+)`?", statement)) != null) {
            Space space = space(m.group(1));
            return new Result(List.of("Name", "Options"), List.of(List.of(space.name, space.options)));
        }
        if ((m = match("CREATE\\s+USER\\s+(IF\\s+NOT\\s+EXISTS\\s+)?`?(\\w+)`?\\s+WITH\\s+PASSWORD\\s+" + Q, statement)) != null) {
            if (users.containsKey(m.group(2)) && m.group(1) == null) {
                throw semantic("Existed: user `" + m.group(2) + "`");
            }
            users.putIfAbsent(m.group(2), (String) literal(m.group(3)));
            return EMPTY;
        }
        if ((m = match("DROP\\s+USER\\s+(IF\\s+EXISTS\\s+)?`?(\\w+)`?", statement)) != null) {
            if (users.remove(m.group(2)) == null && m.group(1) == null) {
                throw semantic("UserNotFound: user `" + m.group(2) + "`");
            }
            userRoles.remove(m.group(2));
            return EMPTY;
        }
        if ((m = match("(GRANT|REVOKE)\\s+ROLE\\s+(\\w+)\\s+ON\\s+`?\\w+`?\\s+(?:TO|FROM)\\s+`?(\\w+)`?", statement)) != null) {
            if (!users.containsKey(m.group(3))) {
                throw semantic("UserNotFound: user `" + m.group(3) + "`");
            }
            grantOrRevoke(userRoles, m.group(3), m.group(2), m.group(1));
            return EMPTY;
        }
        if ((m = match("(GRANT|REVOKE)\\s+(\\w+)\\s+ON\\s+GRAPH\\s+(?:TO|FROM)\\s+ROLE\\s+(\\w+)", statement)) != null) {
            grantOrRevoke(rolePermissions, m.group(3), m.group(2), m.group(1));
            return EMPTY;
        }
        Space space = session.space;
        if (space == null) {
            throw semantic("SemanticError: Space was not chosen.");
        }
        if ((m = match("CREATE\\s+(TAG|EDGE)\\s+(INDEX\\s+)?(IF\\s+NOT\\s+EXISTS\\s+)?`?(\\w+)`?(.*)", statement)) != null) {
            boolean tag = m.group(1).equalsIgnoreCase("TAG");
            return m.group(2) != null ? createIndex(space, tag, m.group(4), m.group(3) != null, m.group(5))
                    : createSchema(space, tag, m.group(4), m.group(3) != null, m.group(5));
        }
        if ((m = match("DROP\\s+(TAG|EDGE)\\s+INDEX\\s+(IF\\s+EXISTS\\s+)?`?(\\w+)`?", statement)) != null) {
            Map<String, String> indexes = m.group(1).equalsIgnoreCase("TAG") ? space.tagIndexes : space.edgeIndexes;
            if (indexes.remove(m.group(3)) == null && m.group(2) == null) {
                throw semantic("IndexNotFound: index `" + m.group(3) + "`");
            }
            return EMPTY;
        }
        if ((m = match("ALTER\\s+(TAG|EDGE)\\s+`?(\\w+)`?(.*)", statement)) != null) {
            return alterSchema(schema(space, m.group(1).equalsIgnoreCase("TAG"), m.group(2)), statement, m.group(3));
        }
        if ((m = match("DESCRIBE\\s+(TAG|EDGE)\\s+`?(\\w+)`?", statement)) != null) {
            List<List<Object>> rows = new ArrayList<>();
            for (Prop p : schema(space, m.group(1).equalsIgnoreCase("TAG"), m.group(2)).values()) {
                rows.add(java.util.Arrays.asList(p.name(), p.type(), p.notNull() ? "NO" : "YES", p.defaultValue(), p.comment()));
            }
            return new Result(List.of("Field", "Type", "Null", "Default", "Comment"), rows);
        }
        if ((m = match("SHOW\\s+CREATE\\s+(TAG|EDGE)\\s+`?(\\w+)`?", statement)) != null) {
            boolean tag = m.group(1).equalsIgnoreCase("TAG");
            StringBuilder ddl = new StringBuilder("CREATE " + m.group(1).toUpperCase() + " `" + m.group(2) + "` (");
            String separator = "\n";
            for (Prop p : schema(space, tag, m.group(2)).values()) {
                ddl.append(separator).append(" `").append(p.name()).append("` ").append(p.type())
                        .append(p.notNull() ? " NOT NULL" : " NULL")
                        .append(p.defaultValue() == null ? "" : " DEFAULT " + p.defaultValue())
                        .append(p.comment() == null ? "" : " COMMENT '" + p.comment() + "'");
                separator = ",\n";
            }
            ddl.append("\n) ttl_duration = 0, ttl_col = \"\"");
            return new Result(List.of(tag ? "Tag" : "Edge", tag ? "Create Tag" : "Create Edge"),
                    List.of(List.of(m.group(2), ddl.toString())));
        }
        if ((m = match("INSERT\\s+VERTEX\\s+(IF\\s+NOT\\s+EXISTS\\s+)?`?(\\w+)`?\\s*\\(([^)]*)\\)\\s*VALUES\\s+(.*)", statement)) != null) {
            return insertVertices(space, m.group(2), names(m.group(3)), m.group(1) != null, m.group(4));
        }
        if ((m = match("INSERT\\s+EDGE\\s+(IF\\s+NOT\\s+EXISTS\\s+)?`?(\\w+)`?\\s*\\(([^)]*)\\)\\s*VALUES\\s+(.*)", statement)) != null) {
            return insertEdges(space, m.group(2), names(m.group(3)), m.group(1) != null, m.group(4));
        }
        if ((m = match("UPDATE\\s+VERTEX\\s+ON\\s+`?(\\w+)`?\\s+" + Q + "\\s+SET\\s+(.*)", statement)) != null) {
            Map<String, Object> values = known(schema(space, true, m.group(1)), assignments(m.group(3)));
            V vertex = space.vertices.get((String) literal(m.group(2)));
            if (vertex == null || !vertex.tags().containsKey(m.group(1))) {
                throw semantic("Vertex or edge not found.");
            }
            vertex.tags().get(m.group(1)).putAll(values);
            return EMPTY;
        }
        if ((m = match("UPDATE\\s+EDGE\\s+ON\\s+`?(\\w+)`?\\s+" + Q + "\\s*->\\s*" + Q + "\\s*(?:@\\s*(-?\\d+))?\\s+SET\\s+(.*)", statement)) != null) {
            Map<String, Object> values = known(schema(space, false, m.group(1)), assignments(m.group(5)));
            E edge = space.edges.get(edgeKey(m.group(1), (String) literal(m.group(2)), (String) literal(m.group(3)), rank(m.group(4))));
            if (edge == null) {
                throw semantic("Vertex or edge not found.");
            }
            edge.props().putAll(values);
            return EMPTY;
        }
        if ((m = match("FETCH\\s+PROP\\s+ON\\s+`?(\\w+)`?\\s+(.*?)\\s+YIELD\\s+(.*)", statement)) != null) {
            List<Map<String, Object>> contexts = new ArrayList<>();
            for (String id : split(m.group(2), ',')) {
                V vertex = space.vertices.get((String) literal(id));
                if (vertex != null && vertex.tags().containsKey(m.group(1))) {
                    contexts.add(Map.of("vertex", vertex));
                }
            }
            return project(space, contexts, m.group(3));
        }
        if ((m = match("DELETE\\s+VERTEX\\s+(.*?)(\\s+WITH\\s+EDGE)?", statement)) != null) {
            List<String> ids = m.group(1).equals("*") ? new ArrayList<>(space.vertices.keySet())
                    : split(m.group(1), ',').stream().map(id -> (String) literal(id)).toList();
            for (String id : ids) {
                space.vertices.remove(id);
                if (m.group(2) != null) {
                    space.edges.values().removeIf(e -> e.src().equals(id) || e.dst().equals(id));
                }
            }
            return EMPTY;
        }
        if ((m = match("DELETE\\s+EDGE\\s+`?(\\w+)`?\\s+(.*)", statement)) != null) {
            for (String entry : split(m.group(2), ',')) {
                Matcher e = match(Q + "\\s*->\\s*" + Q + "\\s*(?:@\\s*(-?\\d+))?", entry);
                if (e == null) {
                    throw syntax(statement);
                }
                space.edges.remove(edgeKey(m.group(1), (String) literal(e.group(1)), (String) literal(e.group(2)), rank(e.group(3))));
            }
            return EMPTY;
        }
        if ((m = match("GO\\s+(?:(\\d+)\\s+STEPS\\s+)?FROM\\s+(.*?)\\s+OVER\\s+`?(\\w+)`?(\\s+REVERSELY)?\\s+YIELD\\s+(.*)", statement)) != null) {
            Set<String> frontier = ids(m.group(2));
            List<E> hop = List.of();
            for (int step = 0; step < (m.group(1) == null ? 1 : Integer.parseInt(m.group(1))); step++) {
                hop = neighbours(space, frontier, m.group(3), m.group(4) != null);
                frontier = new LinkedHashSet<>();
                for (E e : hop) {
                    frontier.add(m.group(4) != null ? e.src() : e.dst());
                }
            }
            return project(space, edgeContexts(space, hop), m.group(5));
        }
        if ((m = match("FIND\\s+SHORTEST\\s+PATH\\s+FROM\\s+(.*?)\\s+TO\\s+(.*?)\\s+OVER\\s+`?(\\w+)`?\\s+YIELD\\s+(.*)", statement)) != null) {
            return project(space, edgeContexts(space, shortestPath(space, ids(m.group(1)), ids(m.group(2)), m.group(3))), m.group(4));
        }
        if ((m = match("GET\\s+SUBGRAPH\\s+(?:(\\d+)\\s+STEPS\\s+)?FROM\\s+(.*?)\\s+(REVERSELY\\s+)?OVER\\s+`?(\\w+)`?\\s+YIELD\\s+(.*)", statement)) != null) {
            Set<String> frontier = ids(m.group(2));
            Set<String> seen = new HashSet<>(frontier);
            Set<E> edges = new LinkedHashSet<>();
            for (int step = 0; step < (m.group(1) == null ? 1 : Integer.parseInt(m.group(1))); step++) {
                Set<String> next = new LinkedHashSet<>();
                for (E e : neighbours(space, frontier, m.group(4), m.group(3) != null)) {
                    edges.add(e);
                    String other = m.group(3) != null ? e.src() : e.dst();
                    if (seen.add(other)) {
                        next.add(other);
                    }
                }
                frontier = next;
            }
            return project(space, edgeContexts(space, new ArrayList<>(edges)), m.group(5));
        }
        if (match("MATCH\\s+.*", statement) != null) {
            return matchSetOperations(space, statement);
        }
        throw syntax(statement);
    }

    // ---- schema ----

    private Result createSchema(Space space, boolean tag, String name, boolean ifNotExists, String rest) {
        Map<String, LinkedHashMap<String, Prop>> schemas = tag ? space.tags : space.edgeTypes;
        Matcher m = match("\\s*\\((.*)\\)\\s*(.*)", rest);
        if (m == null) {
            throw syntax("CREATE " + name + rest);
        }
        if (schemas.containsKey(name)) {
            if (ifNotExists) {
                return EMPTY;
            }
            throw semantic("Existed: " + (tag ? "tag" : "edge") + " `" + name + "`");
        }
        LinkedHashMap<String, Prop> props = new LinkedHashMap<>();
        for (String definition : split(m.group(1), ',')) {
            if (!definition.isBlank()) {
                Prop p = prop(definition);
                props.put(p.name(), p);
            }
        }
        schemas.put(name, props);
        return EMPTY;
    }

    private Result alterSchema(LinkedHashMap<String, Prop> props, String statement, String clauses) {
        boolean altered = false;
        for (String clause : split(clauses, ',')) {
            Matcher m = match("(ADD|CHANGE|DROP)\\s*\\((.*)\\)", clause);
            if (m == null) {
                if (match("TTL_(DURATION|COL)\\s*=\\s*.*", clause) != null) {
                    altered = true;
                    continue;
                }
                throw syntax(statement);
            }
            for (String definition : split(m.group(2), ',')) {
                String operation = m.group(1).toUpperCase();
                String name = operation.equals("DROP") ? definition.trim().replace("`", "") : prop(definition).name();
                if (operation.equals("ADD") == props.containsKey(name)) {
                    throw semantic((operation.equals("ADD") ? "Existed: " : "PropertyNotFound: ") + "property `" + name + "`");
                }
                if (operation.equals("DROP")) {
                    props.remove(name);
                } else {
                    props.put(name, prop(definition));
                }
                altered = true;
            }
        }
        if (!altered) {
            throw syntax(statement);
        }
        return EMPTY;
    }

    private Result createIndex(Space space, boolean tag, String name, boolean ifNotExists, String rest) {
        Matcher m = match("ON\\s+`?(\\w+)`?\\s*\\((.*)\\)", rest.trim());
        if (m == null) {
            throw syntax("CREATE INDEX " + name + rest);
        }
        schema(space, tag, m.group(1));
        Map<String, String> indexes = tag ? space.tagIndexes : space.edgeIndexes;
        if (indexes.containsKey(name) && !ifNotExists) {
            throw semantic("Existed: index `" + name + "`");
        }
        indexes.putIfAbsent(name, m.group(1) + "(" + m.group(2) + ")");
        return EMPTY;
    }

    private static Prop prop(String definition) {
        Matcher m = match("`?(\\w+)`?\\s+(\\w+(?:\\s*\\(\\s*\\d+\\s*\\))?)(\\s+NOT\\s+NULL|\\s+NULL)?"
                + "(?:\\s+DEFAULT\\s+(.+?))?(?:\\s+COMMENT\\s+" + Q + ")?", definition.trim());
        if (m == null) {
            throw syntax(definition);
        }
        String type = m.group(2).toLowerCase().replace(" ", "");
        if (m.group(4) != null) {
            literal(m.group(4));
        }
        return new Prop(m.group(1), type.equals("int") ? "int64" : type,
                m.group(3) != null && m.group(3).trim().toUpperCase().startsWith("NOT"),
                m.group(4), m.group(5) == null ? null : (String) literal(m.group(5)));
    }

    private LinkedHashMap<String, Prop> schema(Space space, boolean tag, String name) {
        LinkedHashMap<String, Prop> props = (tag ? space.tags : space.edgeTypes).get(name);
        if (props == null) {
            throw semantic(tag ? "TagNotFound: Tag not existed!" : "EdgeNotFound: Edge not existed!");
        }
        return props;
    }

    private Space space(String name) {
        Space space = spaces.get(name);
        if (space == null) {
            throw semantic("SpaceNotFound: SpaceName `" + name + "`");
        }
        return space;
    }

    // ---- data ----

    private Result insertVertices(Space space, String tag, List<String> names, boolean ifNotExists, String entries) {
        Map<String, Prop> schema = schema(space, true, tag);
        for (String entry : split(entries, ',')) {
            Matcher m = match(Q + "\\s*:\\s*\\((.*)\\)", entry);
            if (m == null) {
                throw syntax(entry);
            }
            String id = (String) literal(m.group(1));
            Map<String, Object> props = values(schema, names, m.group(2));
            V vertex = space.vertices.computeIfAbsent(id, key -> new V(key, new LinkedHashMap<>()));
            if (!(ifNotExists && vertex.tags().containsKey(tag))) {
                vertex.tags().put(tag, props);
            }
        }
        return EMPTY;
    }

    private Result insertEdges(Space space, String type, List<String> names, boolean ifNotExists, String entries) {
        for (String entry : split(entries, ',')) {
            Matcher m = match(Q + "\\s*->\\s*" + Q + "\\s*(?:@\\s*(-?\\d+))?\\s*:\\s*\\((.*)\\)", entry);
            if (m == null) {
                throw syntax(entry);
            }
            E edge = new E(type, (String) literal(m.group(1)), (String) literal(m.group(2)), rank(m.group(3)),
                    values(schema(space, false, type), names, m.group(4)));
            List<Object> key = edgeKey(type, edge.src(), edge.dst(), edge.rank());
            if (!(ifNotExists && space.edges.containsKey(key))) {
                space.edges.put(key, edge);
            }
        }
        return EMPTY;
    }

    /** The properties of one inserted vertex or edge: the schema's defaults, then the given values. */
    private static Map<String, Object> values(Map<String, Prop> schema, List<String> names, String valueList) {
        List<String> values = split(valueList, ',').stream().filter(v -> !v.isBlank()).toList();
        if (values.size() != names.size()) {
            throw semantic("SemanticError: Column count doesn't match value count.");
        }
        Map<String, Object> props = new LinkedHashMap<>();
        schema.values().forEach(p -> props.put(p.name(), p.defaultValue() == null ? null : literal(p.defaultValue())));
        Map<String, Object> given = new LinkedHashMap<>();
        for (int i = 0; i < names.size(); i++) {
            given.put(names.get(i), literal(values.get(i)));
        }
        props.putAll(known(schema, given));
        return props;
    }

    /** The given values, when the tag or edge type defines each of their properties. */
    private static Map<String, Object> known(Map<String, Prop> schema, Map<String, Object> values) {
        for (String name : values.keySet()) {
            if (!schema.containsKey(name)) {
                throw semantic("SemanticError: Unknown column `" + name + "' in schema");
            }
        }
        return values;
    }

    private static Map<String, Object> assignments(String list) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String assignment : split(list, ',')) {
            Matcher m = match("`?(\\w+)`?\\s*=\\s*(.*)", assignment.trim());
            if (m == null) {
                throw syntax(assignment);
            }
            values.put(m.group(1), literal(m.group(2)));
        }
        return values;
    }

    private static List<Object> edgeKey(String type, String src, String dst, long rank) {
        return List.of(type, src, dst, rank);
    }

    private static long rank(String rank) {
        return rank == null ? 0 : Long.parseLong(rank);
    }

    private static Set<String> ids(String list) {
        Set<String> ids = new LinkedHashSet<>();
        split(list, ',').forEach(id -> ids.add((String) literal(id)));
        return ids;
    }

    private static List<String> names(String list) {
        return split(list, ',').stream().map(n -> n.trim().replace("`", "")).filter(n -> !n.isEmpty()).toList();
    }

    // ---- traversals ----

    /** The edges of one type that leave the frontier, or that enter it when reversely. */
    private static List<E> neighbours(Space space, Set<String> frontier, String type, boolean reversely) {
        List<E> edges = new ArrayList<>();
        for (E e : space.edges.values()) {
            if (e.type().equals(type) && frontier.contains(reversely ? e.dst() : e.src())) {
                edges.add(e);
            }
        }
        return edges;
    }

    private static List<E> shortestPath(Space space, Set<String> from, Set<String> to, String type) {
        Map<String, E> reachedBy = new HashMap<>();
        Deque<String> queue = new ArrayDeque<>(from);
        Set<String> seen = new HashSet<>(from);
        while (!queue.isEmpty()) {
            String current = queue.poll();
            if (to.contains(current)) {
                List<E> path = new ArrayList<>();
                for (E e = reachedBy.get(current); e != null; e = reachedBy.get(e.src())) {
                    path.add(0, e);
                }
                return path;
            }
            for (E e : neighbours(space, Set.of(current), type, false)) {
                if (seen.add(e.dst())) {
                    reachedBy.put(e.dst(), e);
                    queue.add(e.dst());
                }
            }
        }
        return List.of();
    }

    /** One row context an edge, where $^ is the edge's source vertex. */
    private static List<Map<String, Object>> edgeContexts(Space space, List<E> edges) {
        List<Map<String, Object>> contexts = new ArrayList<>();
        for (E e : edges) {
            Map<String, Object> context = new HashMap<>();
            context.put("edge", e);
            context.put("$^", vertex(space, e.src()));
            contexts.add(context);
        }
        return contexts;
    }

    private static V vertex(Space space, String id) {
        return space.vertices.getOrDefault(id, new V(id, Map.of()));
    }

    // ---- MATCH ----

    private Result matchSetOperations(Space space, String statement) {
        List<String> parts = new ArrayList<>();
        List<String> operators = new ArrayList<>();
        Matcher m = Pattern.compile("(?i)\\s+(UNION|INTERSECT|MINUS)\\s+(?=MATCH\\s)").matcher(statement);
        int start = 0;
        while (m.find()) {
            parts.add(statement.substring(start, m.start()));
            operators.add(m.group(1).toUpperCase());
            start = m.end();
        }
        parts.add(statement.substring(start));
        Result result = match(space, parts.get(0));
        for (int i = 0; i < operators.size(); i++) {
            Result rightResult = match(space, parts.get(i + 1));
            if (!rightResult.columns().equals(result.columns())) {
                throw semantic("SemanticError: different column names to UNION/INTERSECT/MINUS are not supported");
            }
            List<List<Object>> rightRows = rightResult.rows();
            Set<String> right = new HashSet<>();
            rightRows.forEach(row -> right.add(identity(row)));
            Set<String> left = new HashSet<>();
            List<List<Object>> rows = new ArrayList<>();
            for (List<Object> row : result.rows()) {
                boolean inRight = right.contains(identity(row));
                if (left.add(identity(row)) && (operators.get(i).equals("UNION") || operators.get(i).equals("INTERSECT") == inRight)) {
                    rows.add(row);
                }
            }
            if (operators.get(i).equals("UNION")) {
                for (List<Object> row : rightRows) {
                    if (left.add(identity(row))) {
                        rows.add(row);
                    }
                }
            }
            result = new Result(result.columns(), rows);
        }
        return result;
    }

    /** Compares vertices and edges by identity, other values by what they hold. */
    private static String identity(List<Object> row) {
        StringBuilder key = new StringBuilder();
        for (Object value : row) {
            key.append(value instanceof V v ? "V:" + v.id() : value instanceof E e
                    ? "E:" + edgeKey(e.type(), e.src(), e.dst(), e.rank()) : String.valueOf(value)).append('\u0000');
        }
        return key.toString();
    }

    private static final String NODE = "\\(\\s*(\\w*)\\s*(?::\\s*`?(\\w+)`?)?\\s*(\\{[^}]*\\})?\\s*\\)";

    private Result match(Space space, String statement) {
        Matcher m = match("MATCH\\s+(.*?)\\s*(?:WHERE\\s+(.*?)\\s*)?RETURN\\s+(.*?)(?:\\s+LIMIT\\s+(\\d+))?", statement.trim());
        if (m == null) {
            throw syntax(statement);
        }
        List<Map<String, Object>> contexts = new ArrayList<>();
        Matcher node = match(NODE, m.group(1));
        Matcher hop = match(NODE + "\\s*(<-|-)\\s*\\[\\s*(\\w*)\\s*(?::\\s*`?(\\w+)`?)?\\s*(\\{[^}]*\\})?\\s*\\]\\s*(->|<-|-)\\s*" + NODE, m.group(1));
        if (node != null) {
            for (V v : space.vertices.values()) {
                if (fits(v, node.group(2), node.group(3))) {
                    contexts.add(bind(new HashMap<>(), node.group(1), v));
                }
            }
        } else if (hop != null) {
            boolean forward = hop.group(8).equals("->") || hop.group(4).equals("-") && hop.group(8).equals("-");
            boolean backward = hop.group(4).equals("<-") || hop.group(8).equals("<-") || hop.group(8).equals("-") && hop.group(4).equals("-");
            for (E e : space.edges.values()) {
                if (hop.group(6) != null && !hop.group(6).equals(e.type()) || !fits(e.props(), hop.group(7))) {
                    continue;
                }
                for (boolean reversed : new boolean[] {false, true}) {
                    if (reversed ? !backward : !forward) {
                        continue;
                    }
                    V left = vertex(space, reversed ? e.dst() : e.src());
                    V right = vertex(space, reversed ? e.src() : e.dst());
                    if (fits(left, hop.group(2), hop.group(3)) && fits(right, hop.group(10), hop.group(11))) {
                        Map<String, Object> context = bind(bind(new HashMap<>(), hop.group(1), left), hop.group(9), right);
                        bind(context, hop.group(5), e).put("edge", e);
                        context.put("$^", vertex(space, e.src()));
                        contexts.add(context);
                    }
                }
            }
        } else {
            throw syntax(statement);
        }
        if (m.group(2) != null) {
            contexts.removeIf(context -> !where(context, m.group(2)));
        }
        Result result = project(space, contexts, m.group(3));
        if (m.group(4) != null && result.rows().size() > Integer.parseInt(m.group(4))) {
            return new Result(result.columns(), result.rows().subList(0, Integer.parseInt(m.group(4))));
        }
        return result;
    }

    private static Map<String, Object> bind(Map<String, Object> context, String alias, Object value) {
        if (alias != null && !alias.isEmpty()) {
            context.put(alias, value);
        }
        return context;
    }

    private static boolean fits(V vertex, String tag, String filter) {
        if (tag == null) {
            return filter == null;
        }
        return vertex.tags().containsKey(tag) && fits(vertex.tags().get(tag), filter);
    }

    private static boolean fits(Map<String, Object> props, String filter) {
        if (filter == null) {
            return true;
        }
        for (String pair : split(filter.substring(1, filter.length() - 1), ',')) {
            Matcher m = match("`?(\\w+)`?\\s*:\\s*(.*)", pair.trim());
            if (m == null) {
                throw syntax(filter);
            }
            if (!Objects.equals(props.get(m.group(1)), literal(m.group(2)))) {
                return false;
            }
        }
        return true;
    }

    private static boolean where(Map<String, Object> context, String conditions) {
        for (String condition : conditions.split("(?i)\\s+AND\\s+")) {
            Matcher m = match("(.*?)\\s*(==|!=)\\s*(.*)", condition.trim());
            if (m == null) {
                throw syntax(conditions);
            }
            boolean equal = Objects.equals(evaluate(context, m.group(1)), evaluate(context, m.group(3)));
            if (equal != m.group(2).equals("==")) {
                return false;
            }
        }
        return true;
    }

    // ---- projection ----

    /** Evaluates the yield or return list on each row context; aggregates fold all rows into one. */
    private Result project(Space space, List<Map<String, Object>> contexts, String list) {
        List<String> columns = new ArrayList<>();
        List<String> expressions = new ArrayList<>();
        for (String item : split(list, ',')) {
            Matcher alias = match("(.*?)\\s+AS\\s+(\\w+)", item.trim());
            expressions.add(alias == null ? item.trim() : alias.group(1));
            columns.add(alias == null ? item.trim() : alias.group(2));
        }
        List<List<Object>> rows = new ArrayList<>();
        if (expressions.stream().anyMatch(e -> AGGREGATE.matcher(e).matches())) {
            List<Object> row = new ArrayList<>();
            for (String expression : expressions) {
                Matcher m = AGGREGATE.matcher(expression);
                if (!m.matches()) {
                    throw semantic("SemanticError: `" + expression + "' is not aggregated");
                }
                row.add(aggregate(m.group(1).toUpperCase(), contexts.stream().map(c -> evaluate(c, m.group(2)))
                        .filter(Objects::nonNull).toList()));
            }
            rows.add(row);
        } else {
            for (Map<String, Object> context : contexts) {
                rows.add(expressions.stream().map(e -> evaluate(context, e)).toList());
            }
        }
        return new Result(columns, rows);
    }

    private static Object aggregate(String function, List<Object> values) {
        if (function.equals("COUNT")) {
            return (long) values.size();
        }
        List<Double> numbers = new ArrayList<>();
        for (Object value : values) {
            if (!(value instanceof Number number)) {
                throw semantic("SemanticError: " + function + " of a value that is not a number");
            }
            numbers.add(number.doubleValue());
        }
        // SUM of integers is an integer, and MIN and MAX answer the value itself, as NebulaGraph does
        if (function.equals("SUM")) {
            return values.stream().allMatch(v -> v instanceof Long) ? (Object) values.stream().mapToLong(v -> (Long) v).sum()
                    : numbers.stream().mapToDouble(Double::doubleValue).sum();
        }
        if (numbers.isEmpty()) {
            return null;
        }
        return switch (function) {
            case "AVG" -> numbers.stream().mapToDouble(Double::doubleValue).average().getAsDouble();
            case "MIN" -> values.get(numbers.indexOf(Collections.min(numbers)));
            default -> values.get(numbers.indexOf(Collections.max(numbers)));
        };
    }

    /**
     * id(x), rank(x), x, x.p, properties(x).p, properties($^.Tag).p, properties(EdgeType).p and
     * Tag.p (the fetched vertex's), or a literal.
     */
    private static Object evaluate(Map<String, Object> context, String expression) {
        String e = expression.trim();
        Matcher m;
        if ((m = match("id\\((\\w+)\\)", e)) != null) {
            return ((V) bound(context, m.group(1))).id();
        }
        if ((m = match("rank\\((\\w+)\\)", e)) != null) {
            return ((E) bound(context, m.group(1))).rank();
        }
        if ((m = match("properties\\(\\$\\^\\.`?(\\w+)`?\\)\\.`?(\\w+)`?", e)) != null) {
            return property(context.get("$^"), m.group(1), m.group(2));
        }
        if ((m = match("(?:properties\\((\\w+)\\)|(\\w+))\\.`?(\\w+)`?", e)) != null) {
            String name = m.group(1) != null ? m.group(1) : m.group(2);
            if (context.containsKey(name)) {
                return property(context.get(name), null, m.group(3));
            }
            if (context.get("edge") instanceof E edge && edge.type().equals(name)) {
                return edge.props().get(m.group(3));
            }
            return property(context.get("vertex"), name, m.group(3));
        }
        if (context.containsKey(e) && match("\\w+", e) != null) {
            return context.get(e);
        }
        return literal(e);
    }

    private static Object bound(Map<String, Object> context, String alias) {
        if (!context.containsKey(alias)) {
            throw semantic("SemanticError: Alias used but not defined: `" + alias + "'");
        }
        return context.get(alias);
    }

    /** A property of a vertex (of the named tag, or of whichever tag holds it) or of an edge. */
    private static Object property(Object element, String tag, String name) {
        if (element instanceof E edge) {
            return edge.props().get(name);
        }
        if (element instanceof V vertex) {
            if (tag != null) {
                Map<String, Object> props = vertex.tags().get(tag);
                return props == null ? null : props.get(name);
            }
            return vertex.tags().values().stream().filter(p -> p.containsKey(name)).findFirst()
                    .map(p -> p.get(name)).orElse(null);
        }
        return null;
    }

    // ---- literals and values ----

    /** A quoted string, number, bool, NULL, or date, datetime, time, timestamp, duration and geography function. */
    static Object literal(String text) {
        String t = text.trim();
        Matcher m;
        if (t.length() >= 2 && (t.charAt(0) == '\'' || t.charAt(0) == '"') && t.charAt(t.length() - 1) == t.charAt(0)) {
            return t.substring(1, t.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        if (t.equalsIgnoreCase("NULL")) {
            return null;
        }
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(t);
        }
        if (t.matches("-?\\d+")) {
            return Long.parseLong(t);
        }
        if (t.matches("-?\\d*\\.\\d+([eE]-?\\d+)?")) {
            return Double.parseDouble(t);
        }
        if ((m = match("(\\w+)\\s*\\((.*)\\)", t)) == null) {
            throw semantic("SemanticError: Invalid value `" + t + "'");
        }
        String argument = m.group(2).trim();
        Object value = argument.isEmpty() ? null : literal(argument.startsWith("{") ? "'" + argument + "'" : argument);
        try {
            switch (m.group(1).toLowerCase()) {
                case "date":
                    return value == null ? LocalDate.now(ZoneOffset.UTC) : LocalDate.parse((String) value);
                case "datetime":
                    return value == null ? LocalDateTime.now(ZoneOffset.UTC) : LocalDateTime.parse(((String) value).replace(' ', 'T'));
                case "time":
                    return value == null ? LocalTime.now(ZoneOffset.UTC) : LocalTime.parse((String) value);
                case "timestamp":
                    return value == null ? LocalDateTime.now(ZoneOffset.UTC).toEpochSecond(ZoneOffset.UTC)
                            : value instanceof Long l ? l : LocalDateTime.parse(((String) value).replace(' ', 'T')).toEpochSecond(ZoneOffset.UTC);
                case "duration":
                    return duration(argument);
                case "st_geogfromtext":
                    return new Geo(((String) value).trim().toUpperCase(), geography(((String) value).trim()));
                default:
                    throw semantic("SemanticError: Unknown function `" + m.group(1) + "'");
            }
        } catch (RuntimeException e) {
            if (e instanceof NebulaError) {
                throw e;
            }
            throw semantic("SemanticError: Invalid value `" + t + "': " + e.getMessage());
        }
    }

    /** duration({years: 1, months: 2, days: 3, hours: 4, minutes: 5, seconds: 6, milliseconds: 7, microseconds: 8}) */
    private static NDuration duration(String map) {
        long seconds = 0;
        long microseconds = 0;
        int months = 0;
        for (String pair : split(map.substring(1, map.length() - 1), ',')) {
            String[] kv = pair.split(":");
            long n = (Long) literal(kv[1]);
            switch (kv[0].trim().toLowerCase()) {
                case "years" -> months += 12 * n;
                case "months" -> months += n;
                case "days" -> seconds += 86400 * n;
                case "hours" -> seconds += 3600 * n;
                case "minutes" -> seconds += 60 * n;
                case "seconds" -> seconds += n;
                case "milliseconds" -> microseconds += 1000 * n;
                case "microseconds" -> microseconds += n;
                default -> throw new IllegalArgumentException("unknown duration field " + kv[0]);
            }
        }
        return new NDuration(seconds + microseconds / 1_000_000, (int) (microseconds % 1_000_000), months);
    }

    /** POINT(x y), LINESTRING(x y, ...) or POLYGON((x y, ...), ...) */
    private static Geography geography(String wkt) {
        Matcher m = match("(POINT|LINESTRING|POLYGON)\\s*\\((.*)\\)", wkt);
        if (m == null) {
            throw new IllegalArgumentException("not a point, line string or polygon");
        }
        Function<String, List<Coordinate>> coordinates = list -> split(list, ',').stream().map(pair -> {
            String[] xy = pair.trim().split("\\s+");
            return new Coordinate(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
        }).toList();
        return switch (m.group(1).toUpperCase()) {
            case "POINT" -> Geography.ptVal(new Point(coordinates.apply(m.group(2)).get(0)));
            case "LINESTRING" -> Geography.lsVal(new LineString(coordinates.apply(m.group(2))));
            default -> Geography.pgVal(new Polygon(split(m.group(2), ',').stream()
                    .map(ring -> coordinates.apply(ring.trim().substring(1, ring.trim().length() - 1))).toList()));
        };
    }

    /** The NebulaGraph value of what the stand-in holds. */
    static Value toValue(Object value) {
        if (value == null) {
            return Value.nVal(NullType.__NULL__);
        } else if (value instanceof String s) {
            return Value.sVal(bytes(s));
        } else if (value instanceof Boolean b) {
            return Value.bVal(b);
        } else if (value instanceof Long l) {
            return Value.iVal(l);
        } else if (value instanceof Double d) {
            return Value.fVal(d);
        } else if (value instanceof LocalDate d) {
            return Value.dVal(new Date((short) d.getYear(), (byte) d.getMonthValue(), (byte) d.getDayOfMonth()));
        } else if (value instanceof LocalDateTime d) {
            return Value.dtVal(new DateTime((short) d.getYear(), (byte) d.getMonthValue(), (byte) d.getDayOfMonth(),
                    (byte) d.getHour(), (byte) d.getMinute(), (byte) d.getSecond(), d.getNano() / 1000));
        } else if (value instanceof LocalTime t) {
            return Value.tVal(new Time((byte) t.getHour(), (byte) t.getMinute(), (byte) t.getSecond(), t.getNano() / 1000));
        } else if (value instanceof NDuration d) {
            return Value.duVal(new Duration(d.seconds(), d.microseconds(), d.months()));
        } else if (value instanceof Geo g) {
            return Value.ggVal(g.geography());
        } else if (value instanceof V v) {
            List<Tag> tags = new ArrayList<>();
            v.tags().forEach((name, props) -> tags.add(new Tag(bytes(name), valueMap(props))));
            return Value.vVal(new Vertex(Value.sVal(bytes(v.id())), tags));
        } else if (value instanceof E e) {
            return Value.eVal(new com.vesoft.nebula.Edge(Value.sVal(bytes(e.src())), Value.sVal(bytes(e.dst())), 1,
                    bytes(e.type()), e.rank(), valueMap(e.props())));
        }
        throw new IllegalArgumentException("cannot answer a " + value.getClass().getSimpleName());
    }

    private static Map<byte[], Value> valueMap(Map<String, Object> props) {
        Map<byte[], Value> values = new LinkedHashMap<>();
        props.forEach((name, value) -> values.put(bytes(name), toValue(value)));
        return values;
    }

    // ---- text ----

    /** Splits on the separator where it stands outside quotes and brackets. */
    static List<String> split(String text, char separator) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        char quote = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                if (c == '\\') {
                    i++;
                } else if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"' || c == '`') {
                quote = c;
            } else if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (c == ')' || c == ']' || c == '}') {
                depth--;
            } else if (c == separator && depth == 0) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    private static void grantOrRevoke(Map<String, Set<String>> grants, String holder, String grant, String verb) {
        Set<String> held = grants.computeIfAbsent(holder, key -> ConcurrentHashMap.newKeySet());
        if (verb.equalsIgnoreCase("GRANT")) {
            held.add(grant.toUpperCase());
        } else {
            held.remove(grant.toUpperCase());
        }
    }

    private static Matcher match(String regex, String text) {
        Matcher m = Pattern.compile("(?is)" + regex).matcher(text.trim());
        return m.matches() ? m : null;
    }

    private static NebulaError semantic(String message) {
        return new NebulaError(ErrorCode.E_SEMANTIC_ERROR, message);
    }

    private static NebulaError syntax(String statement) {
        return new NebulaError(ErrorCode.E_SYNTAX_ERROR, "SyntaxError: syntax error near `" + statement.trim() + "'");
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
