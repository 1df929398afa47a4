// A plain stand-in for the sound-card management server (the HTTP server that commands the
// devices), written for this project so the app can run and be tested. It is not a rebuild of
// that server: it keeps a few tables in memory, seeded from seed.txt beside this file, and
// computes every reply from that state and the request. It also listens on the devices' UDP port.
//
// Run:   java stubs/server/StandInServer.java [httpPort=18080] [udpPort=18081]
// Tests: StandInServer.start(18080, 18081), reset() between tests, stop().
// Seed:  system property standin.seed, else stubs/server/seed.txt under the working directory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

    /** One endpoint: the request's fields (form, query and multipart) in, the reply's JSON text out. */
    public interface Handler {
        String handle(Map<String, String> p) throws Exception;
    }

    private static final Map<Integer, StandInServer> RUNNING = new HashMap<>();
    private static final int MAX_UDP_KEPT = 5000; // a live talk sends many packets; keep the last ones

    private final int httpPort, udpPort;
    private final HttpServer http;
    private final DatagramSocket udp;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-http");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    /** The server's own endpoints, put back by reset() over any that a test replaced with on(). */
    private final Map<String, Handler> ownRoutes = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
    private final Map<String, Integer> nextIds = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();          // "id/name" -> content
    private final List<String> udpReceived = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();

    // ------------------------------------------------------------------ start, stop, reset

    public static synchronized StandInServer start(int httpPort, int udpPort) throws IOException {
        StandInServer s = RUNNING.get(httpPort);
        if (s == null) {
            s = new StandInServer(httpPort, udpPort);
            RUNNING.put(httpPort, s);
        }
        return s;
    }

    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int udpPort = args.length > 1 ? Integer.parseInt(args[1]) : 18081;
        StandInServer s = start(httpPort, udpPort);
        System.out.println("stand-in server: " + s.baseUrl() + "/ (udp " + udpPort + "), seed " + seedPath());
    }

    private StandInServer(int httpPort, int udpPort) throws IOException {
        this.httpPort = httpPort;
        this.udpPort = udpPort;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        reset();
        udp = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        } catch (IOException e) {
            udp.close();
            throw e;
        }
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        signInRoutes();
        deviceRoutes();
        musicRoutes();
        liveAndTextRoutes();
        scheduleRoutes();
        managerRoutes();
        logRoutes();
        payRoutes();
        ownRoutes.putAll(routes);
        http.start();
        Thread t = new Thread(this::udpLoop, "standin-udp");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        synchronized (StandInServer.class) {
            RUNNING.remove(httpPort);
        }
        http.stop(0);
        udp.close();
        pool.shutdownNow();
    }

    /** Reloads every table from the seed file, forgets uploads and received UDP packets and puts back
     *  the endpoints that on() replaced. */
    public synchronized void reset() throws IOException {
        routes.putAll(ownRoutes);
        tables.clear();
        nextIds.clear();
        files.clear();
        udpReceived.clear();
        for (String line : Files.readAllLines(seedPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            String[] cells = line.split("\t");
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 1; i < cells.length; i++) {
                int eq = cells[i].indexOf('=');
                if (eq > 0) row.put(cells[i].substring(0, eq).trim(),
                        cells[i].substring(eq + 1).replace("${base}", baseUrl()));
            }
            insert(cells[0].trim(), row);
        }
    }

    static Path seedPath() {
        return Path.of(System.getProperty("standin.seed", "stubs/server/seed.txt"));
    }

    public String baseUrl() { return "http://127.0.0.1:" + httpPort; }
    public int httpPort() { return httpPort; }
    public int udpPort() { return udpPort; }

    /** Adds (or replaces, until the next reset) an endpoint; the path is what follows basepath or
     *  basepath_manager. Returns the handler it replaced. */
    public Handler on(String path, Handler handler) { return routes.put(path, handler); }

    // ------------------------------------------------------------------ tables

    /** The live rows of a table (created empty when new). Lock on this server when changing them. */
    public synchronized List<Map<String, String>> rows(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    /** Appends a row; gives it the table's next id when it has none. */
    public synchronized Map<String, String> insert(String table, Map<String, String> row) {
        Map<String, String> r = new LinkedHashMap<>();
        int next = nextIds.getOrDefault(table, 1);
        String id = row.get("id");
        if (id == null || id.isEmpty()) id = String.valueOf(next);
        r.put("id", id);
        r.putAll(row);
        r.put("id", id);
        try {
            next = Math.max(next, Integer.parseInt(id) + 1);
        } catch (NumberFormatException ignored) { }
        nextIds.put(table, next);
        rows(table).add(r);
        return r;
    }

    /** An ordered row from field, value, field, value... */
    public static Map<String, String> row(String... kv) {
        Map<String, String> r = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) r.put(kv[i], kv[i + 1]);
        return r;
    }

    public synchronized List<Map<String, String>> where(String table, String field, String value) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : rows(table)) if (Objects.equals(r.get(field), value)) out.add(r);
        return out;
    }

    public synchronized Map<String, String> first(String table, String field, String value) {
        List<Map<String, String>> found = where(table, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** "a,b," or "a;b" -> [a, b] (the app ends its id lists with a comma). */
    public static List<String> splitIds(String s) {
        List<String> out = new ArrayList<>();
        if (s != null) for (String x : s.split("[,;]")) if (!x.isBlank()) out.add(x.trim());
        return out;
    }

    // ------------------------------------------------------------------ helpers for command endpoints

    /** Appends an operation log row (log_type: 1 music, 2 live, 3 recording, 4 text, 5 schedule). */
    public synchronized Map<String, String> addLog(String deviceId, String logType, String logTxt, String audioUrl) {
        return insert("log", row("device_id", deviceId,
                "log_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
                "log_type", logType, "log_txt", logTxt, "audio_url", audioUrl == null ? "" : audioUrl));
    }

    /** Sets device_currentstatus ("1" idle, "2" live, "3" music, "4" recording, "5" text) of the
     *  devices named by row id or device_uid; returns the rows it changed. */
    public synchronized List<Map<String, String>> setDeviceState(Collection<String> ids, String currentStatus) {
        List<Map<String, String>> changed = devicesNamed(ids);
        for (Map<String, String> d : changed) d.put("device_currentstatus", currentStatus);
        return changed;
    }

    // ------------------------------------------------------------------ JSON writer and replies

    /** Writes Maps as objects, Collections as arrays, Numbers and Booleans bare, the rest as strings. */
    public static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, v);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(sep);
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof Collection<?> c) {
            sb.append('[');
            String sep = "";
            for (Object o : c) {
                sb.append(sep);
                writeJson(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            sb.append('"');
            for (char ch : v.toString().toCharArray()) {
                switch (ch) {
                    case '"' -> sb.append("\\\"");
                    case '\\' -> sb.append("\\\\");
                    case '\n' -> sb.append("\\n");
                    case '\r' -> sb.append("\\r");
                    case '\t' -> sb.append("\\t");
                    default -> {
                        if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                        else sb.append(ch);
                    }
                }
            }
            sb.append('"');
        }
    }

    /** An ordered object from key, value, key, value... */
    public static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    /** The rows as objects holding just these fields, in this order ("" when a row lacks one). */
    public static List<Map<String, Object>> pick(List<Map<String, String>> rows, String... fields) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, String> r : rows) {
            Map<String, Object> o = new LinkedHashMap<>();
            for (String f : fields) o.put(f, r.getOrDefault(f, ""));
            out.add(o);
        }
        return out;
    }

    /** {state,message[,data]}: login and the manager lists. */
    public static String stateReply(String state, String message, Object data) {
        Map<String, Object> m = obj("state", state, "message", message);
        if (data != null) m.put("data", data);
        return json(m);
    }

    /** {code,message[,data]}: profile, text, pay, register. */
    public static String codeReply(String code, String message, Object data) {
        Map<String, Object> m = obj("code", code, "message", message);
        if (data != null) m.put("data", data);
        return json(m);
    }

    /** {data}: most lists. */
    public static String dataReply(Object data) {
        return json(obj("data", data));
    }

    // ------------------------------------------------------------------ HTTP: parse, route, reply

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/") && "GET".equals(ex.getRequestMethod())) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            String name = path.startsWith("/") ? path.substring(1) : path;
            if (name.startsWith("wxsk/app/")) name = name.substring("wxsk/app/".length());
            name = name.trim();
            Handler h = routes.get(name);
            if (h == null) {
                send(ex, 404, "application/json;charset=UTF-8",
                        json(obj("code", "404", "message", "no such endpoint: " + name)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String reply;
            try {
                Map<String, String> params = readParams(ex);
                synchronized (this) {
                    reply = h.handle(params);
                }
            } catch (Exception e) {
                send(ex, 500, "application/json;charset=UTF-8",
                        json(obj("code", "500", "message", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, "application/json;charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query-string fields, then the body: url-encoded form or multipart (file parts are stored
     *  and the field's value becomes the file's URL on this server, its name goes to "<field>.name"). */
    private Map<String, String> readParams(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
        if (type.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(body, type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"), p);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isBlank()) return;
        for (String pair : s.trim().split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(byte[] body, String boundary, Map<String, String> p) {
        // ISO-8859-1 maps bytes to chars one to one, so the parts can be cut as text.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = new String(part.substring(0, headEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String content = part.substring(headEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String field = head.replaceAll("(?is).*\\bname=\"([^\"]*)\".*", "$1");
            if (field.equals(head)) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.toLowerCase().contains("filename=")) {
                String fileName = head.replaceAll("(?is).*filename=\"([^\"]*)\".*", "$1");
                p.put(field, storeFile(fileName, bytes).get("url"));
                p.put(field + ".name", fileName);
            } else {
                p.put(field, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    /** Keeps an uploaded file and returns its row in table "files" (id, name, size, url). */
    public synchronized Map<String, String> storeFile(String fileName, byte[] content) {
        String safe = fileName.replaceAll("[/\\\\]", "_");
        if (safe.isBlank()) safe = "file";
        String id = String.valueOf(nextIds.getOrDefault("files", 1));
        files.put(id + "/" + safe, content);
        return insert("files", row("id", id, "name", safe, "size", String.valueOf(content.length),
                "url", baseUrl() + "/files/" + id + "/" + URLEncoder.encode(safe, StandardCharsets.UTF_8).replace("+", "%20")));
    }

    private void serveFile(HttpExchange ex, String key) throws IOException {
        byte[] content;
        synchronized (this) {
            content = files.get(key);
            if (content == null) content = seededAudio("/files/" + key);
        }
        if (content == null) {
            send(ex, 404, "application/json;charset=UTF-8",
                    json(obj("code", "404", "message", "no such file")).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(key), "application/octet-stream"), content);
    }

    /** A seeded audio row points at a file nobody uploaded: serve src_size bytes of silent MP3
     *  frames (MPEG-1 layer III, 128 kbit/s, 44.1 kHz: 417-byte frames, about 16000 bytes/s). */
    private byte[] seededAudio(String path) {
        for (String table : List.of("audio", "warning")) {
            for (Map<String, String> r : rows(table)) {
                if (!r.getOrDefault("src_address", "").endsWith(path)) continue;
                int size = Integer.parseInt(r.getOrDefault("src_size", "16000"));
                byte[] b = new byte[size];
                for (int i = 0; i + 4 <= size; i += 417) {
                    b[i] = (byte) 0xFF; b[i + 1] = (byte) 0xFB; b[i + 2] = (byte) 0x90; b[i + 3] = 0x00;
                }
                return b;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ UDP: the devices' port

    /** Every datagram received on the UDP port, as upper-case hex, oldest first. */
    public List<String> udpReceived() {
        synchronized (udpReceived) {
            return new ArrayList<>(udpReceived);
        }
    }

    private void udpLoop() {
        byte[] buf = new byte[65535];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(packet);
            } catch (IOException e) {
                continue; // closed by stop()
            }
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < packet.getLength(); i++) hex.append(String.format("%02X", buf[packet.getOffset() + i]));
            synchronized (udpReceived) {
                udpReceived.add(hex.toString());
                if (udpReceived.size() > MAX_UDP_KEPT) udpReceived.remove(0);
            }
            onUdpFrame(hex.toString());
        }
    }

    /** AA30 (start), AA31 (live audio) and AA35 (recording data) frames are only recorded. AA32/AA33 (stop) frames
     *  set devices idle. Kept simple on purpose: the frame's device ids are not parsed by offset;
     *  every device whose device_uid text (as the app writes it into the hex, or as ASCII hex)
     *  appears in the frame goes idle, and when none does, all devices go idle. */
    private synchronized void onUdpFrame(String hex) {
        if (!hex.startsWith("AA32") && !hex.startsWith("AA33")) return;
        List<String> ids = new ArrayList<>();
        for (Map<String, String> d : rows("devices")) {
            String uid = d.getOrDefault("device_uid", "");
            StringBuilder ascii = new StringBuilder();
            for (byte b : uid.getBytes(StandardCharsets.US_ASCII)) ascii.append(String.format("%02X", b));
            if (!uid.isEmpty() && (hex.contains(uid.toUpperCase()) || hex.contains(ascii))) ids.add(d.get("id"));
        }
        if (ids.isEmpty()) for (Map<String, String> d : rows("devices")) ids.add(d.get("id"));
        setDeviceState(ids, "1");
    }

    // ================================================================== ENDPOINTS
    // Each section registers its endpoints with on("path", handler); the path is what follows
    // basepath (B, ".../wxsk/app/") or basepath_manager (M, ".../"). Handlers run one at a time
    // (locked on this server), read fields from p and return JSON text built with the helpers above.

    // ------------------------------------------------------------------ sign-in and account

    private static final String[] LOGIN_FIELDS =
            {"id", "username", "realName", "tenantCode", "systenant", "superTenant", "isManger", "headUrl"};

    /** The phone's sms row when the code is the one sent to it, else null. */
    private synchronized Map<String, String> checkSmsCode(String mobile, String code) {
        Map<String, String> sms = first("sms", "mobile", mobile);
        return sms != null && code != null && sms.get("code").equals(code.trim()) ? sms : null;
    }

    private void signInRoutes() {
        // B login {userid,username,password,userloginid} -> {state,message,data[user]}
        on("login", p -> {
            String username = p.getOrDefault("username", "").trim();
            String password = p.getOrDefault("password", "");
            if (username.isEmpty() || password.isEmpty()) return stateReply("0", "用户名或密码不能为空", null);
            Map<String, String> user = first("users", "username", username);
            if (user == null) return stateReply("3", "用户不存在", null);
            if (!password.equals(user.get("password"))) return stateReply("2", "密码错误", null);
            user.put("loginId", p.getOrDefault("userloginid", ""));
            return stateReply("1", "登录成功", pick(List.of(user), LOGIN_FIELDS));
        });

        // B modifyUserPassWord {userid,username,password,newpassword[,code]} -> {state,message}.
        // ModifyPasswordActivity sends the stored user and the old password; RetrievePasswordActivity
        // sends the phone (username), the sms code typed for it, and the new password twice.
        on("modifyUserPassWord", p -> {
            String newPassword = p.getOrDefault("newpassword", "");
            String username = p.getOrDefault("username", "").trim();
            Map<String, String> sms = p.containsKey("code") ? checkSmsCode(username, p.get("code")) : null;
            if (p.containsKey("code") && sms == null) return stateReply("0", "验证码输入错误！", null);
            Map<String, String> user = sms != null ? null : first("users", "id", p.getOrDefault("userid", ""));
            if (user == null) user = first("users", "username", username);
            if (user == null) return stateReply("3", "用户不存在", null);
            if (newPassword.isEmpty()) return stateReply("0", "请输入新密码！", null);
            if (sms == null && !p.getOrDefault("password", "").equals(user.get("password"))) {
                return stateReply("2", "原密码错误", null);
            }
            user.put("password", newPassword);
            rows("sms").remove(sms);
            return stateReply("1", "密码修改成功，请重新登录", null);
        });

        // M wxsk/sys/sms/validatorCode {mobile} -> {msg}: the code is made and kept in table sms (the
        // text message the phone gets), not sent back to the app; the request that uses it carries it
        on("wxsk/sys/sms/validatorCode", p -> {
            String mobile = p.getOrDefault("mobile", "").trim();
            if (!mobile.matches("1\\d{10}")) return json(obj("msg", "请输入正确的手机号码！"));
            String code = String.format("%06d", random.nextInt(1_000_000));
            rows("sms").removeIf(r -> mobile.equals(r.get("mobile")));
            insert("sms", row("mobile", mobile, "code", code));
            return json(obj("msg", "验证码已发送"));
        });

        // B register {username,password,code} -> {code "0"|"1", message}
        on("register", p -> {
            String username = p.getOrDefault("username", "").trim();
            String password = p.getOrDefault("password", "");
            Map<String, String> sms = checkSmsCode(username, p.getOrDefault("code", ""));
            if (sms == null) return codeReply("1", "验证码输入错误！", null);
            if (first("users", "username", username) != null) return codeReply("1", "该手机号已注册", null);
            if (password.isEmpty()) return codeReply("1", "请输入密码！", null);
            int n = rows("users").size() + 1;
            while (first("users", "tenantCode", String.format("T%03d", n)) != null) n++;
            insert("users", row("username", username, "password", password, "realName", username,
                    "tenantCode", String.format("T%03d", n), "systenant", "0", "superTenant", "0",
                    "isManger", "0", "headUrl", "", "isFinger", "0", "fingerKey", ""));
            rows("sms").remove(sms);
            return codeReply("0", "注册成功", null);
        });

        // B logout {userid,username} -> {code "1", message}: forgets the user's login id
        on("logout", p -> {
            Map<String, String> user = first("users", "id", p.getOrDefault("userid", ""));
            if (user == null) return codeReply("0", "用户不存在", null);
            user.put("loginId", "");
            return codeReply("1", "退出成功", null);
        });

        // B cancelUserInfo {userName,userid,tenantCode,sysTenant} -> {code "1", message}: the account is removed
        on("cancelUserInfo", p -> {
            Map<String, String> user = first("users", "id", p.getOrDefault("userid", ""));
            if (user == null) return codeReply("0", "用户不存在", null);
            rows("users").remove(user);
            return codeReply("1", "注销成功", null);
        });

        // B changrealname {userid,realName} / changeuserheader {userid,headUrl} -> {code "0" | "1", message}
        on("changrealname", p -> setUserField(p.get("userid"), "realName", p.getOrDefault("realName", "")));
        on("changeuserheader", p -> setUserField(p.get("userid"), "headUrl", p.getOrDefault("headUrl", "")));

        // B updateFingerInfo {userid,username,isfinger,fingerkey} -> {code, message}
        on("updateFingerInfo", p -> {
            Map<String, String> user = first("users", "id", p.getOrDefault("userid", ""));
            if (user == null) return codeReply("1", "用户不存在", null);
            String on = p.getOrDefault("isfinger", "0");
            user.put("isFinger", on);
            user.put("fingerKey", p.getOrDefault("fingerkey", ""));
            return codeReply("0", on.equals("1") ? "指纹解锁已开启" : "指纹解锁已关闭", null);
        });

        // B feedback {userid,username,content} -> {code, message}: stored in table "feedback"
        on("feedback", p -> {
            String content = p.getOrDefault("content", "").trim();
            if (content.isEmpty()) return codeReply("1", "请输入您的意见或建议！", null);
            insert("feedback", row("user_id", p.getOrDefault("userid", ""), "content", content,
                    "time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
            return codeReply("0", "提交成功，感谢您的意见", null);
        });

        // B getAppVersion {} -> {code "0", data{versionCode (number), versionName, downloadUrl}}:
        // the row of table "version" with the highest versionCode
        on("getAppVersion", p -> {
            Map<String, String> newest = null;
            for (Map<String, String> r : rows("version")) {
                if (newest == null || Integer.parseInt(r.get("versionCode")) > Integer.parseInt(newest.get("versionCode"))) newest = r;
            }
            if (newest == null) return codeReply("1", "没有版本信息", null);
            return codeReply("0", "", obj("versionCode", Integer.parseInt(newest.get("versionCode")),
                    "versionName", newest.get("versionName"), "downloadUrl", newest.get("downloadUrl")));
        });
    }

    /** Sets one field of a user: code "0" when done, "1" when there is no such user. */
    private String setUserField(String userId, String field, String value) {
        Map<String, String> user = first("users", "id", userId == null ? "" : userId);
        if (user == null) return codeReply("1", "用户不存在", null);
        user.put(field, value);
        return codeReply("0", "修改成功", null);
    }

    // ------------------------------------------------------------------ devices
    // Table "devices"; table "grants" (user_id, device_id) gives a user devices it does not own.

    static final String[] LINE_STATUS_FIELDS = {"device_uid", "device_name", "device_status", "device_currentstatus",
            "next_time", "device_type", "is_stop", "server_ip", "device_volume", "signal_value"};

    /** The devices a user owns or was granted. */
    public synchronized List<Map<String, String>> userDevices(String userId) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> d : rows("devices")) {
            if (Objects.equals(d.get("user_id"), userId)
                    || rows("grants").stream().anyMatch(g -> g.get("user_id").equals(userId) && g.get("device_id").equals(d.get("id")))) {
                out.add(d);
            }
        }
        return out;
    }

    private void deviceRoutes() {
        // B getClientDeviceLineStatus {userid,tenantCode} -> {data[devices with their current state]}
        on("getClientDeviceLineStatus", p -> dataReply(pick(userDevices(p.get("userid")), LINE_STATUS_FIELDS)));

        // B selectClientDeviceByUserIdBySearch {userid,tenantCode,searchValue}: names containing the value
        on("selectClientDeviceByUserIdBySearch", p -> {
            String search = p.getOrDefault("searchValue", "");
            List<Map<String, String>> found = new ArrayList<>();
            for (Map<String, String> d : userDevices(p.get("userid"))) if (d.get("device_name").contains(search)) found.add(d);
            return dataReply(pick(found, LINE_STATUS_FIELDS));
        });

        // B sendQueryRelayStatusOrder {userid,deviceid}: the devices answer at once in this stand-in
        on("sendQueryRelayStatusOrder", p -> codeReply("0", "查询指令已发送", null));

        // B getClientDeviceList {userid,tenantCode} -> {data[{id,device_uid,device_name,device_status,device_type}]}
        on("getClientDeviceList", p -> dataReply(pick(userDevices(p.get("userid")),
                "id", "device_uid", "device_name", "device_status", "device_type")));

        // B delClientDevice / delClientChildDeviceInfo (a superTenant "1" user) {userid,deviceid = row id}
        on("delClientDevice", p -> removeUserDevice(p, "终端已删除"));
        on("delClientChildDeviceInfo", p -> removeUserDevice(p, "子账户终端已删除"));

        // B selectRelayStatusByDeviceId {userid,deviceid}: data {relayone..relayfive as ints}, "" when unknown
        on("selectRelayStatusByDeviceId", p -> {
            List<Map<String, String>> found = devicesNamed(splitIds(p.get("deviceid")));
            if (found.isEmpty()) return dataReply("");
            Map<String, Object> relays = new LinkedHashMap<>();
            for (String relay : RELAYS) relays.put(relay, Integer.parseInt(found.get(0).getOrDefault(relay, "0")));
            return dataReply(relays);
        });

        // B setPowerRelayStatusOrder {userid,deviceid "a,b,",iostatus}: five 4-digit codes, channel 00..04
        // then 00 off / 01 on, e.g. "00010100020003000400" turns relayone on and the others off
        on("setPowerRelayStatusOrder", p -> {
            String io = p.getOrDefault("iostatus", "");
            if (!io.matches("(0[0-4]0[01]){5}")) return json(obj("message", "开关状态有误"));
            List<Map<String, String>> found = devicesNamed(splitIds(p.get("deviceid")));
            for (Map<String, String> d : found) {
                for (int i = 0; i < 20; i += 4) {
                    d.put(RELAYS[Integer.parseInt(io.substring(i, i + 2))], io.substring(i + 3, i + 4));
                }
            }
            return json(obj("message", found.isEmpty() ? "未找到设备" : "开关指令已发送"));
        });

        // B getDeviceVolumeByDeviceId {userid,deviceid} -> {statu "1", volume} ("0" when unknown)
        on("getDeviceVolumeByDeviceId", p -> {
            List<Map<String, String>> found = devicesNamed(splitIds(p.get("deviceid")));
            if (found.isEmpty()) return json(obj("statu", "0", "volume", ""));
            return json(obj("statu", "1", "volume", found.get(0).get("device_volume")));
        });

        // B setAdjustVolumeOrder {userid,deviceid "a,b,",volumevalue} -> {message}
        on("setAdjustVolumeOrder", p -> {
            String volume = p.getOrDefault("volumevalue", "");
            if (!volume.matches("\\d{1,3}")) return json(obj("message", "音量值有误"));
            List<Map<String, String>> found = devicesNamed(splitIds(p.get("deviceid")));
            for (Map<String, String> d : found) d.put("device_volume", volume);
            return json(obj("message", found.isEmpty() ? "未找到设备" : "音量已调整为" + volume));
        });

        // B bindClientDevice {userid,deviceid (device_uid),devicename} -> {code "0"|"1", message}: a new
        // uid becomes a device of the user (online, idle), an unbound one (user_id "") is taken back;
        // a uid that has an owner is refused
        on("bindClientDevice", p -> {
            String uid = p.getOrDefault("deviceid", "").trim();
            String userId = p.getOrDefault("userid", "");
            if (uid.isEmpty() || userId.isEmpty()) return codeReply("1", "设备ID不能为空", null);
            String name = p.getOrDefault("devicename", "").trim();
            Map<String, String> d = first("devices", "device_uid", uid);
            if (d != null && !d.getOrDefault("user_id", "").isEmpty()) {
                return codeReply("1", userId.equals(d.get("user_id")) ? "该设备已绑定" : "该设备已被其他用户绑定", null);
            }
            if (d != null) {
                d.put("user_id", userId);
                if (!name.isEmpty()) d.put("device_name", name);
                return codeReply("0", "绑定成功", null);
            }
            insert("devices", row("device_uid", uid, "device_name", name.isEmpty() ? uid : name, "device_status", "1",
                    "device_currentstatus", "1", "device_type", "01", "is_stop", "0", "server_ip", "127.0.0.1",
                    "device_volume", "50", "signal_value", "31", "sim_ccid", "", "next_time", "", "user_id", userId,
                    "relayone", "0", "relaytwo", "0", "relaythree", "0", "relayfour", "0", "relayfive", "0"));
            return codeReply("0", "绑定成功", null);
        });

        // B getWeatherInfo {userid} -> {code "0", data: the text} from the user's tenant row in table
        // "weather" (area, weather, temperature, wind, warning); code "1" + message when there is none
        on("getWeatherInfo", p -> {
            Map<String, String> user = first("users", "id", p.getOrDefault("userid", ""));
            Map<String, String> w = user == null ? null : first("weather", "tenantCode", user.get("tenantCode"));
            if (w == null) return codeReply("1", "暂无天气信息", null);
            return codeReply("0", "", w.get("area") + "今天" + w.get("weather") + "，气温" + w.get("temperature")
                    + "℃，" + w.get("wind") + "。" + w.get("warning"));
        });
    }

    static final String[] RELAYS = {"relayone", "relaytwo", "relaythree", "relayfour", "relayfive"};

    /** The devices named by device_uid or row id. */
    synchronized List<Map<String, String>> devicesNamed(Collection<String> named) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> d : rows("devices")) {
            if (named.contains(d.get("device_uid")) || named.contains(d.get("id"))) out.add(d);
        }
        return out;
    }

    /** Takes the device off the user's list: its grant to the user goes, or the user's own device is unbound. */
    private synchronized String removeUserDevice(Map<String, String> p, String done) {
        String userId = p.getOrDefault("userid", ""), deviceId = p.getOrDefault("deviceid", "");
        boolean removed = rows("grants").removeIf(g -> g.get("user_id").equals(userId) && g.get("device_id").equals(deviceId));
        Map<String, String> d = first("devices", "id", deviceId);
        if (d != null && userId.equals(d.get("user_id"))) {
            d.put("user_id", "");
            removed = true;
        }
        return stateReply(removed ? "1" : "0", removed ? done : "未找到该终端", null);
    }

    // ------------------------------------------------------------------ music and alarm sounds
    // Tables "audio", "warning"; play lists "userplaylist" (user_id) and "deviceplaylist" (user_id,
    // deviceId = device_uid), rows: mp3Id, mp3Name, mp3Url, mp3Size, mp3TimeLen, mp3PlayStatus, mp3IsCheck.

    /** The play list the request names: a device's ("deviceId") or else the user's. */
    synchronized List<Map<String, String>> playList(Map<String, String> p) {
        String deviceId = p.get("deviceId");
        List<Map<String, String>> out = new ArrayList<>();
        if (deviceId == null) {
            out.addAll(where("userplaylist", "user_id", p.get("userid")));
        } else {
            for (Map<String, String> r : rows("deviceplaylist")) if (splitIds(deviceId).contains(r.get("deviceId"))) out.add(r);
        }
        return out;
    }

    private void musicRoutes() {
        // B getWarningAudioList {userid,is_del,src_name,tenant_code} -> {data[alarm sounds]}: the system
        // ones and the user's own, not deleted, names containing src_name
        on("getWarningAudioList", p -> {
            String name = p.getOrDefault("src_name", "");
            List<Map<String, String>> found = new ArrayList<>();
            for (Map<String, String> r : rows("warning")) {
                if ((r.get("user_id").equals("0") || r.get("user_id").equals(p.get("userid")))
                        && !"1".equals(r.get("is_del")) && r.get("src_name").contains(name)) found.add(r);
            }
            return dataReply(pick(found, "id", "src_name", "src_address", "src_size", "play_timelength", "is_del", "is_SysMusic"));
        });

        // B sendMp3StartToDevice {userid,deviceid "a,b,",musicnum "k;url,...",downflag,playcounts}
        on("sendMp3StartToDevice", p -> {
            String musicnum = p.getOrDefault("musicnum", "");
            List<Map<String, String>> devices = setDeviceState(splitIds(p.get("deviceid")), "3");
            for (Map<String, String> d : devices) addLog(d.get("id"), "1", "播放音乐" + p.getOrDefault("playcounts", "") + "次", musicnum);
            return codeReply(devices.isEmpty() ? "1" : "0", devices.isEmpty() ? "未找到设备" : "播放指令已发送", null);
        });

        // B sendMp3StopToDevice {userid,deviceid "a,b,"}
        on("sendMp3StopToDevice", p -> {
            List<Map<String, String>> devices = setDeviceState(splitIds(p.get("deviceid")), "1");
            return codeReply(devices.isEmpty() ? "1" : "0", devices.isEmpty() ? "未找到设备" : "停止指令已发送", null);
        });

        // B updateUserPlayStatusStop {userid} / updateDevicePlayStatusStop {userid,deviceId "a,"}
        Handler playStatusStop = p -> {
            for (Map<String, String> r : playList(p)) r.put("mp3PlayStatus", "0");
            return codeReply("0", "", null);
        };
        on("updateUserPlayStatusStop", playStatusStop);
        on("updateDevicePlayStatusStop", playStatusStop);

        // B updateUserMp3IsCheck / updateDeviceMp3IsCheck {userid,[deviceId],mp3Id "a,b,",mp3IsCheck}
        Handler mp3IsCheck = p -> {
            List<String> ids = splitIds(p.get("mp3Id"));
            for (Map<String, String> r : playList(p)) {
                if (ids.contains(r.get("mp3Id"))) r.put("mp3IsCheck", p.getOrDefault("mp3IsCheck", "0"));
            }
            return codeReply("0", "", null);
        };
        on("updateUserMp3IsCheck", mp3IsCheck);
        on("updateDeviceMp3IsCheck", mp3IsCheck);

        // B getAudioInfoList {userid,is_del,src_name,tenant_code} -> data[the user's own and the system songs whose name contains src_name]
        on("getAudioInfoList", p -> {
            List<Map<String, String>> found = new ArrayList<>();
            for (Map<String, String> r : rows("audio")) {
                if ((r.get("user_id").equals(p.get("userid")) || "1".equals(r.get("is_SysMusic")))
                        && r.get("src_name").contains(p.getOrDefault("src_name", ""))) found.add(r);
            }
            return dataReply(pick(found, "id", "src_name", "src_address", "src_size", "play_timelength", "is_del", "is_SysMusic"));
        });

        // B delAudioById {id,userid,deviceid}: only the user's own songs
        on("delAudioById", p -> {
            Map<String, String> song = first("audio", "id", p.getOrDefault("id", ""));
            if (song == null || !song.get("user_id").equals(p.get("userid"))) return codeReply("1", "不能删除该音乐", null);
            rows("audio").remove(song);
            return codeReply("0", "删除成功", null);
        });

        // B addUserPlayList {userid,mp3Id,mp3Name,mp3Size,mp3Url,mp3TimeLen} / addDevicePlayList {.., deviceId}
        Handler playListAdd = p -> {
            boolean device = p.get("deviceId") != null;
            for (Map<String, String> r : playList(p)) {
                if (r.get("mp3Id").equals(p.get("mp3Id"))) return codeReply("1", "已在播放列表中", null);
            }
            Map<String, String> r = row("user_id", p.get("userid"));
            if (device) r.put("deviceId", p.get("deviceId"));
            for (String f : new String[]{"mp3Id", "mp3Name", "mp3Url", "mp3Size", "mp3TimeLen"}) r.put(f, p.getOrDefault(f, ""));
            r.put("mp3PlayStatus", "0");
            r.put("mp3IsCheck", "0");
            insert(device ? "deviceplaylist" : "userplaylist", r);
            return codeReply("0", "添加成功", null);
        };
        on("addUserPlayList", playListAdd);
        on("addDevicePlayList", playListAdd);

        // B selectUserPlayListByUserId {userid,musicName} / selectDevicePlayListByDeviceId {userid,deviceId,musicName}
        Handler playListSelect = p -> {
            List<Map<String, String>> found = new ArrayList<>();
            for (Map<String, String> r : playList(p)) if (r.get("mp3Name").contains(p.getOrDefault("musicName", ""))) found.add(r);
            return dataReply(pick(found, "mp3Id", "mp3Name", "mp3Url", "mp3Size", "mp3TimeLen", "mp3PlayStatus", "mp3IsCheck"));
        };
        on("selectUserPlayListByUserId", playListSelect);
        on("selectDevicePlayListByDeviceId", playListSelect);

        // B deleteUserPlayListByUserId / deleteDevicePlayListById {userid,[deviceId],mp3Id} and the batch
        // forms deleteBatchUserPlayListByUserId / deleteBatchDevicePlayListByDeviceId {.., mp3Id "a,b,"}
        Handler playListDelete = p -> {
            List<String> ids = splitIds(p.get("mp3Id"));
            List<Map<String, String>> gone = new ArrayList<>();
            for (Map<String, String> r : playList(p)) if (ids.contains(r.get("mp3Id"))) gone.add(r);
            rows(p.get("deviceId") == null ? "userplaylist" : "deviceplaylist").removeAll(gone);
            return codeReply(gone.isEmpty() ? "1" : "0", gone.isEmpty() ? "播放列表中没有该音乐" : "删除成功", null);
        };
        on("deleteUserPlayListByUserId", playListDelete);
        on("deleteDevicePlayListById", playListDelete);
        on("deleteBatchUserPlayListByUserId", playListDelete);
        on("deleteBatchDevicePlayListByDeviceId", playListDelete);

        // M wxsk/sys/oss/uploadToCustom multipart {file,fileDir,crcCode,ids "devices|uid"} -> {code "0", data{src}};
        // fileDir "musicDb" also adds the song to the uploader's library (play time from 128 kbit/s).
        on("wxsk/sys/oss/uploadToCustom", p -> {
            Map<String, String> file = first("files", "url", p.get("file"));
            if (file == null) return codeReply("1", "没有收到文件", null);
            if ("musicDb".equals(p.get("fileDir"))) {
                String ids = p.getOrDefault("ids", "");
                insert("audio", row("src_name", file.get("name"), "src_address", file.get("url"), "src_size", file.get("size"),
                        "play_timelength", String.valueOf(Long.parseLong(file.get("size")) / 16000), "is_del", "0",
                        "is_SysMusic", "0", "user_id", ids.substring(ids.indexOf('|') + 1)));
            }
            return codeReply("0", "上传成功", obj("src", file.get("url")));
        });
    }

    // ------------------------------------------------------------------ live talk, recording, text
    // Table "text" (user_id, textContent): the text each user saved on the text-to-speech screen.
    private void liveAndTextRoutes() {
        // B sendRealtimeAudioStartOrder {userid,deviceid "a,b,"}: the devices go live (2), a type-2 log each
        on("sendRealtimeAudioStartOrder", p -> {
            List<Map<String, String>> devices = setDeviceState(splitIds(p.get("deviceid")), "2");
            for (Map<String, String> d : devices) addLog(d.get("id"), "2", "实时喊话", "");
            return codeReply(devices.isEmpty() ? "1" : "0", devices.isEmpty() ? "未找到设备" : "实时喊话指令已发送", null);
        });

        // B sendRealtimeAudioStopOrder {userid,deviceid "a,b,"}: the devices go idle (1)
        on("sendRealtimeAudioStopOrder", p -> {
            List<Map<String, String>> devices = setDeviceState(splitIds(p.get("deviceid")), "1");
            return codeReply(devices.isEmpty() ? "1" : "0", devices.isEmpty() ? "未找到设备" : "停止喊话指令已发送", null);
        });

        // B getRealDataServer {userid,playcounts,deviceid,soundData}: soundData is the recording's
        // Base64 text, URL-encoded by the app before the form encodes it again. The recording is
        // stored; the devices play it (4) with a type-3 log each. code "1" = sent.
        on("getRealDataServer", p -> {
            byte[] sound = Base64.getMimeDecoder().decode(
                    URLDecoder.decode(p.getOrDefault("soundData", ""), StandardCharsets.UTF_8));
            if (sound.length == 0) return codeReply("0", "没有录音数据", null);
            List<Map<String, String>> devices = setDeviceState(splitIds(p.get("deviceid")), "4");
            if (devices.isEmpty()) return codeReply("0", "未找到设备", null);
            String url = storeFile("recording.mp3", sound).get("url");
            for (Map<String, String> d : devices) addLog(d.get("id"), "3", "录音播放" + p.getOrDefault("playcounts", "") + "次", url);
            return codeReply("1", "音频数据已发送", null);
        });

        // B getTextDataServer {userId,playcounts,deviceid,textData,player "0" woman/"1" man,volume}:
        // the devices speak the text (5) with a type-4 log each. code "0" = sent, "1" = failed.
        on("getTextDataServer", p -> {
            String text = p.getOrDefault("textData", "");
            if (text.isEmpty()) return codeReply("1", "没有文字", null);
            List<Map<String, String>> devices = setDeviceState(splitIds(p.get("deviceid")), "5");
            for (Map<String, String> d : devices) addLog(d.get("id"), "4", text, "");
            return codeReply(devices.isEmpty() ? "1" : "0", devices.isEmpty() ? "未找到设备" : "文字已发送", null);
        });

        // B addTextContent {userid,textContent}: replaces the user's saved text
        on("addTextContent", p -> {
            String userId = p.getOrDefault("userid", "");
            rows("text").removeIf(r -> userId.equals(r.get("user_id")));
            insert("text", row("user_id", userId, "textContent", p.getOrDefault("textContent", "")));
            return codeReply("0", "保存成功", null);
        });

        // B selectTextContent {userid} -> code "0" + data[{textContent}]
        on("selectTextContent", p -> codeReply("0", "", pick(where("text", "user_id", p.getOrDefault("userid", "")), "textContent")));

        // B deleteTextContent {userid}
        on("deleteTextContent", p -> {
            String userId = p.getOrDefault("userid", "");
            rows("text").removeIf(r -> userId.equals(r.get("user_id")));
            return codeReply("0", "清除成功", null);
        });
    }

    // ------------------------------------------------------------------ schedules and groups
    // Table "schedule" (one row a schedule, for the task list and the sent / not-sent lists): userId,
    // scheduleName, startTime "HH:mm", weeks (seven "1"/"0", Monday first), mp3Id, mp3Name, fileSize,
    // musicUrl (several pieces of music joined with ","), status "0" not sent / "1" sent, deviceIds.
    // Table "tenants" (tenantCode, tenantName, parentCode, areaName); table "timingorders" records the
    // orders that would reach the devices.

    private static final String[] WEEK_CRON = {"MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};

    /** The rows as the timing lists read them ("{}" when none; id as a number). */
    static String scheduleList(List<Map<String, String>> rows) {
        if (rows.isEmpty()) return "{}";
        List<Map<String, Object>> out = pick(rows, "id", "mp3Id", "scheduleName", "startTime", "weeks", "userId",
                "fileSize", "musicUrl", "mp3Name", "status");
        for (Map<String, Object> o : out) o.put("id", Long.parseLong((String) o.get("id")));
        return dataReply(out);
    }

    /** "id@name@area@login@serverIp@port,..." of a user's devices. */
    String deviceIdsOf(Map<String, String> user, String areaName) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> d : userDevices(user.get("id"))) {
            sb.append(sb.length() > 0 ? "," : "").append(String.join("@", d.get("device_uid"), d.get("device_name"),
                    areaName, user.get("username"), d.get("server_ip"), String.valueOf(udpPort)));
        }
        return sb.toString();
    }

    private void scheduleRoutes() {
        // B addSchedule {userId,scheduleName,startTime,weeks,mp3Id,mp3Name,fileSize,musicUrl}: a new, unsent schedule
        on("addSchedule", p -> {
            insert("schedule", row("userId", p.getOrDefault("userId", ""), "scheduleName", p.get("scheduleName"),
                    "startTime", p.getOrDefault("startTime", ""), "weeks", p.getOrDefault("weeks", ""),
                    "mp3Id", p.getOrDefault("mp3Id", ""), "mp3Name", p.getOrDefault("mp3Name", ""),
                    "fileSize", p.getOrDefault("fileSize", ""), "musicUrl", p.getOrDefault("musicUrl", ""),
                    "status", "0", "deviceIds", ""));
            return codeReply("0", "添加成功", null);
        });

        // B getScheduleByUserId {userId,serverIp} -> data[{id,beanName,mp3Name,runStatus,cronInfo}]
        on("getScheduleByUserId", p -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, String> r : where("schedule", "userId", p.get("userId"))) {
                List<String> days = new ArrayList<>();
                String weeks = r.getOrDefault("weeks", "");
                for (int i = 0; i < weeks.length() && i < 7; i++) if (weeks.charAt(i) == '1') days.add(WEEK_CRON[i]);
                String[] hm = (r.getOrDefault("startTime", "") + ":0:0").split(":");
                out.add(obj("id", r.get("id"), "beanName", r.get("scheduleName"), "mp3Name", r.get("mp3Name"),
                        "runStatus", r.get("status"), "cronInfo", "0 " + Integer.parseInt(hm[1]) + " "
                                + Integer.parseInt(hm[0]) + " ? * " + String.join(",", days)));
            }
            return dataReply(out);
        });

        // B deleteSchedule {scheduleIds "a,b,",serverIp}; B deleteScheduleById {scheduleId}
        on("deleteSchedule", p -> {
            List<String> ids = splitIds(p.get("scheduleIds"));
            rows("schedule").removeIf(r -> ids.contains(r.get("id")));
            return codeReply("0", "删除成功", null);
        });
        on("deleteScheduleById", p -> {
            rows("schedule").removeIf(r -> r.get("id").equals(p.get("scheduleId")));
            return codeReply("0", "删除成功", null);
        });

        // B getScheduleList {userId,status}: the user's schedules with that status
        on("getScheduleList", p -> {
            List<Map<String, String>> found = new ArrayList<>();
            for (Map<String, String> r : where("schedule", "userId", p.get("userId"))) {
                if (r.get("status").equals(p.get("status"))) found.add(r);
            }
            return scheduleList(found);
        });

        // B getScheduleListByDeviceId {deviceId = device_uid,status}: the schedules, with that status, of
        // the users who own or were granted the device
        on("getScheduleListByDeviceId", p -> {
            List<Map<String, String>> found = new ArrayList<>();
            for (Map<String, String> r : rows("schedule")) {
                boolean holds = userDevices(r.get("userId")).stream().anyMatch(d -> d.get("device_uid").equals(p.get("deviceId")));
                if (holds && r.get("status").equals(p.get("status"))) found.add(r);
            }
            return scheduleList(found);
        });

        // B sendTimingOrder {deviceIds,userId,data "weeks-startTime-mp3Id-fileSize-musicUrl-id@..."}:
        // the schedules named by id become sent; a type-5 log for each device named (the schedule
        // names in its text, their music urls comma-separated)
        on("sendTimingOrder", p -> {
            List<String> names = new ArrayList<>(), urls = new ArrayList<>();
            for (String item : p.getOrDefault("data", "").split("@")) {
                if (item.isBlank()) continue;
                Map<String, String> r = first("schedule", "id", item.substring(item.lastIndexOf('-') + 1));
                if (r == null) continue;
                r.put("status", "1");
                r.put("deviceIds", p.getOrDefault("deviceIds", ""));
                insert("timingorders", row("order", "send", "deviceIds", p.getOrDefault("deviceIds", ""), "data", item));
                names.add(r.get("scheduleName"));
                urls.add(r.get("musicUrl"));
            }
            if (names.isEmpty()) return codeReply("1", "未找到定时任务", null);
            for (Map<String, String> d : devicesNamed(splitIds(p.get("deviceIds")))) {
                addLog(d.get("id"), "5", "定时任务：" + String.join("、", names), String.join(",", urls));
            }
            return codeReply("0", "定时指令已发送", null);
        });

        // B sendDeleteTimingOrder {deviceIds,weeks,time,mp3Id,fileSize}: tells the devices to drop a schedule
        on("sendDeleteTimingOrder", p -> {
            insert("timingorders", row("order", "delete", "deviceIds", p.getOrDefault("deviceIds", ""),
                    "data", p.get("weeks") + "-" + p.get("time") + "-" + p.get("mp3Id") + "-" + p.get("fileSize")));
            return codeReply("0", "删除指令已发送", null);
        });

        // B getDeviceListByUserIdMult {userId "a,b,"} -> data[device ids of those users]
        on("getDeviceListByUserIdMult", p -> {
            List<String> ids = new ArrayList<>();
            for (String userId : splitIds(p.get("userId"))) {
                for (Map<String, String> d : userDevices(userId)) if (!ids.contains(d.get("device_uid"))) ids.add(d.get("device_uid"));
            }
            return dataReply(ids);
        });

        // B getchildtenants {userid,tenantId}: a manager sees every user of the tenant, others themselves.
        // A manager whose tenant has child tenants gets them as tenantEntities (its own tenant first, so
        // its own devices stay in the tree); otherwise tenantEntities is "null" and deviceIds its devices.
        on("getchildtenants", p -> {
            Map<String, String> me = first("users", "id", p.getOrDefault("userid", ""));
            if (me == null) return dataReply(List.of());
            List<Map<String, String>> users = "1".equals(me.get("isManger"))
                    ? where("users", "tenantCode", p.getOrDefault("tenantId", "")) : List.of(me);
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, String> u : users) {
                Map<String, String> tenant = first("tenants", "tenantCode", u.get("tenantCode"));
                String tenantName = tenant == null ? u.get("tenantCode") : tenant.get("tenantName");
                String areaName = tenant == null ? "" : tenant.get("areaName");
                Object entities = "null";
                List<Map<String, String>> children = "1".equals(u.get("isManger"))
                        ? where("tenants", "parentCode", u.get("tenantCode")) : List.of();
                if (!children.isEmpty()) {
                    List<Map<String, Object>> list = new ArrayList<>();
                    list.add(obj("tenantCode", u.get("tenantCode"), "tenantName", tenantName, "username", u.get("username"),
                            "realName", u.get("realName"), "areaName", areaName, "userId", u.get("id"),
                            "deviceIds", deviceIdsOf(u, areaName)));
                    for (Map<String, String> child : children) {
                        for (Map<String, String> m : where("users", "tenantCode", child.get("tenantCode"))) {
                            if (!"1".equals(m.get("isManger"))) continue;
                            list.add(obj("tenantCode", child.get("tenantCode"), "tenantName", child.get("tenantName"),
                                    "username", m.get("username"), "realName", m.get("realName"),
                                    "areaName", child.get("areaName"), "userId", m.get("id"),
                                    "deviceIds", deviceIdsOf(m, child.get("areaName"))));
                        }
                    }
                    entities = list;
                }
                out.add(obj("tenantId", u.get("tenantCode"), "tentantName", tenantName, "userName", u.get("username"),
                        "realName", u.get("realName"), "areaName", areaName, "userId", u.get("id"),
                        "tenantEntities", entities, "deviceIds", deviceIdsOf(u, areaName)));
            }
            return dataReply(out);
        });
    }

    // ------------------------------------------------------------------ managers
    private void managerRoutes() {
        // B selectClientByTenantCode {userid,tenantCode} -> {state,message,data[{user_id,real_name,user_name}]}
        on("selectClientByTenantCode", p -> {
            List<Map<String, Object>> data = new ArrayList<>();
            for (Map<String, String> u : where("users", "tenantCode", p.get("tenantCode"))) {
                data.add(obj("user_id", u.get("id"), "real_name", u.get("realName"), "user_name", u.get("username")));
            }
            return stateReply("1", "", data);
        });

        // B delUserInfo {userid}: the user and the devices granted to it
        on("delUserInfo", p -> {
            String userId = p.getOrDefault("userid", "");
            boolean removed = rows("users").removeIf(u -> u.get("id").equals(userId));
            rows("grants").removeIf(g -> g.get("user_id").equals(userId));
            return stateReply(removed ? "1" : "0", removed ? "删除成功" : "用户不存在", null);
        });

        // B issueUserDevice {username,tenant_code,deviceid "uid,uid,",realname[,code]} -> {state,message}:
        // creates the manager in the tenant when new (initial password 123456), then grants the devices.
        // A new manager, and a request that carries a code (IssueAddUserActivity), need the sms code
        // sent to the phone (username); AdminDeviceActivity grants devices to a manager without one.
        on("issueUserDevice", p -> {
            String username = p.getOrDefault("username", "").trim();
            String tenantCode = p.getOrDefault("tenant_code", "");
            Map<String, String> found = first("users", "username", username);
            if (found != null && !tenantCode.equals(found.get("tenantCode"))) {
                return stateReply("0", "该手机号已属于其他单位", null);
            }
            Map<String, String> sms = checkSmsCode(username, p.get("code"));
            if ((found == null || p.containsKey("code")) && sms == null) return stateReply("0", "验证码输入错误！", null);
            rows("sms").remove(sms);
            Map<String, String> user = found != null ? found : insert("users", row("username", username,
                    "password", "123456", "realName", p.getOrDefault("realname", ""), "tenantCode", tenantCode,
                    "systenant", "0", "superTenant", "0", "isManger", "1", "headUrl", "", "isFinger", "0", "fingerKey", ""));
            for (String uid : splitIds(p.get("deviceid"))) {
                Map<String, String> d = first("devices", "device_uid", uid);
                if (d != null && userDevices(user.get("id")).stream().noneMatch(x -> x == d)) {
                    insert("grants", row("user_id", user.get("id"), "device_id", d.get("id")));
                }
            }
            return stateReply("1", "分配成功", null);
        });
    }

    // ------------------------------------------------------------------ operation logs (table "log")
    // Rows are written by the command endpoints through addLog (device_id = the device's row id).

    /** The user's log rows of one type whose device name contains the given text, as the app reads
     *  them: device_id goes out as the device's device_uid (the app shows it in base 32). */
    private List<Map<String, Object>> userLogs(String userId, String logType, String deviceName) {
        Map<String, String> uids = new HashMap<>();
        for (Map<String, String> d : userDevices(userId)) {
            if (d.getOrDefault("device_name", "").contains(deviceName)) uids.put(d.get("id"), d.get("device_uid"));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, String> log : where("log", "log_type", logType)) {
            if (!uids.containsKey(log.get("device_id"))) continue;
            Map<String, Object> o = pick(List.of(log), "id", "device_id", "log_time", "log_type", "log_txt", "audio_url").get(0);
            o.put("device_id", uids.get(log.get("device_id")));
            out.add(o);
        }
        return out;
    }

    private void logRoutes() {
        // B getDeviceOperaLogList {userid,logtype} -> data[{id,device_id,log_time,log_type,log_txt,audio_url}]
        on("getDeviceOperaLogList", p -> dataReply(userLogs(p.get("userid"), p.getOrDefault("logtype", ""), "")));

        // B getDeviceOperaLogListByName {device_name,logtype,userId}: devices whose name contains device_name
        on("getDeviceOperaLogListByName", p -> dataReply(userLogs(p.get("userId"), p.getOrDefault("logtype", ""),
                p.getOrDefault("device_name", ""))));

        // B selectUserMusicLogInfo {userid,tenantCode} -> data[{id,mp3Name,operaTime,mp3Url}]: one entry per
        // song ("k;url" in audio_url) of the music logs (type 1) of the user's devices; the name is the audio
        // library's src_name for that url, else the url's last part
        on("selectUserMusicLogInfo", p -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> log : userLogs(p.get("userid"), "1", "")) {
                for (String song : String.valueOf(log.get("audio_url")).split(",")) {
                    String url = song.substring(song.indexOf(';') + 1).trim();
                    if (url.isEmpty()) continue;
                    Map<String, String> audio = first("audio", "src_address", url);
                    String name = audio != null ? audio.get("src_name")
                            : URLDecoder.decode(url.substring(url.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
                    out.add(obj("id", log.get("id"), "mp3Name", name, "operaTime", log.get("log_time"), "mp3Url", url));
                }
            }
            return dataReply(out);
        });
    }

    // ------------------------------------------------------------------ pay (billing answers unpaid)
    // Table "orders": every order is stored unpaid (status "0"); nothing here ever marks one paid.

    static final String[] PAY_DEVICE_FIELDS = {"device_uid", "device_name", "device_type", "sim_ccid"};
    static final String[] ORDER_FIELDS = {"id", "orderId", "productId", "productName", "payAmount",
            "status", "userId", "payType", "timeLength", "createDate"};

    /** Stores an unpaid order of {userId,orderType "1" data fee / "2" space fee,timeLength,devIds}. */
    private Map<String, String> newOrder(Map<String, String> p, String payType, java.math.BigDecimal yuan) {
        Date now = new Date();
        String orderType = p.getOrDefault("orderType", "");
        return insert("orders", row("orderId", new SimpleDateFormat("yyyyMMddHHmmss").format(now)
                        + String.format("%04d", nextIds.getOrDefault("orders", 1)),
                "productId", orderType, "productName", "1".equals(orderType) ? "流量费" : "2".equals(orderType) ? "空间服务费" : orderType,
                "payAmount", yuan.stripTrailingZeros().toPlainString(), "status", "0", "userId", p.getOrDefault("userId", ""),
                "payType", payType, "timeLength", p.getOrDefault("timeLength", ""), "devIds", p.getOrDefault("devIds", ""),
                "createDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now)));
    }

    private void payRoutes() {
        // B selectClientDevice4G {userid,tenantCode}: the user's devices that hold a SIM card
        on("selectClientDevice4G", p -> {
            List<Map<String, String>> found = new ArrayList<>();
            for (Map<String, String> d : userDevices(p.get("userid"))) if (!d.getOrDefault("sim_ccid", "").isEmpty()) found.add(d);
            return dataReply(pick(found, PAY_DEVICE_FIELDS));
        });

        // B selectClientDeviceNetwork {userid,tenantCode}: all the user's devices (space is paid per device)
        on("selectClientDeviceNetwork", p -> dataReply(pick(userDevices(p.get("userid")), PAY_DEVICE_FIELDS)));

        // M wxsk/pay/wxpay/appPay {userId,orderType,moneyValue (fen),timeLength,devIds} -> data{the SDK's PayReq fields}
        on("wxsk/pay/wxpay/appPay", p -> {
            Map<String, String> o = newOrder(p, "1", new java.math.BigDecimal(p.get("moneyValue")).movePointLeft(2));
            String nonce = Long.toHexString(random.nextLong());
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            return codeReply("0", "下单成功", obj("appid", "YOUR_WECHAT_APP_ID", "partnerid", "standin",
                    "prepayid", "wx" + o.get("orderId"), "noncestr", nonce, "timestamp", timestamp, "package", "Sign=WXPay",
                    "sign", Integer.toHexString((o.get("orderId") + nonce + timestamp).hashCode()).toUpperCase()));
        });

        // M wxsk/pay/alipay/appPay {userId,orderType,moneyValue (yuan),timeLength,devIds} -> code "0", data: the order string
        on("wxsk/pay/alipay/appPay", p -> {
            Map<String, String> o = newOrder(p, "2", new java.math.BigDecimal(p.get("moneyValue")));
            String biz = json(obj("out_trade_no", o.get("orderId"), "total_amount", o.get("payAmount"), "subject", o.get("productName")));
            return codeReply("0", "下单成功", "app_id=standin&method=alipay.trade.app.pay&charset=utf-8&biz_content="
                    + URLEncoder.encode(biz, StandardCharsets.UTF_8) + "&timestamp=" + URLEncoder.encode(o.get("createDate"), StandardCharsets.UTF_8));
        });

        // M wxsk/pay/alipay/getOrdersByUserId {userId} -> data[the user's orders]
        on("wxsk/pay/alipay/getOrdersByUserId", p -> codeReply("0", "", pick(where("orders", "userId", p.get("userId")), ORDER_FIELDS)));
    }
}
