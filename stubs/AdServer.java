// A plain stand-in for the library's ad service, not the service itself: it serves the init data
// (the font files given to it), the placement JSON files given to it and those fonts, and prints
// each event and diagnostic that it receives.
// Run: java stubs/AdServer.java PORT [FONT_FILE...] PLACEMENT.json [PLACEMENT.json...]
// An execute call gets the placement file named after its viewName, else the first one.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer {
    private static final Pattern VIEW_NAME = Pattern.compile("\"viewName\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Map<String, Path> placements = new LinkedHashMap<>();
        Map<String, Path> fonts = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            Path file = Path.of(args[i]);
            String name = file.getFileName().toString();
            if (name.endsWith(".json")) {
                placements.put(name.substring(0, name.length() - 5), file);
            } else {
                fonts.put(name, file);
            }
        }
        if (placements.isEmpty()) {
            throw new IllegalArgumentException("no placement JSON file given");
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/init/", exchange -> {
            List<String> items = new ArrayList<>();
            for (String name : fonts.keySet()) {
                String fontName = name.replaceFirst("\\.[^.]*$", "");
                items.add("{\"fontUrl\":\"http://localhost:" + port + "/fonts/" + name + "\",\"fontName\":\"" + fontName + "\"}");
            }
            log(exchange, "");
            send(exchange, ("{\"fonts\":[" + String.join(",", items) + "]}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/fonts/", exchange -> {
            Path font = fonts.get(exchange.getRequestURI().getPath().substring("/fonts/".length()));
            log(exchange, "");
            if (font == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            } else {
                send(exchange, Files.readAllBytes(font));
            }
        });
        server.createContext("/execute", exchange -> {
            String body = body(exchange);
            log(exchange, body);
            Matcher viewName = VIEW_NAME.matcher(body);
            Path placement = viewName.find() ? placements.get(viewName.group(1)) : null;
            send(exchange, Files.readAllBytes(placement != null ? placement : placements.values().iterator().next()));
        });
        for (String path : new String[] {"/events", "/diagnostics"}) {
            server.createContext(path, exchange -> {
                log(exchange, body(exchange));
                send(exchange, new byte[0]);
            });
        }
        server.start();
        System.out.println("stand-in ad service on http://localhost:" + port + "/");
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void log(HttpExchange exchange, String body) {
        System.out.println("stand-in received " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
