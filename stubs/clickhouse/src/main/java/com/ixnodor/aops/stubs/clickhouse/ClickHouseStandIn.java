// Stand-in for a ClickHouse server (no server can be had here): answers the ClickHouse HTTP interface as the
// ru.yandex clickhouse-jdbc 0.3.x driver uses it, and executes the SQL on an in-memory H2 database.
// Usage: java -cp 'target/classes:target/lib/*' com.ixnodor.aops.stubs.clickhouse.ClickHouseStandIn PORT [DDL_FILE...]
// Every request runs in the database of its "database" parameter (an H2 schema; "default" exists). Bodies may hold
// several ';'-separated statements (real ClickHouse takes one). Responses are never compressed: clients must send
// compress=0 (JDBC url parameter). DateTime values are UTC, and timezone() answers 'UTC'.
package com.ixnodor.aops.stubs.clickhouse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.ixnodor.aops.stubs.clickhouse.ClickHouseSql.H2Statement;
import com.ixnodor.aops.stubs.clickhouse.ClickHouseSql.Tok;

public final class ClickHouseStandIn {

    static final String VERSION = "21.8.10.19";
    /** -Dclickhouse.log=true prints every query. */
    private static final boolean LOG = Boolean.getBoolean("clickhouse.log");
    private static final String URL = "jdbc:h2:mem:clickhouse;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;NON_KEYWORDS=VALUE,KEY,USER";

    /** Declared ClickHouse type of each column, keyed "schema.table.column", for the types row. */
    private final Map<String, String> declared = new ConcurrentHashMap<>();
    private final Connection keeper;

