// Stand-in for the app's backend (shared/API.md): state in memory from stubs/server/seed.json, on 127.0.0.1.
// Alone, from the repo root (port of api_base_url unless given):
//   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.StubServer
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    static class Seed { List<User> users; List<Video> videos; List<Plan> vip; List<Channel> channel; }
    static class User { int id; String phone, password, name; Long member_time; }
    static class Video { int id, user_id, status; String name; long create_time; transient byte[] content; }
    static class Plan { int id, days; String name; double price, original_price; }
    static class Channel { String pay_wx, pay_ali; }

    static final String AVATAR = "/static/avatar.png";
    // A 64x64 solid blue PNG
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAIAAAAlC+aJAAAAT0lEQVR42u3PQQkAAAgEsMtnOjOaxAi+hcEKLNXzWgQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQELgvr+8GWjRA4NQAAAABJRU5ErkJggg==");

    final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final List<Video> videos;
    final List<Plan> plans;
    final List<Channel> channel;
    final List<JsonObject> orders = new ArrayList<>();
    final HttpServer server;
    int nextUser, nextVideo, orderSeq;

    StubServer(int port, File seed) throws IOException {
        Seed s = gson.fromJson(Files.readString(seed.toPath()), Seed.class);
        for (User u : s.users) users.put(u.id, u);
        videos = s.videos;
        plans = s.vip;
        channel = s.channel;
        nextUser = s.users.stream().mapToInt(u -> u.id).max().orElse(0) + 1;
        nextVideo = videos.stream().mapToInt(v -> v.id).max().orElse(0) + 1;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
    }

    public static StubServer start(int port, File seed) throws IOException {
        StubServer stub = new StubServer(port, seed);
        stub.server.start();
        return stub;
    }

    public void stop() { server.stop(0); }

    public int port() { return server.getAddress().getPort(); }

    public static void main(String[] a) throws Exception {
        int port;
        if (a.length > 0) port = Integer.parseInt(a[0]);
        else {
            Matcher m = Pattern.compile("api_base_url\">([^<]*)").matcher(Files.readString(new File("src/main/res/values/api_config.xml").toPath()));
            m.find();
            port = URI.create(m.group(1).trim()).getPort();
        }
        System.out.println("StubServer on http://127.0.0.1:" + start(port, new File(a.length > 1 ? a[1] : "stubs/server/seed.json")).port() + "/");
        Thread.currentThread().join();
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out = PNG;
        if (!path.equals(AVATAR)) {
            JsonObject a;
            try {
                a = "POST".equals(ex.getRequestMethod()) ? route(path, ex) : refuse("请使用POST请求");
            } catch (RuntimeException e) {
                a = refuse("参数错误");
            }
            System.out.println("StubServer " + path + " -> " + a.get("status") + " " + a.get("msg"));
            out = gson.toJson(a).getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    JsonObject route(String path, HttpExchange ex) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        if (path.equals("/api/video/upload")) return upload(ex.getRequestHeaders().getFirst("Content-Type"), raw);
        JsonObject b = raw.length == 0 ? new JsonObject() : JsonParser.parseString(new String(raw, UTF_8)).getAsJsonObject();
        if (path.equals("/api/login")) return login(b);
        if (!path.matches("/api/(user/(detail|edit|logout)|video/list|vip/data|pay/config)")) return refuse("接口不存在");
        User u = userOf(str(b, "token"));
        if (u == null) return refuse("请先登录");
        switch (path) {
            case "/api/user/detail":
                return done("成功", o("id", u.id, "name", u.name, "avatar", "http://127.0.0.1:" + port() + AVATAR, "member_time", u.member_time));
            case "/api/user/edit":
                if (str(b, "name").trim().isEmpty()) return refuse("名称不能为空");
                u.name = str(b, "name");
                return done("修改成功", null);
            case "/api/user/logout":
                if (!str(b, "id").equals(u.id + "")) return refuse("账号信息不一致");
                users.remove(u.id);
                tokens.values().removeIf(id -> id == u.id);
                videos.removeIf(v -> v.user_id == u.id);
                return done("账号已注销", null);
            case "/api/video/list":
                return videoList(u, b);
            case "/api/vip/data":
                return done("成功", o("vip", plans, "channel", channel));
            default:
                return payConfig(b);
        }
    }

    JsonObject login(JsonObject b) {
        String phone = str(b, "phone").trim(), pw = str(b, "password");
        if (phone.isEmpty() || pw.isEmpty()) return refuse("手机号和密码不能为空");
        User u = users.values().stream().filter(x -> x.phone.equals(phone)).findFirst().orElse(null);
        if (u == null) {
            u = new User();
            u.id = nextUser++;
            u.phone = phone;
            u.password = pw;
            u.name = "用户" + phone.substring(Math.max(0, phone.length() - 4));
            users.put(u.id, u);
        } else if (!u.password.equals(pw)) return refuse("密码错误");
        String t = UUID.randomUUID().toString();
        tokens.put(t, u.id);
        return done("登录成功", o("token", t));
    }

    // Multipart: the text field "token" and the part "file"; the body is read as ISO-8859-1 to keep its bytes.
    JsonObject upload(String type, byte[] raw) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!m.find()) return up(0, "请使用multipart上传");
        String token = null, name = null, file = null;
        for (String part : new String(raw, ISO_8859_1).split(Pattern.quote("--" + m.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher n = Pattern.compile("; name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part);
            if (h < 0 || !n.find() || n.end() > h) continue;
            String content = part.substring(h + 4, part.length() - 2);
            if (n.group(1).equals("token")) token = content;
            if (n.group(1).equals("file") && n.group(3) != null) {
                name = new File(new String(n.group(3).getBytes(ISO_8859_1), UTF_8)).getName();
                file = content;
            }
        }
        User u = userOf(token);
        if (u == null) return up(0, "请先登录");
        if (file == null || name.isEmpty()) return up(0, "请选择要上传的视频");
        Video v = new Video();
        v.id = nextVideo++;
        v.user_id = u.id;
        v.name = name;
        v.status = 1;
        v.create_time = System.currentTimeMillis() / 1000;
        v.content = file.getBytes(ISO_8859_1);
        videos.add(v);
        return up(1, "上传成功，等待审核");
    }

    JsonObject up(int status, String msg) {
        JsonObject a = o("status", status, "msg", msg, "data", null);
        a.addProperty("result", msg);
        return a;
    }

    JsonObject videoList(User u, JsonObject b) {
        String type = str(b, "type").trim();
        boolean release = str(b, "release").trim().equals("1");
        JsonArray d = new JsonArray();
        videos.stream().filter(v -> v.user_id == u.id && (!release || (v.status + "").equals(type)))
                .sorted(Comparator.comparingLong((Video v) -> v.create_time).thenComparingInt(v -> v.id).reversed())
                .forEach(v -> d.add(o("id", v.id, "name", v.name, "status", v.status, "create_time", v.create_time)));
        return done("成功", d);
    }

    // An unpaid order of the plan; pay_info is what the pay app is handed.
    JsonObject payConfig(JsonObject b) {
        Plan p = plans.stream().filter(x -> (x.id + "").equals(str(b, "vip_id").trim())).findFirst().orElse(null);
        if (p == null) return refuse("会员套餐不存在");
        String t = str(b, "pay_type").trim();
        if (!t.matches("[12]")) return refuse("不支持的支付方式");
        String no = "VIP" + System.currentTimeMillis() + ++orderSeq;
        JsonObject d = o("order_no", no, "amount", p.price, "pay_info", "pay_type=" + t + "&channel=" + str(b, "channel")
                + "&order_no=" + no + "&amount=" + String.format("%.2f", p.price) + "&subject=" + p.name);
        orders.add(d);
        return done("下单成功", d);
    }

    User userOf(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    static String str(JsonObject b, String k) {
        JsonElement e = b.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], gson.toJsonTree(kv[i + 1]));
        return o;
    }

    JsonObject done(String msg, Object data) { return o("status", 1, "msg", msg, "data", data); }

    JsonObject refuse(String msg) { return o("status", 0, "msg", msg, "data", null); }
}
