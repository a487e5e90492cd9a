// Stand-in backend (not the real service): Discovery, short plays, the Me lists and the tools —
// posts with their comments, likes, collections and reports; follows; short plays (a small
// catalogue made at start, whose covers and episode videos are tiny PNG / MP4 files the stand-in
// writes and serves itself); memorials; knowledge articles; birthday reminders; the clan directory
// (halls, activities and associations are a catalogue made at start; seeking notices come from users).
package standin;

import com.ibm.icu.util.ChineseCalendar;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

final class DiscApi {
    private static final int PAGE = 20;

    private final StandInServer s;
    private final Comments postComments;
    private final Comments playComments;
    private final Comments memorialComments;

    DiscApi(StandInServer s) {
        this.s = s;
        postComments = new Comments("post_comments", "postId");
        playComments = new Comments("sp_comments", "playId");
        memorialComments = new Comments("memorial_comments", "memorialId");
    }

    void register() {
        seed();
        posts();
        follows();
        shortPlays();
        memorials();
        tools();
    }

    // ---------------------------------------------------------------- helpers

    private static long lng(Map<String, Object> row, String field) { return Api.toLong(row.get(field)); }

    private static String str(Object v) { return v == null ? "" : v.toString(); }

    private static List<String> strings(Object raw) {
        List<String> out = new ArrayList<>();
        if (raw instanceof List) for (Object o : (List<?>) raw) if (o != null) out.add(o.toString());
        return out;
    }

    private Map<String, Object> need(String table, long id, String msg) {
        Map<String, Object> row = s.store.get(table, id);
        if (row == null) throw new Api.Fail(404, msg);
        return row;
    }

    private int count(String table, String field, long value) { return s.store.by(table, field, value).size(); }

    private boolean exists(String table, String f1, long v1, String f2, long v2) {
        return !s.store.where(table, r -> lng(r, f1) == v1 && lng(r, f2) == v2).isEmpty();
    }

    /** Adds the row (f1, f2) when absent, removes it when present; true when it is there now. */
    private boolean toggle(String table, String f1, long v1, String f2, long v2) {
        if (s.store.deleteWhere(table, r -> lng(r, f1) == v1 && lng(r, f2) == v2) > 0) return false;
        s.store.insert(table, Api.map(f1, v1, f2, v2));
        return true;
    }

    private static <T> List<T> newestFirst(List<T> rows) {
        List<T> l = new ArrayList<>(rows);
        Collections.reverse(l);
        return l;
    }

    /** One page of rows (given newest first) after the cursor lastId: {list, total, hasMore}. */
    private static Map<String, Object> page(List<Map<String, Object>> rows, long lastId, Function<Map<String, Object>, Object> view) {
        List<Object> out = new ArrayList<>();
        boolean more = false;
        for (Map<String, Object> r : rows) {
            if (lastId > 0 && lng(r, "id") >= lastId) continue;
            if (out.size() == PAGE) { more = true; break; }
            out.add(view.apply(r));
        }
        return Api.map("list", out, "total", out.size(), "hasMore", more);
    }

    /** The author fields the app's cards and comment rows read. */
    private void author(Map<String, Object> m, long userId) {
        Map<String, Object> u = s.store.get("users", userId);
        m.put("authorName", s.nameOf(userId));
        m.put("authorAvatar", u == null ? "" : str(u.get("avatar")));
        m.put("authorLevel", u == null ? 1L : Math.max(1L, lng(u, "level")));
        m.put("authorSurname", u == null ? "" : str(u.get("surname")));
        m.put("authorIsPermanent", u != null && Boolean.TRUE.equals(u.get("isPermanent")));
    }

    /** A user as the follow lists show one; followed: the viewer follows this user. */
    private Map<String, Object> userRow(long userId, long viewer) {
        Map<String, Object> u = s.store.get("users", userId);
        return Api.map("userId", userId, "name", s.nameOf(userId), "avatar", u == null ? "" : str(u.get("avatar")),
            "surname", u == null ? "" : str(u.get("surname")),
            "followed", viewer > 0 && exists("follows", "userId", viewer, "targetUserId", userId));
    }

    /** Comments of one kind (posts, short plays, memorials): nested by parentId, with likes. */
    private final class Comments {
        final String table;
        final String key;
        final String likes;

        Comments(String table, String key) {
            this.table = table;
            this.key = key;
            this.likes = table + "_likes";
        }

        Map<String, Object> node(Map<String, Object> c, long viewer, long ownerId) {
            Map<String, Object> m = new LinkedHashMap<>(c);
            long id = lng(c, "id"), by = lng(c, "userId");
            author(m, by);
            m.put("likeCount", count(likes, "commentId", id));
            m.put("liked", viewer > 0 && exists(likes, "commentId", id, "userId", viewer));
            m.put("isMine", viewer > 0 && by == viewer);
            m.put("canDelete", viewer > 0 && (by == viewer || ownerId == viewer));
            return m;
        }

        /** Every reply under a comment, oldest first (a reply is always newer than its parent). */
        List<Map<String, Object>> thread(Map<String, Object> top) {
            Set<Long> ids = new HashSet<>(List.of(lng(top, "id")));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> c : s.store.by(table, key, top.get(key))) {
                if (ids.contains(lng(c, "parentId"))) {
                    ids.add(lng(c, "id"));
                    out.add(c);
                }
            }
            return out;
        }

        /** A page of top-level comments, newest first, each with its replies; total counts all. */
        Map<String, Object> list(long target, long viewer, long ownerId, int page, int size) {
            List<Map<String, Object>> all = s.store.by(table, key, target);
            List<Map<String, Object>> tops = newestFirst(all.stream().filter(c -> lng(c, "parentId") == 0).collect(Collectors.toList()));
            int from = Math.max(page, 0) * size, to = Math.min(tops.size(), from + size);
            List<Object> out = new ArrayList<>();
            for (int i = from; i < to; i++) {
                Map<String, Object> m = node(tops.get(i), viewer, ownerId);
                m.put("replies", thread(tops.get(i)).stream().map(c -> node(c, viewer, ownerId)).collect(Collectors.toList()));
                out.add(m);
            }
            return Api.map("list", out, "total", all.size(), "hasMore", to < tops.size());
        }

        Map<String, Object> add(Api.Req r, long target) {
            long me = r.user();
            String content = r.str("content");
            Api.require(!content.isEmpty(), "请输入评论内容");
            long parentId = Math.max(r.num("parentId"), 0L);
            Map<String, Object> parent = parentId > 0 ? s.store.get(table, parentId) : null;
            Api.require(parentId == 0 || (parent != null && lng(parent, key) == target), "回复的评论不存在");
            long replyTo = parent == null ? 0L : lng(parent, "userId");
            return s.store.insert(table, Api.map(key, target, "userId", me, "parentId", parentId,
                "replyUserId", replyTo, "replyUserName", parent == null ? "" : s.nameOf(replyTo), "content", content));
        }

