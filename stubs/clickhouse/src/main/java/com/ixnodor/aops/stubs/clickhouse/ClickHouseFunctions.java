// Stand-in for ClickHouse (no server can be had here): the ClickHouse functions and aggregates the services' SQL
// uses, registered in H2 as Java functions that compute what ClickHouse computes. DateTime is kept as a UTC wall clock.
package com.ixnodor.aops.stubs.clickhouse;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.h2.api.AggregateFunction;
import org.h2.api.Interval;
import org.h2.api.IntervalQualifier;
import org.h2.util.JSR310Utils;
import org.h2.value.Value;
import org.h2.value.ValueInterval;
import org.h2.value.ValueNull;

public final class ClickHouseFunctions {

    /** ClickHouse name -> H2 name; a call of a ClickHouse name is rewritten to the H2 one. */
    static final Map<String, String> NAMES = new LinkedHashMap<>();
    /** H2 name -> "ALIAS method" or "AGGREGATE class". */
    private static final Map<String, String> DEFS = new LinkedHashMap<>();

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static {
        fn("toDateTime", "CH_TODATETIME", "toDateTime");
        fn("toStartOfInterval", "CH_TOSTARTOFINTERVAL", "toStartOfInterval");
        fn("toInt64", "CH_TOINT64", "toInt64");
        fn("toString", "CH_TOSTRING", "toStr");
        fn("intDiv", "CH_INTDIV", "intDiv");
        fn("now", "CH_NOW", "now");
        fn("JSONType", "CH_JSONTYPE", "jsonType");
        fn("JSONExtractString", "CH_JSONEXTRACTSTRING", "jsonExtractString");
        fn("JSONExtractRaw", "CH_JSONEXTRACTRAW", "jsonExtractRaw");
        // asked by the driver when it connects
        fn("timezone", "CH_TIMEZONE", "timezone");
        fn("version", "CH_VERSION", "version");
        agg("any", "CH_ANY", Any.class);
        agg("argMax", "CH_ARGMAX", ArgMax.class);
        agg("sumIf", "CH_SUMIF", SumIf.class);
        agg("avgIf", "CH_AVGIF", AvgIf.class);
        agg("quantile", "CH_QUANTILE", Quantile.class); // quantile(level)(x) is rewritten to CH_QUANTILE(x, level)
        NAMES.put("if", "CASEWHEN");
    }

    private ClickHouseFunctions() {
    }

    private static void fn(String ch, String h2, String method) {
        NAMES.put(ch, h2);
        DEFS.put(h2, "ALIAS " + ClickHouseFunctions.class.getName() + "." + method);
    }

    private static void agg(String ch, String h2, Class<?> type) {
        NAMES.put(ch, h2);
        DEFS.put(h2, "AGGREGATE " + type.getName());
    }

    /** Creates the functions in H2's PUBLIC schema; each request puts PUBLIC on its schema search path. */
    static void register(Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {
            for (Map.Entry<String, String> e : DEFS.entrySet()) {
                String[] kind = e.getValue().split(" ");
                s.execute("CREATE " + kind[0] + " IF NOT EXISTS PUBLIC." + e.getKey() + " FOR '" + kind[1] + "'");
            }
        }
    }

    // ---- conversions ----

    private static boolean isNull(Value v) {
        return v == null || v == ValueNull.INSTANCE;
    }

    static long epochSeconds(LocalDateTime t) {
        return t.toEpochSecond(ZoneOffset.UTC);
    }

    static LocalDateTime fromEpochSeconds(long s) {
        return LocalDateTime.ofEpochSecond(s, 0, ZoneOffset.UTC);
    }

    private static LocalDateTime dateTime(Object o) {
        if (o instanceof LocalDateTime) {
            return (LocalDateTime) o;
        }
        if (o instanceof Timestamp) {
            return ((Timestamp) o).toLocalDateTime();
        }
        if (o instanceof LocalDate) {
            return ((LocalDate) o).atStartOfDay();
        }
        if (o instanceof java.sql.Date) {
            return ((java.sql.Date) o).toLocalDate().atStartOfDay();
        }
        if (o instanceof Number) {
            return fromEpochSeconds(((Number) o).longValue());
        }
        String s = o.toString().trim();
        if (s.matches("-?\\d+")) {
            return fromEpochSeconds(Long.parseLong(s));
        }
        if (s.length() == 10) {
            return LocalDate.parse(s).atStartOfDay();
        }
        return LocalDateTime.parse(s.length() > 19 ? s.substring(0, 19) : s, DATE_TIME);
    }

