/*
 * Stand-in for the attendance server that the app reads; the real one can't be had here.
 * It computes every answer from two data files: employees.csv (emp id, password, name) and
 * punches.csv (emp id, device, date yyyy-MM-dd, time HH:mm:ss, error code).
 * Run alone: java stubs/server/AttendanceServer.java
 * Settings (system properties): stub.port (8080), stub.data (stubs), stub.apikey (Global.apikey's value).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;

public class AttendanceServer {

    public static void main(String[] args) throws IOException {
        start(Integer.getInteger("stub.port", 8080), Paths.get(System.getProperty("stub.data", "stubs")),
                System.getProperty("stub.apikey", "attendance-apikey"));
    }

    public static HttpServer start(int port, Path data, String apikey) throws IOException {
        List<String[]> employees = read(data.resolve("employees.csv"));
        List<String[]> punches = read(data.resolve("punches.csv"));
        punches.sort(Comparator.comparing((String[] p) -> p[2]).thenComparing(p -> p[3]));

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/androidapkwithkey/login.php", answer(apikey, form -> {
            StringJoiner info = new StringJoiner(",");
            for (String[] e : employees) {
                if (e[0].equals(form.get("emp_id")) && e[1].equals(form.get("password"))) {
                    info.add("{\"emp_name\":" + quote(e[2]) + "}");
                }
            }
            return info;
        }));
        HttpHandler attendance = answer(apikey, form -> {
            YearMonth month = YearMonth.of(Integer.parseInt(form.get("year")), Integer.parseInt(form.get("month")));
            Map<String, List<String>> days = new LinkedHashMap<>();
            for (String[] p : punches) {
                if (p[0].equals(form.get("emp_id")) && p[2].startsWith(month + "-")) {
                    days.computeIfAbsent(p[2], d -> new ArrayList<>()).add(p[3]);
                }
            }
            StringJoiner info = new StringJoiner(",");
            days.forEach((date, times) -> {
                String in = times.get(0), out = times.get(times.size() - 1);
                long stay = Duration.between(LocalTime.parse(in), LocalTime.parse(out)).getSeconds();
                info.add("{\"logdate\":" + quote(date) + ",\"intime\":" + quote(in)
                        + ",\"outtime\":" + quote(out) + ",\"stayduration\":" + quote(Long.toString(stay))
                        + ",\"attendance_type\":\"Present\"}");
            });
            return info;
        });
        server.createContext("/androidapkwithkey/emp_attendance.php", attendance);
        server.createContext("/androidapkwithkey/monitor_emp_attendance.php", attendance);
        server.createContext("/androidapk/logtransaction.php", answer(null, form -> {
            StringJoiner info = new StringJoiner(",");
            for (String[] p : punches) {
                if (p[0].equals(form.get("emp_id")) && p[2].equals(form.get("att_date"))) {
                    info.add("{\"device\":" + quote(p[1]) + ",\"att_date\":" + quote(p[2])
                            + ",\"att_time\":" + quote(p[3]) + ",\"error_code\":" + quote(p[4]) + "}");
                }
            }
            return info;
        }));
        server.start();
        return server;
    }

    // Reads the posted form; a path that takes a key answers without "info" to a wrong one.
    private static HttpHandler answer(String apikey, Function<Map<String, String>, StringJoiner> info) {
        return (HttpExchange exchange) -> {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String json = apikey != null && !apikey.equals(form.get("apikey"))
                    ? "{\"error\":\"invalid apikey\"}"
                    : "{\"info\":[" + info.apply(form) + "]}";
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

    private static List<String[]> read(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        List<String> lines = Files.readAllLines(file);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.isBlank()) {
                rows.add(line.split(",", -1));
            }
        }
        return rows;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
