// Stand-in for the app's API server, which can't be had here (see README): serves
// GET /widget?lang=en|fr&masked=true|false with "Authorization: Bearer TOKEN" as the contract in
// JOBS.md says, computing the widget payload on each request from a holdings file with one
// "symbol,quantity,previousClose,lastPrice" line per holding.
// Start: java stubs/api/ApiServer.java PORT TOKEN HOLDINGS_FILE
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ApiServer {

    private static final int MOVERS = 8;
    private static final String MASK = "•••••";

    private record Mover(String symbol, double percent) {}

    public static HttpServer start(int port, String token, Path holdings) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/widget", exchange -> {
            try (exchange) {
                if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    reply(exchange, 401, "{\"error\":\"unauthorized\"}");
                    return;
                }
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                String json = toJson(payload(Files.readAllLines(holdings),
                        "fr".equals(query.get("lang")), "true".equals(query.get("masked"))));
                reply(exchange, 200, json);
            }
        });
        server.start();
        return server;
    }

    // The widget payload: total value, day change in percent and amount, direction, and the movers
    // ordered best first, formatted for the language; masked hides the amounts, not the percentages.
    static Map<String, String> payload(List<String> lines, boolean fr, boolean masked) {
        Locale locale = fr ? Locale.CANADA_FRENCH : Locale.CANADA;
        NumberFormat money = NumberFormat.getCurrencyInstance(locale);
        double total = 0, previous = 0;
        List<Mover> movers = new ArrayList<>();
        for (String line : lines) {
            String[] f = line.split(",");
            if (f.length < 4 || line.startsWith("#")) continue;
            double quantity = Double.parseDouble(f[1].trim());
            double close = Double.parseDouble(f[2].trim());
            double last = Double.parseDouble(f[3].trim());
            total += quantity * last;
            previous += quantity * close;
            movers.add(new Mover(f[0].trim(), (last - close) / close * 100));
        }
        movers.sort((a, b) -> Double.compare(b.percent(), a.percent()));
        double change = total - previous;
        Map<String, String> p = new LinkedHashMap<>();
        p.put("schemaVersion", "1");
        p.put("titlePortfolio", fr ? "Portefeuille" : "Portfolio");
        p.put("titleMovers", fr ? "Plus fortes variations" : "Top movers");
        p.put("totalValue", masked ? MASK : money.format(total));
        p.put("dailyChange", percent(previous == 0 ? 0 : change / previous * 100, locale));
        p.put("dailyChangeAmount", masked ? MASK : (change > 0 ? "+" : "") + money.format(change));
        p.put("dailyChangeDir", direction(change));
        p.put("changeLabel", fr ? "Aujourd'hui" : "Today");
        p.put("pushedAt", ZonedDateTime.now(ZoneId.of("America/Toronto"))
                .format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale)));
        for (int i = 0; i < Math.min(MOVERS, movers.size()); i++) {
            Mover mover = movers.get(i);
            p.put("mover" + (i + 1) + "Label", mover.symbol());
            p.put("mover" + (i + 1) + "Change", percent(mover.percent(), locale));
            p.put("mover" + (i + 1) + "Dir", direction(mover.percent()));
        }
        return p;
    }

    private static String percent(double value, Locale locale) {
        NumberFormat f = NumberFormat.getNumberInstance(locale);
        f.setMinimumFractionDigits(2);
        f.setMaximumFractionDigits(2);
        return (value > 0 ? "+" : "") + f.format(value) + (locale == Locale.CANADA_FRENCH ? " %" : "%");
    }

    private static String direction(double change) {
        return change > 0 ? "up" : change < 0 ? "down" : "flat";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return query;
    }

    private static String toJson(Map<String, String> payload) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> e : payload.entrySet()) {
            if (json.length() > 1) json.append(',');
            json.append('"').append(e.getKey()).append("\":\"")
                    .append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append('}').toString();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], Paths.get(args[2]));
        System.out.println("API stand-in on http://localhost:" + args[0]);
    }
}