    private static Object java(Value v) {
        switch (v.getValueType()) {
            case Value.TIMESTAMP:
                return JSR310Utils.valueToLocalDateTime(v, null);
            case Value.TIMESTAMP_TZ:
                return JSR310Utils.valueToOffsetDateTime(v, null).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
            case Value.DATE:
                return LocalDate.parse(v.getString());
            case Value.BOOLEAN:
                return v.getBoolean() ? 1L : 0L;
            case Value.TINYINT:
            case Value.SMALLINT:
            case Value.INTEGER:
            case Value.BIGINT:
                return v.getLong();
            case Value.REAL:
            case Value.DOUBLE:
                return v.getDouble();
            case Value.NUMERIC:
            case Value.DECFLOAT:
                return v.getBigDecimal();
            default:
                return v.getString();
        }
    }

    // ---- functions ----

    /** toDateTime(unix seconds | 'YYYY-MM-DD hh:mm:ss' | DateTime); fractional seconds are dropped. */
    public static LocalDateTime toDateTime(Value v) {
        return isNull(v) ? null : dateTime(java(v));
    }

    /**
     * toStartOfInterval(t, INTERVAL n SECOND): rounds down to a multiple of n seconds, counted in UTC. SECOND is the
     * only unit the services' SQL uses (MetricTypeEnum's query templates).
     */
    public static LocalDateTime toStartOfInterval(Value t, Value interval) {
        if (isNull(t) || isNull(interval)) {
            return null;
        }
        LocalDateTime time = dateTime(java(t));
        Interval iv = ((ValueInterval) interval).getInterval();
        if (iv.getQualifier() != IntervalQualifier.SECOND) {
            // Any unit other than SECOND raises an error in this stub, whereas ClickHouse also
            // accepts units such as MINUTE, HOUR, DAY, MONTH and YEAR.
            throw new IllegalArgumentException("unsupported interval " + iv);
        }
        long n = iv.getLeading();
        return fromEpochSeconds(Math.floorDiv(epochSeconds(time), n) * n);
    }

