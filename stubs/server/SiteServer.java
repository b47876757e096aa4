package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the site's server, which can't be had here: serves the app's five API paths
 * (register, siteinfo, menu/navigation and menu/user, siteconfig, userconfig) under any base path,
 * on loopback, from a site file read on every request. Each hash is the hex SHA-1 of its part,
 * so an edit of the file changes exactly the hashes it should.
 */
public final class SiteServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SiteServer() {}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Site server on http://localhost:" + server.getAddress().getPort() + "/");
    }

    /**
     * Port 0 takes a free port; the caller stops the server.
     */
    public static HttpServer start(Path siteFile, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, siteFile));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path siteFile) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int api = path.indexOf("/api/");
        JsonNode body = null;
        try {
            byte[] file = Files.readAllBytes(siteFile);
            JsonNode site = MAPPER.readTree(file);
            String name = api < 0 ? "" : path.substring(api + 5);
            switch (name) {
                case "register":
                    ObjectNode hashes = MAPPER.createObjectNode();
                    hashes.put("deployHash", sha1(file));
                    hashes.put("stateHash", sha1(site.path("title").asText() + site.path("homeURL").asText()));
                    hashes.put("siteConfigApiHash", sha1(site.get("siteConfig")));
                    hashes.put("navigationMenuHash", sha1(site.get("navigationMenu")));
                    hashes.put("userMenuHash", sha1(site.get("userMenu")));
                    body = hashes;
                    break;
                case "siteinfo":
                    ObjectNode info = MAPPER.createObjectNode();
                    info.set("title", site.get("title"));
                    info.set("homeURL", site.get("homeURL"));
                    body = info;
                    break;
                case "menu/navigation":
                    body = site.get("navigationMenu");
                    break;
                case "menu/user":
                    body = site.get("userMenu");
                    break;
                case "siteconfig":
                    body = site.get("siteConfig");
                    break;
                case "userconfig":
                    body = site.get("userConfig");
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            System.err.println("Cannot read " + siteFile + ": " + e);
        }
        byte[] response = body == null ? new byte[0] : MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    private static String sha1(JsonNode part) throws IOException {
        return sha1(MAPPER.writeValueAsBytes(part));
    }

    private static String sha1(String part) {
        return sha1(part.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
