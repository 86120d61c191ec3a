// Stand-in for ClickHouse (no server can be had here): turns ClickHouse SQL into H2 SQL. It lexes the text (strings
// with backslash escapes, backtick names), renames the ClickHouse functions to the H2 ones of ClickHouseFunctions,
// makes '/' a float division, and rewrites CREATE TABLE / DATABASE, ALTER ... DELETE, INTERVAL and LIMIT a, b.
package com.ixnodor.aops.stubs.clickhouse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ClickHouseSql {

    enum Kind { WS, COMMENT, STRING, NAME, NUMBER, WORD, PUNCT }

    /** A token; value is the unescaped text of strings and quoted names, raw the source text. */
    record Tok(Kind kind, String raw, String value, int end) {
        boolean is(String word) {
            return (kind == Kind.WORD || kind == Kind.PUNCT) && raw.equalsIgnoreCase(word);
        }

        boolean isName() {
            return kind == Kind.WORD || kind == Kind.NAME;
        }
    }

    private ClickHouseSql() {
    }

    // ---- lexer ----

    static Tok lex(String s, int i) {
        char c = s.charAt(i);
        int j = i + 1;
        if (Character.isWhitespace(c)) {
            while (j < s.length() && Character.isWhitespace(s.charAt(j))) {
                j++;
            }
            return new Tok(Kind.WS, s.substring(i, j), " ", j);
        }
        if (s.startsWith("--", i) || c == '#') {
            while (j < s.length() && s.charAt(j) != '\n') {
                j++;
            }
            return new Tok(Kind.COMMENT, s.substring(i, j), " ", j);
        }
        if (s.startsWith("/*", i)) {
            int e = s.indexOf("*/", i + 2);
            j = e < 0 ? s.length() : e + 2;
            return new Tok(Kind.COMMENT, s.substring(i, j), " ", j);
        }
        if (c == '\'' || c == '`' || c == '"') {
            StringBuilder v = new StringBuilder();
            while (j < s.length()) {
                char d = s.charAt(j++);
                if (d == '\\' && j < s.length()) {
                    v.append(unescape(s.charAt(j++)));
                } else if (d == c && j < s.length() && s.charAt(j) == c) {
                    v.append(c);
                    j++;
                } else if (d == c) {
                    break;
                } else {
                    v.append(d);
                }
            }
            return new Tok(c == '\'' ? Kind.STRING : Kind.NAME, s.substring(i, j), v.toString(), j);
        }
        if (Character.isDigit(c) || (c == '.' && j < s.length() && Character.isDigit(s.charAt(j)))) {
            while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '.'
                    || ((s.charAt(j) == '+' || s.charAt(j) == '-') && (s.charAt(j - 1) == 'e' || s.charAt(j - 1) == 'E')))) {
                j++;
            }
            return new Tok(Kind.NUMBER, s.substring(i, j), s.substring(i, j), j);
        }
        if (Character.isLetter(c) || c == '_') {
            while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '$')) {
                j++;
            }
            return new Tok(Kind.WORD, s.substring(i, j), s.substring(i, j), j);
        }
        for (String op : new String[] {"==", "!=", "<>", "<=", ">=", "||", "::", "->"}) {
            if (s.startsWith(op, i)) {
                return new Tok(Kind.PUNCT, op, op, i + 2);
            }
        }
        return new Tok(Kind.PUNCT, String.valueOf(c), String.valueOf(c), j);
    }

    static char unescape(char e) {
        switch (e) {
            case 'n': return '\n';
            case 't': return '\t';
            case 'r': return '\r';
            case '0': return '\0';
            case 'b': return '\b';
            case 'f': return '\f';
            default: return e;
        }
    }

    /** One statement of a text: its tokens, and for INSERT ... FORMAT the format and data that follow. */
    record Statement(List<Tok> toks, String format, String data) {
    }

    /** Splits text into statements on ';'; an INSERT ... FORMAT takes the rest of the text as its data. */
    static List<Statement> split(String text) {
        List<Statement> out = new ArrayList<>();
        List<Tok> cur = new ArrayList<>();
        int firstSig = -1;
        int prevSig = -1;
        int i = 0;
        while (i < text.length()) {
            Tok t = lex(text, i);
            i = t.end();
            if (t.is(";")) {
                addIfSql(out, cur);
                cur = new ArrayList<>();
                firstSig = -1;
                prevSig = -1;
                continue;
            }
            if (t.kind() == Kind.WS || t.kind() == Kind.COMMENT) {
                cur.add(t);
                continue;
            }
            if (t.kind() == Kind.WORD && firstSig >= 0 && cur.get(firstSig).is("INSERT") && prevSig > firstSig && cur.get(prevSig).is("FORMAT")) {
                String data = text.substring(i);
                int k = 0;
                while (k < data.length() && (data.charAt(k) == ' ' || data.charAt(k) == '\r')) {
                    k++;
                }
                if (k < data.length() && data.charAt(k) == '\n') {
                    k++;
                }
                out.add(new Statement(cur.subList(0, prevSig), t.raw(), data.substring(k)));
                return out;
            }
            prevSig = cur.size();
            if (firstSig < 0) {
                firstSig = prevSig;
            }
            cur.add(t);
        }
        addIfSql(out, cur);
        return out;
    }

    private static void addIfSql(List<Statement> out, List<Tok> toks) {
        if (!significant(toks).isEmpty()) {
            out.add(new Statement(toks, null, null));
        }
    }

    static List<Tok> significant(List<Tok> toks) {
        List<Tok> out = new ArrayList<>();
        for (Tok t : toks) {
            if (t.kind() != Kind.WS && t.kind() != Kind.COMMENT) {
                out.add(t);
            }
        }
        return out;
    }

    // ---- expressions ----

    static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /** Translates an expression or whole query (significant tokens) into H2 SQL. */
    static String translate(List<Tok> t) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < t.size(); i++) {
            Tok k = t.get(i);
            Tok next = i + 1 < t.size() ? t.get(i + 1) : null;
            switch (k.kind()) {
                case STRING:
                    b.append('\'').append(k.value().replace("'", "''")).append('\'');
                    break;
                case NAME:
                    b.append(quote(k.value()));
                    break;
                case WORD:
                    if (next != null && next.is("(")) {
                        int close = closing(t, i + 1);
                        if (k.raw().equalsIgnoreCase("count") && close == i + 2) {
                            b.append("COUNT(*)");
                            i = close;
                            break;
                        }
                        if (k.raw().equals("quantile") && close + 1 < t.size() && t.get(close + 1).is("(")) {
                            // quantile(level)(x) -> CH_QUANTILE(x, level)
                            int close2 = closing(t, close + 1);
                            b.append("CH_QUANTILE(").append(translate(t.subList(close + 2, close2))).append(", ")
                                    .append(translate(t.subList(i + 2, close))).append(')');
                            i = close2;
                            break;
                        }
                        String h2 = ClickHouseFunctions.NAMES.get(k.is("if") ? "if" : k.raw());
                        b.append(h2 == null ? k.raw() : h2);
                        break;
                    }
                    if (k.is("INTERVAL") && next != null && i + 2 < t.size()
                            && (next.kind() == Kind.NUMBER || next.kind() == Kind.STRING) && t.get(i + 2).kind() == Kind.WORD) {
                        b.append(interval(next.value(), t.get(i + 2).raw()));
                        i += 2;
                        break;
                    }
                    if (k.is("LIMIT") && i + 3 < t.size() && next.kind() == Kind.NUMBER && t.get(i + 2).is(",")
                            && t.get(i + 3).kind() == Kind.NUMBER) {
                        b.append("LIMIT ").append(t.get(i + 3).raw()).append(" OFFSET ").append(next.raw());
                        i += 3;
                        break;
                    }
                    b.append(k.raw());
                    break;
                case PUNCT:
                    // ClickHouse '/' always divides as floating point
                    b.append(k.is("/") ? "* CAST(1 AS DOUBLE PRECISION) /" : k.is("==") ? "=" : k.raw());
                    break;
                default:
                    b.append(k.raw());
            }
            b.append(' ');
        }
        return b.toString().trim();
    }

    private static String interval(String n, String unit) {
        return "INTERVAL '" + Long.parseLong(n.trim()) + "' " + unit.toUpperCase(Locale.ROOT);
    }

    /** Index of the ')' matching the '(' at open. */
    static int closing(List<Tok> t, int open) {
        int depth = 0;
        for (int i = open; i < t.size(); i++) {
            if (t.get(i).is("(")) {
                depth++;
            } else if (t.get(i).is(")") && --depth == 0) {
                return i;
            }
        }
        throw new IllegalArgumentException("Syntax error: unbalanced parentheses");
    }

    // ---- statements ----

    /** A translated statement: H2 SQL, output format, and a DDL side note. */
    record H2Statement(String sql, String format, String table, List<String[]> columns) {
    }

    /**
     * Translates a ClickHouse statement (significant tokens, no INSERT data) for the database db. Trailing
     * FORMAT and SETTINGS are taken off; CREATE TABLE also returns the columns' declared ClickHouse types.
     */
    static H2Statement statement(List<Tok> t, String db) {
        String format = null;
        if (t.size() >= 2 && t.get(t.size() - 2).is("FORMAT")) {
            format = t.get(t.size() - 1).raw();
            t = t.subList(0, t.size() - 2);
        }
        for (int i = 0, depth = 0; i < t.size(); i++) {
            depth += t.get(i).is("(") ? 1 : t.get(i).is(")") ? -1 : 0;
            // SETTINGS at depth zero, outside CREATE, is cut off along with everything after it
            // and never applied, whereas ClickHouse applies these settings to the query.
            if (depth == 0 && t.get(i).is("SETTINGS") && !t.get(0).is("CREATE")) {
                t = t.subList(0, i);
                break;
            }
        }
        String first = t.get(0).raw().toUpperCase(Locale.ROOT);
        String second = t.size() > 1 ? t.get(1).raw().toUpperCase(Locale.ROOT) : "";
        switch (first) {
            case "CREATE":
                if (second.equals("DATABASE")) {
                    int n = ifClause(t, 2);
                    return new H2Statement("CREATE SCHEMA " + (n > 2 ? "IF NOT EXISTS " : "") + quote(t.get(n).value()), format, null, null);
                }
                if (second.equals("TABLE")) {
                    return createTable(t, db);
                }
                break;
            case "ALTER":
                if (second.equals("TABLE")) {
                    int end = tableEnd(t, 2);
                    String table = translate(t.subList(2, end));
                    int k = t.get(end).is("ON") ? end + 3 : end;
                    if (t.get(k).is("DELETE")) {
                        // ALTER TABLE ... DELETE runs as a plain H2 DELETE that has finished when
                        // the request returns; in ClickHouse it is a mutation that by default
                        // keeps running in the background after the query returns.
                        return new H2Statement("DELETE FROM " + table + " " + translate(t.subList(k + 1, t.size())), format, null, null);
                    }
                }
                break;
            default:
        }
        return new H2Statement(translate(t), format, null, null);
    }

    /** Skips "IF [NOT] EXISTS" at i; returns the index of what follows. */
    private static int ifClause(List<Tok> t, int i) {
        if (t.get(i).is("IF")) {
            return t.get(i + 1).is("NOT") ? i + 3 : i + 2;
        }
        return i;
    }

    /** End (exclusive) of a table name [db.]name starting at i. */
    private static int tableEnd(List<Tok> t, int i) {
        return i + 2 < t.size() && t.get(i + 1).is(".") ? i + 3 : i + 1;
    }

    private static H2Statement createTable(List<Tok> t, String db) {
        int n = ifClause(t, 2);
        int end = tableEnd(t, n);
        String schema = end - n == 3 ? t.get(n).value() : db;
        String table = t.get(end - 1).value();
        int open = end;
        if (t.get(open).is("ON")) {
            open += 3; // ON CLUSTER name
        }
        if (!t.get(open).is("(")) {
            throw new IllegalArgumentException("Syntax error: CREATE TABLE without a column list is not supported by the stand-in");
        }
        // Only the column list is read: ENGINE, ORDER BY, PARTITION BY and anything else after the
        // closing parenthesis is ignored, while ClickHouse builds the table from its engine and
        // keys.
        int close = closing(t, open);
        List<String[]> columns = new ArrayList<>();
        List<String> defs = new ArrayList<>();
        int start = open + 1;
        for (int i = start, depth = 0; i <= close; i++) {
            depth += t.get(i).is("(") ? 1 : t.get(i).is(")") ? -1 : 0;
            if ((depth == 0 && t.get(i).is(",")) || i == close) {
                String def = column(t.subList(start, i), columns);
                if (def != null) {
                    defs.add(def);
                }
                start = i + 1;
            }
        }
        String sql = "CREATE TABLE " + (n > 2 ? "IF NOT EXISTS " : "") + quote(schema) + "." + quote(table) + " (" + String.join(", ", defs) + ")";
        return new H2Statement(sql, null, schema + "." + table, columns);
    }

    /** The column types the DDL (db/clickhouse.sql of both services) uses: H2 type and default. */
    private static final Map<String, String[]> TYPES = Map.ofEntries(
            Map.entry("String", new String[] {"VARCHAR", "''"}),
            Map.entry("Int32", new String[] {"INT", "0"}),
            Map.entry("Int64", new String[] {"BIGINT", "0"}),
            Map.entry("Float64", new String[] {"DOUBLE PRECISION", "0"}),
            Map.entry("DateTime", new String[] {"TIMESTAMP(0)", "TIMESTAMP '1970-01-01 00:00:00'"}));

    /** One item of a CREATE TABLE list as an H2 column definition (null for indexes etc.); adds {name, type}. */
    private static String column(List<Tok> t, List<String[]> columns) {
        // INDEX, PROJECTION, CONSTRAINT and PRIMARY KEY items are dropped, so no constraint is
        // checked on insert, unlike ClickHouse, which rejects rows that break a CONSTRAINT.
        if (t.isEmpty() || t.get(0).is("INDEX") || t.get(0).is("PROJECTION") || t.get(0).is("CONSTRAINT") || t.get(0).is("PRIMARY")) {
            return null;
        }
        String name = t.get(0).value();
        int i = 2;
        String type = t.get(1).raw();
        // Only these five types are known, and any other type throws here, where ClickHouse also
        // accepts types such as UInt64, Date and Nullable(T).
        String[] h2 = TYPES.get(type);
        if (h2 == null) {
            throw new IllegalArgumentException("Unknown data type family: " + type + " (the stand-in knows " + TYPES.keySet() + ")");
        }
        String def = h2[1];
        // MATERIALIZED is treated like DEFAULT, so the column can be inserted into and shows in
        // SELECT *; ClickHouse refuses inserts into a materialized column and leaves it out of
        // SELECT *.
        if (i < t.size() && (t.get(i).is("DEFAULT") || t.get(i).is("MATERIALIZED"))) {
            int e = i + 1;
            while (e < t.size() && !t.get(e).is("CODEC") && !t.get(e).is("COMMENT") && !t.get(e).is("TTL")) {
                e++;
            }
            def = translate(t.subList(i + 1, e));
        } else if (i < t.size() && t.get(i).is("ALIAS")) {
            return null;
        }
        columns.add(new String[] {name, type});
        return quote(name) + " " + h2[0] + " DEFAULT " + def;
    }
}
