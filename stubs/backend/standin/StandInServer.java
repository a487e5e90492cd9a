// Stand-in backend (not the real service): a small local server that answers the app's REST calls
// and chat socket from an in-memory store, so the app can run and be tested on this machine.
// Every answer is {"code": 200, "msg", "data"}; a request with a missing or unknown token where a
// user is needed answers HTTP 200 with "code": 401, which the app treats as an expired session.
// SMS is not sent: the code a "text" would carry is printed on the console and kept in smsCodes.
// Run by itself: see the README (it prints the address it listens on).
package standin;

import io.javalin.Javalin;
import io.javalin.http.UploadedFile;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInServer {
    public final Store store = new Store();
    /** token -> user id */
    public final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /** phone -> the last code "sent" to it */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /**
     * Rows other modules keep about a user, by name, read by AccountApi's profile and counts:
     * "familyList", "masterList" ({id, name, role, isOwner}) and "recentPosts" ({id, type, title,
     * content}) for userProfile; "following", "followers", "likes" (received) and "comments"
     * (received) for userStats, whose rows carry the acting "userId" and "createdAt" for
     * userBadgeCounts. A module adds its own, e.g.
     * userRowSources.put("followers", uid -> store.by("follows", "targetUserId", uid)).
     */
    public final Map<String, java.util.function.LongFunction<List<Map<String, Object>>>> userRowSources = new ConcurrentHashMap<>();
    final Javalin app;
    private final Path mediaDir;

    public StandInServer() {
        try {
            mediaDir = Files.createTempDirectory("standin-media");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        app = Javalin.create(cfg -> {
            cfg.showJavalinBanner = false;
            cfg.router.treatMultipleSlashesAsSingleSlash = true;
        });
        app.exception(Api.Fail.class, (e, ctx) -> ctx.contentType("application/json").result(Api.envelope(e.code, e.getMessage(), null)));
        app.exception(Exception.class, (e, ctx) -> ctx.contentType("application/json").result(Api.envelope(500, String.valueOf(e), null)));
        for (String kind : new String[]{"image", "audio", "video"}) {
            post("api/upload/" + kind, r -> upload(r));
        }
        app.get("/uploads/{name}", ctx -> {
            Path f = mediaDir.resolve(ctx.pathParam("name")).normalize();
            if (!f.startsWith(mediaDir) || !Files.isRegularFile(f)) { ctx.status(404); return; }
            String type = Files.probeContentType(f);
            ctx.contentType(type == null ? "application/octet-stream" : type).result(Files.newInputStream(f));
        });
        new AccountApi(this).register();
        new DiscApi(this).register();
        new HomeApi(this).register();
        new FamilyApi(this).register();
        new MsgApi(this).register();
    }

    /** The user a request's bearer token names, or null. */
    private Long tokenUser(io.javalin.http.Context ctx) {
        String h = ctx.header("Authorization");
        if (h == null || !h.startsWith("Bearer ")) return null;
        return tokens.get(h.substring(7).trim());
    }

    /** A route; a request that carries a token the server does not know answers code 401. */
    private io.javalin.http.Handler wrap(Api.Handler h) {
        return ctx -> {
            String auth = ctx.header("Authorization");
            Long user = tokenUser(ctx);
            if (auth != null && user == null) throw new Api.Fail(401, "登录已过期，请重新登录");
            Object data = h.handle(new Api.Req(ctx, user));
            String msg = ctx.attribute("msg"); // a handler may set its own success text
            ctx.contentType("application/json").result(Api.envelope(200, msg == null ? "success" : msg, data));
        };
    }

    public void get(String path, Api.Handler h) { app.get("/" + path, wrap(h)); }

    public void post(String path, Api.Handler h) { app.post("/" + path, wrap(h)); }

    /** A user's row, or a Fail 404 when there is none. */
    public Map<String, Object> user(long id) {
        Map<String, Object> u = store.get("users", id);
        if (u == null) throw new Api.Fail(404, "用户不存在");
        return u;
    }

    /** The display name of a user: nickname, else the phone's last four digits. */
    public String nameOf(long id) {
        Map<String, Object> u = store.get("users", id);
        if (u == null) return "";
        String nick = String.valueOf(u.getOrDefault("nickname", ""));
        return nick.isEmpty() ? String.valueOf(u.get("phone")).substring(7) : nick;
    }

    /**
     * Leaves a system message for a user (SystemMessageActivity lists them by type: 12 committee
     * invite, 14 group join request, 16 family view request, 18 master member claim, 20 master
     * committee invite, 22 chat request, 23 friend, 24 master view request, others by their ids).
     */
    public Map<String, Object> notify(long toUserId, int type, long fromUserId, String content, Map<String, Object> extra) {
        Map<String, Object> u = store.get("users", fromUserId);
        Map<String, Object> row = Api.map("userId", toUserId, "type", type, "fromUserId", fromUserId,
            "fromName", nameOf(fromUserId), "fromAvatar", u == null ? "" : u.getOrDefault("avatar", ""),
            "content", content, "isRead", false);
        if (extra != null) row.putAll(extra);
        return store.insert("messages", row);
    }

    /** The rows a module has put under userRowSources for this user (none when no module has). */
    public List<Map<String, Object>> userRows(String name, long userId) {
        java.util.function.LongFunction<List<Map<String, Object>>> f = userRowSources.get(name);
        return f == null ? List.of() : f.apply(userId);
    }

    /** Gives a user a new session token. */
    public String issueToken(long userId) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, userId);
        return t;
    }

    private Object upload(Api.Req r) {
        r.user();
        UploadedFile file = r.ctx().uploadedFile("file");
        Api.require(file != null, "没有文件");
        String name = UUID.randomUUID().toString().replace("-", "") + ext(file.filename());
        try (InputStream in = file.content()) {
            Files.copy(in, mediaDir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new Api.Fail(500, "保存失败");
        }
        return Api.map("url", "/uploads/" + name, "size", file.size());
    }

    /** Stores media the stand-in makes itself (published content); returns its "/uploads/x" path. */
    public String saveMedia(String name, byte[] bytes) {
        try {
            Files.write(mediaDir.resolve(name), bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return "/uploads/" + name;
    }

    private static String ext(String filename) {
        int dot = filename == null ? -1 : filename.lastIndexOf('.');
        return dot < 0 ? "" : filename.substring(dot).replaceAll("[^.A-Za-z0-9]", "");
    }

    /** Starts listening on 127.0.0.1 (port 0 picks a free one); returns the port. */
    public int start(int port) {
        app.start("127.0.0.1", port);
        return app.port();
    }

    public void stop() { app.stop(); }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int actual = new StandInServer().start(port);
        System.out.println("stand-in backend on http://127.0.0.1:" + actual + "/");
    }
}
