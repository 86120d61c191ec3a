// Stand-in helper for the rongyao AlgorithmService stand-in: talks to ClickHouse (here the stubs/clickhouse
// stand-in) over its plain HTTP interface, SQL in the POST body.
package com.ixnodor.aops.stubs.grpc;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClickHouseHttp {

    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private final String url;

    public ClickHouseHttp(String url) {
        this.url = url.endsWith("/") ? url : url + "/";
    }

    /** Runs a SELECT; each row maps column name to value (null for \N). */
    public List<Map<String, String>> select(String sql) throws IOException, InterruptedException {
        String body = post(sql.trim().replaceAll(";+$", "") + " FORMAT TabSeparatedWithNames");
        List<Map<String, String>> rows = new ArrayList<>();
        String[] lines = body.split("\n");
        if (body.isEmpty() || lines.length == 0) {
            return rows;
        }
        String[] names = lines[0].split("\t", -1);
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].isEmpty()) {
                continue;
            }
            String[] cells = lines[i].split("\t", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int c = 0; c < names.length && c < cells.length; c++) {
                row.put(unescape(names[c]), "\\N".equals(cells[c]) ? null : unescape(cells[c]));
            }
            rows.add(row);
        }
        return rows;
    }

    /** Runs a statement that returns nothing (INSERT). */
    public void execute(String sql) throws IOException, InterruptedException {
        post(sql);
    }

    private String post(String sql) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
                .POST(HttpRequest.BodyPublishers.ofString(sql, StandardCharsets.UTF_8)).build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() != 200) {
            throw new IOException("ClickHouse HTTP " + response.statusCode() + ": " + response.body().trim());
        }
        return response.body();
    }

    /** A ClickHouse string literal: quotes doubled, backslashes escaped. */
    public static String quote(String value) {
        return value == null ? "NULL" : "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    private static String unescape(String cell) {
        StringBuilder sb = new StringBuilder(cell.length());
        for (int i = 0; i < cell.length(); i++) {
            char ch = cell.charAt(i);
            if (ch == '\\' && i + 1 < cell.length()) {
                char next = cell.charAt(++i);
                switch (next) {
                    case 't': sb.append('\t'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case '0': sb.append('\0'); break;
                    default: sb.append(next);
                }
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
