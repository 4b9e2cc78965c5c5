// Stands in for the app's REST backend (a server that can't be had): a small HTTP server on 127.0.0.1
// answering API.BASE_URL requests from one seed file held in memory, and serving uploads and PDFs at API.IMAGE_URL.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    public interface Handler { Object handle(Request r) throws Exception; }

    public static class HttpError extends Exception {
        public final int code;
        public final Object body;
        public HttpError(int code, Object body) { super(String.valueOf(body)); this.code = code; this.body = body; }
    }

    public static class Upload {
        public final String field, name;
        public final File file;
        Upload(String field, String name, File file) { this.field = field; this.name = name; this.file = file; }
        public String path() { return "uploads/" + name; }
    }

    public class Request {
        public String method, endpoint;
        public List<String> segs = new ArrayList<>();
        public Map<String, List<String>> params = new LinkedHashMap<>();
        public List<Upload> uploads = new ArrayList<>();
        String auth;

        public String seg(int i) { return i < segs.size() ? segs.get(i) : null; }
        public String param(String name) { List<String> v = params.get(name); return v == null ? null : v.get(0); }
        public List<Upload> files(String field) {
            List<Upload> out = new ArrayList<>();
            for (Upload u : uploads) if (u.field.equals(field)) out.add(u);
            return out;
        }
        public String userId() { return auth; }
        public JsonObject user() { return auth == null ? null : find("users", "user_id", auth); }
        void add(String k, String v) { params.computeIfAbsent(k, x -> new ArrayList<>()).add(v); }
    }

    static final String PREFIX = "/mobile/nAPI/index.php/";
    static final Map<Integer, Backend> running = new HashMap<>();
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public JsonObject db;
    final Map<String, Handler> handlers = new HashMap<>();
    final Map<String, Integer> issued = new HashMap<>();
    final File uploadDir;
    HttpServer server;

    Backend() throws IOException {
        File seed = new File(System.getProperty("backend.seed", "stubs/backend/seed.json")).getAbsoluteFile();
        try (Reader in = new InputStreamReader(new FileInputStream(seed), StandardCharsets.UTF_8)) {
            db = JsonParser.parseReader(in).getAsJsonObject();
        }
        uploadDir = Files.createTempDirectory("backend-uploads").toFile();
        Files.copy(new File(seed.getParentFile(), "property.png").toPath(), new File(uploadDir, "property.png").toPath());
        AuthApi.register(this);
        PropertyApi.register(this);
        InspectionApi.register(this);
        MapApi.register(this);
        WorkApi.register(this);
        BidApi.register(this);
        DriveApi.register(this);
        FlsApi.register(this);
    }

    public static synchronized Backend start(int port) throws IOException {
        Backend b = running.get(port);
        if (b != null) return b;
        b = new Backend();
        b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        b.server.createContext("/", b::serve);
        b.server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
        b.server.start();
        running.put(port, b);
        return b;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("backend.port", 18080);
        start(port);
        System.out.println("Backend on http://127.0.0.1:" + port + PREFIX);
        Thread.currentThread().join();
    }

    public void register(String endpoint, Handler h) { handlers.put(endpoint, h); }

    public JsonArray table(String name) {
        if (!db.has(name) || !db.get(name).isJsonArray()) db.add(name, new JsonArray());
        return db.getAsJsonArray(name);
    }

    public JsonObject find(String table, String key, String value) {
        if (value == null) return null;
        for (JsonElement e : table(table)) {
            JsonElement v = e.isJsonObject() ? e.getAsJsonObject().get(key) : null;
            if (v != null && v.isJsonPrimitive() && v.getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    public synchronized int nextId(String table) {
        int max = issued.getOrDefault(table, 0);
        for (JsonElement e : table(table)) {
            if (!e.isJsonObject()) continue;
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                if (!f.getKey().toLowerCase().endsWith("id") || !f.getValue().isJsonPrimitive()) continue;
                try { max = Math.max(max, Integer.parseInt(f.getValue().getAsString())); } catch (NumberFormatException ignored) { }
            }
        }
        issued.put(table, max + 1);
        return max + 1;
    }

    public static JsonObject ok(String message) { return reply(true, message); }

    public static JsonObject fail(String message) { return reply(false, message); }

    static JsonObject reply(boolean status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("msg", message);
        return o;
    }

    void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(PREFIX)) api(ex, path.substring(PREFIX.length()));
            else if (path.startsWith("/pdf/")) send(ex, 200, "application/pdf", pdf(path.substring(5)));
            else staticFile(ex, path);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", GSON.toJson(fail(e.toString())).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    void api(HttpExchange ex, String rest) throws Exception {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.segs.addAll(Arrays.asList(rest.split("/")));
        r.endpoint = r.segs.remove(0);
        r.auth = ex.getRequestHeaders().getFirst("Authorization");
        parseForm(r, ex.getRequestURI().getRawQuery());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        byte[] body = buf.toByteArray();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) parseMultipart(r, body, type);
        else if (type.startsWith("application/x-www-form-urlencoded")) parseForm(r, new String(body, StandardCharsets.UTF_8));
        Handler h = handlers.get(r.endpoint);
        int code = 200;
        Object out;
        if (h == null) {
            code = 404;
            out = fail("Unknown endpoint");
        } else {
            try {
                synchronized (this) { out = h.handle(r); }
            } catch (HttpError e) {
                code = e.code;
                out = e.body;
            }
        }
        String json = out instanceof String ? (String) out : GSON.toJson(out);
        send(ex, code, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    static void parseForm(Request r, String s) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            r.add(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    void parseMultipart(Request r, byte[] body, String type) throws IOException {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) return;
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0) {
            int start = pos + delim.length - 2;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            start += 2;
            int end = indexOf(body, delim, start);
            if (end < 0) break;
            int hEnd = indexOf(Arrays.copyOfRange(body, start, end), "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (hEnd >= 0) {
                String headers = new String(body, start, hEnd, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, start + hEnd + 4, end);
                Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
                Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    if (file.find()) r.uploads.add(save(name.group(1), file.group(1), content));
                    else r.add(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = end + 2;
        }
    }

    static int indexOf(byte[] a, byte[] p, int from) {
        outer:
        for (int i = from; i <= a.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    synchronized Upload save(String field, String original, byte[] content) throws IOException {
        String name = new File(original.replace('\\', '/')).getName().replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty() || name.startsWith(".")) name = "file" + name;
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        File f = new File(uploadDir, name);
        for (int n = 1; f.exists(); n++) f = new File(uploadDir, stem + "_" + n + ext);
        Files.write(f.toPath(), content);
        return new Upload(field, f.getName(), f);
    }

    void staticFile(HttpExchange ex, String path) throws IOException {
        int at = path.lastIndexOf("/uploads/");
        String rel = at >= 0 ? path.substring(at + 9) : path.substring(1);
        File f = new File(uploadDir, rel);
        if (!"GET".equals(ex.getRequestMethod()) || rel.contains("..") || !f.isFile()) {
            send(ex, 404, "application/json", GSON.toJson(fail("Not found")).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
    }

    synchronized byte[] pdf(String rest) {
        String[] p = rest.replaceAll("\\.pdf$", "").split("/", 2);
        List<String> lines = new ArrayList<>();
        lines.add(p[0] + " #" + (p.length > 1 ? p[1] : ""));
        if (p[0].equals("fls_auctions")) p[0] = "fls_properties";
        if (p.length > 1 && !Arrays.asList("users", "payments", "devices").contains(p[0]) && db.has(p[0]) && db.get(p[0]).isJsonArray()) {
            for (JsonElement e : db.getAsJsonArray(p[0])) {
                if (!e.isJsonObject() || !e.getAsJsonObject().entrySet().stream().anyMatch(f ->
                        f.getKey().toLowerCase().endsWith("id") && f.getValue().isJsonPrimitive() && f.getValue().getAsString().equals(p[1]))) continue;
                for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet())
                    if (f.getValue().isJsonPrimitive()) lines.add(f.getKey() + ": " + f.getValue().getAsString());
                break;
            }
        }
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 72 740 Td 16 TL");
        for (String l : lines) text.append(" (").append(l.replaceAll("[^\\x20-\\x7e]", "?").replaceAll("([()\\\\])", "\\\\$1")).append(") '");
        text.append(" ET");
        String[] objs = {
                "<</Type/Catalog/Pages 2 0 R>>",
                "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                "<</Length " + text.length() + ">>stream\n" + text + "\nendstream",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int at = pdf.length();
        pdf.append(xref).append("trailer<</Size 6/Root 1 0 R>>\nstartxref\n").append(at).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("application/json") ? "; charset=utf-8" : ""));
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