    private ClickHouseStandIn() throws SQLException {
        keeper = DriverManager.getConnection(URL);
        ClickHouseFunctions.register(keeper);
        try (Statement s = keeper.createStatement()) {
            s.execute("CREATE SCHEMA IF NOT EXISTS \"default\"");
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8123;
        ClickHouseStandIn standIn = new ClickHouseStandIn();
        for (int i = 1; i < args.length; i++) {
            standIn.run(Files.readString(Path.of(args[i])), "default", null);
            System.out.println("ClickHouse stand-in: loaded " + args[i]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("ClickHouse stand-in (H2) listening on 127.0.0.1:" + port);
    }

    /** A ClickHouse error: its code and message. */
    static final class ChException extends Exception {
        final int code;

        ChException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        int status = 200;
        byte[] out;
        try {
            if (path.equals("/ping") || (!params.containsKey("query") && body.isBlank())) {
                out = "Ok.\n".getBytes(StandardCharsets.UTF_8);
            } else if ("1".equals(params.get("compress")) || "1".equals(params.get("decompress"))) {
                throw new ChException(48, "The ClickHouse stand-in does not compress: add compress=0 to the JDBC url");
            } else {
                String sql = params.getOrDefault("query", "") + (body.isEmpty() ? "" : "\n" + body);
                if (LOG) {
                    System.out.println("ClickHouse stand-in: " + params + " " + sql.substring(0, Math.min(sql.length(), 500)).replace('\n', ' '));
                }
                out = run(sql, params.getOrDefault("database", "default"), params.get("default_format")).getBytes(StandardCharsets.UTF_8);
            }
        } catch (ChException e) {
            status = e.code == 60 || e.code == 81 ? 404 : e.code == 62 ? 400 : 500;
            ex.getResponseHeaders().set("X-ClickHouse-Exception-Code", String.valueOf(e.code));
            out = ("Code: " + e.code + ", e.displayText() = DB::Exception: " + e.getMessage() + " (version " + VERSION + " (official build))\n")
                    .getBytes(StandardCharsets.UTF_8);
            System.out.println("ClickHouse stand-in: error " + e.code + ": " + e.getMessage().replace('\n', ' '));
        }
        // Only these three headers are set; ClickHouse also sends others such as
        // X-ClickHouse-Query-Id and X-ClickHouse-Summary, and it reports its configured timezone
        // rather than always UTC.
        ex.getResponseHeaders().set("Content-Type", "text/tab-separated-values; charset=UTF-8");
        ex.getResponseHeaders().set("X-ClickHouse-Server-Display-Name", "clickhouse-stand-in");
        ex.getResponseHeaders().set("X-ClickHouse-Timezone", "UTC");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
                m.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    /** Runs every statement of sql in database db; returns the output of the last one. */
    private String run(String sql, String db, String defaultFormat) throws ChException {
        List<ClickHouseSql.Statement> statements;
        try {
            statements = ClickHouseSql.split(sql);
        } catch (RuntimeException e) {
            throw new ChException(62, "Syntax error: " + e.getMessage());
        }
        if (statements.isEmpty()) {
            throw new ChException(62, "Empty query");
        }
        // Each request gets a new H2 connection, and every URL parameter other than query,
        // database, default_format, compress and decompress is ignored. ClickHouse uses session_id
        // to keep temporary tables and settings between requests, and it applies settings given as
        // URL parameters.
        try (Connection c = DriverManager.getConnection(URL)) {
            try (Statement s = c.createStatement()) {
                s.execute("SET SCHEMA " + ClickHouseSql.quote(db));
                s.execute("SET SCHEMA_SEARCH_PATH " + ClickHouseSql.quote(db) + ", PUBLIC");
            } catch (SQLException e) {
                throw new ChException(81, "Database " + db + " doesn't exist");
            }
            String out = "";
            for (ClickHouseSql.Statement st : statements) {
                out = execute(c, st, db, defaultFormat);
            }
            return out;
        } catch (SQLException e) {
            throw new ChException(code(e), e.getMessage().replace("\n", " "));
        } catch (RuntimeException e) {
            throw new ChException(e instanceof IllegalArgumentException ? 62 : 1001, String.valueOf(e.getMessage()));
        }
    }

    private static int code(SQLException e) {
        switch (e.getErrorCode()) {
            case 42000:
            case 42001:
                return 62; // SYNTAX_ERROR
            case 42101:
                return 57; // TABLE_ALREADY_EXISTS
            case 42102:
            case 42103:
            case 42104:
                return 60; // UNKNOWN_TABLE
            case 42122:
                return 47; // UNKNOWN_IDENTIFIER
            case 90022:
                return 46; // UNKNOWN_FUNCTION
            case 90079:
                return 81; // UNKNOWN_DATABASE
            case 22012:
                return 153; // ILLEGAL_DIVISION
            case 22018:
            case 22007:
                return 6; // CANNOT_PARSE_TEXT
            default:
                return 1001;
        }
    }

    private String execute(Connection c, ClickHouseSql.Statement st, String db, String defaultFormat) throws SQLException {
        List<Tok> toks = ClickHouseSql.significant(st.toks());
        if (st.format() != null) {
            insertData(c, toks, st.format(), st.data());
            return "";
        }
        H2Statement h2 = ClickHouseSql.statement(toks, db);
        try (Statement s = c.createStatement()) {
            if (!s.execute(h2.sql())) {
                if (h2.columns() != null) {
                    for (String[] col : h2.columns()) {
                        declared.put(h2.table() + "." + col[0], col[1]);
                    }
                }
                return "";
            }
            try (ResultSet rs = s.getResultSet()) {
                return format(rs, h2.format() != null ? h2.format() : defaultFormat != null ? defaultFormat : "TabSeparated");
            }
        }
    }

    /** INSERT INTO t [(cols)] FORMAT Values|TabSeparated[WithNames[AndTypes]]|TSV followed by the data. */
    private void insertData(Connection c, List<Tok> toks, String format, String data) throws SQLException {
        String into = ClickHouseSql.translate(toks);
        // Only Values and the TabSeparated family are read here; formats such as CSV, JSONEachRow
        // or RowBinary, which ClickHouse accepts, throw.
        if (format.equals("Values")) {
            try (Statement s = c.createStatement()) {
                s.execute(into + " VALUES " + ClickHouseSql.translate(ClickHouseSql.significant(ClickHouseSql.split(data).get(0).toks())));
            }
            return;
        }
        int skip = format.matches("TabSeparated|TSV") ? 0 : format.matches("TabSeparatedWithNames|TSVWithNames") ? 1
                : format.matches("TabSeparatedWithNamesAndTypes|TSVWithNamesAndTypes") ? 2 : -1;
        if (skip < 0) {
            throw new IllegalArgumentException("Unknown format " + format + " (the stand-in reads Values and TabSeparated)");
        }
        int columns;
        Tok last = toks.get(toks.size() - 1);
        if (last.is(")")) {
            columns = 0;
            for (int i = toks.size() - 2; !toks.get(i).is("("); i--) {
                columns += toks.get(i).is(",") ? 0 : 1;
            }
        } else {
            String table = into.replaceFirst("(?i)^INSERT\\s+INTO\\s+(TABLE\\s+)?", "");
            try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT * FROM " + table + " LIMIT 0")) {
                columns = rs.getMetaData().getColumnCount();
            }
        }
        String[] lines = data.split("\n");
        try (PreparedStatement ps = c.prepareStatement(into + " VALUES (" + "?, ".repeat(columns - 1) + "?)")) {
            for (int l = skip; l < lines.length; l++) {
                if (lines[l].isEmpty()) {
                    continue;
                }
                String[] fields = lines[l].split("\t", -1);
                if (fields.length != columns) {
                    throw new IllegalArgumentException("Cannot parse input: expected " + columns + " columns, got " + fields.length + " in row " + (l + 1));
                }
                for (int f = 0; f < columns; f++) {
                    ps.setString(f + 1, fields[f].equals("\\N") ? null : unescapeTsv(fields[f]));
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private static String unescapeTsv(String s) {
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            b.append(ch == '\\' && i + 1 < s.length() ? ClickHouseSql.unescape(s.charAt(++i)) : ch);
        }
        return b.toString();
    }

    // ---- output ----

    private String format(ResultSet rs, String format) throws SQLException {
        boolean names = format.matches("TabSeparatedWithNames(AndTypes)?|TSVWithNames(AndTypes)?");
        boolean types = format.matches("TabSeparatedWithNamesAndTypes|TSVWithNamesAndTypes");
        // Only the TabSeparated family is written here; formats such as JSON, CSV or Native, which
        // ClickHouse can produce, throw.
        if (!names && !format.matches("TabSeparated|TSV")) {
            throw new IllegalArgumentException("Unknown format " + format + " (the stand-in writes TabSeparated[WithNames[AndTypes]])");
        }
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        String[] chTypes = new String[n];
        String[] labels = new String[n];
        for (int i = 0; i < n; i++) {
            String d = md.getTableName(i + 1).isEmpty() ? null
                    : declared.get(md.getSchemaName(i + 1) + "." + md.getTableName(i + 1) + "." + md.getColumnName(i + 1));
            chTypes[i] = d != null ? d : chType(md.getColumnType(i + 1), md.getColumnTypeName(i + 1), md.getScale(i + 1));
            labels[i] = label(md.getColumnLabel(i + 1));
        }
        List<String[]> rows = new ArrayList<>();
        boolean[] hasNull = new boolean[n];
        while (rs.next()) {
            String[] row = new String[n];
            for (int i = 0; i < n; i++) {
                row[i] = value(rs, i + 1, md.getColumnType(i + 1), chTypes[i]);
                hasNull[i] |= row[i] == null;
            }
            rows.add(row);
        }
        StringBuilder b = new StringBuilder();
        if (names) {
            line(b, labels);
        }
        // Nullable is added only when a NULL actually appeared in this result. ClickHouse takes
        // Nullable from the column's type, so it reports Nullable even when no row holds a NULL.
        if (types) {
            for (int i = 0; i < n; i++) {
                if (hasNull[i]) {
                    chTypes[i] = "Nullable(" + chTypes[i] + ")";
                }
            }
            line(b, chTypes);
        }
        for (String[] row : rows) {
            line(b, row);
        }
        return b.toString();
    }

    /** The column name ClickHouse would show: H2's function names turned back into ClickHouse ones. */
    private static String label(String label) {
        String l = label.replace("PUBLIC.", "").replace("COUNT(*)", "count()");
        for (Map.Entry<String, String> e : ClickHouseFunctions.NAMES.entrySet()) {
            l = l.replace(e.getValue() + "(", e.getKey() + "(");
        }
        for (String f : new String[] {"COUNT(", "SUM(", "MIN(", "MAX(", "AVG("}) {
            l = l.replace(f, f.toLowerCase(Locale.ROOT));
        }
        return l;
    }

    private static String chType(int sqlType, String typeName, int scale) {
        switch (sqlType) {
            case Types.BIGINT:
                return "Int64";
            case Types.INTEGER:
                return "Int32";
            case Types.SMALLINT:
                return "Int16";
            case Types.TINYINT:
                return "Int8";
            case Types.BOOLEAN:
                return "UInt8";
            case Types.REAL:
                return "Float32";
            case Types.DOUBLE:
            case Types.FLOAT:
                return "Float64";
            case Types.NUMERIC:
            case Types.DECIMAL:
                return scale == 0 && !typeName.equals("DECFLOAT") ? "Int64" : "Float64";
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "DateTime";
            case Types.DATE:
                return "Date";
            default:
                return "String";
        }
    }

    private static String value(ResultSet rs, int i, int sqlType, String base) throws SQLException {
        if (sqlType == Types.TIMESTAMP || sqlType == Types.TIMESTAMP_WITH_TIMEZONE) {
            OffsetDateTime z = sqlType == Types.TIMESTAMP ? null : rs.getObject(i, OffsetDateTime.class);
            LocalDateTime t = z != null ? z.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime() : rs.getObject(i, LocalDateTime.class);
            return t == null ? null : base.equals("Date") ? t.toLocalDate().toString() : ClickHouseFunctions.DATE_TIME.format(t);
        }
        if (sqlType == Types.DATE) {
            LocalDate d = rs.getObject(i, LocalDate.class);
            return d == null ? null : d.toString();
        }
        Object o = rs.getObject(i);
        if (o == null) {
            return null;
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? "1" : "0";
        }
        if (o instanceof Number) {
            if (base.startsWith("Int") || base.startsWith("UInt")) {
                return o instanceof BigDecimal ? ((BigDecimal) o).toBigInteger().toString() : Long.toString(((Number) o).longValue());
            }
            return ClickHouseFunctions.formatFloat(((Number) o).doubleValue());
        }
        return o.toString();
    }

    private static void line(StringBuilder b, String[] fields) {
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                b.append('\t');
            }
            if (fields[i] == null) {
                b.append("\\N");
                continue;
            }
            for (char ch : fields[i].toCharArray()) {
                switch (ch) {
                    case '\\': b.append("\\\\"); break;
                    case '\t': b.append("\\t"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\0': b.append("\\0"); break;
                    case '\b': b.append("\\b"); break;
                    case '\f': b.append("\\f"); break;
                    case '\'': b.append("\\'"); break;
                    default: b.append(ch);
                }
            }
        }
        b.append('\n');
    }
}
