// Stand-in for the app's own backend, which can't be had: the calls of shared/API.md, on
// 127.0.0.1 only, with the state in memory, loaded from stubs/server/seed.json at start.
// Run alone from the repo root (port from src/main/res/values/api_config.xml unless given):
//   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.StubServer
// Tests start it in-process with StubServer.start(port, seedFile) and stop it with stop().
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    static class Seed {
        List<User> users;
        List<Video> videos;
        List<Plan> vip;
        List<Channel> channel;
    }

    static class User {
        int id;
        String phone;
        String password;
        String name;
        Long member_time;
    }

    static class Video {
        int id;
        int user_id;
        String name;
        int status;
        long create_time;
        transient byte[] content;
    }

    static class Plan {
        int id;
        String name;
        double price;
        double original_price;
        int days;
    }

    static class Channel {
        String pay_wx;
        String pay_ali;
    }

    static class Order {
        String order_no;
        int user_id;
        int vip_id;
        int pay_type;
        String channel;
        double amount;
        String pay_info;
        boolean paid;
    }

    private static final String AVATAR_PATH = "/static/avatar.png";

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final List<Video> videos = new ArrayList<>();
    private final List<Plan> plans;
    private final List<Channel> channel;
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final byte[] avatarPng;
    private final HttpServer server;
    private int nextUserId = 1;
    private int nextVideoId = 1;
    private int orderSeq;

    private StubServer(int port, File seedFile) throws IOException {
        Seed seed = gson.fromJson(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8), Seed.class);
        for (User user : seed.users) {
            users.put(user.id, user);
            nextUserId = Math.max(nextUserId, user.id + 1);
        }
        for (Video video : seed.videos) {
            videos.add(video);
            nextVideoId = Math.max(nextVideoId, video.id + 1);
        }
        plans = seed.vip;
        channel = seed.channel;
        avatarPng = solidPng(new Color(0x4A, 0x90, 0xE2));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
    }

    public static StubServer start(int port, File seed) throws IOException {
        StubServer stub = new StubServer(port, seed);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : portFromApiConfig();
        File seed = new File(args.length > 1 ? args[1] : "stubs/server/seed.json");
        StubServer stub = start(port, seed);
        System.out.println("StubServer listening on http://127.0.0.1:" + stub.port() + "/ (seed " + seed + ")");
        new CountDownLatch(1).await();
    }

    // The port of api_base_url in the app's setting, read from the repo root.
    private static int portFromApiConfig() throws IOException {
        String xml = new String(Files.readAllBytes(new File("src/main/res/values/api_config.xml").toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("name=\"api_base_url\"\\s*>([^<]*)<").matcher(xml);
        if (!m.find()) {
            throw new IOException("api_base_url not found in src/main/res/values/api_config.xml");
        }
        return URI.create(m.group(1).trim()).getPort();
    }

    private static byte[] solidPng(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals(AVATAR_PATH)) {
                send(ex, "image/png", avatarPng);
                return;
            }
            JsonObject answer;
            if (!"POST".equals(ex.getRequestMethod())) {
                answer = refuse("请使用POST请求");
            } else {
                try {
                    answer = route(path, ex);
                } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
                    answer = refuse("参数错误");
                }
            }
            System.out.println("StubServer " + path + " -> " + answer.get("status") + " " + answer.get("msg"));
            send(ex, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonObject route(String path, HttpExchange ex) throws IOException {
        if (path.equals("/api/video/upload")) {
            return upload(ex);
        }
        byte[] raw = ex.getRequestBody().readAllBytes();
        JsonObject body = raw.length == 0 ? new JsonObject()
                : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        if (path.equals("/api/login")) {
            return login(body);
        }
        if (!Arrays.asList("/api/user/detail", "/api/user/edit", "/api/user/logout", "/api/video/list",
                "/api/vip/data", "/api/pay/config").contains(path)) {
            return refuse("接口不存在");
        }
        User user = userOf(str(body, "token"));
        if (user == null) {
            return refuse("请先登录");
        }
        switch (path) {
            case "/api/user/detail":
                return detail(user);
            case "/api/user/edit":
                return edit(user, body);
            case "/api/user/logout":
                return logout(user, body);
            case "/api/video/list":
                return videoList(user, body);
            case "/api/vip/data":
                return vipData();
            default:
                return payConfig(user, body);
        }
    }

    private JsonObject login(JsonObject body) {
        String phone = str(body, "phone").trim();
        String password = str(body, "password");
        if (phone.isEmpty() || password.isEmpty()) {
            return refuse("手机号和密码不能为空");
        }
        User user = null;
        for (User u : users.values()) {
            if (u.phone.equals(phone)) {
                user = u;
            }
        }
        if (user == null) {
            user = new User();
            user.id = nextUserId++;
            user.phone = phone;
            user.password = password;
            user.name = "用户" + phone.substring(Math.max(0, phone.length() - 4));
            users.put(user.id, user);
        } else if (!user.password.equals(password)) {
            return refuse("密码错误");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.id);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        return done("登录成功", data);
    }

    private JsonObject detail(User user) {
        JsonObject data = new JsonObject();
        data.addProperty("id", user.id);
        data.addProperty("name", user.name);
        data.addProperty("avatar", "http://127.0.0.1:" + port() + AVATAR_PATH);
        data.addProperty("member_time", user.member_time);
        return done("成功", data);
    }

    private JsonObject edit(User user, JsonObject body) {
        String name = str(body, "name");
        if (name.trim().isEmpty()) {
            return refuse("名称不能为空");
        }
        user.name = name;
        return done("修改成功", null);
    }

    private JsonObject logout(User user, JsonObject body) {
        if (!str(body, "id").equals(String.valueOf(user.id))) {
            return refuse("账号信息不一致");
        }
        users.remove(user.id);
        tokens.values().removeIf(id -> id == user.id);
        videos.removeIf(v -> v.user_id == user.id);
        return done("账号已注销", null);
    }

    private JsonObject upload(HttpExchange ex) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            return uploadRefused("请使用multipart上传");
        }
        Map<String, String> fields = new HashMap<>();
        String[] fileName = new String[1];
        byte[][] fileContent = new byte[1][];
        parseMultipart(ex.getRequestBody().readAllBytes(), boundary.group(1), fields, fileName, fileContent);
        User user = userOf(fields.get("token"));
        if (user == null) {
            return uploadRefused("请先登录");
        }
        if (fileContent[0] == null || fileName[0] == null || fileName[0].isEmpty()) {
            return uploadRefused("请选择要上传的视频");
        }
        Video video = new Video();
        video.id = nextVideoId++;
        video.user_id = user.id;
        video.name = fileName[0];
        video.status = 1;
        video.create_time = System.currentTimeMillis() / 1000;
        video.content = fileContent[0];
        videos.add(video);
        JsonObject answer = done("上传成功，等待审核", null);
        answer.addProperty("result", "上传成功，等待审核");
        return answer;
    }

    private JsonObject uploadRefused(String why) {
        JsonObject answer = refuse(why);
        answer.addProperty("result", why);
        return answer;
    }

    // Reads the text fields and the part named "file" of a multipart/form-data body.
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields,
                                       String[] fileName, byte[][] fileContent) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern namePattern = Pattern.compile("(?i);\\s*name=\"([^\"]*)\"");
        Pattern filePattern = Pattern.compile("(?i)filename=\"([^\"]*)\"");
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, headerEnd, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher name = namePattern.matcher(headers);
            if (name.find()) {
                Matcher file = filePattern.matcher(headers);
                if (name.group(1).equals("file") && file.find()) {
                    fileName[0] = new File(file.group(1)).getName();
                    fileContent[0] = content;
                } else {
                    fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private JsonObject videoList(User user, JsonObject body) {
        String type = str(body, "type").trim();
        boolean release = str(body, "release").trim().equals("1");
        List<Video> mine = new ArrayList<>();
        for (Video video : videos) {
            if (video.user_id == user.id && (!release || String.valueOf(video.status).equals(type))) {
                mine.add(video);
            }
        }
        mine.sort(Comparator.comparingLong((Video v) -> v.create_time).thenComparingInt(v -> v.id).reversed());
        JsonArray data = new JsonArray();
        for (Video video : mine) {
            JsonObject item = new JsonObject();
            item.addProperty("id", video.id);
            item.addProperty("name", video.name);
            item.addProperty("status", video.status);
            item.addProperty("create_time", video.create_time);
            data.add(item);
        }
        return done("成功", data);
    }

    private JsonObject vipData() {
        JsonObject data = new JsonObject();
        data.add("vip", gson.toJsonTree(plans));
        data.add("channel", gson.toJsonTree(channel));
        return done("成功", data);
    }

    private JsonObject payConfig(User user, JsonObject body) {
        Plan plan = null;
        for (Plan p : plans) {
            if (String.valueOf(p.id).equals(str(body, "vip_id").trim())) {
                plan = p;
            }
        }
        if (plan == null) {
            return refuse("会员套餐不存在");
        }
        String payType = str(body, "pay_type").trim();
        if (!payType.equals("1") && !payType.equals("2")) {
            return refuse("不支持的支付方式");
        }
        Order order = new Order();
        order.order_no = "VIP" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", ++orderSeq);
        order.user_id = user.id;
        order.vip_id = plan.id;
        order.pay_type = Integer.parseInt(payType);
        order.channel = str(body, "channel");
        order.amount = plan.price;
        order.pay_info = "pay_type=" + payType + "&channel=" + order.channel + "&order_no=" + order.order_no
                + "&amount=" + String.format("%.2f", plan.price) + "&subject=" + plan.name;
        orders.put(order.order_no, order);
        JsonObject data = new JsonObject();
        data.addProperty("order_no", order.order_no);
        data.addProperty("amount", order.amount);
        data.addProperty("pay_info", order.pay_info);
        return done("下单成功", data);
    }

    private User userOf(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    private static String str(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject done(String msg, JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 1);
        answer.addProperty("msg", msg);
        if (data != null) {
            answer.add("data", data);
        }
        return answer;
    }

    private static JsonObject refuse(String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        answer.addProperty("msg", msg);
        answer.add("data", null);
        return answer;
    }
}
