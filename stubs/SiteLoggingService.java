/*
 * Serves a folder of logs over HTTP on localhost under /v1/<action>/<path>. It answers 401 unless
 * the Authorization header equals the password, and 404 for a missing file or an unknown action.
 * The actions read a file, list a folder sorted, report size and modification time, or gzip the
 * named files.
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.zip.GZIPOutputStream;
import org.json.*;

/** Stands in for the site logging service, and is not it: serves a folder of logs on localhost. */
public class SiteLoggingService {

    public static void main(String[] args) throws IOException {
        start(Path.of(args[0]), System.getenv("WEBAPP_SITE_LOGGING_PASSWORD"), 8000);
    }

    /** Starts it on a folder of logs, for requests with the password, at a port (0: any free one). */
    public static HttpServer start(Path folder, String password, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/", exchange -> {
            byte[] body = {};
            int status = password.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 200 : 401;
            try {
                body = status == 200 ? answer(folder, exchange) : body;
            } catch (NoSuchFileException e) {
                status = 404;
            }
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static byte[] answer(Path root, HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/", 4);
        Path path = existing(root, parts[3]);
        if (parts[2].equals("log")) {
            return Files.readAllBytes(path);
        }
        Object json = switch (parts[2]) {
            case "list" -> new JSONArray(new TreeSet<>(Arrays.asList(path.toFile().list())));
            case "metadata" -> new JSONObject().put("size", Files.size(path)).put("modified", Files.getLastModifiedTime(path));
            case "compress-logs" -> {
                JSONArray compressed = new JSONArray();
                for (Object name : new JSONObject(new JSONTokener(exchange.getRequestBody())).getJSONArray("files")) {
                    Path log = existing(path, name.toString());
                    try (OutputStream gz = new GZIPOutputStream(Files.newOutputStream(Path.of(log + ".gz")))) {
                        Files.copy(log, gz);
                    }
                    compressed.put(name + ".gz");
                }
                yield new JSONObject().put("compressed", compressed);
            }
            default -> throw new NoSuchFileException(parts[2]);
        };
        return json.toString().getBytes(UTF_8);
    }

    private static Path existing(Path folder, String name) throws NoSuchFileException {
        Path path = folder.resolve(name);
        if (!Files.exists(path)) {
            throw new NoSuchFileException(name);
        }
        return path;
    }
}
