/*
 * Stand-in for the weather server that AgriClima talks to, which can't be had here. A small
 * JDK-only HTTP server on 127.0.0.1:80 that answers the app's queries from tab-separated tables,
 * one file "<Table>.tsv" per table with a header row of column names. A cell "now" or "now-3600"
 * reads as the Unix time when the server started, plus or minus that many seconds.
 *
 * Run: java stubs/WeatherServer.java [folder of tables, default stubs/data]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WeatherServer {

    public static void main(String[] args) throws IOException {
        start(Paths.get(args.length > 0 ? args[0] : "stubs/data"));
        System.out.println("weather server stand-in on 127.0.0.1:80");
    }

    /** Serves the tables in dir, read anew at each request, until the returned server is stopped. */
    public static HttpServer start(Path dir) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (String script : new String[] {"/quamero/restTest03.php/", "/api/rest05.php/"}) {
            server.createContext(script, exchange -> answer(exchange, dir, now));
        }
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path dir, long now) throws IOException {
        byte[] body;
        int status = 200;
        try {
            String path = exchange.getRequestURI().getRawPath();
            body = query(dir, now, path.substring(path.indexOf(".php/") + 5).split("/"))
                    .getBytes(StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            status = 404;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Answers "GET/Table/" then conditions "Column/value/%7D" (from value on),
     * "Column/from/%7B%7D/to" (from..to) or "Column/value/%23" (equal), then an optional
     * "ASC" or "DESC" on the first condition's column.
     */
    static String query(Path dir, long now, String[] p) throws IOException {
        if (!p[0].equals("GET")) {
            throw new IllegalArgumentException("verb " + p[0]);
        }
        List<String> lines = Files.readAllLines(dir.resolve(p[1] + ".tsv"));
        List<String> columns = Arrays.asList(lines.get(0).split("\t"));
        List<String[]> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] row = line.split("\t", -1);
            for (int c = 0; c < row.length; c++) {
                if (row[c].startsWith("now")) {
                    row[c] = String.valueOf(now + (row[c].length() > 3 ? Long.parseLong(row[c].substring(3)) : 0));
                }
            }
            rows.add(row);
        }

        int orderColumn = -1;
        int i = 2;
        while (i < p.length && !p[i].equals("ASC") && !p[i].equals("DESC")) {
            int c = columns.indexOf(p[i]);
            String from = p[i + 1];
            if (c < 0) {
                throw new IllegalArgumentException("column " + p[i]);
            }
            if (orderColumn < 0) {
                orderColumn = c;
            }
            switch (p[i + 2]) {
                case "%7D":
                    rows.removeIf(r -> compare(r[c], from) < 0);
                    i += 3;
                    break;
                case "%7B%7D":
                    String to = p[i + 3];
                    rows.removeIf(r -> compare(r[c], from) < 0 || compare(r[c], to) > 0);
                    i += 4;
                    break;
                case "%23":
                    rows.removeIf(r -> compare(r[c], from) != 0);
                    i += 3;
                    break;
                default:
                    throw new IllegalArgumentException("condition " + p[i + 2]);
            }
        }
        if (i < p.length && orderColumn >= 0) {
            int c = orderColumn;
            int sign = p[i].equals("ASC") ? 1 : -1;
            rows.sort((a, b) -> sign * compare(a[c], b[c]));
        }

        StringBuilder json = new StringBuilder("[");
        for (String[] row : rows) {
            json.append(json.length() > 1 ? ",{" : "{");
            for (int c = 0; c < columns.size(); c++) {
                json.append(c > 0 ? "," : "").append(quote(columns.get(c))).append(':').append(quote(row[c]));
            }
            json.append('}');
        }
        return json.append(']').toString();
    }

    /** Compares as numbers where both are numbers, else as text. */
    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