    /** toInt64: numbers truncated toward zero, DateTime as unix seconds, Date as days, strings parsed. */
    public static Long toInt64(Value v) {
        if (isNull(v)) {
            return null;
        }
        Object o = java(v);
        if (o instanceof LocalDateTime) {
            return epochSeconds((LocalDateTime) o);
        }
        if (o instanceof LocalDate) {
            return ((LocalDate) o).toEpochDay();
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        return Long.parseLong(o.toString().trim());
    }

    public static String toStr(Value v) {
        if (isNull(v)) {
            return null;
        }
        Object o = java(v);
        if (o instanceof LocalDateTime) {
            return DATE_TIME.format((LocalDateTime) o);
        }
        if (o instanceof Double || o instanceof BigDecimal) {
            return formatFloat(((Number) o).doubleValue());
        }
        return o.toString();
    }

    /** intDiv(a, b): quotient rounded toward zero; division by zero is an error as in ClickHouse. */
    public static Long intDiv(Value a, Value b) {
        if (isNull(a) || isNull(b)) {
            return null;
        }
        // A fractional divisor is truncated to a long before dividing, so intDiv(5, 0.5) gives a
        // division-by-zero error here, whereas ClickHouse divides by the fractional value.
        long d = ((Number) toNumber(java(b))).longValue();
        if (d == 0) {
            throw new ArithmeticException("Division by zero");
        }
        return ((Number) toNumber(java(a))).longValue() / d;
    }

    public static LocalDateTime now() {
        return LocalDateTime.now(ZoneOffset.UTC).withNano(0);
    }

    public static String timezone() {
        // Always UTC in this stub, to match the UTC wall clock kept for DateTime, whereas
        // ClickHouse reports the server's configured time zone.
        return "UTC";
    }

    public static String version() {
        // A fixed string taken from ClickHouseStandIn, whereas ClickHouse reports the version of
        // the running server.
        return ClickHouseStandIn.VERSION;
    }

    /** JSONType(json, key): 'String', 'Int64', 'UInt64', 'Double', 'Bool', 'Object', 'Array' or 'Null' (also when absent). */
    public static String jsonType(String json, String key) {
        String raw = MiniJson.field(json, key);
        if (raw == null || raw.startsWith("n")) {
            return "Null";
        }
        char c = raw.charAt(0);
        if (c == '"') {
            return "String";
        }
        if (c == '{') {
            return "Object";
        }
        if (c == '[') {
            return "Array";
        }
        if (c == 't' || c == 'f') {
            return "Bool";
        }
        if (raw.matches("-?\\d+")) {
            return raw.startsWith("-") || raw.length() < 19 || new BigDecimal(raw).compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0 ? "Int64" : "UInt64";
        }
        return "Double";
    }

    /** JSONExtractString(json, key): the string value, '' when absent or not a string. */
    public static String jsonExtractString(String json, String key) {
        String raw = MiniJson.field(json, key);
        return raw == null || !raw.startsWith("\"") ? "" : MiniJson.unquote(raw);
    }

    /** JSONExtractRaw(json, key): the value's JSON text, '' when absent. */
    public static String jsonExtractRaw(String json, String key) {
        String raw = MiniJson.field(json, key);
        return raw == null ? "" : raw;
    }

    static String formatFloat(double d) {
        if (Double.isNaN(d)) {
            return "nan";
        }
        if (Double.isInfinite(d)) {
            return d > 0 ? "inf" : "-inf";
        }
        if (d == Math.rint(d) && Math.abs(d) < 1e17) {
            return Long.toString((long) d);
        }
        return Double.toString(d).replace('E', 'e');
    }

    private static Object toNumber(Object o) {
        if (o instanceof Number) {
            return o;
        }
        if (o instanceof LocalDateTime) {
            return epochSeconds((LocalDateTime) o);
        }
        return new BigDecimal(o.toString().trim());
    }

    private static boolean truthy(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        return o != null && !"0".equals(o.toString()) && !"false".equalsIgnoreCase(o.toString());
    }

    private static boolean isInteger(int sqlType) {
        return sqlType == Types.TINYINT || sqlType == Types.SMALLINT || sqlType == Types.INTEGER || sqlType == Types.BIGINT;
    }

    // ---- aggregates ----

    /** any(x): the first value met that is not NULL. */
    public static class Any implements AggregateFunction {
        private Object value;

        @Override
        public int getType(int[] inputTypes) {
            return inputTypes[0];
        }

        @Override
        public void add(Object v) {
            if (value == null) {
                value = v;
            }
        }

        @Override
        public Object getResult() {
            return value;
        }
    }

    /** argMax(arg, val): arg of the row with the greatest val (the first such row on ties). */
    public static class ArgMax implements AggregateFunction {
        private Object arg;
        private Comparable<Object> max;

        @Override
        public int getType(int[] inputTypes) {
            return inputTypes[0];
        }

        @Override
        @SuppressWarnings("unchecked")
        public void add(Object v) {
            Object[] a = (Object[]) v;
            if (a[1] == null) {
                return;
            }
            Comparable<Object> val = (Comparable<Object>) (a[1] instanceof Number ? new BigDecimal(a[1].toString()) : a[1]);
            if (max == null || val.compareTo(max) > 0) {
                max = val;
                arg = a[0];
            }
        }

        @Override
        public Object getResult() {
            return arg;
        }
    }

    /** sumIf(x, cond): Int64 for integer x, Float64 otherwise; 0 when no row matches. */
    public static class SumIf implements AggregateFunction {
        private boolean integer;
        private BigDecimal sum = BigDecimal.ZERO;

        @Override
        public int getType(int[] inputTypes) {
            integer = isInteger(inputTypes[0]);
            // Decimal (NUMERIC) input falls to Float64 here, whereas ClickHouse sums Decimal into
            // Decimal128.
            return integer ? Types.BIGINT : Types.DOUBLE;
        }

        @Override
        public void add(Object v) {
            Object[] a = (Object[]) v;
            if (a[0] != null && truthy(a[1])) {
                sum = sum.add(new BigDecimal(toNumber(a[0]).toString()));
            }
        }

        @Override
        public Object getResult() {
            return integer ? (Object) sum.longValue() : (Object) sum.doubleValue();
        }
    }

    /** avgIf(x, cond): Float64, nan when no row matches. */
    public static class AvgIf implements AggregateFunction {
        private double sum;
        private long count;

        @Override
        public int getType(int[] inputTypes) {
            return Types.DOUBLE;
        }

        @Override
        public void add(Object v) {
            Object[] a = (Object[]) v;
            if (a[0] != null && truthy(a[1])) {
                sum += ((Number) toNumber(a[0])).doubleValue();
                count++;
            }
        }

        @Override
        public Object getResult() {
            return count == 0 ? Double.NaN : sum / count;
        }
    }

    /** quantile(level)(x): linear interpolation between the sorted values (exact below ClickHouse's 8192-value sample). */
    public static class Quantile implements AggregateFunction {
        private final List<Double> values = new ArrayList<>();
        private double level = 0.5;

        @Override
        public int getType(int[] inputTypes) {
            return Types.DOUBLE;
        }

        @Override
        public void add(Object v) {
            Object[] a = (Object[]) v;
            if (a[1] != null) {
                level = ((Number) toNumber(a[1])).doubleValue();
            }
            if (a[0] != null) {
                values.add(((Number) toNumber(a[0])).doubleValue());
            }
        }

        @Override
        public Object getResult() {
            if (values.isEmpty()) {
                return Double.NaN;
            }
            Collections.sort(values);
            double pos = level * (values.size() - 1);
            int lo = (int) Math.floor(pos);
            int hi = Math.min(lo + 1, values.size() - 1);
            return values.get(lo) + (pos - lo) * (values.get(hi) - values.get(lo));
        }
    }

    /** Just enough JSON to find one top-level field of an object. */
    static final class MiniJson {
        private MiniJson() {
        }

        /** The raw text of json's top-level field key, or null. */
        static String field(String json, String key) {
            // Only a single key name is looked up, and only among top-level fields, whereas the
            // ClickHouse JSON functions accept a path of several keys and integer indices.
            if (json == null || key == null) {
                return null;
            }
            int[] p = {0};
            skipWs(json, p);
            if (p[0] >= json.length() || json.charAt(p[0]) != '{') {
                return null;
            }
            p[0]++;
            while (true) {
                skipWs(json, p);
                if (p[0] >= json.length() || json.charAt(p[0]) != '"') {
                    return null;
                }
                int ks = p[0];
                skipValue(json, p);
                String k = unquote(json.substring(ks, p[0]));
                skipWs(json, p);
                if (p[0] >= json.length() || json.charAt(p[0]) != ':') {
                    return null;
                }
                p[0]++;
                skipWs(json, p);
                int vs = p[0];
                skipValue(json, p);
                if (k.equals(key)) {
                    return json.substring(vs, p[0]);
                }
                skipWs(json, p);
                if (p[0] >= json.length() || json.charAt(p[0]) != ',') {
                    return null;
                }
                p[0]++;
            }
        }

        private static void skipWs(String s, int[] p) {
            while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) {
                p[0]++;
            }
        }

        private static void skipValue(String s, int[] p) {
            int depth = 0;
            boolean inString = false;
            for (; p[0] < s.length(); p[0]++) {
                char c = s.charAt(p[0]);
                if (inString) {
                    if (c == '\\') {
                        p[0]++;
                    } else if (c == '"') {
                        inString = false;
                        if (depth == 0) {
                            p[0]++;
                            return;
                        }
                    }
                } else if (c == '"') {
                    inString = true;
                } else if (c == '{' || c == '[') {
                    depth++;
                } else if (c == '}' || c == ']') {
                    if (depth == 0) {
                        return;
                    }
                    if (--depth == 0) {
                        p[0]++;
                        return;
                    }
                } else if (depth == 0 && (c == ',' || Character.isWhitespace(c))) {
                    return;
                }
            }
        }

        static String unquote(String raw) {
            StringBuilder b = new StringBuilder();
            for (int i = 1; i < raw.length() - 1; i++) {
                char c = raw.charAt(i);
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = raw.charAt(++i);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
            return b.toString();
        }
    }
}