        Map<String, Object> like(Map<String, Object> c, long me) {
            long id = lng(c, "id");
            boolean liked = toggle(likes, "commentId", id, "userId", me);
            return Api.map("liked", liked, "likeCount", count(likes, "commentId", id));
        }

        /** Deletes a comment with its replies: its author or the owner of what it is under. */
        void delete(Map<String, Object> c, long me, long ownerId) {
            Api.require(lng(c, "userId") == me || ownerId == me, "只能删除自己的评论");
            Set<Long> ids = new HashSet<>(List.of(lng(c, "id")));
            for (Map<String, Object> x : thread(c)) ids.add(lng(x, "id"));
            drop(ids);
        }

        void deleteAll(long target) {
            drop(s.store.by(table, key, target).stream().map(x -> lng(x, "id")).collect(Collectors.toSet()));
        }

        private void drop(Set<Long> ids) {
            s.store.deleteWhere(table, x -> ids.contains(lng(x, "id")));
            s.store.deleteWhere(likes, x -> ids.contains(lng(x, "commentId")));
        }
    }

    // ---------------------------------------------------------------- posts

    /** type 0 is every type, 12 image-text and video, else the one type. */
    private static boolean ofType(Map<String, Object> p, long type) {
        long t = lng(p, "type");
        return type == 0 || t == type || (type == 12 && (t == 1 || t == 2));
    }

    private Map<String, Object> postView(Map<String, Object> p, long viewer) {
        Map<String, Object> m = new LinkedHashMap<>(p);
        long id = lng(p, "id");
        m.put("likeCount", count("post_likes", "postId", id));
        m.put("commentCount", count("post_comments", "postId", id));
        author(m, lng(p, "userId"));
        m.put("liked", viewer > 0 && exists("post_likes", "postId", id, "userId", viewer));
        m.put("collected", viewer > 0 && exists("post_collects", "postId", id, "userId", viewer));
        return m;
    }

    private List<Map<String, Object>> postsWhere(Predicate<Map<String, Object>> test) {
        return newestFirst(s.store.where("posts", test));
    }

    /** The posts a list of (postId, userId) rows names, newest row first, of the type asked. */
    private List<Object> postsOf(String table, long userId, long type, long viewer) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> ref : newestFirst(s.store.by(table, "userId", userId))) {
            Map<String, Object> p = s.store.get("posts", lng(ref, "postId"));
            if (p != null && ofType(p, type)) out.add(postView(p, viewer));
        }
        return out;
    }

    private static String titleOf(Map<String, Object> p) {
        String t = str(p.get("title"));
        String c = str(p.get("content"));
        return !t.isEmpty() ? t : c.length() > 30 ? c.substring(0, 30) : c;
    }

    private static String coverOf(Map<String, Object> p) {
        List<String> images = strings(p.get("images"));
        String c = str(p.get("coverUrl"));
        return c.isEmpty() && !images.isEmpty() ? images.get(0) : c;
    }

    /** Copies the post fields a create or update body carries. */
    private static void fill(Map<String, Object> row, Api.Req r) {
        for (String f : new String[]{"title", "content", "videoUrl", "coverUrl"}) if (r.has(f)) row.put(f, str(r.raw(f)));
        if (r.has("images")) row.put("images", strings(r.raw("images")));
        for (String f : new String[]{"coverWidth", "coverHeight"}) if (r.has(f)) row.put(f, r.num(f));
    }

    private void posts() {
        s.post("api/post/create", r -> {
            long me = r.user();
            long type = r.num("type");
            Api.require(type >= 1 && type <= 3, "帖子类型不正确");
            Map<String, Object> row = Api.map("userId", me, "type", type, "title", "", "content", "", "images", new ArrayList<String>(),
                "videoUrl", "", "coverUrl", "", "coverWidth", 0L, "coverHeight", 0L, "viewCount", 0L);
            fill(row, r);
            Api.require(type != 2 || !str(row.get("videoUrl")).isBlank(), "请上传视频");
            Api.require(!str(row.get("content")).isBlank() || !strings(row.get("images")).isEmpty() || !str(row.get("videoUrl")).isBlank(), "请输入内容");
            for (String ref : new String[]{"refPlayId", "refFamilyId", "refMasterId", "originPostId"}) row.put(ref, r.num(ref));
            return Api.map("id", s.store.insert("posts", row).get("id"));
        });
        s.post("api/post/update", r -> {
            long me = r.user();
            Map<String, Object> p = need("posts", r.num("postId"), "帖子不存在");
            Api.require(lng(p, "userId") == me, "只能修改自己的帖子");
            fill(p, r);
            return Api.map("id", p.get("id"));
        });
        s.post("api/post/delete", r -> {
            long me = r.user();
            Map<String, Object> p = need("posts", r.num("postId"), "帖子不存在");
            Api.require(lng(p, "userId") == me, "只能删除自己的帖子");
            long id = lng(p, "id");
            s.store.delete("posts", id);
            postComments.deleteAll(id);
            for (String t : new String[]{"post_likes", "post_collects"}) s.store.deleteWhere(t, x -> lng(x, "postId") == id);
            return null;
        });
        s.get("api/post/list", r -> {
            long viewer = r.userOrGuest(), type = r.num("type");
            return page(postsWhere(p -> ofType(p, type)), r.num("lastId"), p -> postView(p, viewer));
        });
        s.get("api/post/bySurname", r -> {
            long viewer = r.userOrGuest();
            String surname = r.str("surname");
            Api.require(!surname.isEmpty(), "请指定姓氏");
            return Api.page(postsWhere(p -> lng(p, "type") == 3 && str(p.get("title")).startsWith(surname + "氏"))
                .stream().map(p -> postView(p, viewer)).collect(Collectors.toList()));
        });
        s.get("api/post/detail", r -> postView(need("posts", r.num("id"), "帖子不存在"), r.userOrGuest()));
        s.post("api/post/view", r -> {
            Map<String, Object> p = need("posts", r.num("postId"), "帖子不存在");
            p.put("viewCount", lng(p, "viewCount") + 1);
            return Api.map("viewCount", p.get("viewCount"));
        });
        s.post("api/post/like", r -> {
            long me = r.user();
            Map<String, Object> p = need("posts", r.num("postId"), "帖子不存在");
            long id = lng(p, "id"), owner = lng(p, "userId");
            boolean liked = toggle("post_likes", "postId", id, "userId", me);
            if (liked && owner != me) s.notify(owner, 2, me, s.nameOf(me) + " 赞了你的帖子", Api.map("postId", id));
            return Api.map("liked", liked, "likeCount", count("post_likes", "postId", id));
        });
        s.post("api/post/collect/toggle", r -> {
            long me = r.user();
            Map<String, Object> p = need("posts", r.num("postId"), "帖子不存在");
            long id = lng(p, "id"), owner = lng(p, "userId");
            boolean collected = toggle("post_collects", "postId", id, "userId", me);
            if (collected && owner != me) s.notify(owner, 5, me, s.nameOf(me) + " 收藏了你的帖子", Api.map("postId", id));
            return Api.map("collected", collected, "collectCount", count("post_collects", "postId", id));
        });
        s.post("api/post/report", r -> {
            long me = r.user();
            need("posts", r.num("postId"), "帖子不存在");
            Api.require(!r.str("reason").isEmpty(), "请选择举报原因");
            s.store.insert("post_reports", Api.map("postId", r.num("postId"), "userId", me, "reason", r.str("reason"), "detail", r.str("detail")));
            r.ctx().attribute("msg", "举报已提交，我们会尽快处理"); // the screen shows this text
            return null;
        });
        s.get("api/post/search", r -> {
            long viewer = r.userOrGuest(), type = r.num("type");
            String kw = r.str("keyword");
            if (kw.isEmpty()) return Api.page(List.of());
            return Api.page(postsWhere(p -> ofType(p, type) && (str(p.get("title")).contains(kw) || str(p.get("content")).contains(kw)
                || s.nameOf(lng(p, "userId")).contains(kw))).stream().map(p -> postView(p, viewer)).collect(Collectors.toList()));
        });
        s.get("api/post/collect/my", r -> {
            long me = r.user();
            return Api.page(postsOf("post_collects", me, r.num("type"), me));
        });
        s.get("api/post/myLikes", r -> {
            long me = r.user();
            return Api.page(postsOf("post_likes", me, r.num("type"), me));
        });
        s.get("api/post/my", r -> {
            long owner = r.num("userId") > 0 ? r.num("userId") : r.user();
            long viewer = r.userOrGuest();
            Set<Long> types = new HashSet<>();
            for (String t : r.str("types").split(",")) if (!t.isBlank()) types.add(Api.toLong(t));
            return page(postsWhere(p -> lng(p, "userId") == owner && (types.isEmpty() || types.contains(lng(p, "type")))),
                r.num("lastId"), p -> postView(p, viewer));
        });
        s.get("api/post/myCommentLikes", r -> {
            long me = r.user();
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> l : newestFirst(s.store.by("post_comments_likes", "userId", me))) {
                Map<String, Object> c = s.store.get("post_comments", lng(l, "commentId"));
                if (c == null) continue;
                Map<String, Object> p = s.store.get("posts", lng(c, "postId"));
                Map<String, Object> m = Api.map("postId", c.get("postId"), "commentId", c.get("id"), "postTitle", p == null ? "" : titleOf(p),
                    "content", c.get("content"), "createdAt", c.get("createdAt"), "likeCount", count("post_comments_likes", "commentId", lng(c, "id")));
                author(m, lng(c, "userId"));
                out.add(m);
            }
            return Api.page(out);
        });
        s.get("api/post/receivedLikes", r -> {
            long me = r.user(), type = r.num("type");
            List<Object> out = new ArrayList<>();
            long total = 0;
            for (Map<String, Object> p : postsWhere(p -> lng(p, "userId") == me && ofType(p, type))) {
                List<Object> likers = new ArrayList<>();
                for (Map<String, Object> l : newestFirst(s.store.by("post_likes", "postId", lng(p, "id")))) {
                    if (lng(l, "userId") != me) likers.add(userRow(lng(l, "userId"), 0));
                }
                if (likers.isEmpty()) continue;
                total += likers.size();
                out.add(Api.map("id", p.get("id"), "type", p.get("type"), "title", p.get("title"), "content", p.get("content"),
                    "coverUrl", p.get("coverUrl"), "images", p.get("images"), "createdAt", p.get("createdAt"),
                    "likeCount", likers.size(), "likers", likers, "likerTotal", likers.size()));
            }
            Map<String, Object> d = Api.page(out);
            d.put("likeTotal", total);
            return d;
        });
        s.get("api/post/receivedComments", r -> {
            long me = r.user();
            long limit = r.num("limit") > 0 ? r.num("limit") : 200;
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : newestFirst(s.store.all("post_comments"))) {
                if (out.size() >= limit) break;
                Map<String, Object> p = s.store.get("posts", lng(c, "postId"));
                boolean reply = lng(c, "parentId") > 0 && lng(c, "replyUserId") == me;
                if (p == null || lng(c, "userId") == me || !(reply || lng(p, "userId") == me)) continue;
                Map<String, Object> m = Api.map("id", c.get("id"), "commentId", c.get("id"), "postId", p.get("id"), "content", c.get("content"),
                    "createdAt", c.get("createdAt"), "isReply", reply, "postTitle", titleOf(p), "postCover", coverOf(p));
                author(m, lng(c, "userId"));
                out.add(m);
            }
            return Api.page(out);
        });

        s.get("api/post/comment/list", r -> {
            Map<String, Object> p = need("posts", r.num("postId"), "帖子不存在");
            return postComments.list(lng(p, "id"), r.userOrGuest(), lng(p, "userId"), (int) r.num("page"),
                r.num("size") > 0 ? (int) r.num("size") : PAGE);
        });
        s.post("api/post/comment/add", r -> {
            long me = r.user();
            Map<String, Object> p = need("posts", r.num("postId"), "帖子不存在");
            long owner = lng(p, "userId");
            Map<String, Object> c = postComments.add(r, lng(p, "id"));
            Map<String, Object> extra = Api.map("postId", p.get("id"), "commentId", c.get("id"));
            long replyTo = lng(c, "replyUserId");
            if (replyTo > 0 && replyTo != me) s.notify(replyTo, 3, me, s.nameOf(me) + " 回复了你的评论", extra);
            if (owner != me && owner != replyTo) s.notify(owner, 1, me, s.nameOf(me) + " 评论了你的帖子", extra);
            return postComments.node(c, me, owner);
        });
        s.post("api/post/comment/like", r -> {
            long me = r.user();
            Map<String, Object> c = need("post_comments", r.num("commentId"), "评论不存在");
            Map<String, Object> res = postComments.like(c, me);
            if (Boolean.TRUE.equals(res.get("liked")) && lng(c, "userId") != me) {
                s.notify(lng(c, "userId"), 4, me, s.nameOf(me) + " 赞了你的评论", Api.map("postId", c.get("postId"), "commentId", c.get("id")));
            }
            return res;
        });
        s.post("api/post/comment/delete", r -> {
            long me = r.user();
            Map<String, Object> c = need("post_comments", r.num("commentId"), "评论不存在");
            Map<String, Object> p = s.store.get("posts", lng(c, "postId"));
            postComments.delete(c, me, p == null ? 0L : lng(p, "userId"));
            return null;
        });
    }

    // ---------------------------------------------------------------- follows

    private void follows() {
        s.post("api/user/follow", r -> {
            long me = r.user(), target = r.num("targetUserId");
            s.user(target);
            Api.require(target != me, "不能关注自己");
            if (!exists("follows", "userId", me, "targetUserId", target)) {
                s.store.insert("follows", Api.map("userId", me, "targetUserId", target));
                s.notify(target, 23, me, s.nameOf(me) + " 关注了你", null);
            }
            return Api.map("following", true);
        });
        s.post("api/user/unfollow", r -> {
            long me = r.user(), target = r.num("targetUserId");
            s.store.deleteWhere("follows", f -> lng(f, "userId") == me && lng(f, "targetUserId") == target);
            return Api.map("following", false);
        });
        s.get("api/user/isFollowing", r -> {
            long me = r.userOrGuest();
            return Api.map("following", me > 0 && exists("follows", "userId", me, "targetUserId", r.num("targetUserId")));
        });
        s.post("api/user/removeFollower", r -> {
            long me = r.user(), follower = r.num("targetUserId");
            s.store.deleteWhere("follows", f -> lng(f, "userId") == follower && lng(f, "targetUserId") == me);
            return null;
        });
        s.get("api/user/followers", r -> {
            long who = r.num("userId") > 0 ? r.num("userId") : r.user(), viewer = r.userOrGuest();
            return Api.page(newestFirst(s.store.by("follows", "targetUserId", who)).stream()
                .map(f -> userRow(lng(f, "userId"), viewer)).collect(Collectors.toList()));
        });
        s.get("api/user/following", r -> {
            long who = r.num("userId") > 0 ? r.num("userId") : r.user(), viewer = r.userOrGuest();
            return Api.page(newestFirst(s.store.by("follows", "userId", who)).stream()
                .map(f -> userRow(lng(f, "targetUserId"), viewer)).collect(Collectors.toList()));
        });
        s.get("api/user/followingIds", r -> {
            long who = r.num("userId") > 0 ? r.num("userId") : r.user();
            return Api.map("ids", s.store.by("follows", "userId", who).stream().map(f -> lng(f, "targetUserId")).collect(Collectors.toList()));
        });
    }

    // ---------------------------------------------------------------- short plays

    private Map<String, Object> progressOf(long userId, long playId) {
        List<Map<String, Object>> rows = s.store.where("sp_progress", x -> lng(x, "userId") == userId && lng(x, "playId") == playId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private Map<String, Object> playView(Map<String, Object> p, long viewer) {
        Map<String, Object> m = new LinkedHashMap<>(p);
        long id = lng(p, "id");
        Map<String, Object> prog = viewer > 0 ? progressOf(viewer, id) : null;
        m.put("totalEpisodes", count("sp_episodes", "playId", id));
        m.put("likeCount", count("sp_likes", "playId", id));
        m.put("collectCount", count("sp_collects", "playId", id));
        m.put("commentCount", count("sp_comments", "playId", id));
        m.put("liked", viewer > 0 && exists("sp_likes", "playId", id, "userId", viewer));
        m.put("collected", viewer > 0 && exists("sp_collects", "playId", id, "userId", viewer));
        m.put("hasProgress", prog != null);
        m.put("lastEpisodeNo", prog == null ? 0L : lng(prog, "episodeNo"));
        return m;
    }

    private List<Object> episodes(long playId) {
        return s.store.by("sp_episodes", "playId", playId).stream()
            .map(e -> Api.map("id", e.get("id"), "episodeNo", e.get("episodeNo"), "title", e.get("title"), "videoUrl", e.get("videoUrl")))
            .collect(Collectors.toList());
    }

    /** The plays a list of (playId, userId) rows names, newest row first, each once. */
    private List<Map<String, Object>> playsOf(String table, long userId, long viewer) {
        List<Map<String, Object>> out = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (Map<String, Object> ref : newestFirst(s.store.by(table, "userId", userId))) {
            Map<String, Object> p = s.store.get("short_plays", lng(ref, "playId"));
            if (p == null || !seen.add(lng(p, "id"))) continue;
            Map<String, Object> m = playView(p, viewer);
            m.put("playId", p.get("id"));
            m.put("shareTime", ref.get("createdAt"));
            m.put("lastWatchAt", ref.get("createdAt"));
            out.add(m);
        }
        return out;
    }

    private void shortPlays() {
        s.get("api/shortPlay/list", r -> {
            long viewer = r.userOrGuest();
            String category = r.str("category");
            return page(newestFirst(s.store.where("short_plays", p -> category.isEmpty() || category.equals(p.get("category")))),
                r.num("lastId"), p -> playView(p, viewer));
        });
        s.get("api/shortPlay/search", r -> {
            long viewer = r.userOrGuest();
            String kw = r.str("keyword");
            if (kw.isEmpty()) return Api.page(List.of());
            return Api.page(newestFirst(s.store.where("short_plays", p -> Stream.of("title", "actorNames", "director", "intro")
                .anyMatch(f -> str(p.get(f)).contains(kw)))).stream().map(p -> playView(p, viewer)).collect(Collectors.toList()));
        });
        s.get("api/shortPlay/detail", r -> {
            Map<String, Object> m = playView(need("short_plays", r.num("playId"), "短剧不存在"), r.userOrGuest());
            m.put("episodes", episodes(lng(m, "id")));
            return m;
        });
        s.get("api/shortPlay/playList", r -> Api.map("episodes", episodes(lng(need("short_plays", r.num("playId"), "短剧不存在"), "id"))));
        s.post("api/shortPlay/episodeView", r -> {
            Map<String, Object> e = need("sp_episodes", r.num("episodeId"), "剧集不存在");
            Map<String, Object> p = need("short_plays", lng(e, "playId"), "短剧不存在");
            e.put("viewCount", lng(e, "viewCount") + 1);
            p.put("viewCount", lng(p, "viewCount") + 1);
            return Api.map("viewCount", p.get("viewCount"));
        });
        s.post("api/shortPlay/like/toggle", r -> {
            long me = r.user(), id = lng(need("short_plays", r.num("playId"), "短剧不存在"), "id");
            boolean liked = toggle("sp_likes", "playId", id, "userId", me);
            return Api.map("liked", liked, "likeCount", count("sp_likes", "playId", id));
        });
        s.post("api/shortPlay/collect/toggle", r -> {
            long me = r.user(), id = lng(need("short_plays", r.num("playId"), "短剧不存在"), "id");
            boolean collected = toggle("sp_collects", "playId", id, "userId", me);
            return Api.map("collected", collected, "collectCount", count("sp_collects", "playId", id));
        });
        s.post("api/shortPlay/progress", r -> {
            long me = r.user(), id = lng(need("short_plays", r.num("playId"), "短剧不存在"), "id");
            long episodeNo = r.num("episodeNo");
            Api.require(s.store.where("sp_episodes", e -> lng(e, "playId") == id && lng(e, "episodeNo") == episodeNo).size() > 0, "剧集不存在");
            // the newest row is the latest watched: the old one goes
            s.store.deleteWhere("sp_progress", x -> lng(x, "userId") == me && lng(x, "playId") == id);
            s.store.insert("sp_progress", Api.map("userId", me, "playId", id, "episodeNo", episodeNo, "positionMs", Math.max(r.num("positionMs"), 0L)));
            return null;
        });
        s.post("api/shortPlay/share", r -> {
            Map<String, Object> p = need("short_plays", r.num("playId"), "短剧不存在");
            p.put("shareCount", lng(p, "shareCount") + 1);
            if (r.userOrGuest() > 0) s.store.insert("sp_shares", Api.map("playId", p.get("id"), "userId", r.userOrGuest()));
            return Api.map("shareCount", p.get("shareCount"));
        });
        s.get("api/shortPlay/myCollects", r -> { long me = r.user(); return Api.page(playsOf("sp_collects", me, me)); });
        s.get("api/shortPlay/myLikes", r -> { long me = r.user(); return Api.page(playsOf("sp_likes", me, me)); });
        s.get("api/shortPlay/myShares", r -> { long me = r.user(); return Api.page(playsOf("sp_shares", me, me)); });
        s.get("api/shortPlay/myHistory", r -> { long me = r.user(); return Api.page(playsOf("sp_progress", me, me)); });
        s.get("api/shortPlay/comment/myComments", r -> {
            long me = r.user();
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : newestFirst(s.store.by("sp_comments", "userId", me))) {
                Map<String, Object> p = s.store.get("short_plays", lng(c, "playId"));
                if (p == null) continue;
                out.add(Api.map("id", c.get("id"), "playId", p.get("id"), "playTitle", p.get("title"), "coverUrl", p.get("coverUrl"),
                    "content", c.get("content"), "createdAt", c.get("createdAt"), "likeCount", count("sp_comments_likes", "commentId", lng(c, "id"))));
            }
            return Api.page(out);
        });
        s.get("api/shortPlay/comment/received", r -> {
            long me = r.user();
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : newestFirst(s.store.by("sp_comments", "replyUserId", me))) {
                Map<String, Object> p = s.store.get("short_plays", lng(c, "playId"));
                Map<String, Object> parent = s.store.get("sp_comments", lng(c, "parentId"));
                if (p == null || lng(c, "userId") == me) continue;
                out.add(Api.map("id", c.get("id"), "playId", p.get("id"), "playTitle", p.get("title"), "coverUrl", p.get("coverUrl"),
                    "fromUserId", c.get("userId"), "fromName", s.nameOf(lng(c, "userId")), "content", c.get("content"),
                    "parentContent", parent == null ? "" : parent.get("content"), "createdAt", c.get("createdAt")));
            }
            return Api.page(out);
        });
        s.get("api/shortPlay/comment/list", r -> {
            long id = lng(need("short_plays", r.num("playId"), "短剧不存在"), "id");
            return playComments.list(id, r.userOrGuest(), 0L, (int) r.num("page"), r.num("size") > 0 ? (int) r.num("size") : PAGE);
        });
        s.post("api/shortPlay/comment/add", r -> {
            long me = r.user(), id = lng(need("short_plays", r.num("playId"), "短剧不存在"), "id");
            return playComments.node(playComments.add(r, id), me, 0L);
        });
        s.post("api/shortPlay/comment/like", r -> playComments.like(need("sp_comments", r.num("commentId"), "评论不存在"), r.user()));
        s.post("api/shortPlay/comment/delete", r -> {
            long me = r.user();
            playComments.delete(need("sp_comments", r.num("commentId"), "评论不存在"), me, 0L);
            return null;
        });
    }

    // ---------------------------------------------------------------- memorials

    private Map<String, Object> memorialView(Map<String, Object> m, long viewer) {
        Map<String, Object> v = new LinkedHashMap<>(m);
        long id = lng(m, "id");
        v.put("bowCount", count("memorial_bows", "memorialId", id));
        v.put("flowerCount", count("memorial_flowers", "memorialId", id));
        v.put("commentCount", count("memorial_comments", "memorialId", id));
        v.put("bowDone", viewer > 0 && exists("memorial_bows", "memorialId", id, "userId", viewer));
        v.put("flowerDone", viewer > 0 && exists("memorial_flowers", "memorialId", id, "userId", viewer));
        v.put("isMine", viewer > 0 && lng(m, "userId") == viewer);
        return v;
    }

    private void memorials() {
        s.get("api/memorial/list", r -> {
            long me = r.user();
            return Api.page(newestFirst(s.store.by("memorials", "userId", me)).stream().map(m -> memorialView(m, me)).collect(Collectors.toList()));
        });
        s.get("api/memorial/detail", r -> memorialView(need("memorials", r.num("id"), "怀念不存在"), r.userOrGuest()));
        s.post("api/memorial/save", r -> {
            long me = r.user();
            String name = r.str("name");
            Api.require(!name.isEmpty(), "请填写称呼");
            Map<String, Object> m;
            if (r.num("id") > 0) {
                m = need("memorials", r.num("id"), "怀念不存在");
                Api.require(lng(m, "userId") == me, "只有创建者可以编辑");
            } else {
                m = s.store.insert("memorials", Api.map("userId", me));
            }
            m.put("name", name);
            for (String f : new String[]{"birthDate", "memorialDate", "coverUrl", "intro"}) m.put(f, r.str(f));
            m.put("photos", strings(r.raw("photos")));
            return Api.map("id", m.get("id"));
        });
        s.post("api/memorial/delete", r -> {
            long me = r.user();
            Map<String, Object> m = need("memorials", r.num("id"), "怀念不存在");
            Api.require(lng(m, "userId") == me, "只有创建者可以删除");
            long id = lng(m, "id");
            s.store.delete("memorials", id);
            memorialComments.deleteAll(id);
            for (String t : new String[]{"memorial_bows", "memorial_flowers"}) s.store.deleteWhere(t, x -> lng(x, "memorialId") == id);
            return null;
        });
        s.post("api/memorial/bow", r -> {
            long me = r.user();
            Map<String, Object> m = need("memorials", r.num("memorialId"), "怀念不存在");
            long id = lng(m, "id"), owner = lng(m, "userId");
            s.store.insert("memorial_bows", Api.map("memorialId", id, "userId", me));
            if (owner != me) s.notify(owner, 6, me, s.nameOf(me) + " 向" + m.get("name") + "鞠躬", Api.map("memorialId", id));
            return Api.map("bowCount", count("memorial_bows", "memorialId", id));
        });
        s.post("api/memorial/flower", r -> {
            long me = r.user();
            Map<String, Object> m = need("memorials", r.num("memorialId"), "怀念不存在");
            long flowerType = r.num("flowerType");
            Api.require(flowerType >= 1 && flowerType <= 3, "请选择花束");
            long id = lng(m, "id"), owner = lng(m, "userId");
            s.store.insert("memorial_flowers", Api.map("memorialId", id, "userId", me, "flowerType", flowerType));
            if (owner != me) s.notify(owner, 7, me, s.nameOf(me) + " 向" + m.get("name") + "献花", Api.map("memorialId", id));
            return Api.map("flowerCount", count("memorial_flowers", "memorialId", id));
        });
        s.get("api/memorial/comment/list", r -> {
            Map<String, Object> m = need("memorials", r.num("memorialId"), "怀念不存在");
            return memorialComments.list(lng(m, "id"), r.userOrGuest(), lng(m, "userId"), 0, 1000);
        });
        s.post("api/memorial/comment/add", r -> {
            long me = r.user();
            Map<String, Object> m = need("memorials", r.num("memorialId"), "怀念不存在");
            long owner = lng(m, "userId");
            Map<String, Object> c = memorialComments.add(r, lng(m, "id"));
            Map<String, Object> extra = Api.map("memorialId", m.get("id"), "commentId", c.get("id"));
            long replyTo = lng(c, "replyUserId");
            if (replyTo > 0 && replyTo != me) s.notify(replyTo, 8, me, s.nameOf(me) + " 回复了你的留言", extra);
            if (owner != me && owner != replyTo) s.notify(owner, 9, me, s.nameOf(me) + " 给" + m.get("name") + "留言", extra);
            return memorialComments.node(c, me, owner);
        });
        s.post("api/memorial/comment/like", r -> memorialComments.like(need("memorial_comments", r.num("commentId"), "评论不存在"), r.user()));
        s.post("api/memorial/comment/delete", r -> {
            long me = r.user();
            Map<String, Object> c = need("memorial_comments", r.num("commentId"), "评论不存在");
            Map<String, Object> m = s.store.get("memorials", lng(c, "memorialId"));
            memorialComments.delete(c, me, m == null ? 0L : lng(m, "userId"));
            return null;
        });
    }

    // ---------------------------------------------------------------- tools

    /** The next date (today or later) of a birthday "yyyy-MM-dd", solar or lunar; null if none. */
    static LocalDate nextBirthday(String date, boolean lunar, LocalDate today) {
        String[] p = date.split("-");
        if (p.length != 3) return null;
        int month, day;
        try {
            month = Integer.parseInt(p[1].trim());
            day = Integer.parseInt(p[2].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (month < 1 || month > 12 || day < 1 || day > 31) return null;
        if (!lunar) {
            for (int y = today.getYear(); y <= today.getYear() + 8; y++) {
                try {
                    LocalDate d = LocalDate.of(y, month, day);
                    if (!d.isBefore(today)) return d;
                } catch (DateTimeException e) {
                    // no such day that year (29 February)
                }
            }
            return null;
        }
        if (day > 30) return null;
        ChineseCalendar cc = new ChineseCalendar();
        for (int i = 0; i < 400; i++) {
            LocalDate d = today.plusDays(i);
            cc.setTime(Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant()));
            if (cc.get(ChineseCalendar.IS_LEAP_MONTH) == 1 || cc.get(ChineseCalendar.MONTH) + 1 != month) continue;
            int dom = cc.get(ChineseCalendar.DAY_OF_MONTH);
            // a 30th in a month of 29 days falls on its last day
            if (dom == day || (day == 30 && dom == 29 && cc.getActualMaximum(ChineseCalendar.DAY_OF_MONTH) == 29)) return d;
        }
        return null;
    }

    private Map<String, Object> birthdayView(Map<String, Object> b) {
        Map<String, Object> m = new LinkedHashMap<>(b);
        LocalDate today = LocalDate.now();
        LocalDate next = nextBirthday(str(b.get("birthDate")), lng(b, "isLunar") == 1, today);
        if (next != null) {
            m.put("nextBirthday", next.toString());
            m.put("daysLeft", ChronoUnit.DAYS.between(today, next));
        }
        return m;
    }

    private void birthdayFields(Map<String, Object> b, Api.Req r) {
        for (String f : new String[]{"name", "birthDate", "relation", "note"}) if (r.has(f)) b.put(f, r.str(f));
        if (r.has("isLunar")) b.put("isLunar", r.num("isLunar") == 1 ? 1L : 0L);
        if (r.has("remindDays")) b.put("remindDays", Math.max(r.num("remindDays"), 0L));
        Api.require(!str(b.get("name")).isEmpty(), "请填写称呼");
        Api.require(!str(b.get("birthDate")).isEmpty(), "请选择生日");
    }

    private Object clanList(Api.Req r, String table, String field, String value) {
        String kw = r.str("keyword"), surname = r.str("surname");
        long limit = r.num("limit") > 0 ? r.num("limit") : 100;
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : newestFirst(s.store.all(table))) {
            if (out.size() >= limit) break;
            if (!surname.isEmpty() && !surname.equals(str(row.get("surname")))) continue;
            if (!value.isEmpty() && !value.equals(str(row.get(field)))) continue;
            if (!kw.isEmpty() && Stream.of("name", "title", "surname", "intro", "summary", "province", "city", "venue")
                .noneMatch(f -> str(row.get(f)).contains(kw))) continue;
            out.add(clanView(row));
        }
        return Api.page(out);
    }

    private Map<String, Object> clanView(Map<String, Object> row) {
        Map<String, Object> m = new LinkedHashMap<>(row);
        if (row.containsKey("postType")) m.put("authorName", s.nameOf(lng(row, "userId")));
        return m;
    }

    private void tools() {
        s.get("api/knowledge/list", r -> {
            String category = r.str("category");
            List<Object> list = s.store.where("knowledge", k -> category.isEmpty() || category.equals(k.get("category"))).stream()
                .map(k -> Api.map("id", k.get("id"), "title", k.get("title"), "summary", k.get("summary"), "category", k.get("category"),
                    "viewCount", k.get("viewCount"), "createdAt", k.get("createdAt")))
                .collect(Collectors.toList());
            Set<Object> categories = new LinkedHashSet<>();
            for (Map<String, Object> k : s.store.all("knowledge")) categories.add(k.get("category"));
            Map<String, Object> d = Api.page(list);
            d.put("categories", new ArrayList<>(categories));
            return d;
        });
        s.get("api/knowledge/detail", r -> {
            Map<String, Object> k = need("knowledge", r.num("id"), "文章不存在");
            k.put("viewCount", lng(k, "viewCount") + 1);
            return new LinkedHashMap<>(k);
        });

        s.get("api/birthday/list", r -> {
            long me = r.user();
            List<Map<String, Object>> list = s.store.by("birthdays", "userId", me).stream().map(this::birthdayView).collect(Collectors.toList());
            list.sort((a, b) -> Long.compare(a.containsKey("daysLeft") ? lng(a, "daysLeft") : Long.MAX_VALUE,
                b.containsKey("daysLeft") ? lng(b, "daysLeft") : Long.MAX_VALUE));
            return Api.page(list);
        });
        s.post("api/birthday/create", r -> {
            Map<String, Object> b = Api.map("userId", r.user(), "name", "", "birthDate", "", "isLunar", 0L, "relation", "", "remindDays", 3L, "note", "");
            birthdayFields(b, r);
            return Api.map("id", s.store.insert("birthdays", b).get("id"));
        });
        s.post("api/birthday/update", r -> {
            long me = r.user();
            Map<String, Object> b = need("birthdays", r.num("id"), "提醒不存在");
            Api.require(lng(b, "userId") == me, "只能修改自己的提醒");
            Map<String, Object> copy = new LinkedHashMap<>(b);
            birthdayFields(copy, r);
            b.putAll(copy);
            return Api.map("id", b.get("id"));
        });
        s.post("api/birthday/delete", r -> {
            long me = r.user();
            Map<String, Object> b = need("birthdays", r.num("id"), "提醒不存在");
            Api.require(lng(b, "userId") == me, "只能删除自己的提醒");
            s.store.delete("birthdays", lng(b, "id"));
            return null;
        });

        s.get("api/clan/hall/list", r -> clanList(r, "clan_halls", "province", r.str("province")));
        s.get("api/clan/activity/list", r -> clanList(r, "clan_activities", "activityType", r.str("type")));
        s.get("api/clan/assoc/list", r -> clanList(r, "clan_assocs", "scope", r.str("scope")));
        s.get("api/clan/seek/list", r -> clanList(r, "clan_seeks", "postType", r.num("postType") > 0 ? String.valueOf(r.num("postType")) : ""));
        s.get("api/clan/hall/detail", r -> clanView(need("clan_halls", r.num("id"), "信息不存在")));
        s.get("api/clan/activity/detail", r -> clanView(need("clan_activities", r.num("id"), "信息不存在")));
        s.get("api/clan/assoc/detail", r -> clanView(need("clan_assocs", r.num("id"), "信息不存在")));
        s.get("api/clan/seek/detail", r -> clanView(need("clan_seeks", r.num("id"), "信息不存在")));
        s.get("api/clan/seek/mine", r -> {
            long me = r.user();
            return Api.page(newestFirst(s.store.by("clan_seeks", "userId", me)).stream().map(this::clanView).collect(Collectors.toList()));
        });
        s.post("api/clan/seek/add", r -> {
            long me = r.user();
            String title = r.str("title");
            Api.require(!title.isEmpty(), "请填写标题");
            long postType = r.num("postType");
            Api.require(postType >= 1 && postType <= 3, "请选择类型");
            Map<String, Object> row = Api.map("userId", me, "title", title, "postType", postType);
            for (String f : new String[]{"surname", "province", "city", "region", "summary"}) row.put(f, r.str(f));
            return Api.map("id", s.store.insert("clan_seeks", row).get("id"));
        });
        s.post("api/clan/seek/delete", r -> {
            long me = r.user();
            Map<String, Object> row = need("clan_seeks", r.num("id"), "信息不存在");
            Api.require(lng(row, "userId") == me, "只能删除自己发布的信息");
            s.store.delete("clan_seeks", lng(row, "id"));
            return null;
        });
    }

    // ---------------------------------------------------------------- what the service publishes

    private void seed() {
        Object[][] plays = {
            {"归乡", "都市", "在外打拼多年的青年回到故乡，从一本旧家谱里找回了失散的亲人。", "林远、苏晴", "周明", 2024L, "已完结", 0xB58B5E},
            {"宗祠风云", "古装", "百年宗祠重修之际，族中兄弟为续谱之事各执一词。", "陈默、赵雪", "李然", 2023L, "已完结", 0x6B4E3D},
            {"寻根记", "悬疑", "一张泛黄的老照片，牵出一段跨越三代人的往事。", "王川", "孙立", 2025L, "更新中", 0x3D5A6B},
        };
        for (Object[] p : plays) {
            int rgb = (Integer) p[7];
            Map<String, Object> play = s.store.insert("short_plays", Api.map("title", p[0], "category", p[1], "intro", p[2],
                "actorNames", p[3], "director", p[4], "year", p[5], "statusText", p[6], "viewCount", 0L, "shareCount", 0L));
            long id = lng(play, "id");
            play.put("coverUrl", s.saveMedia("short-play-" + id + ".png", png(90, 120, rgb)));
            for (int n = 1; n <= 3; n++) {
                // each episode a shade lighter, so they can be told apart
                int shade = rgb + 0x181818 * (n - 1);
                String video = s.saveMedia("short-play-" + id + "-" + n + ".mp4", Mp4.make(64, 64, 4, 2, shade));
                s.store.insert("sp_episodes", Api.map("playId", id, "episodeNo", (long) n, "title", "第" + n + "集", "videoUrl", video, "viewCount", 0L));
            }
        }

        String[][] articles = {
            {"家谱常识", "什么是家谱", "家谱是记录一个家族世系与事迹的文献，又称族谱、宗谱。它让散居各地的族人知道彼此的来处。"},
            {"修谱实务", "修谱的基本步骤", "修谱一般先成立编委会，再收集资料、核对世系、撰写谱序与凡例，最后审校成册。"},
            {"世系与称谓", "什么是字辈", "字辈是家族为每一代人预先排定的名字用字，同辈人名中用同一个字，便于辨认辈分。"},
            {"数字化修谱", "用手机修家谱", "在手机上建谱后，可以邀请族人一起录入成员、上传照片，并随时续修。"},
        };
        for (String[] a : articles) {
            s.store.insert("knowledge", Api.map("category", a[0], "title", a[1], "content", a[2], "summary", a[2], "viewCount", 0L));
        }

        s.store.insert("clan_halls", Api.map("name", "陈氏宗祠", "surname", "陈", "province", "福建", "city", "泉州", "builtYear", "明代",
            "intro", "陈氏族人祭祖议事之所，历经数次重修。"));
        s.store.insert("clan_halls", Api.map("name", "林氏家庙", "surname", "林", "province", "广东", "city", "潮州", "builtYear", "清代",
            "intro", "林氏宗亲春秋二祭之地。"));
        s.store.insert("clan_activities", Api.map("title", "陈氏宗亲恳亲会", "surname", "陈", "activityType", "恳亲会",
            "startTime", "2025-10-01 09:00", "venue", "泉州陈氏宗祠", "organizer", "陈氏宗亲会", "intro", "各地宗亲欢聚，共叙亲情。"));
        s.store.insert("clan_activities", Api.map("title", "林氏秋祭", "surname", "林", "activityType", "祭祖",
            "startTime", "2025-11-15 08:30", "venue", "潮州林氏家庙", "organizer", "林氏宗亲会", "intro", "秋祭先祖，缅怀祖德。"));
        s.store.insert("clan_assocs", Api.map("name", "陈氏宗亲会", "surname", "陈", "scope", "省级", "province", "福建", "city", "福州",
            "foundedYear", "1990", "intro", "联络宗亲、续修族谱。"));
        s.store.insert("clan_assocs", Api.map("name", "林氏宗亲联谊会", "surname", "林", "scope", "市级", "province", "广东", "city", "潮州",
            "foundedYear", "2005", "intro", "敦宗睦族，互助共济。"));
    }

    /** A PNG of one colour. */
    private static byte[] png(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * A tiny H.264 (Baseline) video in an MP4 file: frames of one colour, each an IDR picture made
     * of uncompressed (I_PCM) macroblocks, so no encoder is needed.
     */
    static final class Mp4 {
        private Mp4() { }

        /** Writes bits: fixed-width, Exp-Golomb (ue / se), RBSP trailing bits. */
        private static final class Bits {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            int cur;
            int n;

            void bit(int b) {
                cur = (cur << 1) | (b & 1);
                if (++n == 8) { out.write(cur); cur = 0; n = 0; }
            }

            void u(int len, int v) { for (int i = len - 1; i >= 0; i--) bit(v >> i); }

            void ue(int v) {
                int x = v + 1, len = 32 - Integer.numberOfLeadingZeros(x);
                u(len - 1, 0);
                u(len, x);
            }

            void se(int v) { ue(v <= 0 ? -2 * v : 2 * v - 1); }

            void align() { while (n != 0) bit(0); }

            byte[] rbsp() { bit(1); align(); return out.toByteArray(); }
        }

        /** A NAL unit: its header byte, then the payload with emulation-prevention bytes. */
        private static byte[] nal(int header, byte[] rbsp) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(header);
            int zeros = 0;
            for (byte x : rbsp) {
                int b = x & 0xFF;
                if (zeros >= 2 && b <= 3) { o.write(3); zeros = 0; }
                o.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return o.toByteArray();
        }

        /** width and height multiples of 16; rgb the colour. */
        static byte[] make(int w, int h, int frames, int fps, int rgb) {
            int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
            int y = clamp(16 + (66 * r + 129 * g + 25 * b + 128) / 256);
            int cb = clamp(128 + (-38 * r - 74 * g + 112 * b + 128) / 256);
            int cr = clamp(128 + (112 * r - 94 * g - 18 * b + 128) / 256);

            Bits sps = new Bits();
            sps.u(8, 66); sps.u(8, 0xC0); sps.u(8, 30); // Baseline, constraint set 0 and 1, level 3.0
            sps.ue(0); sps.ue(0); sps.ue(2); sps.ue(1); sps.u(1, 0); // id, log2 max frame num - 4, POC type 2, 1 ref
            sps.ue(w / 16 - 1); sps.ue(h / 16 - 1);
            sps.u(1, 1); sps.u(1, 1); sps.u(1, 0); sps.u(1, 0); // frames only, direct 8x8, no crop, no VUI
            byte[] spsNal = nal(0x67, sps.rbsp());
            Bits pps = new Bits();
            pps.ue(0); pps.ue(0); pps.u(1, 0); pps.u(1, 0); pps.ue(0); pps.ue(0); pps.ue(0); pps.u(1, 0); pps.u(2, 0);
            pps.se(0); pps.se(0); pps.se(0); pps.u(1, 0); pps.u(1, 0); pps.u(1, 0);
            byte[] ppsNal = nal(0x68, pps.rbsp());

            ByteArrayOutputStream mdat = new ByteArrayOutputStream();
            int[] sizes = new int[frames];
            for (int f = 0; f < frames; f++) {
                Bits sl = new Bits();
                // first MB 0, I slice, PPS 0, frame_num 0, idr_pic_id alternating, marking flags, qp delta 0
                sl.ue(0); sl.ue(7); sl.ue(0); sl.u(4, 0); sl.ue(f % 2); sl.u(1, 0); sl.u(1, 0); sl.se(0);
                for (int mb = 0; mb < (w / 16) * (h / 16); mb++) {
                    sl.ue(25); // I_PCM
                    sl.align();
                    for (int i = 0; i < 256; i++) sl.u(8, y);
                    for (int i = 0; i < 64; i++) sl.u(8, cb);
                    for (int i = 0; i < 64; i++) sl.u(8, cr);
                }
                byte[] slice = nal(0x65, sl.rbsp());
                mdat.writeBytes(ints(slice.length));
                mdat.writeBytes(slice);
                sizes[f] = slice.length + 4;
            }

            int scale = 1000, delta = scale / fps, dur = delta * frames;
            int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
            byte[] ftyp = box("ftyp", ascii("isom"), ints(512), ascii("isomiso2avc1mp41"));
            byte[] avcC = box("avcC", bytes(1, 66, 0xC0, 30, 0xFF, 0xE1), shorts(spsNal.length), spsNal, bytes(1), shorts(ppsNal.length), ppsNal);
            byte[] avc1 = box("avc1", new byte[6], shorts(1, 0, 0), ints(0, 0, 0), shorts(w, h), ints(0x480000, 0x480000, 0),
                shorts(1), new byte[32], shorts(0x18, -1), avcC);
            byte[] moov = null;
            int offset = 0;
            for (int pass = 0; pass < 2; pass++) {
                byte[] stbl = box("stbl", full("stsd", 0, ints(1), avc1), full("stts", 0, ints(1, frames, delta)),
                    full("stsc", 0, ints(1, 1, frames, 1)), full("stsz", 0, ints(0, frames), ints(sizes)), full("stco", 0, ints(1, offset)));
                byte[] minf = box("minf", full("vmhd", 1, shorts(0, 0, 0, 0)), box("dinf", full("dref", 0, ints(1), full("url ", 1))), stbl);
                byte[] mdia = box("mdia", full("mdhd", 0, ints(0, 0, scale, dur), shorts(0x55C4, 0)),
                    full("hdlr", 0, ints(0), ascii("vide"), ints(0, 0, 0), ascii("VideoHandler\0")), minf);
                byte[] tkhd = full("tkhd", 3, ints(0, 0, 1, 0, dur, 0, 0), shorts(0, 0, 0, 0), ints(matrix), ints(w << 16, h << 16));
                byte[] mvhd = full("mvhd", 0, ints(0, 0, scale, dur, 0x10000), shorts(0x100, 0), ints(0, 0), ints(matrix), ints(0, 0, 0, 0, 0, 0), ints(2));
                moov = box("moov", mvhd, box("trak", tkhd, mdia));
                offset = ftyp.length + moov.length + 8;
            }
            return cat(ftyp, moov, box("mdat", mdat.toByteArray()));
        }

        private static int clamp(int v) { return Math.max(1, Math.min(254, v)); }

        private static byte[] ascii(String t) { return t.getBytes(StandardCharsets.US_ASCII); }

        private static byte[] cat(byte[]... parts) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (byte[] p : parts) o.writeBytes(p);
            return o.toByteArray();
        }

        private static byte[] ints(int... v) {
            ByteBuffer b = ByteBuffer.allocate(4 * v.length);
            for (int x : v) b.putInt(x);
            return b.array();
        }

        private static byte[] shorts(int... v) {
            ByteBuffer b = ByteBuffer.allocate(2 * v.length);
            for (int x : v) b.putShort((short) x);
            return b.array();
        }

        private static byte[] bytes(int... v) {
            byte[] b = new byte[v.length];
            for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
            return b;
        }

        private static byte[] box(String type, byte[]... parts) {
            byte[] body = cat(parts);
            return cat(ints(8 + body.length), ascii(type), body);
        }

        /** A full box (version 0) with its flags. */
        private static byte[] full(String type, int flags, byte[]... parts) {
            return box(type, ints(flags), cat(parts));
        }
    }
}
