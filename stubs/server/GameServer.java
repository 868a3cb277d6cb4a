/*
 * Stand-in for the game center's server, which can't be had here: a small working replacement
 * that answers every URL the app calls, computed from the request and stubs/server-data.json.
 * It listens on 127.0.0.1, port 80 (HTTP) and 443 (HTTPS, with the certificate the build makes),
 * and answers by path whatever the host name; a hosts file points the app's host names here.
 * It reads requests itself, one per connection, since the app puts characters such as '|' in its
 * query strings unencoded, which the JDK's HTTP server refuses.
 * Users that register or log in, their sessions, coins and error reports live while it runs.
 *
 * Run alone: java -cp target/classes:<gson jar> server.GameServer stubs target/server
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.BufferedInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {
    static final String BASE = "http://soft.appstore.example";
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    final JsonObject data;
    final File apkDir;
    final File errorLog;
    final List<JsonObject> apps = new ArrayList<>();
    final Map<String, JsonObject> usersByName = new HashMap<>();
    final Set<String> claims = new HashSet<>();
    final Gson gson = new Gson();
    final ExecutorService pool = Executors.newCachedThreadPool();

    GameServer(File stubs, File dir) throws Exception {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(stubs, "server-data.json")), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (JsonElement app : data.getAsJsonArray("apps")) {
            apps.add(app.getAsJsonObject());
        }
        for (JsonElement user : data.getAsJsonArray("users")) {
            usersByName.put(user.getAsJsonObject().get("username").getAsString(), user.getAsJsonObject());
        }
        apkDir = new File(dir, "apk");
        apkDir.mkdirs();
        errorLog = new File(dir, "errors.log");
        for (JsonObject app : apps) {
            if (has(app, "missingFile")) {
                continue;
            }
            makeApk(app.get("packageName").getAsString(), app.get("name").getAsString(),
                    app.get("versionCode").getAsInt(), app.get("versionName").getAsString(), num(app, "apkPadding"));
            if (has(app, "lpk")) {
                makeLpk(app.get("packageName").getAsString());
            }
        }
        JsonObject version = data.getAsJsonObject("version");
        makeApk("com.bradevik.gamecenter", "星河游戏中心", version.get("versionCode").getAsInt(), version.get("versionName").getAsString(), 0);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        GameServer server = new GameServer(new File(args[0]), new File(args[1]));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(args[1], "server.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        server.listen(new ServerSocket(80, 50, local));
        server.listen(ssl.getServerSocketFactory().createServerSocket(443, 50, local));
        System.out.println("GameServer: listening on 127.0.0.1:80 and :443");
    }

    void listen(ServerSocket socket) {
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket connection = socket.accept();
                    pool.execute(() -> serve(connection));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        accept.start();
    }

    /** One request and its answer; the connection closes after it. */
    static class Exchange {
        String method;
        String path;
        String query;
        final Map<String, String> headers = new HashMap<>();
        final Map<String, String> responseHeaders = new LinkedHashMap<>();
        byte[] body = new byte[0];
        OutputStream out;
    }

    void serve(Socket connection) {
        try (Socket socket = connection) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            Exchange ex = new Exchange();
            String[] request = line(in).split(" ");
            ex.method = request[0];
            int q = request[1].indexOf('?');
            ex.path = q < 0 ? request[1] : request[1].substring(0, q);
            ex.query = q < 0 ? null : request[1].substring(q + 1);
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                ex.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
            }
            if (ex.headers.containsKey("content-length")) {
                ex.body = in.readNBytes(Integer.parseInt(ex.headers.get("content-length")));
            }
            ex.out = socket.getOutputStream();
            handle(ex);
        } catch (Exception e) {
            // the app went away mid-answer, as a paused download does
        }
    }

    static String line(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new java.io.EOFException();
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    /**
     * A real package with a manifest only, so that the app's package manager can read it; a padding
     * adds an asset of that many bytes, for a download that takes a while.
     */
    void makeApk(String packageName, String label, int versionCode, String versionName, int padding) throws Exception {
        File manifest = new File(apkDir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionName
                + "\"><application android:label=\"" + label + "\" /></manifest>");
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK_RES,
                "-F", new File(apkDir, packageName + ".apk").getPath()));
        File assets = new File(apkDir, "assets");
        if (padding > 0) {
            assets.mkdirs();
            byte[] bytes = new byte[padding];
            new java.util.Random(padding).nextBytes(bytes);
            Files.write(new File(assets, "data.bin").toPath(), bytes);
            command.addAll(List.of("-A", assets.getPath()));
        }
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed for " + packageName);
        }
        manifest.delete();
        new File(assets, "data.bin").delete();
    }

    /** A data package: the APK and a data file to go to Android/obb/<package>/ on the card. */
    void makeLpk(String packageName) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(apkDir, packageName + ".lpk")))) {
            zip.putNextEntry(new ZipEntry(packageName + ".apk"));
            zip.write(Files.readAllBytes(new File(apkDir, packageName + ".apk").toPath()));
            zip.putNextEntry(new ZipEntry("Android/obb/" + packageName + "/main.obb"));
            zip.write(("data of " + packageName).getBytes(StandardCharsets.UTF_8));
        }
    }

    void handle(Exchange ex) throws Exception {
        try {
            String path = ex.path;
            Map<String, String> p = params(ex);
            if (path.startsWith("/apk/")) {
                sendFile(ex, new File(apkDir, path.substring(5)));
            } else if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", image(path));
            } else {
                Object answer = answer(path, p, ex);
                if (answer instanceof Integer) {
                    send(ex, (Integer) answer, "text/plain", new byte[0]);
                } else if (answer != null) {
                    send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/api/v2/") && !path.endsWith(".php")) {
                    send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>" + path
                            + "</title></head><body>" + path + "</body></html>").getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The JSON answer for a path, an HTTP status for an answer without a body, or null if unknown. */
    synchronized Object answer(String path, Map<String, String> p, Exchange ex) throws Exception {
        switch (path) {
        case "/api/v2/public.php":
            return data.get("config");
        case "/api/update.php": {
            JsonObject version = data.getAsJsonObject("version").deepCopy();
            version.addProperty("apkUrl", BASE + "/apk/com.bradevik.gamecenter.apk");
            return version;
        }
        case "/api/v2/indexlist.php":
            return page(p, apps, a -> true, Comparator.comparingInt(a -> a.get("id").getAsInt()));
        case "/api/v2/top.php": {
            String key = new String[] {"week", "month", "hits"}[Math.max(0, Math.min(2, num(p, "tagid") - 1))];
            return page(p, apps, a -> true, Comparator.comparingInt(a -> -a.get(key).getAsInt()));
        }
        case "/api/v2/list.php":
            return page(p, apps, a -> a.get("classid").getAsInt() == num(p, "classid") && inListTag(a, num(p, "tagid")), listOrder(num(p, "tagid")));
        case "/api/v2/freelist.php":
            return page(p, apps, a -> a.getAsJsonArray("lists").toString().contains("\"" + p.get("tag") + "\""), null);
        case "/api/v2/so.php": {
            String key = p.getOrDefault("key", "").toLowerCase(Locale.ROOT);
            return page(p, apps, a -> a.get("name").getAsString().toLowerCase(Locale.ROOT).contains(key)
                    || a.get("englishName").getAsString().toLowerCase(Locale.ROOT).contains(key), null);
        }
        case "/api/v2/ztinfo.php": {
            JsonObject subject = subject(num(p, "id"));
            if (subject == null) {
                return 404;
            }
            JsonArray ids = subject.getAsJsonArray("apps");
            JsonObject answer = page(p, apps, a -> ids.contains(a.get("id")), null);
            for (Map.Entry<String, JsonElement> e : subjectJson(subject).entrySet()) {
                answer.add(e.getKey(), e.getValue());
            }
            return answer;
        }
        case "/api/v2/ztlist.php": {
            List<JsonObject> subjects = new ArrayList<>();
            for (JsonElement s : data.getAsJsonArray("subjects")) {
                subjects.add(subjectJson(s.getAsJsonObject()));
            }
            return slice(p, subjects);
        }
        case "/api/v2/appinfo.php": {
            for (JsonObject app : apps) {
                if (app.get("id").getAsInt() == num(p, "id") || app.get("packageName").getAsString().equals(p.get("packageName"))) {
                    return appJson(app);
                }
            }
            return 404;
        }
        case "/api/v2/indexpic.php": {
            JsonArray ads = new JsonArray();
            int n = 0;
            for (JsonElement e : data.getAsJsonArray("ads")) {
                JsonObject ad = e.getAsJsonObject().deepCopy();
                ad.addProperty("imageUrl", BASE + "/img/ad/" + (++n) + ".png");
                ads.add(ad);
            }
            return ads;
        }
        case "/api/v2/sotags.php": {
            JsonObject answer = new JsonObject();
            answer.add("sotags", data.get("sotags"));
            return answer;
        }
        case "/api/v2/class.php":
            return classes();
        case "/api/v2/error.php":
            try (Writer log = new FileWriter(errorLog, StandardCharsets.UTF_8, true)) {
                log.write(gson.toJson(p) + "\n");
            }
            return result(1, "已收到", null);
        case "/api/v2/user_register.php":
            return register(p);
        case "/api/v2/user_login.php": {
            JsonObject user = usersByName.get(p.get("username"));
            if (user == null || !user.get("password").getAsString().equals(p.get("password"))) {
                return result(0, "用户名或密码错误", null);
            }
            user.addProperty("session", UUID.randomUUID().toString().replace("-", ""));
            return result(1, "登录成功", user);
        }
        case "/api/v2/user_info.php": {
            JsonObject user = sessionUser(p);
            if (user == null) {
                return 403;
            }
            return result(1, "欢迎回来，" + user.get("username").getAsString(), user);
        }
        case "/api/v2/coin_add.php":
            return coinAdd(p);
        case "/api/v2/ownCoinList.php": {
            List<JsonObject> coins = new ArrayList<>();
            for (JsonObject app : apps) {
                if (has(app, "coin")) {
                    coins.add(coinJson(app, p));
                }
            }
            JsonObject answer = slice(p, coins);
            answer.addProperty("classname", "乐币游戏");
            answer.addProperty("startIndex", num(p, "startIndex"));
            answer.addProperty("endIndex", num(p, "endIndex"));
            return answer;
        }
        case "/api/v2/ownCoinAppInfo.php":
            for (JsonObject app : apps) {
                if (has(app, "coin") && app.get("id").getAsInt() == num(p, "id")) {
                    return coinJson(app, p);
                }
            }
            return 404;
        case "/api/v2/ownCoinAdd.php":
            return ownCoinAdd(p);
        case "/api/v2/down.php":
            for (JsonObject app : apps) {
                if (app.get("id").getAsInt() == num(p, "id")) {
                    ex.responseHeaders.put("Location", BASE + "/apk/" + app.get("packageName").getAsString() + ".apk");
                    return 302;
                }
            }
            return 404;
        default:
            return null;
        }
    }

    // ---- lists ----

    static boolean inListTag(JsonObject app, int tagid) {
        // 1 最新 and 3 人气 hold every app in their order; 2 五星 holds the best rated, 4 中文 the Chinese ones.
        return tagid == 2 ? app.get("rate").getAsInt() >= 8 : tagid != 4 || "中文".equals(app.get("language").getAsString());
    }

    static Comparator<JsonObject> listOrder(int tagid) {
        return tagid == 3 ? Comparator.comparingInt(a -> -a.get("hits").getAsInt()) : Comparator.comparingInt(a -> -a.get("id").getAsInt());
    }

    JsonObject page(Map<String, String> p, List<JsonObject> from, Predicate<JsonObject> filter, Comparator<JsonObject> order) {
        List<JsonObject> matched = new ArrayList<>();
        for (JsonObject app : from) {
            if (filter.test(app)) {
                matched.add(app);
            }
        }
        if (order != null) {
            matched.sort(order);
        }
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject app : matched) {
            items.add(appJson(app));
        }
        return slice(p, items);
    }

    /** Items startIndex to endIndex, with amount the number of all that matched. */
    static JsonObject slice(Map<String, String> p, List<JsonObject> items) {
        int start = Math.min(Math.max(0, num(p, "startIndex")), items.size());
        int end = p.containsKey("endIndex") ? Math.min(Math.max(start, num(p, "endIndex")), items.size()) : items.size();
        JsonArray list = new JsonArray();
        for (JsonObject item : items.subList(start, end)) {
            list.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("amount", items.size());
        answer.add("appList", list);
        return answer;
    }

    JsonObject appJson(JsonObject app) {
        int id = app.get("id").getAsInt();
        JsonObject json = new JsonObject();
        for (String key : new String[] {"id", "name", "englishName", "language", "packageName", "rate", "classid", "tag", "gift",
                "hits", "appGuide", "appGift", "versionName"}) {
            json.add(key, app.get(key));
        }
        json.addProperty("downloadUrl", downloadUrl(app));
        json.addProperty("fileSize", sizeText(apkFile(app).length()));
        json.addProperty("iconUrl", BASE + "/img/icon/" + id + ".png");
        json.addProperty("coin", num(app, "coin"));
        json.addProperty("gametime", num(app, "gametime"));
        json.addProperty("coinnum", num(app, "coinnum"));
        json.addProperty("overdueTime", num(app, "overdueTime"));
        json.addProperty("fen", app.get("rate").getAsInt());
        json.addProperty("pic", shots(id, "shot", app.get("shots").getAsInt()));
        json.addProperty("hdpic", shots(id, "hdshot", app.get("shots").getAsInt()));
        json.add("intro", app.get("intro"));
        JsonArray comments = app.getAsJsonArray("comments");
        json.addProperty("commentNum", comments.size());
        JsonObject first = comments.size() > 0 ? comments.get(0).getAsJsonObject() : new JsonObject();
        json.addProperty("commentUser", first.has("user") ? first.get("user").getAsString() : "");
        json.addProperty("commentTime", first.has("time") ? first.get("time").getAsString() : "");
        json.addProperty("commentContent", first.has("content") ? first.get("content").getAsString() : "");
        return json;
    }

    /** A coin game as the coin screens parse it with gson: no list-valued text fields, task state of this device. */
    JsonObject coinJson(JsonObject app, Map<String, String> p) {
        JsonObject json = appJson(app);
        json.remove("hdpic");
        json.add("description", json.remove("intro"));
        json.add("fileSizeString", json.remove("fileSize"));
        for (String key : new String[] {"cointype", "coinactive", "coininstall", "tbname"}) {
            json.add(key, app.get(key));
        }
        int done = claims.contains(claimKey(p.get("device"), app)) ? 1 : 0;
        json.addProperty("deviceinstalsta", done);
        json.addProperty("devicecoinsta", done == 0 ? 1 : 0);
        return json;
    }

    static String claimKey(String device, JsonObject app) {
        return device + "#" + app.get("id").getAsInt();
    }

    static String downloadUrl(JsonObject app) {
        if (has(app, "coin")) {
            // coin games are counted through a download page; the app adds the user to its query
            return BASE + "/api/v2/down.php?id=" + app.get("id").getAsInt();
        }
        return BASE + "/apk/" + apkFileName(app);
    }

    static String apkFileName(JsonObject app) {
        return app.get("packageName").getAsString() + (has(app, "lpk") ? ".lpk" : ".apk");
    }

    File apkFile(JsonObject app) {
        return new File(apkDir, apkFileName(app));
    }

    static String shots(int id, String kind, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            sb.append(i > 1 ? "," : "").append(BASE).append("/img/").append(kind).append('/').append(id).append('-').append(i).append(".png");
        }
        return sb.toString();
    }

    static String sizeText(long bytes) {
        return String.format(Locale.ROOT, "%.1fKB", bytes / 1024.0);
    }

    JsonObject subject(int id) {
        for (JsonElement s : data.getAsJsonArray("subjects")) {
            if (s.getAsJsonObject().get("id").getAsInt() == id) {
                return s.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject subjectJson(JsonObject subject) {
        JsonObject json = new JsonObject();
        int id = subject.get("id").getAsInt();
        json.addProperty("id", id);
        json.add("ztname", subject.get("ztname"));
        json.add("intro", subject.get("intro"));
        json.addProperty("pic", BASE + "/img/subject/" + id + ".png");
        json.addProperty("bigpic", BASE + "/img/banner/" + id + ".png");
        return json;
    }

    JsonArray classes() {
        StringBuilder tags = new StringBuilder();
        for (JsonElement tag : data.getAsJsonObject("config").getAsJsonArray("listtag")) {
            tags.append(tags.length() > 0 ? "," : "").append(tag.getAsJsonObject().get("listid").getAsInt());
        }
        JsonArray answer = new JsonArray();
        for (JsonElement c : data.getAsJsonArray("classes")) {
            JsonArray subs = new JsonArray();
            int total = 0;
            for (JsonElement s : c.getAsJsonObject().getAsJsonArray("subs")) {
                int id = s.getAsJsonObject().get("id").getAsInt();
                int count = 0;
                for (JsonObject app : apps) {
                    count += app.get("classid").getAsInt() == id ? 1 : 0;
                }
                JsonObject sub = new JsonObject();
                sub.addProperty("id", id);
                sub.add("name", s.getAsJsonObject().get("name"));
                sub.addProperty("icon", BASE + "/img/class/" + id + ".png");
                sub.addProperty("total", count);
                sub.addProperty("tags", tags.toString());
                subs.add(sub);
                total += count;
            }
            JsonObject json = new JsonObject();
            json.add("name", c.getAsJsonObject().get("name"));
            json.addProperty("total", total);
            json.add("data", subs);
            answer.add(json);
        }
        return answer;
    }

    // ---- users and coins ----

    static JsonObject result(int result, String msg, JsonObject user) {
        JsonObject json = new JsonObject();
        json.addProperty("result", result);
        json.addProperty("code", result == 1 ? 0 : 1);
        json.addProperty("msg", msg);
        if (user != null) {
            JsonObject copy = user.deepCopy();
            copy.remove("password");
            json.add("user", copy);
        }
        return json;
    }

    JsonObject register(Map<String, String> p) {
        String name = p.getOrDefault("username", "");
        if (name.isEmpty() || usersByName.containsKey(name)) {
            return result(0, "用户名已被注册", null);
        }
        JsonObject user = new JsonObject();
        user.addProperty("userid", 1001 + usersByName.size());
        user.addProperty("username", name);
        user.addProperty("password", p.getOrDefault("password", ""));
        user.addProperty("mobile", p.getOrDefault("mobile", ""));
        user.addProperty("sid", p.getOrDefault("sid", ""));
        user.addProperty("deviceid", p.getOrDefault("device", ""));
        user.addProperty("overcoin", 0);
        user.addProperty("cashcoin", 0);
        user.addProperty("session", UUID.randomUUID().toString().replace("-", ""));
        usersByName.put(name, user);
        return result(1, "注册成功", user);
    }

    JsonObject sessionUser(Map<String, String> p) {
        for (JsonObject user : usersByName.values()) {
            if (String.valueOf(user.get("userid").getAsLong()).equals(p.get("userid")) && user.has("session")
                    && user.get("session").getAsString().equals(p.get("session"))) {
                return user;
            }
        }
        return null;
    }

    /** Ad-SDK points: signed md5(userid||device||session||coin), added once per order. */
    Object coinAdd(Map<String, String> p) throws Exception {
        JsonObject user = sessionUser(p);
        if (user == null) {
            return 403;
        }
        String sig = md5(p.get("userid") + "||" + p.get("device") + "||" + p.get("session") + "||" + p.get("coin"));
        if (!sig.equals(p.get("sig"))) {
            return result(0, "签名错误", null);
        }
        if (!claims.add("order#" + p.get("order"))) {
            return result(0, "该订单已处理", user);
        }
        addCoins(user, num(p, "coin"));
        return result(1, "获得" + num(p, "coin") + "乐币", user);
    }

    /** A coin game's trial: signed md5(userid + device + session + coininstall), added once per device. */
    Object ownCoinAdd(Map<String, String> p) throws Exception {
        JsonObject user = sessionUser(p);
        if (user == null) {
            return 403;
        }
        JsonObject game = null;
        for (JsonObject app : apps) {
            if (has(app, "coin") && app.get("id").getAsInt() == num(p, "id")) {
                game = app;
            }
        }
        if (game == null) {
            return result(0, "没有这个乐币游戏", null);
        }
        String sig = md5(p.get("userid") + p.get("device") + p.get("session") + game.get("coininstall").getAsInt());
        if (!sig.equals(p.get("sig"))) {
            return result(0, "签名错误", null);
        }
        if (!claims.add(claimKey(p.get("device"), game))) {
            return result(0, "已经领取过" + game.get("name").getAsString() + "的乐币", user);
        }
        addCoins(user, game.get("coin").getAsInt());
        return result(1, "试玩" + game.get("name").getAsString() + "获得" + game.get("coin").getAsInt() + "乐币", user);
    }

    static void addCoins(JsonObject user, int coins) {
        user.addProperty("overcoin", user.get("overcoin").getAsLong() + coins);
    }

    // ---- helpers ----

    static boolean has(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    static int num(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsInt() : 0;
    }

    static int num(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.get(key).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** The query string's parameters, then the form body's, which win. */
    static Map<String, String> params(Exchange ex) throws Exception {
        Map<String, String> p = new HashMap<>();
        parse(ex.query, p);
        String type = ex.headers.get("content-type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(ex.body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    static void parse(String form, Map<String, String> into) throws Exception {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static void send(Exchange ex, int status, String type, byte[] body) throws Exception {
        ex.responseHeaders.put("Content-Type", type);
        head(ex, status, body.length);
        ex.out.write(body);
        ex.out.flush();
    }

    static void head(Exchange ex, int status, long length) throws Exception {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(status < 300 ? " OK" : " Error").append("\r\n");
        ex.responseHeaders.put("Content-Length", String.valueOf(length));
        ex.responseHeaders.put("Connection", "close");
        for (Map.Entry<String, String> header : ex.responseHeaders.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        ex.out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A file with Content-Length, the rest of it (206) when a Range asks for it. */
    static void sendFile(Exchange ex, File file) throws Exception {
        // a network's delay before it answers: the screens handle the download's start broadcast, which
        // fills in a size still unknown, before the download thread sets the size from this answer
        Thread.sleep(300);
        if (!file.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String range = ex.headers.get("range");
        long from = 0;
        if (range != null && range.startsWith("bytes=")) {
            from = Long.parseLong(range.substring(6, range.indexOf('-')));
        }
        if (from >= bytes.length) {
            ex.responseHeaders.put("Content-Range", "bytes */" + bytes.length);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        if (from > 0) {
            ex.responseHeaders.put("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        ex.responseHeaders.put("Content-Type", "application/vnd.android.package-archive");
        head(ex, from > 0 ? 206 : 200, bytes.length - from);
        // sent in parts at a modem's pace, so that a large download can be watched and paused
        for (int at = (int) from; at < bytes.length; at += 32768) {
            ex.out.write(bytes, at, Math.min(32768, bytes.length - at));
            ex.out.flush();
            if (at + 32768 < bytes.length) {
                Thread.sleep(100);
            }
        }
    }

    /** A placeholder picture: one solid shape whose colour follows its name, sized by its kind. */
    static byte[] image(String path) throws Exception {
        boolean wide = path.startsWith("/img/ad/") || path.startsWith("/img/banner/");
        boolean tall = path.contains("shot/");
        int w = wide ? 480 : tall ? 120 : 48, h = wide ? 160 : tall ? 200 : 48;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.85f));
        g.fillRoundRect(2, 2, w - 4, h - 4, 12, 12);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
