/*
 * Stand-in of the collection server (test scope): the real one can't be had here. It runs on
 * 127.0.0.1 with the JDK's HTTP server and tells requests apart by their headers and content,
 * never by the URL path. Config requests (encrypt-level 2) are decrypted with the private half of
 * KeyHolder's key pair; uploads (record-id) are decrypted and checked against their md5, and their
 * events are kept per tid.
 */
package stub;

import app.crypto.storage.AesCipher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {
    private static final String PRIVATE_KEY = "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQC6JS9/0cXb6/RmtnTaFPgRIlWdNDnbrMxyvqwy8tJds+faFf/eD6utXMmGgUU4MtZib8jkBUx7iBzw3QtFXzI8kBrnz54LgMRKcGLzcFO/Z5jkAxPG4cZPCNLgJ8NciJAcBysL5C4z+dwTEtpH1N0OHmsKdQFg53yZZLiHh29/jkcr44jcdpzmqPaRts8qSrMgA01hPw2lno1sj3Dwzwh2Ui1aDyMd/clSlINmKvowHRyZJDsE7yAL6/QHqH9wBysEo3ec56LVlRLHz9jXtdGUuBO77YZEnFHS5odUvsyxBD6f5g8FEEnwqEs4cbKPCf9+M+4pt0HJc5r0Jk3Z+tV9AgMBAAECggEAFKRWAZseEVa3mgJGr/5eSewgSVgGyHz/iQPq7ZVuzZRLNCx3XMUpGQbulBtWtTYx/uV9hgeuZQ6BgxZIDy/QztV+HlGwKX9khQq0dmFw8AtJcZODyGy2BIKqe8/9ApBkRq9mzyFFHF9rT7Qp/4gz4UJvRVAXUIsrDomUSvcyXpcUN3AccpmzKFRBesc4rm1THCHvGGAkuSSDKlPpdnrqVPkbKGp/kOnk6Rq+DgO/24qd+aRcfgSDIRMnen6SNJAMJRzrzwo3hunek5Rxl9bQK8k7s7PbXR+/WSdt2VmMR/L+j8jDxzUlyugDw9EGdPmVc5gJ5ub9oOTsAG9ieaBvEwKBgQD2rEwxo4oxhXwfGCKa/Q3sKwgRfIKdOovhrb/kmK9W/jvtXYqY12qB7VyO9ETcM9GZoGsjOPDzMMAr0WZAVZBbQWnLkRSzf24D0i5k/kVf70eILJL7/umIELsdNLsLxExO0dDsfURRZWUG/DigaXwKjqRSVEAdItXyeg4n/4VP8wKBgQDBLwBwgbYgznt9LHItdgfDA2MR9udpGVMERa+Nq0KFJFdFcg8igUeaffD849MQknGbcazG5/quyBqpI1LLnMn0IIjqBsks1dkWaVPYVlV6hQAfvM9TzAa2onUACMCA/ab1L0Z7vVMB0u96IswyiU+p1EL+afqn4waHDZq2sxAQzwKBgQDTeh/Qpr6BeklRdyWj7rOS98lxBGgOV/U4w/cyCly4njnOZFXAd15OiarCvFSU3LAjn0564gRg2jjG2D1rhm++bLRA2979jJBLIlS4LO5ZMxEGhAB3nrGj/4QLo/uAOQiawnL1bOe3SNB2TqJVlFnNy0DBfI2C7SyzN0UPsZcfVQKBgQCtMrudIt4sGZOjjSas1YZt8+ptn8SneJnyWZvkUugnwIYx7+nb0LZmr4VQ5d1EnVcXu1nhVvhsnWExxUak4GQ76LN3xi+1b+Da9AHFEto+J2IOElR7V4+pTIvDRRV6UG/QoNr7c6kpGHm2Md6LbIosw+5wdInS3XrruGm+ZVoBBwKBgGvAG2JWrZ7u47DLU7bXASxrzy/ya9n6JS8z16hrs8Ygf+8cKjt55qNRIkWveCe2NSnpd+8cl7PyI2X30h4kDYfXEJpPakpkULsbP2B6eNTOieVpysWW5eNwXRD3s72WBT/5LwTJKmUIVx+dXyo4p2oZuwdTUjXwxDX0JnOQdbRh";

    private final HttpServer server;
    private final List<String> keys = new ArrayList<>();
    private final Map<String, JSONObject> appConfigs = new ConcurrentHashMap<>();
    private final Map<Long, List<JSONObject>> events = new ConcurrentHashMap<>();
    /** Global config values: push interval in hours, gzip threshold in KB, device report once. */
    public volatile long cv = 12;
    public volatile long threshold = 150;
    public volatile int once = 1;
    /** While true every request is cut off unanswered. */
    public volatile boolean down = false;
    /** Headers of each upload, in order. */
    public final List<Map<String, List<String>>> uploads = new ArrayList<>();

    public StandInServer() throws IOException {
        SecureRandom random = new SecureRandom();
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int k = 0; k < 3; k++) {
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                key.append(alphabet.charAt(random.nextInt(alphabet.length())));
            }
            keys.add(key.toString());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The tid configs answered to the app's config request, keyed by tid as AppConfig reads them. */
    public void setAppConfig(int appId, JSONObject tidConfigs) {
        appConfigs.put(String.valueOf(appId), tidConfigs);
    }

    public List<JSONObject> events(long tid) {
        List<JSONObject> list = events.get(tid);
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<>(list);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (down) {
            exchange.close();
            return;
        }
        try {
            if (exchange.getRequestHeaders().containsKey("record-id")) {
                answer(exchange, upload(exchange, body).getBytes(StandardCharsets.UTF_8));
            } else if ("2".equals(exchange.getRequestHeaders().getFirst("encrypt-level"))) {
                answer(exchange, config(new String(body, StandardCharsets.UTF_8)));
            } else {
                exchange.sendResponseHeaders(400, -1);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    private void answer(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private byte[] config(String request) throws Exception {
        String[] parts = request.split(",");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        PrivateKey privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        AesCipher aes = new AesCipher(rsa.doFinal(Base64.getDecoder().decode(parts[1])));
        String text = new String(aes.decryptBytes(Base64.getDecoder().decode(parts[0])), StandardCharsets.UTF_8);
        JSONObject result;
        if (text.isEmpty()) {
            JSONObject tids = new JSONObject();
            result = new JSONObject().put("cv", cv).put("threshold", threshold).put("once", once)
                    .put("networks", new JSONObject().put("url", baseUrl() + "/upload").put("tids", tids))
                    .put("p", new JSONArray(keys));
        } else {
            JSONObject app = appConfigs.get(new JSONObject(text).getString("sname"));
            result = app == null ? new JSONObject() : app;
        }
        byte[] encrypted = aes.encryptBytes(result.toString().getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encode(encrypted);
    }

    private String upload(HttpExchange exchange, byte[] body) throws Exception {
        Map<String, List<String>> headers = exchange.getRequestHeaders();
        synchronized (uploads) {
            uploads.add(headers);
        }
        if ("3".equals(exchange.getRequestHeaders().getFirst("encrypt-level"))) {
            int index = Integer.parseInt(exchange.getRequestHeaders().getFirst("encrypt-index")) - 1;
            body = new AesCipher(keys.get(index).getBytes()).decryptBytes(Base64.getDecoder().decode(body));
        }
        if (exchange.getRequestHeaders().getFirst("Accept-Encoding").contains("gzip")) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        String text = new String(body, StandardCharsets.UTF_8);
        if (!md5(text).equals(exchange.getRequestHeaders().getFirst("md5"))) {
            return "{\"code\":1}";
        }
        long tid = Long.parseLong(exchange.getRequestHeaders().getFirst("record-id"));
        List<JSONObject> list = events.computeIfAbsent(tid, t -> new ArrayList<JSONObject>());
        synchronized (list) {
            for (String line : text.split("\n")) {
                if (!line.isEmpty()) {
                    list.add(new JSONObject(line));
                }
            }
        }
        return "{\"code\":0}";
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
