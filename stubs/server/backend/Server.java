/*
 * Stand-in for the app's backend server (the service behind ApiConstants.appBaseUrl = host + "/app2/").
 * A small HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1 serving each path the app calls,
 * with in-memory state (State) that the calls change and operator content read from a seed file
 * (stubs/server/seed.json). Replies have the shape the calling code parses; where that code
 * decrypts, the JSON is AES/ECB/PKCS5(=PKCS7) encrypted with the app's key and sent as Base64 text.
 * SMS codes are printed on System.out instead of sent.
 * Usage: java backend.Server [port] [seed.json]   (port 0 or none = a free port; seed also from
 * -Dbackend.seed=PATH). Tests call Server.start(port), which returns "http://127.0.0.1:PORT".
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Server {

    /** The key in com.elriza.utils.AesUtils.decrypt. */
    static final String AES_KEY = "YOUR_AES_KEY_16B";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** An error reply: {"code": code, "message": message, "result": {}}. */
    static class ApiError extends Exception {
        final String code;

        ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: its path key, query + form fields, uploaded file names and the server state. */
    static class Req {
        String path;
        final Map<String, String> p = new HashMap<String, String>();
        final List<String> files = new ArrayList<String>();
        byte[] fileData;
        String host;
        State st;

        String s(String name) {
            String v = p.get(name);
            return v == null ? "" : v.trim();
        }

        int i(String name, int def) {
            try {
                return Integer.parseInt(s(name));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        double d(String name) throws ApiError {
            try {
                return Double.parseDouble(s(name));
            } catch (NumberFormatException e) {
                throw new ApiError("-1", "请输入正确的金额");
            }
        }

        /** The signed-in user named by userId (requests carry userId + sign made with the session token). */
        State.User user() throws ApiError {
            return st.session(s("userId"));
        }
    }

    private static class Route {
        final boolean enc;
        final Handler h;

        Route(boolean enc, Handler h) {
            this.enc = enc;
            this.h = h;
        }
    }

    /** The server started last; tests read its state. */
    static Server last;

    private final Map<String, Route> routes = new HashMap<String, Route>();
    final State st;
    private HttpServer http;

    Server(State st) {
        this.st = st;
        ContentHandlers.register(this);
        AuthHandlers.register(this);
        AccountHandlers.register(this);
        ProductHandlers.register(this);
        WalletHandlers.register(this);
        GiftHandlers.register(this);
        ShareHandlers.register(this);
        DealerHandlers.register(this);
    }

    /** Registers a path (without the "/app2/" prefix); enc = the caller decrypts the reply. */
    void on(String path, boolean enc, Handler h) {
        routes.put(path, new Route(enc, h));
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free one) with the default seed; returns its host URL. */
    public static String start(int port) throws IOException {
        return start(port, null);
    }

    public static String start(int port, String seedPath) throws IOException {
        Server s = new Server(new State(seedFile(seedPath)));
        last = s;
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                s.serve(ex);
            }
        });
        s.http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        s.http.start();
        return "http://127.0.0.1:" + s.http.getAddress().getPort();
    }

    /** Lets days pass on the server started last: see State.age. */
    public static void passDays(int days) {
        synchronized (last.st) {
            last.st.age(null, days);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String url = start(port, args.length > 1 ? args[1] : null);
        System.out.println("backend listening on " + url + "  (app base URL " + url + "/app2/)");
        Thread.currentThread().join();
    }

    static File seedFile(String path) {
        if (path == null) {
            path = System.getProperty("backend.seed", "stubs/server/seed.json");
        }
        return new File(path);
    }

    /** Path key: query dropped, repeated slashes collapsed, a leading "/app2/" removed. */
    static String key(String rawPath) {
        String p = rawPath.replaceAll("/{2,}", "/");
        if (p.startsWith("/app2/")) {
            p = p.substring(6);
        } else if (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p;
    }

    private void serve(HttpExchange ex) throws IOException {
        byte[] out;
        String type = "text/plain; charset=utf-8";
        int status = 200;
        Req r = new Req();
        r.st = st;
        try {
            r.path = key(ex.getRequestURI().getRawPath());
            parseQuery(ex.getRequestURI().getRawQuery(), r.p);
            parseBody(ex, r);
            r.host = "http://" + ex.getRequestHeaders().getFirst("Host");
            Route route = routes.get(r.path);
            byte[] image = r.path.startsWith("img/") && r.path.endsWith(".png") ? placeholder(r.path) : st.images.get(r.path);
            if (image != null) {
                out = image;
                type = r.path.endsWith(".png") ? "image/png" : "image/jpeg";
            } else if (route == null) {
                status = 404;
                out = ("no such path: " + r.path).getBytes(StandardCharsets.UTF_8);
            } else {
                Object reply;
                synchronized (st) {
                    try {
                        reply = route.h.handle(r);
                    } catch (ApiError e) {
                        reply = reply(e.code, e.getMessage(), new LinkedHashMap<String, Object>());
                    }
                }
                String json = GSON.toJson(reply).replace("{host}", r.host);
                System.out.println("[backend] " + r.path + " " + r.p.keySet() + " -> " + abbreviate(json));
                if (route.enc) {
                    out = encrypt(json).getBytes(StandardCharsets.UTF_8);
                } else {
                    out = json.getBytes(StandardCharsets.UTF_8);
                    type = "application/json; charset=utf-8";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // ProductListFragment reads the server time (ms) from this header.
        ex.getResponseHeaders().set("TOKEN_PARAM", String.valueOf(System.currentTimeMillis()));
        // AddBankActivity cuts the session id out of this header after updateBankCard.do.
        ex.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + st.sessionId(r.s("userId")) + "; Path=/");
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /** The seed's pictures: a plain solid-colour PNG, the colour picked from the name. */
    private static byte[] placeholder(String name) throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 | (name.hashCode() & 0x7f7f7f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 32; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }

    private static String abbreviate(String s) {
        return s.length() > 300 ? s.substring(0, 300) + "..." : s;
    }

    // ---- request parsing ----

    static void parseQuery(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static void parseBody(HttpExchange ex, Req r) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        if (body.length == 0) {
            return;
        }
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        if (enc != null && enc.contains("gzip")) {
            body = readAll(new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(body)));
        }
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("multipart/")) {
            parseMultipart(body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""), r);
        } else {
            parseQuery(new String(body, StandardCharsets.ISO_8859_1), r.p);
        }
    }

    /** Text parts become fields; file parts (with a filename) are only named in r.files. */
    private static void parseMultipart(byte[] body, String boundary, Req r) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = attr(headers, "name");
            String file = attr(headers, "filename");
            if (file != null) {
                r.files.add(file);
                if (r.fileData == null) {
                    r.fileData = content.getBytes(StandardCharsets.ISO_8859_1);
                }
            } else if (name != null) {
                r.p.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String attr(String headers, String name) {
        int i = headers.indexOf(" " + name + "=\"");
        if (i < 0) {
            i = headers.indexOf(";" + name + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int start = i + name.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bo.write(buf, 0, n);
        }
        return bo.toByteArray();
    }

    // ---- crypto ----

    /** AES/ECB/PKCS5Padding (the same padding as the app's PKCS7 for AES) with the app's key, then Base64. */
    static String encrypt(String json) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes("UTF-8"), "AES"));
        return Base64.getEncoder().encodeToString(c.doFinal(json.getBytes("UTF-8")));
    }

    /** The inverse of encrypt, for tests that read the server directly. */
    static String decrypt(String base64) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes("UTF-8"), "AES"));
        return new String(c.doFinal(Base64.getDecoder().decode(base64.trim())), "UTF-8");
    }

    // ---- reply helpers ----

    static Map<String, Object> reply(String code, String message, Object result) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("code", code);
        m.put("message", message);
        m.put("result", result);
        return m;
    }

    /** Success: code "0", message "成功" (several screens test the message text), the given result. */
    static Map<String, Object> ok(Object result) {
        return reply("0", "成功", result == null ? new LinkedHashMap<String, Object>() : result);
    }

    static Map<String, Object> okMsg(String message, Object result) {
        return reply("0", message, result == null ? new LinkedHashMap<String, Object>() : result);
    }

    /** Success whose result is {"dataList": list, extra key/values...}. */
    static Map<String, Object> okList(List<?> list, Object... extra) {
        Map<String, Object> result = map(extra);
        result.put("dataList", list);
        return ok(result);
    }

    static ApiError fail(String message) {
        return new ApiError("-1", message);
    }

    /** An ordered JSON object from alternating keys and values. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** One page (1-based pageNo) of a list. */
    static <T> List<T> page(List<T> all, int pageNo, int size) {
        if (size <= 0) {
            size = 20;
        }
        int from = Math.max(0, (Math.max(pageNo, 1) - 1) * size);
        if (from >= all.size()) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
    }
}
