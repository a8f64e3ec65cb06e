// Stand-in for the app's web API, for local runs and tests.
// Run: java stubs/server/apiserver/ApiServer.java PORT [DATA_DIR]   (DATA_DIR defaults to stubs/server/data)
// In tests: ApiServer s = ApiServer.start(0, dataDir); ... s.port() ... s.stop();
// Routes live under /api/, stored files under /files/, and POST /stub/feedbacks/{id}/reply adds a brand reply.
// It also stands in for the push service (POST /json/1.3/registerDevice and unregisterDevice).
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {
    private static final Charset UTF8 = StandardCharsets.UTF_8;

    /** A user: anonymous while email is null. */
    private static final class Account {
        String guid, email, salt, hash, gender;
        int birthYear, zipcode, job;
    }

    private static final class Msg {
        int id;
        String text, voice, replyer; // voice: stored file name; replyer: set for brand replies
        long date;
        boolean read;
    }

    private static final class Feedback {
        int id, type;
        String product, owner, message, image;
        Double lat, lon;
        long created;
        final List<Msg> msgs = new ArrayList<>();
    }

    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final File dataDir;
    private final Map<String, String[]> products = new LinkedHashMap<>(); // id -> id, brand, name, description, image
    private final Map<Integer, String> jobs = new LinkedHashMap<>();
    private final Map<String, Account> byGuid = new HashMap<>();
    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<Integer, Feedback> feedbacks = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Set<String> devices = new HashSet<>(); // platform/token/device
    private final Set<String> pushDevices = new HashSet<>(); // application/hwid/push_token, for the push service
    private final SecureRandom random = new SecureRandom();
    private int lastId;
    private long clock; // seconds; never repeats so message dates strictly increase
    private HttpServer http;

    private ApiServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java ApiServer.java PORT [DATA_DIR]");
            System.exit(2);
        }
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        ApiServer s = start(Integer.parseInt(args[0]), dir);
        System.out.println("ApiServer listening on http://127.0.0.1:" + s.port() + "/api/ (data: " + dir + ")");
    }

    /** Loads the data files of dataDir and listens on the loopback address; port 0 picks a free port. */
    public static ApiServer start(int port, File dataDir) throws IOException {
        ApiServer s = new ApiServer(dataDir);
        for (String[] row : readTsv("products.tsv", dataDir)) {
            s.products.put(row[0], row);
        }
        for (String[] row : readTsv("socio-prof-cat.tsv", dataDir)) {
            s.jobs.put(Integer.parseInt(row[0]), row[1]);
        }
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private static List<String[]> readTsv(String name, File dir) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, name).toPath(), UTF8)) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t", -1));
        }
        return rows;
    }

    // ---------------------------------------------------------------- dispatch

    private synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/files/") && method.equals("GET")) {
                String name = path.substring(7);
                out = file(name);
                type = contentType(name);
            } else {
                out = json(route(ex, method, path)).getBytes(UTF8);
            }
        } catch (HttpError e) {
            code = e.code;
            out = json(obj("error", e.getMessage())).getBytes(UTF8);
        } catch (Exception e) {
            code = 500;
            out = json(obj("error", String.valueOf(e))).getBytes(UTF8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(HttpExchange ex, String method, String path) throws IOException {
        String[] g;
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (get && path.equals("/api/socio-prof-cat")) {
            List<Object> list = new ArrayList<>();
            jobs.forEach((id, name) -> list.add(obj("id", id, "name", name)));
            return list;
        }
        if (get && (g = match("/api/products/(\\d+)", path)) != null) {
            return productJson(product(g[0]), base(ex));
        }
        if (post && (g = match("/api/products/(\\d+)/feedbacks", path)) != null) {
            return postFeedback(ex, product(g[0]));
        }
        if (get && (g = match("/api/feedbacks/(\\d+)", path)) != null) {
            Feedback f = feedback(g[0]);
            Account who = who(ex);
            if (who != null && who.guid.equals(f.owner)) f.msgs.forEach(m -> m.read = true);
            return feedbackJson(f, base(ex));
        }
        if (post && (g = match("/api/feedbacks/(\\d+)/message", path)) != null) {
            return postMessage(ex, feedback(g[0]));
        }
        if (post && (g = match("/stub/feedbacks/(\\d+)/reply", path)) != null) {
            Feedback f = feedback(g[0]);
            Map<?, ?> body = jsonBody(ex);
            String text = str(body.get("message")), user = str(body.get("username"));
            Msg m = addMessage(f, text, null);
            m.replyer = user == null ? "" : user;
            return feedbackJson(f, base(ex));
        }
        if (get && path.equals("/api/accounts/my-feedbacks")) {
            Account who = who(ex);
            List<Object> list = new ArrayList<>();
            List<Feedback> all = new ArrayList<>(feedbacks.values());
            for (int i = all.size() - 1; i >= 0; i--) {
                if (who != null && who.guid.equals(all.get(i).owner)) list.add(feedbackJson(all.get(i), base(ex)));
            }
            return list;
        }
        if (path.equals("/api/accounts/my-profile")) {
            if (post) return createAccount(ex);
            if (get) return userJson(authenticated(ex));
            if (method.equals("PUT")) return saveProfile(authenticated(ex), jsonBody(ex));
        }
        if (get && path.equals("/api/accounts/seed")) {
            Account a = account(query(ex, "username"));
            if (a == null) throw new HttpError(404, "unknown user");
            return obj("seed", a.salt);
        }
        if (post && path.equals("/api/accounts/password-lost")) {
            String email = str(jsonBody(ex).get("username"));
            Account a = account(email);
            if (a == null) throw new HttpError(404, "unknown user");
            String password = new BigInteger(130, random).toString(32);
            a.hash = hashPassword(password, a.salt);
            System.out.println("password-lost: new password for " + a.email + ": " + password);
            return obj();
        }
        if (post && path.equals("/api/accounts/pushable-device")) {
            Map<?, ?> body = jsonBody(ex);
            devices.add(body.get("platform") + "/" + body.get("token") + "/" + body.get("device_id"));
            return obj();
        }
        if (method.equals("DELETE") && (g = match("/api/accounts/pushable-device/([^/]+/[^/]+/[^/]+)", path)) != null) {
            if (!devices.remove(g[0])) throw new HttpError(404, "unknown device");
            return obj();
        }
        if (post && (g = match("/json/1\\.3/(registerDevice|unregisterDevice)", path)) != null) {
            Map<?, ?> request = (Map<?, ?>) jsonBody(ex).get("request");
            String device = request.get("application") + "/" + request.get("hwid") + "/" + request.get("push_token");
            if (g[0].equals("registerDevice")) {
                pushDevices.add(device);
            } else if (!pushDevices.remove(device)) {
                return obj("status_code", 210);
            }
            // These push answers carry only status_code, while the real push service's JSON
            // answers also include status_message and response fields.
            return obj("status_code", 200);
        }
        throw new HttpError(404, "not found: " + method + " " + path);
    }

    private static String[] match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) return null;
        String[] groups = new String[m.groupCount()];
        for (int i = 0; i < groups.length; i++) groups[i] = m.group(i + 1);
        return groups;
    }

    private static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getRawQuery(); // form-decoded per value: '+' is a space
        if (q != null) {
            for (String pair : q.split("&")) {
                if (pair.startsWith(key + "=")) return URLDecoder.decode(pair.substring(key.length() + 1), UTF8);
            }
        }
        return null;
    }

    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port() : host) + "/files/";
    }

    private String[] product(String id) {
        String[] p = products.get(id);
        if (p == null) throw new HttpError(404, "unknown product " + id);
        return p;
    }

    private Feedback feedback(String id) {
        Feedback f = feedbacks.get(Integer.valueOf(id));
        if (f == null) throw new HttpError(404, "unknown feedback " + id);
        return f;
    }

    // ---------------------------------------------------------------- identity

    private Account account(String email) {
        return email == null ? null : byEmail.get(email.toLowerCase(Locale.ROOT));
    }

    /** The X-WSSE account when the header is valid, else the Client-GUID user (created when new), else null. */
    private Account who(HttpExchange ex) {
        Account a = wsse(ex.getRequestHeaders().getFirst("X-WSSE"));
        if (a != null) return a;
        String guid = ex.getRequestHeaders().getFirst("Client-GUID");
        if (empty(guid)) return null;
        a = byGuid.get(guid);
        return a != null ? a : newAccount(guid);
    }

    private Account authenticated(HttpExchange ex) {
        Account a = wsse(ex.getRequestHeaders().getFirst("X-WSSE"));
        if (a == null) throw new HttpError(401, "authentication needed");
        return a;
    }

    private Account newAccount(String guid) {
        Account a = new Account();
        a.guid = guid != null ? guid : UUID.randomUUID().toString();
        byGuid.put(a.guid, a);
        return a;
    }

    private Account wsse(String header) {
        if (header == null) return null;
        Map<String, String> f = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (m.find()) f.put(m.group(1), m.group(2));
        Account a = account(f.get("Username"));
        String digest = f.get("PasswordDigest"), nonce = f.get("Nonce"), created = f.get("Created");
        if (a == null) return null;
        String plainNonce = new String(Base64.getDecoder().decode(nonce), UTF8);
        byte[] expected = Base64.getEncoder().encode(digest("SHA-1", (plainNonce + created + a.hash).getBytes(UTF8)));
        return MessageDigest.isEqual(expected, digest.getBytes(UTF8)) ? a : null;
    }

    static String hashPassword(String raw, String salt) {
        byte[] salted = (raw + "{" + salt + "}").getBytes(UTF8);
        byte[] h = digest("SHA-512", salted);
        for (int i = 1; i < 5000; i++) {
            byte[] buf = Arrays.copyOf(h, h.length + salted.length);
            System.arraycopy(salted, 0, buf, h.length, salted.length);
            h = digest("SHA-512", buf);
        }
        return Base64.getEncoder().encodeToString(h);
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object createAccount(HttpExchange ex) throws IOException {
        Map<?, ?> body = jsonBody(ex);
        String email = str(body.get("email")), password = str(body.get("password"));
        if (account(email) != null) throw new HttpError(409, "email already used");
        Account a = who(ex);
        if (a == null || a.email != null) a = newAccount(null); // an anonymous asker keeps its guid and feedbacks
        a.email = email;
        a.salt = new BigInteger(160, random).toString(36);
        a.hash = hashPassword(password, a.salt);
        byEmail.put(email.toLowerCase(Locale.ROOT), a);
        return userJson(a);
    }

    private Object saveProfile(Account a, Map<?, ?> body) {
        if (body.containsKey("gender")) a.gender = str(body.get("gender"));
        if (body.containsKey("birth-year")) a.birthYear = integer(body.get("birth-year"));
        if (body.containsKey("zipcode")) {
            String z = str(body.get("zipcode"));
            a.zipcode = z.isEmpty() ? 0 : integer(z);
        }
        if (body.containsKey("socio-prof-cat")) a.job = integer(body.get("socio-prof-cat"));
        return userJson(a);
    }

    // ---------------------------------------------------------------- feedbacks

    private Object postFeedback(HttpExchange ex, String[] product) throws IOException {
        Map<String, byte[]> parts = multipart(ex);
        Map<?, ?> data = (Map<?, ?>) parse(new String(parts.get("contentData"), UTF8));
        Feedback f = new Feedback();
        f.type = integer(data.get("comment-type"));
        f.message = str(data.get("message"));
        if (data.get("location") instanceof Map) {
            Map<?, ?> loc = (Map<?, ?>) data.get("location");
            f.lat = ((Number) loc.get("latitude")).doubleValue();
            f.lon = ((Number) loc.get("longitude")).doubleValue();
        }
        Account who = who(ex);
        if (who == null) who = newAccount(null);
        f.id = ++lastId;
        f.product = product[0];
        f.owner = who.guid;
        f.image = store(parts.get("image"));
        if (!empty(f.message)) addMessage(f, f.message, null);
        String voice = store(parts.get("voice-track"));
        if (voice != null) addMessage(f, "", voice);
        f.created = f.msgs.isEmpty() ? tick() : f.msgs.get(0).date;
        feedbacks.put(f.id, f);
        return feedbackJson(f, base(ex));
    }

    private Object postMessage(HttpExchange ex, Feedback f) throws IOException {
        Account who = who(ex);
        if (who == null || !who.guid.equals(f.owner)) throw new HttpError(403, "not the owner of this feedback");
        String ctype = ex.getRequestHeaders().getFirst("Content-Type");
        if (ctype != null && ctype.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            addMessage(f, "", store(multipart(ex).get("voice-track")));
        } else {
            addMessage(f, str(jsonBody(ex).get("message")), null);
        }
        return obj();
    }

    private Msg addMessage(Feedback f, String text, String voice) {
        Msg m = new Msg();
        m.id = ++lastId;
        m.text = text;
        m.voice = voice;
        m.date = tick();
        f.msgs.add(m);
        return m;
    }

    private long tick() {
        clock = Math.max(clock + 1, System.currentTimeMillis() / 1000);
        return clock;
    }

    // ---------------------------------------------------------------- files

    /** Keeps uploaded bytes in memory and returns their file name, or null when there are none. */
    private String store(byte[] data) {
        if (data == null || data.length == 0) return null;
        String ext = data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' ? "png"
                : (data[0] & 0xff) == 0xff && data.length > 1 && (data[1] & 0xff) == 0xd8 ? "jpeg"
                : data.length > 3 && new String(data, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF") ? "wav" : "bin";
        String name = "upload-" + (++lastId) + "." + ext;
        uploads.put(name, data);
        return name;
    }

    private byte[] file(String name) throws IOException {
        byte[] data = uploads.get(name);
        if (data != null) return data;
        File f = new File(new File(dataDir, "images"), name);
        if (!f.isFile()) throw new HttpError(404, "no such file");
        return Files.readAllBytes(f.toPath());
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpeg") || n.endsWith(".jpg")) return "image/jpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        return "application/octet-stream";
    }

    /** Parts of a multipart/form-data body by their name. */
    private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        String ctype = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ctype);
        bm.find();
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        // the first one has no CRLF before it
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0) + delim.length - 2;
        Pattern name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int end = indexOf(body, delim, head + 4);
            Matcher nm = name.matcher(new String(body, pos, head - pos, UTF8));
            if (nm.find()) parts.put(nm.group(1), Arrays.copyOfRange(body, head + 4, end));
            pos = end + delim.length;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- JSON shapes

    private static Map<String, Object> productJson(String[] p, String base) {
        return obj("id", p[0], "name", p[2], "description", p[3], "brand", obj("name", p[1]),
                "image", p[4].isEmpty() ? null : obj("href", base + p[4]));
    }

    private Map<String, Object> userJson(Account a) {
        return obj("id", a.guid, "email", a.email, "gender", a.gender,
                "birth-year", a.birthYear == 0 ? null : a.birthYear,
                "zipcode", a.zipcode == 0 ? null : a.zipcode,
                "socio-prof-cat", a.job == 0 ? null : obj("id", a.job, "name", jobs.get(a.job)),
                "seed", a.salt);
    }

    private Map<String, Object> feedbackJson(Feedback f, String base) {
        List<Object> msgs = new ArrayList<>();
        int unread = 0;
        for (Msg m : f.msgs) {
            msgs.add(obj("id", m.id, "message", m.text, "creation-date", date(m.date),
                    "transcript-validated", m.voice == null,
                    "voice-track", m.voice == null ? null : obj("href", base + m.voice),
                    "replyer", m.replyer == null ? null : obj("username", m.replyer)));
            if (m.replyer != null && !m.read) unread++;
        }
        long last = f.msgs.isEmpty() ? f.created : f.msgs.get(f.msgs.size() - 1).date;
        return obj("id", f.id, "creation-date", date(f.created), "comment-type", obj("id", f.type),
                "message", f.message,
                "location", f.lat == null ? null : obj("latitude", f.lat, "longitude", f.lon),
                "image", f.image == null ? null : obj("href", base + f.image),
                "product", productJson(product(f.product), base), "user", obj("id", f.owner),
                "messages", msgs, "messages_unreads", unread, "messages_lastdate", date(last));
    }

    private static String date(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date(seconds * 1000));
    }

    /** An ordered JSON object from key/value pairs; null values are left out. */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static String json(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v == null) {
            b.append("null");
        } else if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                b.append(sep);
                write(b, o);
                sep = ",";
            }
            b.append(']');
        } else if (v instanceof Double) {
            double d = (Double) v;
            b.append(Double.isFinite(d) ? Double.toString(d) : "null"); // always with a fraction or exponent
        } else if (v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else {
            String s = v.toString();
            b.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
                        else b.append(c);
                }
            }
            b.append('"');
        }
    }

    // ---------------------------------------------------------------- JSON parsing

    private static Map<?, ?> jsonBody(HttpExchange ex) throws IOException {
        return (Map<?, ?>) parse(new String(ex.getRequestBody().readAllBytes(), UTF8));
    }

    static Object parse(String text) {
        return value(text, new int[] {0});
    }

    private static void skip(String s, int[] p) {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++;
    }

    private static void expect(String s, int[] p, char c) {
        skip(s, p);
        if (s.charAt(p[0]) != c) throw new IllegalArgumentException("'" + c + "' expected at " + p[0]);
        p[0]++;
    }

    private static boolean next(String s, int[] p, char c) {
        skip(s, p);
        if (p[0] < s.length() && s.charAt(p[0]) == c) {
            p[0]++;
            return true;
        }
        return false;
    }

    private static Object value(String s, int[] p) {
        skip(s, p);
        char c = s.charAt(p[0]);
        if (c == '{') {
            p[0]++;
            Map<String, Object> m = new LinkedHashMap<>();
            if (next(s, p, '}')) return m;
            do {
                skip(s, p);
                String key = string(s, p);
                expect(s, p, ':');
                m.put(key, value(s, p));
            } while (next(s, p, ','));
            expect(s, p, '}');
            return m;
        }
        if (c == '[') {
            p[0]++;
            List<Object> list = new ArrayList<>();
            if (next(s, p, ']')) return list;
            do {
                list.add(value(s, p));
            } while (next(s, p, ','));
            expect(s, p, ']');
            return list;
        }
        if (c == '"') return string(s, p);
        for (String word : new String[] {"true", "false", "null"}) {
            if (s.startsWith(word, p[0])) {
                p[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = p[0];
        while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0) p[0]++;
        String n = s.substring(start, p[0]);
        return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
    }

    private static String string(String s, int[] p) {
        StringBuilder b = new StringBuilder();
        for (int i = p[0] + 1; ; i++) {
            char c = s.charAt(i);
            if (c == '"') {
                p[0] = i + 1;
                return b.toString();
            }
            if (c != '\\') {
                b.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: b.append(e); // \" \\ \/
            }
        }
    }

    // ---------------------------------------------------------------- small helpers

    private static String str(Object v) {
        return v == null ? null : v.toString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static int integer(Object v) {
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }
}
