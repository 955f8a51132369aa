// Stand-in for the update server that the library talks to, which the project can't have: it answers the
// version check and serves an APK, on localhost, with the JDK's own HTTP server.
// Run: java stubs/UpdateServer.java <port> <token> <apk file> [<version>=<level> ...]
// e.g. java stubs/UpdateServer.java 8080 secret app.apk 1.0=0 1.5=1 1.9=2   (any other version gets 3)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String token = args[1];
        Path apk = Path.of(args[2]);
        Map<String, Integer> levels = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            String[] versionLevel = args[i].split("=", 2);
            levels.put(versionLevel[0], Integer.parseInt(versionLevel[1]));
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String version = exchange.getRequestHeaders().getFirst("Content-Version");
            String requestToken = exchange.getRequestHeaders().getFirst("x-application-token");
            System.out.println(exchange.getRequestMethod() + " " + path + " query=" + exchange.getRequestURI().getQuery()
                    + " Content-Version=" + version + " x-application-token=" + requestToken);
            if (path.equals("/check-application-version")) {
                if (!token.equals(requestToken)) {
                    send(exchange, 401, "unauthorized".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String host = exchange.getRequestHeaders().getFirst("Host");
                String url = "http://" + (host != null ? host : "localhost:" + port) + "/download-app";
                String json = "{\"update_level\": " + levels.getOrDefault(version, 3) + ", \"url\": \"" + url + "\"}";
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/download-app")) {
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                send(exchange, 200, Files.readAllBytes(apk));
            } else {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Update server stand-in on http://localhost:" + port + "/");
    }

    // Sends the whole body with its Content-Length.
    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
