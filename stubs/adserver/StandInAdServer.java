/*
 * Stand-in for the ad config and tracking server, which can't be had here. It reads the
 * AES-encrypted config requests, answers v3/ska/skc with a global config that points back at this
 * server and v3/ska/medc with the asked ad unit from ad_units.json beside this file, encrypted
 * with the app id, and answers GET requests under /track/ with 200, anything else with 404. Each
 * request is printed. Run from the project root: java stubs/adserver/StandInAdServer.java [port]
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInAdServer {
    static final Path AD_UNITS_FILE = Path.of("stubs", "adserver", "ad_units.json");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Stand-in ad server on http://localhost:" + port + "/");
    }

    /**
     * Port 0 takes a free port; getAddress().getPort() tells which.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", StandInAdServer::handle);
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try {
            if (path.equals("/v3/ska/skc") || path.equals("/v3/ska/medc")) {
                String request = new String(cipher(Cipher.DECRYPT_MODE, "YOUR_AES_KEY", "YOUR_AES_IV")
                        .doFinal(Base64.getDecoder().decode(body)), StandardCharsets.UTF_8);
                System.out.println("  request: " + request);
                String appId = field(request, "app_id");
                if (appId.isEmpty()) {
                    send(exchange, 200, "{\"code\":400,\"msg\":\"app_id missing\"}");
                    return;
                }
                String self = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
                String config = path.endsWith("skc")
                        ? "{\"server_url\":\"" + self + "\",\"track_host\":\"" + self
                        + "track/\",\"valid_period\":3600000}"
                        : "{\"ad_config\":[" + adUnit(field(request, "ad_id")) + "]}";
                System.out.println("  answer: " + config);
                String data = Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, appId, appId)
                        .doFinal(config.getBytes(StandardCharsets.UTF_8)));
                send(exchange, 200, "{\"code\":200,\"data\":\"" + data + "\"}");
            } else if (path.startsWith("/track/") && exchange.getRequestMethod().equals("GET")) {
                send(exchange, 200, "");
            } else {
                send(exchange, 404, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "");
        }
    }

    /**
     * The ad unit's line in ad_units.json, which holds one ad unit a line; "" when there is none.
     */
    static String adUnit(String adUnitId) throws IOException {
        for (String line : Files.readAllLines(AD_UNITS_FILE)) {
            line = line.trim();
            if (line.startsWith("{\"id\":\"" + adUnitId + "\"")) {
                return line.endsWith(",") ? line.substring(0, line.length() - 1) : line;
            }
        }
        return "";
    }

    static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * AES/CBC/PKCS5Padding with the MD5 digests of the key and IV strings, as the SDK's AesUtil.
     */
    static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        cipher.init(mode, new SecretKeySpec(md5.digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec(md5.digest(iv.getBytes(StandardCharsets.UTF_8))));
        return cipher;
    }

    /**
     * Gzips the answer when the request accepts gzip.
     */
    static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(bytes);
            }
            bytes = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
