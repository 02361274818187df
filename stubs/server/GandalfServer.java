// Stand-in for the SDK's backend, which can't be had here: serves a config file
// and records events. Not the real server.
// Run: java stubs/server/GandalfServer.java <config.json> <port> [events-file]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class GandalfServer {
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java GandalfServer.java <config.json> <port> [events-file]");
            System.exit(2);
        }
        Path config = Path.of(args[0]);
        int port = Integer.parseInt(args[1]);
        Path events = Path.of(args.length > 2 ? args[2] : "events.log");

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                if (!path.equals("/config") && !path.equals("/events")) {
                    reply(exchange, 404, null);
                } else if (!exchange.getRequestMethod().equals("POST")) {
                    reply(exchange, 405, null);
                } else if (path.equals("/config")) {
                    log("config request: " + oneLine(readBody(exchange)));
                    reply(exchange, 200, Files.readString(config, StandardCharsets.UTF_8));
                } else {
                    String line = oneLine(readBody(exchange));
                    log("event: " + line);
                    Files.writeString(events, line + "\n", StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    reply(exchange, 200, "{}");
                }
            } catch (IOException e) {
                System.err.println("error: " + e);
            }
        });
        server.start();
        log("listening on http://127.0.0.1:" + port);
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String oneLine(String text) {
        return text.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
