// Stand-in for the game center's relation server (a server of the SDK's maker, not rebuilt), on
// com.sun.net.httpserver at 127.0.0.1. A run points the host relation.sdkhost.example at it with
// http.proxyHost and http.proxyPort. It keeps each access token's Sina Weibo binding status.
package example.sdkhost.relation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RelationServer {
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Starts the server on the port given, 0 for any free one. */
    public RelationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/11/sinaweibo/gettoken", this::getToken);
        server.createContext("/11/sinaweibo/bind", exchange -> {
            statuses.put(parse(exchange.getRequestURI().getRawQuery()).get("access_token"), 1);
            answer(exchange, "{\"errno\":0,\"errmsg\":\"ok\"}");
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void setStatus(String accessToken, int status) {
        statuses.put(accessToken, status);
    }

    public void stop() {
        server.stop(0);
    }

    private void getToken(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("X-Des-Key");
        try {
            Map<String, String> signed = parse(exchange.getRequestURI().getRawQuery());
            String sign = signed.remove("sign");
            signed.putAll(parse(new String(des(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(signed.remove("m"))), StandardCharsets.UTF_8)));
            String reply;
            String token = signed.get("access_token");
            if (!md5(String.join("", signed.values())).equals(sign)) {
                reply = "{\"errno\":4010001,\"errmsg\":\"bad sign\"}";
            } else if (token == null || token.isEmpty()) {
                reply = "{\"errno\":4010201,\"errmsg\":\"no access token\"}";
            } else {
                int status = statuses.getOrDefault(token, 0);
                reply = "{\"errno\":0,\"errmsg\":\"ok\",\"data\":{\"status\":" + status + (status == 1 ? "}}"
                        : ",\"bindurl\":\"http://relation.sdkhost.example/11/sinaweibo/bind?access_token=" + token + "\"}}");
            }
            answer(exchange, Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, key, reply.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new TreeMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] des(int mode, String key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DES"));
        return cipher.doFinal(data);
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
