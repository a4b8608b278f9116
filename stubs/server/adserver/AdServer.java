/*
 * Stand-in for the ad server (an ad service, not rebuilt here). It answers the library's ad
 * request, path /impag, with the reply file impag.json or impag.vast of a folder, chosen by the
 * request's fmt; serves any other file of that folder by its path (wrapper documents, media); and
 * answers 200 with an empty body for any other path (trackers). Each request line is printed and
 * kept, with the body when there is one.
 *
 * Run: java stubs/server/adserver/AdServer.java PORT FOLDER
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdServer {
    /** Every request line received, in order, as "METHOD /path?query" with " body" when sent. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final Path folder;

    public AdServer(int port, Path folder) throws IOException {
        this.folder = folder.toAbsolutePath();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give SdkConfig.adServerUrl. */
    public String adRequestUrl() {
        return baseUrl() + "/impag";
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + (body.isEmpty() ? "" : " " + body);
        requests.add(line);
        System.out.println(line);

        boolean adRequest = path.equals("/impag");
        boolean vast = query != null && query.contains("fmt=vast");
        Path file = folder.resolve(adRequest ? (vast ? "impag.vast" : "impag.json") : path.substring(1));
        if (Files.isRegularFile(file)) {
            byte[] reply = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } else {
            // The ad request without its reply file is not found; any other path is a tracker.
            exchange.sendResponseHeaders(adRequest ? 404 : 200, -1);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/server/adserver/AdServer.java PORT FOLDER");
            System.exit(2);
        }
        AdServer server = new AdServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Ad server stand-in on " + server.adRequestUrl() + ", replies from " + server.folder);
    }
}
