/*
 * Stand-in for the operations backend the app talks to (RetrofitUtil's base URL, not available here): an HTTP
 * server on 127.0.0.1 answering the paths of api/ApiService and the URLs the screens pass to ApiClient, with
 * login (RSA password, token in the LAXVA header), captchas, the update offer and APK download, and exports.
 * Standalone: backend.Server.main; system properties backend.port (default 8765), backend.version (the version
 * on offer, default 1.0), backend.compel (1 = forced update), backend.apk (a file to serve as the APK instead of
 * a generated one), backend.dir (folder of seed.json and rsa_private_key.pem, default stubs/server).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class Server {
    static final String PREFIX = "/ocenter/";
    /** Failed logins of an account in a row after which login asks for the captcha (code 2000004). */
    static final int CAPTCHA_AFTER_FAILURES = 3;
    private static final Set<String> PATHS = Set.of("verify", "index", "report/list", "screen", "member/info", "member/update",
            "merchant/list", "consumer/list", "merchant/info", "consumer/info", "clerk/list", "clerk/clerklist",
            "report/orderlist", "clerk/orderlist", "report/orderinfos", "clerk/orderinfos",
            "output/state", "output/output", "output/list");
    private static final Map<String, String> PAGE_TYPES = Map.of("none", "灯网消费者", "eshop", "易商城消费者",
            "all", "全部分销员", "sales", "下单分销员");

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private final Data data;
    private final Exports exports;
    private final PrivateKey key;
    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-request");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private final Map<String, String> tokens = new HashMap<>();    // token -> member username
    private final Map<String, String> captchas = new HashMap<>();  // owner|scene -> text
    private final Map<String, Integer> failures = new HashMap<>(); // account -> failed logins in a row
    private String lastCaptcha;

    private Server(int port) throws Exception {
        Path dir = Path.of(System.getProperty("backend.dir", "stubs/server"));
        data = new Data(dir.resolve("seed.json"));
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(
                Files.readString(dir.resolve("rsa_private_key.pem")).replaceAll("-----[A-Z ]+-----|\\s", ""))));
        exports = new Exports();
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept, "backend-accept").start();
    }

    /** Starts on port (0 = a free one) and returns the running server. */
    public static Server start(int port) {
        try {
            return new Server(port);
        } catch (Exception e) {
            throw new IllegalStateException("backend did not start", e);
        }
    }

    public int port() { return socket.getLocalPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + PREFIX; }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
        pool.shutdownNow();
        exports.close();
    }

    /** Text of the captcha issued last: for tests, which cannot read the image. */
    public synchronized String lastCaptcha() { return lastCaptcha; }

    public static void main(String[] args) {
        Server server = start(Integer.getInteger("backend.port", 8765));
        System.out.println("backend at " + server.baseUrl() + ", offering version " + version());
    }

    static String version() { return System.getProperty("backend.version", "1.0"); }

    // ---- HTTP ----
    // A small HTTP/1.1 server of its own (one request per connection): the app takes the token only from a response
    // header written exactly "LAXVA", and com.sun.net.httpserver rewrites header names to "Laxva".

    private record Reply(int status, Map<String, String> headers, byte[] body) { }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                pool.execute(() -> serve(client));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            client.setSoTimeout(30_000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            String[] start = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            Reply reply;
            try {
                reply = respond(start[0], URI.create(start[1]).getPath(), headers, body);
            } catch (Exception e) {
                e.printStackTrace();
                reply = new Reply(500, Map.of(), new byte[0]);
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + (reply.status < 300 ? " OK" : " Error") + "\r\n");
            reply.headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
            head.append("Content-Length: ").append(reply.body.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = client.getOutputStream();
            out.write(head.toString().getBytes(ISO_8859_1));
            out.write(reply.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // a broken request or connection: nothing to answer
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    private Reply respond(String method, String path, Map<String, String> headers, byte[] body) throws Exception {
        if (!path.startsWith(PREFIX)) return new Reply(404, Map.of(), new byte[0]);
        path = path.substring(PREFIX.length());
        if (method.equals("GET")) return download(path, headers.get("range"));
        String base = "http://" + headers.getOrDefault("host", "127.0.0.1:" + port()) + PREFIX;
        Map<String, String> replyHeaders = new LinkedHashMap<>();
        Object answer;
        synchronized (this) {
            answer = route(path, params(new String(body, UTF_8)), base, replyHeaders);
        }
        if (answer == null) return new Reply(404, Map.of(), new byte[0]);
        replyHeaders.put("Content-Type", "application/json; charset=utf-8");
        return new Reply(200, replyHeaders, gson.toJson(answer).getBytes(UTF_8));
    }

    /** The flat JSON object of a request body as strings. */
    private static Map<String, String> params(String body) {
        Map<String, String> p = new HashMap<>();
        JsonElement json = body.isBlank() ? null : JsonParser.parseString(body);
        if (json != null && json.isJsonObject())
            json.getAsJsonObject().entrySet().forEach(e -> {
                if (!e.getValue().isJsonNull())
                    p.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            });
        return p;
    }

    /** GET of the APK on offer or of an export file, whole or from a `Range: bytes=N-[M]` on (206). */
    private Reply download(String path, String range) throws Exception {
        byte[] body = null;
        String type = "application/vnd.ms-excel";
        if (path.equals("apk/operation_v" + version() + ".apk")) {
            body = apk();
            type = "application/vnd.android.package-archive";
        } else if (path.startsWith("output/file/") && path.endsWith(".xls")) {
            Path file = exports.file(path.substring("output/file/".length(), path.length() - 4));
            if (file != null) body = Files.readAllBytes(file);
        }
        if (body == null) return new Reply(404, Map.of(), new byte[0]);
        Map<String, String> headers = new LinkedHashMap<>(Map.of("Content-Type", type, "Accept-Ranges", "bytes"));
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        if (!m.matches()) return new Reply(200, headers, body);
        int from = Integer.parseInt(m.group(1));
        int to = m.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(m.group(2)), body.length - 1);
        if (from > to) {
            headers.put("Content-Range", "bytes */" + body.length);
            return new Reply(416, headers, new byte[0]);
        }
        headers.put("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        return new Reply(206, headers, Arrays.copyOfRange(body, from, to + 1));
    }

    /** The package on offer: the file backend.apk names, else a generated zip of the version and 256 KB of payload. */
    private static byte[] apk() throws IOException {
        String file = System.getProperty("backend.apk");
        if (file != null) return Files.readAllBytes(Path.of(file));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(entry("assets/version.txt"));
            zip.write(("deng.com.operation " + version() + "\n").getBytes(UTF_8));
            zip.putNextEntry(entry("assets/payload.bin"));
            byte[] payload = new byte[256 * 1024];
            new Random(version().hashCode()).nextBytes(payload);
            zip.write(payload);
        }
        return out.toByteArray();
    }

    /** An entry with a fixed time: every request gets the same bytes, so a download resumed with Range fits. */
    private static ZipEntry entry(String name) {
        ZipEntry entry = new ZipEntry(name);
        entry.setTimeLocal(LocalDateTime.of(2026, 12, 1, 0, 0));
        return entry;
    }

    // ---- routing ----

    private Object route(String path, Map<String, String> p, String base, Map<String, String> replyHeaders) throws Exception {
        switch (path) {
            case "common/update":
                return ok(Data.obj("apk", Data.obj("ver", version(), "update_path", base + "apk/operation_v" + version() + ".apk",
                        "welcome_img", "", "is_compel_update", Integer.getInteger("backend.compel", 0),
                        "title", "发现新版本 v" + version(), "content", "运营中心管理系统 v" + version(), "content_title", "")));
            case "common/captcha":
                if (!tokens.containsKey(Data.get(p, "token")) && Data.get(p, "username").isEmpty()) return msg(1, "请输入账号");
                return ok(newCaptcha(owner(p), Data.get(p, "scene")));
            case "common/login":
                return login(p, replyHeaders);
            default:
                if (!PATHS.contains(path) && !Data.EXPORT_TYPES.containsKey(path)) return null;
        }
        String token = Data.get(p, "token");
        Data.Member me = tokens.containsKey(token) ? data.member(tokens.get(token)) : null;
        if (me == null) {
            // output/list answers carry a page block even then: HistoryExportActivity reads it before the code
            Map<String, Object> denied = msg(2000003, "登录已失效，请重新登录");
            if (path.equals("output/list")) denied.put("page", Data.paged(List.of(), 1, 0).get("page"));
            return denied;
        }
        try {
            if (p.containsKey("captcha") && Data.EXPORT_TYPES.containsKey(path)) return export(path, p, me, token);
            switch (path) {
                case "verify":
                    return ok(newCaptcha(owner(p), Data.get(p, "scene")));
                case "screen":
                    List<Map<String, Object>> groups = data.screen(Data.get(p, "type"));
                    return groups == null ? msg(1, "未知页面") : ok(groups);
                case "member/info":
                    return ok(Data.obj("username", me.username, "nickname", me.nickname, "email", me.email, "qqnumber", me.qqnumber));
                case "member/update":
                    return updateMember(p, me, token);
                case "merchant/info", "consumer/info":
                    return ok(data.info(path, p));
                case "report/orderinfos", "clerk/orderinfos":
                    return ok(data.orderInfo(path, p));
                case "output/state", "output/output":
                    Exports.Job job = exports.find(me.username, Data.get(p, "filename"));
                    if (job == null) return msg(1, "导出文件不存在");
                    if (path.equals("output/state")) return ok(Data.obj("state", Exports.state(job)));
                    job.written.get();
                    return ok(Data.obj("download", base + "output/file/" + job.filename + ".xls"));
                case "output/list":
                    List<Map<String, Object>> all = exports.list(me.username, p);
                    int page = Data.pageNo(p);
                    return Data.paged(Data.slice(all, page), page, all.size());
                default:
                    return data.list(path, p, me);
            }
        } catch (IllegalArgumentException e) {
            return msg(1, e.getMessage());
        }
    }

    private static Map<String, Object> ok(Object data) { return Data.obj("code", 0, "message", "", "data", data); }

    private static Map<String, Object> msg(int code, String message) { return Data.obj("code", code, "message", message); }

    // ---- login, captcha, member ----

    /** Captchas belong to the token, or before login (no known token) to the account. */
    private String owner(Map<String, String> p) {
        String token = Data.get(p, "token");
        return tokens.containsKey(token) ? "t:" + token : "u:" + Data.get(p, "username");
    }

    private Object login(Map<String, String> p, Map<String, String> replyHeaders) {
        String user = Data.get(p, "username"), captcha = Data.get(p, "captcha");
        if (user.isEmpty()) return msg(1, "请输入账号");
        if (failures.getOrDefault(user, 0) >= CAPTCHA_AFTER_FAILURES && !captchaOk(owner(p), "login", captcha))
            return msg(2000004, captcha.isEmpty() ? "请输入验证码" : "验证码错误");
        Data.Member m = data.member(user);
        if (m == null || !m.password.equals(decrypt(Data.get(p, "password")))) {
            int n = failures.merge(user, 1, Integer::sum);
            return n >= CAPTCHA_AFTER_FAILURES ? msg(2000004, "账号或密码错误，请输入验证码") : msg(2000001, "账号或密码错误");
        }
        failures.remove(user);
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        tokens.put(token, user);
        replyHeaders.put("LAXVA", token);
        return msg(0, "登录成功");
    }

    private String decrypt(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** A new captcha for owner and scene (replacing the previous one): 4 characters drawn on a PNG, Base64. */
    private String newCaptcha(String owner, String scene) throws IOException {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 4; i++) text.append(alphabet.charAt(random.nextInt(alphabet.length())));
        captchas.put(owner + "|" + scene, lastCaptcha = text.toString());
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF4F1E8));
        g.fillRect(0, 0, 100, 40);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(random.nextInt(0xFFFFFF)));
            g.drawLine(random.nextInt(100), random.nextInt(40), random.nextInt(100), random.nextInt(40));
        }
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        for (int i = 0; i < 4; i++) {
            double angle = (random.nextDouble() - 0.5) * 0.5;
            g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
            g.rotate(angle, 18 + i * 22, 20);
            g.drawString(String.valueOf(text.charAt(i)), 8 + i * 22, 30);
            g.rotate(-angle, 18 + i * 22, 20);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** Checks the captcha of owner and scene and spends it, right or wrong. */
    private boolean captchaOk(String owner, String scene, String answer) {
        String text = captchas.remove(owner + "|" + scene);
        return text != null && text.equalsIgnoreCase(answer.trim());
    }

    private Object updateMember(Map<String, String> p, Data.Member me, String token) {
        if (!captchaOk("t:" + token, "update", Data.get(p, "captcha"))) return msg(2000005, "验证码错误");
        if (p.containsKey("password")) {
            if (!me.password.equals(decrypt(Data.get(p, "oldpassword")))) return msg(2000002, "原密码错误");
            String password = decrypt(Data.get(p, "password"));
            if (password == null || password.isEmpty()) return msg(1, "新密码无效");
            me.password = password;
            tokens.values().removeIf(me.username::equals);
            return msg(0, "修改成功，请重新登录");
        }
        if (!p.containsKey("nickname") && !p.containsKey("email") && !p.containsKey("qqnumber")) return msg(1, "没有要修改的内容");
        me.nickname = p.getOrDefault("nickname", me.nickname);
        me.email = p.getOrDefault("email", me.email);
        me.qqnumber = p.getOrDefault("qqnumber", me.qqnumber);
        return msg(0, "修改成功");
    }

    // ---- exports ----

    /** A list URL called with a captcha: checks it (scene excel) and queues the spreadsheet of the selected or filtered rows. */
    private Object export(String path, Map<String, String> p, Data.Member me, String token) {
        if (!captchaOk("t:" + token, "excel", Data.get(p, "captcha"))) return msg(2000005, "验证码错误");
        List<Map<String, Object>> rows = data.rows(path, p);
        if (rows.isEmpty()) return msg(1, "没有可导出的数据");
        Exports.Job job = exports.create(Data.EXPORT_TYPES.get(path), me.username, conditions(path, p, rows.size()),
                Data.COLUMNS.get(path), rows);
        return ok(Data.obj("res", 1, "filename", job.filename));
    }

    /** The export's conditions in words (logwhere). */
    private String conditions(String path, Map<String, String> p, int count) {
        List<String> parts = new ArrayList<>();
        String ids = Data.get(p, "ids"), ts = Data.get(p, "ts"), tf = Data.get(p, "tf"), brand = Data.get(p, "brandid");
        if (!Data.get(p, "mid").isEmpty()) parts.add("编号：" + Data.get(p, "mid"));
        if (PAGE_TYPES.containsKey(Data.get(p, "pagetype"))) parts.add(PAGE_TYPES.get(Data.get(p, "pagetype")));
        if (!ids.isEmpty()) parts.add("已选 " + ids.split(",").length + " 项");
        if (!Data.get(p, "keyword").isEmpty()) parts.add("关键词：" + Data.get(p, "keyword"));
        if (!ts.isEmpty() || !tf.isEmpty()) parts.add("时间：" + ts + "~" + tf);
        if (!Data.get(p, "type").isEmpty()) parts.add("会员组：" + data.seed.types.getOrDefault(Data.get(p, "type"), Data.get(p, "type")));
        if (!Data.get(p, "state").isEmpty())
            parts.add("状态：" + (path.endsWith("orderlist") ? data.seed.orderStates : data.seed.accountStates)
                    .getOrDefault(Data.get(p, "state"), Data.get(p, "state")));
        if (!brand.isEmpty()) parts.add("品牌：" + data.seed.brands.stream().filter(b -> b.id.equals(brand))
                .map(b -> b.name).findFirst().orElse(brand));
        return (parts.isEmpty() ? "全部" : String.join("，", parts)) + "，共 " + count + " 条";
    }
}
