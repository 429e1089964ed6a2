/*
 * STAND-IN: a small local replacement for the ad service the SDK talks to. It is not the real
 * service: it answers the paths the SDK calls from its data file (stubs/data/standin.json),
 * checks the app key and the SHA-1 signatures the SDK sends, and records every request so that
 * tests and the example can show what was reported. The SDK reaches it through the system
 * property fox.server (see base.okgo.OkGo).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {

    /** One request as the stand-in saw it. */
    public static class Received {
        public final String method;
        public final String path;
        /** Query, form and top-level JSON fields together. */
        public final Map<String, String> params;
        public final String body;
        /** Whether the request's signature matched its app's secret (false when it carried none). */
        public boolean signed;

        Received(String method, String path, Map<String, String> params, String body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
        }

        public String get(String name) {
            return params.get(name);
        }

        @Override
        public String toString() {
            return method + " " + path + (signed ? " (signed)" : "") + " " + params;
        }
    }

    /** What a path answers. */
    public interface Route {
        Answer answer(Received request) throws Exception;
    }

    /** The ad an ad slot serves (the "data" of the serving answer), computed from the request. */
    public interface Slot {
        JsonObject ad(Received request) throws Exception;
    }

    public static class Answer {
        final int status;
        final String type;
        final byte[] body;

        public Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Answer json(Object value) {
            String text = value instanceof String ? (String) value : new Gson().toJson(value);
            return new Answer(200, "application/json;charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Answer refused(String why) {
            return new Answer(403, "text/plain", why.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Map<String, Slot> slots = new LinkedHashMap<>();
    private final List<Received> received = new CopyOnWriteArrayList<>();

    public AdServer(int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/data/standin.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        BaseRoutes.register(this);
        ServingRoutes.register(this);
        NativeRoutes.register(this);
        LandingRoutes.register(this);
        ScreensRoutes.register(this);
        FloatingRoutes.register(this);
        ImageAdRoutes.register(this);
        FeedRoutes.register(this);
    }

    public AdServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Where the stand-in listens, e.g. http://127.0.0.1:8765; the value for fox.server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** Serves an ad slot's ads through the ad serving paths (ServingRoutes). */
    public void slot(String slotId, Slot slot) {
        slots.put(slotId, slot);
    }

    Slot slotOf(String slotId) {
        return slotId == null ? null : slots.get(slotId);
    }

    public JsonObject data() {
        return data;
    }

    public List<Received> received() {
        return new ArrayList<>(received);
    }

    public List<Received> received(String path) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (r.path.equals(path)) {
                list.add(r);
            }
        }
        return list;
    }

    public void clear() {
        received.clear();
    }

    /** The secret of a known app key, or null. */
    public String secretOf(String appKey) {
        JsonElement secret = appKey == null ? null : data.getAsJsonObject("apps").get(appKey);
        return secret == null ? null : secret.getAsString();
    }

    /**
     * Checks the signature every SDK report and ad request carries:
     * sha1("appSecret=S&md=MD&nonce=N&timestamp=T") of the app's secret and the sent values.
     */
    public boolean checkSigned(Received r) {
        String secret = secretOf(r.get("appKey"));
        String timestamp = r.get("timestamp") != null ? r.get("timestamp") : r.get("time");
        return secret != null && r.get("signature") != null && r.get("signature").equals(
                sha1("appSecret=" + secret + "&md=" + r.get("md") + "&nonce=" + r.get("nonce") + "&timestamp=" + timestamp));
    }

    public static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String body = read(exchange.getRequestBody());
            Map<String, String> params = new TreeMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/json")) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                    params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                }
            } else {
                parseForm(body, params);
            }
            Received r = new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params, body);
            received.add(r);
            Route route = routes.get(r.path);
            answer = route != null ? route.answer(r) : new Answer(404, "text/plain", new byte[0]);
        } catch (Exception e) {
            answer = new Answer(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        // A HEAD request (a download asking the file's length) gets the length and no body.
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(answer.body.length));
        }
        exchange.sendResponseHeaders(answer.status, head || answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // A large answer (an APK) goes out in parts of 8 KB, 0.15 s apart, as over a network,
            // so that a download's progress shows.
            for (int at = 0; !head && at < answer.body.length; at += 8192) {
                if (at > 0) {
                    out.flush();
                    Thread.sleep(150);
                }
                out.write(answer.body, at, Math.min(8192, answer.body.length - at));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void parseForm(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Runs the stand-in alone: java standin.AdServer [port]. */
    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765).start();
        System.out.println("stand-in ad service on " + server.url());
    }
}
