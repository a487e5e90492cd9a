// Stand-in backend (not the real service): the home area — search, founding ancestors and their
// figures, heroes' memorials, master books (师承谱) with their members, claims, committee, news,
// sections and view requests, and the ai* calls.
//
// The ai* answers are a plain stand-in: no served package writes text here, so each answer is a
// short template filled with the names, dates, places and counts it was given or finds in the
// store. They are enough for the app's flows (save, typewriter display, parsing a member) to run;
// they are not written text.
//
// Tables this module owns:
//   ancestors {surname, ancestorName, title, avatar, intro, source, rank, population, banner 0|1,
//              viewCount}       — an editorial catalogue: the app has no call that adds one, so
//                                  the stand-in publishes a small placeholder one at start (seed).
//   heroes {category 1..4, name, memorialDate, avatar, intro, viewCount} — editorial, likewise.
// At start it also publishes two home banners and two notices into the content tables that
// AccountApi serves (banners {imageUrl, linkUrl}, notices {title, content, createTime}): the app
// has no call that adds them either. All of it is placeholder content, not written text.
//   ancestorFigures {surname, name, avatar, intro, sortOrder, userId} — the app's add dialog has no
//                                  caller, so the stand-in publishes two for 王 at start.
//   offerings {kind ancestor|figure|hero, targetId, userId, action bow|flower, flowerType, ts}
//   homeComments {kind, targetId, userId, parentId, replyUserId, replyUserName, content, ts}
//   homeCommentLikes {commentId, userId}
//   masters {userId (owner), name, coverUrl, industry, branch, region, intro, firstPersonName,
//            isSelf, generation, gender, visibility 1 public | 3 private, preface, postscript,
//            viewCount, createTime, updateTime}
//   masterMembers, masterSections, masterNews, masterCommittee (status 0 invited, 1 active,
//   2 declined), masterClaims (status 0 pending, 1 accepted, 2 refused), masterViewApplies
//   (status 1 pending, 3 refused, 4 approved; an approval past expireTs reads as 2 expired),
//   masterFollows, masterIntroLikes.
// Tables of the family module it reads (and aiSaveContent writes): families {userId, surname,
// name, hallName, region, branch, visibility, surnameOrigin, fanli, postscript, familyRule},
// familyPhotos {familyId, category 4 ancestor, name, url, description}, members
// {familyId, name, gender, generation, birthDate, deathDate, isAlive, region, fatherId, intro},
// committee {familyId, userId, status 1 active}.
package standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers the home area's HTTP routes on the server and answers them from the shared store,
 * after first inserting a fixed set of placeholder rows through seed(), which register() calls
 * before any route is added. Read routes identify the caller with userOrGuest() while changing
 * routes require user(). Bow, flower and comment counts are computed at read time from the
 * offerings and homeComments rows, while viewCount is a stored field that each detail route
 * increments. A master book can be edited by its owner or any active committee member, and a
 * private one can be read by those users or by anyone whose latest view request is approved and
 * not yet expired. Claims, view requests and committee invitations each move through a status
 * field, and every step sends a notification through the server.
 */
final class HomeApi {
    private static final String[] ROLE_TEXT = {"", "发起人", "会长", "副会长", "成员"};
    private static final String[] SECTION_KINDS = {"preface", "generation", "celebrity", "patriarch"};

    private final StandInServer s;
    private final Store db;

    HomeApi(StandInServer s) { this.s = s; this.db = s.store; }

    void register() {
        seed();
        search();
        ancestors();
        figures();
        heroes();
        masters();
        masterBook();
        masterMembers();
        masterCommittee();
        masterViewApplies();
        ai();
    }

    // ===================== shared helpers =====================

    private static String str(Map<String, Object> row, String key) {
        Object v = row == null ? null : row.get(key);
        if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return v == null ? "" : v.toString();
    }

    private static long num(Map<String, Object> row, String key) { return row == null ? 0L : Api.toLong(row.get(key)); }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        return v != null && (v.toString().equalsIgnoreCase("true") || v.toString().equals("1"));
    }

    private static boolean contains(Map<String, Object> row, String kw, String... keys) {
        for (String k : keys) if (str(row, k).toLowerCase().contains(kw.toLowerCase())) return true;
        return false;
    }

    private static String timeOf(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(ms));
    }

    private static long msOf(String time) {
        try { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime(); } catch (ParseException e) { return 0L; }
    }

    /** "刚刚", "5分钟前", "3小时前", "2天前", else the date. */
    private static String ago(long ms) {
        long min = Math.max(0, System.currentTimeMillis() - ms) / 60_000L;
        if (min < 1) return "刚刚";
        if (min < 60) return min + "分钟前";
        if (min < 60 * 24) return (min / 60) + "小时前";
        if (min < 60 * 24 * 30) return (min / (60 * 24)) + "天前";
        return timeOf(ms).substring(0, 10);
    }

    private static boolean today(long ms) {
        return timeOf(ms).substring(0, 10).equals(Api.now().substring(0, 10));
    }

    private Map<String, Object> userRow(long uid) {
        Map<String, Object> u = db.get("users", uid);
        return u == null ? new LinkedHashMap<>() : u;
    }

    private static int level(Map<String, Object> u) {
        int lv = (int) num(u, "level");
        return lv <= 0 ? 1 : lv;
    }

    private static void sortById(List<Map<String, Object>> rows, boolean newestFirst) {
        Comparator<Map<String, Object>> c = Comparator.comparingLong(r -> num(r, "id"));
        rows.sort(newestFirst ? c.reversed() : c);
    }

    // ----- comments (ancestors, figures, heroes, master intro, master news) -----

    private Map<String, Object> commentOut(Map<String, Object> c, long viewer, boolean moderator) {
        long uid = num(c, "userId");
        Map<String, Object> u = userRow(uid);
        long id = num(c, "id");
        long ts = num(c, "ts");
        return Api.map("id", id, "userId", uid, "parentId", num(c, "parentId"),
            "replyUserId", num(c, "replyUserId"), "replyUserName", str(c, "replyUserName"),
            "replyToUserId", num(c, "replyUserId"), "replyToName", str(c, "replyUserName"),
            "content", str(c, "content"), "createdAt", str(c, "createdAt"), "shortTime", ago(ts),
            "likeCount", db.by("homeCommentLikes", "commentId", id).size(),
            "liked", viewer > 0 && !db.where("homeCommentLikes", l -> num(l, "commentId") == id && num(l, "userId") == viewer).isEmpty(),
            "authorName", s.nameOf(uid), "authorAvatar", str(u, "avatar"), "authorLevel", level(u),
            "authorSurname", str(u, "surname"), "isMine", viewer > 0 && uid == viewer,
            "canDelete", viewer > 0 && (uid == viewer || moderator), "targetId", num(c, "targetId"));
    }

    private List<Map<String, Object>> commentRows(String kind, long targetId) {
        return db.where("homeComments", c -> kind.equals(c.get("kind")) && num(c, "targetId") == targetId);
    }

    /** Top-level comments, newest first, each with its replies nested under "replies". */
    private List<Map<String, Object>> commentTree(String kind, long targetId, long viewer, boolean moderator) {
        List<Map<String, Object>> rows = commentRows(kind, targetId);
        sortById(rows, false);
        Map<Long, Map<String, Object>> out = new LinkedHashMap<>();
        for (Map<String, Object> c : rows) {
            Map<String, Object> m = commentOut(c, viewer, moderator);
            m.put("replies", new ArrayList<Map<String, Object>>());
            out.put(num(c, "id"), m);
        }
        List<Map<String, Object>> top = new ArrayList<>();
        for (Map<String, Object> m : out.values()) {
            Map<String, Object> parent = out.get(Api.toLong(m.get("parentId")));
            if (parent != null) Api.<List<Map<String, Object>>>cast(parent.get("replies")).add(m);
            else top.add(m);
        }
        sortById(top, true);
        return top;
    }

    private Map<String, Object> commentPage(String kind, long targetId, long viewer, boolean moderator) {
        Map<String, Object> p = Api.page(commentTree(kind, targetId, viewer, moderator));
        p.put("total", commentRows(kind, targetId).size());
        return p;
    }

    private Map<String, Object> addComment(String kind, long targetId, Api.Req r, String replyIdKey, String replyNameKey) {
        long me = r.user();
        String content = r.str("content");
        Api.require(!content.isEmpty(), "请输入评论内容");
        long parentId = r.num("parentId");
        if (parentId > 0) {
            Map<String, Object> parent = db.get("homeComments", parentId);
            Api.require(parent != null && kind.equals(parent.get("kind")) && num(parent, "targetId") == targetId, "回复的评论不存在");
        }
        Map<String, Object> c = db.insert("homeComments", Api.map("kind", kind, "targetId", targetId, "userId", me,
            "parentId", parentId, "replyUserId", r.num(replyIdKey), "replyUserName", r.str(replyNameKey),
            "content", content, "ts", System.currentTimeMillis()));
        return commentOut(c, me, false);
    }

    private Map<String, Object> comment(String kind, long commentId) {
        Map<String, Object> c = db.get("homeComments", commentId);
        if (c == null || !kind.equals(c.get("kind"))) throw new Api.Fail(404, "评论不存在");
        return c;
    }

    /** Deletes a comment with every reply under it. */
    private void deleteComment(Map<String, Object> c, long me, boolean moderator) {
        if (num(c, "userId") != me && !moderator) throw new Api.Fail(403, "只能删除自己的评论");
        List<Long> ids = new ArrayList<>();
        ids.add(num(c, "id"));
        for (int i = 0; i < ids.size(); i++) {
            long id = ids.get(i);
            for (Map<String, Object> child : db.by("homeComments", "parentId", id)) ids.add(num(child, "id"));
        }
        for (long id : ids) {
            db.delete("homeComments", id);
            db.deleteWhere("homeCommentLikes", l -> num(l, "commentId") == id);
        }
    }

    private Object likeComment(Map<String, Object> c, long me) {
        long id = num(c, "id");
        boolean had = db.deleteWhere("homeCommentLikes", l -> num(l, "commentId") == id && num(l, "userId") == me) > 0;
        if (!had) db.insert("homeCommentLikes", Api.map("commentId", id, "userId", me));
        return Api.map("liked", !had, "likeCount", db.by("homeCommentLikes", "commentId", id).size());
    }

    // ----- bows and flowers -----

    private List<Map<String, Object>> offerings(String kind, long targetId) {
        List<Map<String, Object>> rows = db.where("offerings", o -> kind.equals(o.get("kind")) && num(o, "targetId") == targetId);
        sortById(rows, true);
        return rows;
    }

    private boolean bowedToday(String kind, long targetId, long uid) {
        if (uid <= 0) return false;
        for (Map<String, Object> o : offerings(kind, targetId)) {
            if (num(o, "userId") == uid && "bow".equals(o.get("action")) && today(num(o, "ts"))) return true;
        }
        return false;
    }

    private Object bow(String kind, long targetId, long me) {
        Api.require(!bowedToday(kind, targetId, me), "今日已鞠躬");
        db.insert("offerings", Api.map("kind", kind, "targetId", targetId, "userId", me, "action", "bow",
            "flowerType", 0, "ts", System.currentTimeMillis()));
        return Api.map("bowCount", count(kind, targetId, "bow"), "bowDone", true);
    }

    private Object flower(String kind, long targetId, long me, long flowerType) {
        Api.require(flowerType >= 1 && flowerType <= 3, "请选择要献的花");
        db.insert("offerings", Api.map("kind", kind, "targetId", targetId, "userId", me, "action", "flower",
            "flowerType", flowerType, "ts", System.currentTimeMillis()));
        return Api.map("flowerCount", count(kind, targetId, "flower"));
    }

    private int count(String kind, long targetId, String action) {
        int n = 0;
        for (Map<String, Object> o : offerings(kind, targetId)) if (action.equals(o.get("action"))) n++;
        return n;
    }

    /** The latest bows and flowers: the danmaku rows the detail screens read (data is the list). */
    private List<Map<String, Object>> recent(String kind, long targetId, long limit) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> o : offerings(kind, targetId)) {
            if (limit > 0 && out.size() >= limit) break;
            long uid = num(o, "userId");
            Map<String, Object> u = userRow(uid);
            out.add(Api.map("userId", uid, "realName", str(u, "realName"), "nickName", s.nameOf(uid),
                "avatar", str(u, "avatar"), "surname", str(u, "surname"), "level", level(u),
                "action", o.get("action"), "flowerType", num(o, "flowerType"), "timeText", ago(num(o, "ts")),
                "createdAt", str(o, "createdAt")));
        }
        return out;
    }

    /** A catalogue row with its counts and whether the viewer bowed today. */
    private Map<String, Object> withCounts(String kind, Map<String, Object> row, long viewer) {
        Map<String, Object> m = new LinkedHashMap<>(row);
        long id = num(row, "id");
        m.put("viewCount", num(row, "viewCount"));
        m.put("bowCount", count(kind, id, "bow"));
        m.put("flowerCount", count(kind, id, "flower"));
        m.put("commentCount", commentRows(kind, id).size());
        m.put("bowDone", bowedToday(kind, id, viewer));
        return m;
    }

    private Map<String, Object> row(String table, long id, String missing) {
        Map<String, Object> m = db.get(table, id);
        if (m == null) throw new Api.Fail(404, missing);
        return m;
    }

    // ===================== what the service publishes (placeholders) =====================

    private void seed() {
        int[] colors = {0xB58B5E, 0x6B4E3D, 0x3D5A6B};
        for (int i = 0; i < 2; i++) {
            db.insert("banners", Api.map("imageUrl", s.saveMedia("home-banner-" + (i + 1) + ".png", png(300, 100, colors[i])),
                "linkUrl", "", "sortOrder", i));
        }
        db.insert("notices", Api.map("title", "示例公告一", "content", "这是一条示例公告。", "createTime", Api.now()));
        db.insert("notices", Api.map("title", "示例公告二", "content", "这是另一条示例公告。", "createTime", Api.now()));
        String[][] ancestors = {{"王", "王氏始祖"}, {"李", "李氏始祖"}, {"张", "张氏始祖"}};
        for (int i = 0; i < ancestors.length; i++) {
            Map<String, Object> a = db.insert("ancestors", Api.map("surname", ancestors[i][0], "ancestorName", ancestors[i][1],
                "title", "得姓始祖", "intro", ancestors[i][1] + "（示例条目）。", "source", "示例", "rank", i + 1,
                "population", "", "banner", i < 2 ? 1 : 0, "viewCount", 0));
            a.put("avatar", s.saveMedia("ancestor-" + a.get("id") + ".png", png(60, 60, colors[i])));
        }
        for (int i = 1; i <= 2; i++) {
            Map<String, Object> f = db.insert("ancestorFigures", Api.map("surname", "王", "name", "示例先祖" + (i == 1 ? "一" : "二"),
                "intro", "王氏先祖（示例条目）。", "sortOrder", i, "userId", 0L, "viewCount", 0));
            f.put("avatar", s.saveMedia("figure-" + f.get("id") + ".png", png(60, 60, colors[i])));
        }
        String[] heroes = {"示例英烈一", "示例英烈二", "示例英烈三"};
        for (int i = 0; i < heroes.length; i++) {
            Map<String, Object> h = db.insert("heroes", Api.map("category", i == 2 ? 1 : 2, "name", heroes[i],
                "memorialDate", "04-05", "intro", heroes[i] + "（示例条目）。", "viewCount", 0));
            h.put("avatar", s.saveMedia("hero-" + h.get("id") + ".png", png(60, 60, colors[i])));
        }
    }

    private static byte[] png(int w, int h, int rgb) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ===================== search =====================

    private void search() {
        s.get("api/family/search", r -> {
            String kw = r.str("keyword");
            Api.require(!kw.isEmpty(), "请输入关键词");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> f : db.all("families")) {
                String hit = "";
                if (!contains(f, kw, "name", "surname", "hallName", "region")) {
                    if (contains(f, kw, "branch")) hit = "支系：" + str(f, "branch");
                    else {
                        for (Map<String, Object> m : db.by("members", "familyId", f.get("id"))) {
                            if (contains(m, kw, "name")) { hit = "成员：" + str(m, "name"); break; }
                        }
                        if (hit.isEmpty()) continue;
                    }
                }
                out.add(Api.map("id", f.get("id"), "name", str(f, "name"), "surname", str(f, "surname"),
                    "hallName", str(f, "hallName"), "region", str(f, "region"), "hit", hit));
            }
            return Api.page(out);
        });
    }

    // ===================== founding ancestors =====================

    private void ancestors() {
        s.get("api/ancestor/banners", r -> {
            long viewer = r.userOrGuest();
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> a : db.all("ancestors")) if (num(a, "banner") == 1) out.add(withCounts("ancestor", a, viewer));
            return Api.page(out);
        });
        s.get("api/ancestor/list", r -> {
            long lastId = r.num("lastId");
            long size = r.has("size") ? Math.max(1, r.num("size")) : 40;
            long viewer = r.userOrGuest();
            List<Map<String, Object>> rows = db.where("ancestors", a -> num(a, "id") > lastId);
            sortById(rows, false);
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> a : rows) {
                if (out.size() >= size) break;
                out.add(withCounts("ancestor", a, viewer));
            }
            Map<String, Object> p = Api.page(out);
            p.put("hasMore", rows.size() > out.size());
            p.put("nextLastId", out.isEmpty() ? lastId : num(out.get(out.size() - 1), "id"));
            return p;
        });
        s.get("api/ancestor/search", r -> {
            String kw = r.str("keyword");
            Api.require(!kw.isEmpty(), "请输入关键词");
            long viewer = r.userOrGuest();
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> a : db.all("ancestors")) {
                if (contains(a, kw, "surname", "ancestorName", "title")) out.add(withCounts("ancestor", a, viewer));
            }
            return Api.page(out);
        });
        s.get("api/ancestor/detail", r -> {
            Map<String, Object> a = row("ancestors", r.num("id"), "始祖不存在");
            a.put("viewCount", num(a, "viewCount") + 1);
            Map<String, Object> m = withCounts("ancestor", a, r.userOrGuest());
            List<Map<String, Object>> figures = new ArrayList<>();
            for (Map<String, Object> f : figuresOf(str(a, "surname"))) {
                figures.add(Api.map("id", f.get("id"), "name", str(f, "name"), "avatar", str(f, "avatar"), "intro", str(f, "intro")));
            }
            m.put("figures", figures);
            return m;
        });
        s.post("api/ancestor/bow", r -> bow("ancestor", num(row("ancestors", r.num("ancestorId"), "始祖不存在"), "id"), r.user()));
        s.post("api/ancestor/flower", r -> flower("ancestor", num(row("ancestors", r.num("ancestorId"), "始祖不存在"), "id"), r.user(), r.num("flowerType")));
        s.get("api/ancestor/flowers", r -> recent("ancestor", r.num("ancestorId"), r.has("limit") ? r.num("limit") : 6));
        s.get("api/ancestor/comment/list", r -> commentPage("ancestor", r.num("ancestorId"), r.userOrGuest(), false));
        s.post("api/ancestor/comment/add", r -> {
            long id = num(row("ancestors", r.num("ancestorId"), "始祖不存在"), "id");
            return addComment("ancestor", id, r, "replyUserId", "replyUserName");
        });
        s.post("api/ancestor/comment/delete", r -> {
            long me = r.user();
            deleteComment(comment("ancestor", r.num("commentId")), me, false);
            return null;
        });
        s.post("api/ancestor/comment/like", r -> likeComment(comment("ancestor", r.num("commentId")), r.user()));
        // ancestor photos (category 4) of the families of a surname that the viewer may see
        s.get("api/photo/ancestorsBySurname", r -> {
            String surname = r.str("surname");
            long viewer = r.userOrGuest();
            String mySurname = str(db.get("users", viewer), "surname");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> f : db.by("families", "surname", surname)) {
                long vis = num(f, "visibility");
                if (!(vis <= 1 || vis == 2 && surname.equals(mySurname) || familyEditor(f, viewer))) continue;
                for (Map<String, Object> p : db.where("familyPhotos", p -> num(p, "familyId") == num(f, "id") && num(p, "category") == 4)) {
                    out.add(Api.map("id", p.get("id"), "name", str(p, "name"), "intro", str(p, "description"), "avatar", str(p, "url"),
                        "coverUrl", str(p, "url"), "familyId", f.get("id"), "familyName", str(f, "name")));
                }
            }
            return Api.page(out);
        });
    }

    private List<Map<String, Object>> figuresOf(String surname) {
        List<Map<String, Object>> rows = db.by("ancestorFigures", "surname", surname);
        rows.sort(Comparator.comparingLong((Map<String, Object> f) -> num(f, "sortOrder")).thenComparingLong(f -> num(f, "id")));
        return rows;
    }

    private void figures() {
        s.post("api/ancestorFigure/create", r -> {
            long me = r.user();
            String surname = r.str("surname");
            String name = r.str("name");
            Api.require(!surname.isEmpty(), "缺少姓氏");
            Api.require(!name.isEmpty(), "请填写姓名");
            Map<String, Object> f = db.insert("ancestorFigures", Api.map("surname", surname, "name", name,
                "avatar", r.str("avatar"), "intro", r.str("intro"), "sortOrder", r.num("sortOrder"), "userId", me, "viewCount", 0));
            return Api.map("id", f.get("id"));
        });
        s.get("api/ancestorFigure/list", r -> {
            long viewer = r.userOrGuest();
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> f : figuresOf(r.str("surname"))) out.add(withCounts("figure", f, viewer));
            return Api.page(out);
        });
        s.get("api/ancestorFigure/detail", r -> {
            Map<String, Object> f = row("ancestorFigures", r.num("id"), "人物不存在");
            f.put("viewCount", num(f, "viewCount") + 1);
            return withCounts("figure", f, r.userOrGuest());
        });
        s.post("api/ancestorFigure/bow", r -> bow("figure", num(row("ancestorFigures", r.num("figureId"), "人物不存在"), "id"), r.user()));
        s.post("api/ancestorFigure/flower", r -> flower("figure", num(row("ancestorFigures", r.num("figureId"), "人物不存在"), "id"), r.user(), r.num("flowerType")));
        s.get("api/ancestorFigure/figureFlowers", r -> recent("figure", r.num("figureId"), r.has("limit") ? r.num("limit") : 6));
        s.get("api/ancestorFigure/comment/list", r -> commentPage("figure", r.num("figureId"), r.userOrGuest(), false));
        s.post("api/ancestorFigure/comment/add", r -> {
            long id = num(row("ancestorFigures", r.num("figureId"), "人物不存在"), "id");
            return addComment("figure", id, r, "replyUserId", "replyUserName");
        });
        s.post("api/ancestorFigure/comment/delete", r -> {
            long me = r.user();
            deleteComment(comment("figure", r.num("commentId")), me, false);
            return null;
        });
        s.post("api/ancestorFigure/comment/like", r -> likeComment(comment("figure", r.num("commentId")), r.user()));
    }

    // ===================== heroes' memorials =====================

    private void heroes() {
        s.get("api/hero/list", r -> {
            long category = r.num("category");
            long lastId = r.num("lastId");
            long size = r.has("size") ? Math.max(1, r.num("size")) : 30;
            long viewer = r.userOrGuest();
            List<Map<String, Object>> rows = db.where("heroes", h -> num(h, "id") > lastId && (category <= 0 || num(h, "category") == category));
            sortById(rows, false);
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> h : rows) {
                if (out.size() >= size) break;
                out.add(withCounts("hero", h, viewer));
            }
            Map<String, Object> p = Api.page(out);
            p.put("hasMore", rows.size() > out.size());
            p.put("nextLastId", out.isEmpty() ? lastId : num(out.get(out.size() - 1), "id"));
            return p;
        });
        s.get("api/hero/search", r -> {
            String kw = r.str("keyword");
            Api.require(!kw.isEmpty(), "请输入关键词");
            long viewer = r.userOrGuest();
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> h : db.all("heroes")) if (contains(h, kw, "name", "intro", "memorialDate")) out.add(withCounts("hero", h, viewer));
            return Api.page(out);
        });
        s.get("api/hero/detail", r -> {
            Map<String, Object> h = row("heroes", r.num("id"), "英烈不存在");
            h.put("viewCount", num(h, "viewCount") + 1);
            return withCounts("hero", h, r.userOrGuest());
        });
        s.post("api/hero/bow", r -> bow("hero", num(row("heroes", r.num("heroId"), "英烈不存在"), "id"), r.user()));
        s.post("api/hero/flower", r -> flower("hero", num(row("heroes", r.num("heroId"), "英烈不存在"), "id"), r.user(), r.num("flowerType")));
        s.get("api/hero/flowers", r -> recent("hero", r.num("heroId"), r.has("limit") ? r.num("limit") : 6));
        s.get("api/hero/comment/list", r -> heroComments(r, 0));
        s.get("api/hero/comment/latest", r -> heroComments(r, 20));
        s.post("api/hero/comment/add", r -> {
            long id = num(row("heroes", r.num("heroId"), "英烈不存在"), "id");
            Map<String, Object> c = addComment("hero", id, r, "replyUserId", "replyUserName");
            c.put("heroId", id);
            return c;
        });
        s.post("api/hero/comment/delete", r -> {
            long me = r.user();
            deleteComment(comment("hero", r.num("commentId")), me, false);
            return null;
        });
        s.post("api/hero/comment/like", r -> likeComment(comment("hero", r.num("commentId")), r.user()));
    }

    /** Hero messages, newest first, flat (each carries heroId); limit 0 means all. */
    private Object heroComments(Api.Req r, int limit) {
        long heroId = r.num("heroId");
        long viewer = r.userOrGuest();
        List<Map<String, Object>> rows = commentRows("hero", heroId);
        sortById(rows, true);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : rows) {
            if (limit > 0 && out.size() >= limit) break;
            Map<String, Object> m = commentOut(c, viewer, false);
            m.put("heroId", heroId);
            out.add(m);
        }
        Map<String, Object> p = Api.page(out);
        p.put("total", rows.size());
        return p;
    }

    // ===================== master books: rights =====================

    private Map<String, Object> master(long id) { return row("masters", id, "师承谱不存在"); }

    /** The user's active committee role in a master book (1 founder .. 4 member), or 0. */
    private int role(long masterId, long uid) {
        if (uid <= 0) return 0;
        int best = 0;
        for (Map<String, Object> c : db.by("masterCommittee", "masterId", masterId)) {
            if (num(c, "userId") == uid && num(c, "status") == 1) {
                int rl = (int) num(c, "role");
                if (best == 0 || rl < best) best = rl;
            }
        }
        return best;
    }

    private boolean editor(Map<String, Object> m, long uid) {
        return uid > 0 && (num(m, "userId") == uid || role(num(m, "id"), uid) > 0);
    }

    private void requireEditor(Map<String, Object> m, long uid) {
        if (!editor(m, uid)) throw new Api.Fail(403, "只有编委会成员才能操作");
    }

    /** The viewer's latest view request for a master book, or null. */
    private Map<String, Object> latestApply(long masterId, long uid) {
        if (uid <= 0) return null;
        List<Map<String, Object>> rows = db.where("masterViewApplies", a -> num(a, "masterId") == masterId && num(a, "userId") == uid);
        sortById(rows, true);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** A request's status as the screens read it: 1 pending, 2 expired, 3 refused, 4 approved. */
    private static int applyStatus(Map<String, Object> a) {
        int st = (int) num(a, "status");
        long exp = num(a, "expireTs");
        if (st == 4 && exp > 0 && exp < System.currentTimeMillis()) return 2;
        return st;
    }

    /** Public books are open to all; a private one to its owner, committee and approved viewers. */
    private boolean canView(Map<String, Object> m, long uid) {
        if (num(m, "visibility") != 3 || editor(m, uid)) return true;
        Map<String, Object> a = latestApply(num(m, "id"), uid);
        return a != null && applyStatus(a) == 4;
    }

    private void requireView(Map<String, Object> m, long uid) {
        if (!canView(m, uid)) throw new Api.Fail(403, "该师承谱未公开，请先申请浏览");
    }

    private void touch(Map<String, Object> m) { m.put("updateTime", Api.now()); }

    private List<Map<String, Object>> membersOf(long masterId) {
        List<Map<String, Object>> rows = db.by("masterMembers", "masterId", masterId);
        rows.sort(Comparator.comparingLong((Map<String, Object> x) -> num(x, "generation"))
            .thenComparingLong(x -> num(x, "sortOrder")).thenComparingLong(x -> num(x, "id")));
        return rows;
    }

    /** Active committee rows; phones only for a viewer who is on the committee. */
    private List<Map<String, Object>> committeeList(long masterId, boolean showPhone) {
        List<Map<String, Object>> rows = db.where("masterCommittee", c -> num(c, "masterId") == masterId && num(c, "status") == 1);
        rows.sort(Comparator.comparingLong((Map<String, Object> c) -> num(c, "role")).thenComparingLong(c -> num(c, "id")));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : rows) {
            long uid = num(c, "userId");
            Map<String, Object> u = userRow(uid);
            int rl = (int) num(c, "role");
            out.add(Api.map("id", c.get("id"), "userId", uid, "name", s.nameOf(uid), "avatar", str(u, "avatar"),
                "phone", showPhone ? str(u, "phone") : "", "role", rl, "roleText", ROLE_TEXT[Math.max(1, Math.min(4, rl))],
                "joinedAt", str(c, "joinedAt"), "gender", num(u, "gender"), "age", num(u, "age"),
                "region", str(u, "region"), "level", level(u), "surname", str(u, "surname")));
        }
        return out;
    }

    /** A master book as every screen reads it (flat), with counts and the viewer's flags. */
    private Map<String, Object> masterOut(Map<String, Object> m, long viewer) {
        long id = num(m, "id");
        Map<String, Object> out = new LinkedHashMap<>(m);
        out.put("familyCode", String.format("SC%06d", id));
        out.put("visibility", num(m, "visibility") == 3 ? 3 : 1);
        List<Map<String, Object>> members = membersOf(id);
        int male = 0, female = 0, active = 0;
        for (Map<String, Object> x : members) {
            if (num(x, "gender") == 2) female++; else male++;
            if (num(x, "claimedUserId") > 0) active++;
        }
        out.put("memberCount", members.size());
        out.put("maleCount", male);
        out.put("femaleCount", female);
        out.put("activeCount", active);
        out.put("viewCount", num(m, "viewCount"));
        out.put("likeCount", db.by("masterIntroLikes", "masterId", id).size());
        out.put("commentCount", commentRows("masterIntro", id).size());
        out.put("liked", viewer > 0 && !db.where("masterIntroLikes", l -> num(l, "masterId") == id && num(l, "userId") == viewer).isEmpty());
        out.put("isOwner", viewer > 0 && num(m, "userId") == viewer);
        out.put("isCommittee", role(id, viewer) > 0);
        out.put("isFollowing", viewer > 0 && !db.where("masterFollows", f -> num(f, "masterId") == id && num(f, "userId") == viewer).isEmpty());
        out.put("committeeList", committeeList(id, role(id, viewer) > 0));
        return out;
    }

    // ===================== master books: list, detail, save =====================

    private void masters() {
        s.get("api/master/list", r -> {
            long viewer = r.userOrGuest();
            List<Map<String, Object>> all = db.all("masters");
            all.sort(Comparator.comparing((Map<String, Object> m) -> str(m, "updateTime")).thenComparingLong(m -> num(m, "id")).reversed());
            if (!bool(r.raw("mineOnly"))) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> m : all) list.add(masterOut(m, viewer));
                return Api.page(list);
            }
            List<Map<String, Object>> created = new ArrayList<>(), committee = new ArrayList<>(), claimed = new ArrayList<>();
            for (Map<String, Object> m : all) {
                long id = num(m, "id");
                if (viewer <= 0) break;
                if (num(m, "userId") == viewer) created.add(masterOut(m, viewer));
                else if (role(id, viewer) > 0) committee.add(masterOut(m, viewer));
                else if (!db.where("masterMembers", x -> num(x, "masterId") == id && num(x, "claimedUserId") == viewer).isEmpty()) claimed.add(masterOut(m, viewer));
            }
            return Api.map("created", created, "committee", committee, "claimed", claimed);
        });
        s.get("api/master/search", r -> {
            String kw = r.str("keyword");
            Api.require(!kw.isEmpty(), "请输入关键词");
            long viewer = r.userOrGuest();
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> m : db.all("masters")) {
                Map<String, Object> o = masterOut(m, viewer);
                String hit = "";
                if (!contains(o, kw, "name", "industry", "branch", "region")) {
                    if (contains(o, kw, "familyCode")) hit = "谱号：" + str(o, "familyCode");
                    else if (contains(o, kw, "firstPersonName")) hit = "入谱第一人：" + str(o, "firstPersonName");
                    else if (canView(m, viewer)) {
                        for (Map<String, Object> x : membersOf(num(m, "id"))) {
                            if (contains(x, kw, "name", "artName")) { hit = "成员：" + str(x, "name"); break; }
                        }
                    }
                    if (hit.isEmpty()) continue;
                }
                o.put("hit", hit);
                out.add(o);
            }
            return Api.page(out);
        });
        s.get("api/master/detail", r -> {
            Map<String, Object> m = master(r.num("id"));
            long viewer = r.userOrGuest();
            m.put("viewCount", num(m, "viewCount") + 1);
            Map<String, Object> out = masterOut(m, viewer);
            boolean view = canView(m, viewer);
            out.put("needApply", !view);
            Map<String, Object> a = latestApply(num(m, "id"), viewer);
            out.put("applyStatus", a == null || view && applyStatus(a) == 4 ? Api.map("status", 0)
                : Api.map("status", applyStatus(a), "rejectReason", str(a, "rejectReason"), "expireAt", str(a, "expireAt")));
            List<Map<String, Object>> tree = new ArrayList<>();
            if (view) for (Map<String, Object> x : membersOf(num(m, "id"))) tree.add(memberOut(x, viewer));
            out.put("tree", tree);
            return out;
        });
        s.post("api/master/save", r -> {
            long me = r.user();
            long id = r.num("id");
            String name = r.str("name");
            Api.require(!name.isEmpty(), "请填写师承谱名称");
            Api.require(!r.str("industry").isEmpty(), "请选择行业");
            Api.require(!r.str("firstPersonName").isEmpty(), "请填写入谱第一人");
            Api.require(r.num("generation") > 0, "第几代必须是正整数");
            Map<String, Object> m;
            if (id > 0) {
                m = master(id);
                requireEditor(m, me);
            } else {
                m = db.insert("masters", Api.map("userId", me, "visibility", 1, "viewCount", 0, "preface", "", "postscript", "",
                    "createTime", Api.now()));
                db.insert("masterCommittee", Api.map("masterId", m.get("id"), "userId", me, "role", 1, "status", 1,
                    "invitedBy", me, "joinedAt", Api.now()));
            }
            for (String k : new String[]{"name", "coverUrl", "industry", "branch", "region", "intro", "firstPersonName"}) m.put(k, r.str(k));
            m.put("isSelf", bool(r.raw("isSelf")));
            m.put("generation", r.num("generation"));
            m.put("gender", r.num("gender") == 2 ? 2 : 1);
            if (r.has("visibility")) m.put("visibility", r.num("visibility") == 3 ? 3 : 1);
            touch(m);
            return Api.map("id", m.get("id"));
        });
        s.post("api/master/delete", r -> {
            long me = r.user();
            Map<String, Object> m = master(r.num("id"));
            if (num(m, "userId") != me) throw new Api.Fail(403, "只有创建人才能删除");
            long id = num(m, "id");
            db.delete("masters", id);
            for (String t : new String[]{"masterMembers", "masterSections", "masterNews", "masterCommittee", "masterClaims",
                "masterViewApplies", "masterFollows", "masterIntroLikes"}) {
                db.deleteWhere(t, x -> num(x, "masterId") == id);
            }
            db.deleteWhere("homeComments", c -> "masterIntro".equals(c.get("kind")) && num(c, "targetId") == id);
            return null;
        });
        s.post("api/master/follow", r -> follow(r, true));
        s.post("api/master/unfollow", r -> follow(r, false));
        s.get("api/master/myFollows", r -> {
            long me = r.user();
            List<Map<String, Object>> follows = db.where("masterFollows", f -> num(f, "userId") == me);
            sortById(follows, true);
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> f : follows) {
                Map<String, Object> m = db.get("masters", num(f, "masterId"));
                if (m != null) out.add(masterOut(m, me));
            }
            return Api.page(out);
        });
    }

    private Object follow(Api.Req r, boolean on) {
        long me = r.user();
        long id = num(master(r.num("masterId")), "id");
        db.deleteWhere("masterFollows", f -> num(f, "masterId") == id && num(f, "userId") == me);
        if (on) db.insert("masterFollows", Api.map("masterId", id, "userId", me));
        return Api.map("following", on);
    }

    // ===================== master books: intro, texts, sections, news =====================

    private void masterBook() {
        s.post("api/master/updatePreface", r -> setText(r, "preface", r.str("preface")));
        s.post("api/master/updatePostscript", r -> setText(r, "postscript", r.str("postscript")));
        s.post("api/master/updateSection", r -> {
            String field = r.str("field");
            Api.require(java.util.Arrays.asList("preface", "postscript", "intro", "patriarchText", "patriarchImages",
                "celebritiesText", "celebritiesImages", "generationNames").contains(field), "不支持的字段");
            return setText(r, field, r.str("value"));
        });
        s.post("api/master/intro/update", r -> setText(r, "intro", r.str("intro")));
        s.post("api/master/intro/like", r -> {
            long me = r.user();
            long id = num(master(r.num("masterId")), "id");
            boolean had = db.deleteWhere("masterIntroLikes", l -> num(l, "masterId") == id && num(l, "userId") == me) > 0;
            if (!had) db.insert("masterIntroLikes", Api.map("masterId", id, "userId", me));
            return Api.map("liked", !had, "likeCount", db.by("masterIntroLikes", "masterId", id).size());
        });
        s.get("api/master/intro/comments", r -> {
            Map<String, Object> m = master(r.num("masterId"));
            long viewer = r.userOrGuest();
            return commentPage("masterIntro", num(m, "id"), viewer, editor(m, viewer));
        });
        s.post("api/master/intro/comment/add", r -> addComment("masterIntro", num(master(r.num("masterId")), "id"), r, "replyToUserId", "replyToName"));
        s.post("api/master/intro/comment/delete", r -> {
            long me = r.user();
            Map<String, Object> c = comment("masterIntro", r.num("commentId"));
            deleteComment(c, me, editor(master(num(c, "targetId")), me));
            return null;
        });

        s.get("api/master/section/list", r -> {
            long id = num(master(r.num("masterId")), "id");
            String kind = r.str("kind");
            List<Map<String, Object>> rows = db.where("masterSections", x -> num(x, "masterId") == id && kind.equals(x.get("kind")));
            rows.sort(Comparator.comparingLong((Map<String, Object> x) -> num(x, "sortOrder")).thenComparingLong(x -> num(x, "id")));
            return rows;
        });
        s.post("api/master/section/save", r -> {
            long me = r.user();
            Map<String, Object> m = master(r.num("masterId"));
            requireEditor(m, me);
            String kind = r.str("kind");
            Api.require(java.util.Arrays.asList(SECTION_KINDS).contains(kind), "不支持的板块");
            Api.require(!r.str("name").isEmpty() || !r.str("content").isEmpty(), "内容不能为空");
            String images = r.str("images").isEmpty() ? "[]" : r.str("images");
            long id = r.num("id");
            Map<String, Object> x;
            if (id > 0) {
                x = db.get("masterSections", id);
                Api.require(x != null && num(x, "masterId") == num(m, "id"), "内容不存在");
            } else {
                x = db.insert("masterSections", Api.map("masterId", m.get("id"), "kind", kind, "userId", me, "sortOrder", 0));
            }
            x.put("name", r.str("name"));
            x.put("content", r.str("content"));
            x.put("images", images);
            x.put("author", r.str("author"));
            x.put("prefaceDate", r.str("prefaceDate"));
            x.put("updatedAt", Api.now());
            touch(m);
            return Api.map("id", x.get("id"));
        });
        s.post("api/master/section/delete", r -> {
            long me = r.user();
            Map<String, Object> m = master(r.num("masterId"));
            requireEditor(m, me);
            Map<String, Object> x = db.get("masterSections", r.num("id"));
            Api.require(x != null && num(x, "masterId") == num(m, "id"), "内容不存在");
            db.delete("masterSections", num(x, "id"));
            touch(m);
            return null;
        });

        s.get("api/master/news/list", r -> {
            long id = num(master(r.num("masterId")), "id");
            List<Map<String, Object>> rows = db.by("masterNews", "masterId", id);
            sortById(rows, true);
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> n : rows) out.add(newsOut(n));
            return Api.page(out);
        });
        s.get("api/master/news/detail", r -> {
            Map<String, Object> n = row("masterNews", r.num("newsId"), "动态不存在");
            n.put("viewCount", num(n, "viewCount") + 1);
            return newsOut(n);
        });
        s.post("api/master/news/create", r -> {
            long me = r.user();
            Map<String, Object> m = master(r.num("masterId"));
            requireEditor(m, me);
            Map<String, Object> n = db.insert("masterNews", Api.map("masterId", m.get("id"), "userId", me, "viewCount", 0, "createTime", Api.now()));
            fillNews(n, r);
            touch(m);
            return Api.map("id", n.get("id"));
        });
        s.post("api/master/news/update", r -> {
            long me = r.user();
            Map<String, Object> n = row("masterNews", r.num("newsId"), "动态不存在");
            requireEditor(master(num(n, "masterId")), me);
            fillNews(n, r);
            return Api.map("id", n.get("id"));
        });
        s.post("api/master/news/delete", r -> {
            long me = r.user();
            Map<String, Object> n = row("masterNews", r.num("newsId"), "动态不存在");
            requireEditor(master(num(n, "masterId")), me);
            long id = num(n, "id");
            db.delete("masterNews", id);
            for (Map<String, Object> c : commentRows("masterNews", id)) db.delete("homeComments", num(c, "id"));
            return null;
        });
        s.get("api/master/news/comments", r -> {
            Map<String, Object> n = row("masterNews", r.num("newsId"), "动态不存在");
            long viewer = r.userOrGuest();
            Map<String, Object> m = db.get("masters", num(n, "masterId"));
            return commentPage("masterNews", num(n, "id"), viewer, m != null && editor(m, viewer));
        });
        s.post("api/master/news/comment/add", r -> addComment("masterNews", num(row("masterNews", r.num("newsId"), "动态不存在"), "id"), r, "replyToUserId", "replyToName"));
        s.post("api/master/news/comment/delete", r -> {
            long me = r.user();
            Map<String, Object> c = comment("masterNews", r.num("commentId"));
            Map<String, Object> n = db.get("masterNews", num(c, "targetId"));
            Map<String, Object> m = n == null ? null : db.get("masters", num(n, "masterId"));
            deleteComment(c, me, m != null && editor(m, me));
            return null;
        });
    }

    private Object setText(Api.Req r, String field, String value) {
        long me = r.user();
        Map<String, Object> m = master(r.num("masterId"));
        requireEditor(m, me);
        m.put(field, value);
        touch(m);
        return null;
    }

    private void fillNews(Map<String, Object> n, Api.Req r) {
        String title = r.str("title");
        Api.require(!title.isEmpty(), "请填写标题");
        String content = r.str("content");
        String plain = content.replaceAll("(?s)<[^>]*>", "").replace("&nbsp;", " ").trim();
        n.put("title", title);
        n.put("content", content);
        n.put("summary", plain.length() > 60 ? plain.substring(0, 60) + "…" : plain);
        n.put("coverUrl", r.str("coverUrl"));
        n.put("updateTime", Api.now());
    }

    private Map<String, Object> newsOut(Map<String, Object> n) {
        Map<String, Object> out = new LinkedHashMap<>(n);
        out.put("authorName", s.nameOf(num(n, "userId")));
        out.put("commentCount", commentRows("masterNews", num(n, "id")).size());
        return out;
    }

    // ===================== master books: lineage and claims =====================

    private Map<String, Object> memberOut(Map<String, Object> x, long viewer) {
        Map<String, Object> out = new LinkedHashMap<>(x);
        out.put("isMe", viewer > 0 && num(x, "claimedUserId") == viewer);
        return out;
    }

    private Map<String, Object> masterMember(long id) { return row("masterMembers", id, "成员不存在"); }

    private static final String[] MEMBER_FIELDS = {"name", "artName", "intro", "avatar", "birthDate", "deathDate",
        "region", "education", "company", "position"};

    private void fillMember(Map<String, Object> x, Api.Req r) {
        for (String k : MEMBER_FIELDS) if (r.has(k)) x.put(k, r.str(k));
        if (r.has("gender")) x.put("gender", r.num("gender") == 2 ? 2 : 1);
        if (r.has("isAlive")) x.put("isAlive", r.num("isAlive") == 0 ? 0 : 1);
    }

    private void masterMembers() {
        s.get("api/master/tree", r -> {
            Map<String, Object> m = master(r.num("masterId"));
            long viewer = r.userOrGuest();
            requireView(m, viewer);
            Map<Long, List<Map<String, Object>>> byGen = new java.util.TreeMap<>();
            for (Map<String, Object> x : membersOf(num(m, "id"))) {
                byGen.computeIfAbsent(num(x, "generation"), g -> new ArrayList<>()).add(memberOut(x, viewer));
            }
            List<Map<String, Object>> gens = new ArrayList<>();
            for (Map.Entry<Long, List<Map<String, Object>>> e : byGen.entrySet()) {
                gens.add(Api.map("generation", e.getKey(), "members", e.getValue()));
            }
            return Api.map("generations", gens, "masterName", str(m, "name"));
        });
        s.post("api/master/firstMember", r -> {
            long me = r.user();
            Map<String, Object> m = master(r.num("masterId"));
            requireEditor(m, me);
            String name = r.str("name");
            Api.require(!name.isEmpty(), "请填写姓名");
            Api.require(membersOf(num(m, "id")).isEmpty(), "已有入谱第一人");
            long gen = Math.max(1, r.num("generation"));
            boolean self = bool(r.raw("isSelf"));
            Map<String, Object> x = db.insert("masterMembers", Api.map("masterId", m.get("id"), "name", name,
                "artName", "", "gender", r.num("gender") == 2 ? 2 : 1, "generation", gen, "fatherId", 0L, "sortOrder", 0,
                "isAlive", 1, "claimedUserId", self ? me : 0L, "avatar", ""));
            if (str(m, "firstPersonName").isEmpty()) m.put("firstPersonName", name);
            touch(m);
            return Api.map("id", x.get("id"));
        });
        s.post("api/master/member/create", r -> {
            long me = r.user();
            Map<String, Object> m = master(r.num("masterId"));
            requireEditor(m, me);
            Api.require(!r.str("name").isEmpty(), "请填写姓名");
            long masterId = num(m, "id");
            long fatherId = 0, gen = Math.max(1, r.num("generation")), sortOrder = 0;
            long targetId = r.num("targetMemberId");
            String rel = r.str("relationType");
            if (targetId > 0) {
                Map<String, Object> t = masterMember(targetId);
                Api.require(num(t, "masterId") == masterId, "成员不存在");
                if (rel.startsWith("disciple") || rel.equals("son") || rel.equals("daughter")) {
                    fatherId = targetId;
                    gen = num(t, "generation") + 1;
                    for (Map<String, Object> sib : db.where("masterMembers", y -> num(y, "masterId") == masterId && num(y, "fatherId") == targetId)) {
                        sortOrder = Math.max(sortOrder, num(sib, "sortOrder") + 1);
                    }
                } else if (rel.startsWith("elder_") || rel.startsWith("younger_")) {
                    fatherId = num(t, "fatherId");
                    gen = num(t, "generation");
                    List<Map<String, Object>> sibs = siblings(t);
                    int at = sibs.indexOf(t) + (rel.startsWith("younger_") ? 1 : 0);
                    for (int i = 0; i < sibs.size(); i++) sibs.get(i).put("sortOrder", i < at ? i : i + 1);
                    sortOrder = at;
                } else {
                    throw new Api.Fail(400, "不支持的关系");
                }
            }
            Map<String, Object> x = db.insert("masterMembers", Api.map("masterId", masterId, "fatherId", fatherId,
                "generation", gen, "sortOrder", sortOrder, "claimedUserId", 0L, "gender", 1, "isAlive", 1, "artName", "", "avatar", ""));
            fillMember(x, r);
            if (r.str("gender").isEmpty()) x.put("gender", rel.endsWith("female") || rel.contains("sister") || rel.equals("daughter") ? 2 : 1);
            touch(m);
            return Api.map("id", x.get("id"));
        });
        s.post("api/master/member/update", r -> {
            long me = r.user();
            Map<String, Object> x = masterMember(r.num("memberId"));
            Map<String, Object> m = master(num(x, "masterId"));
            requireEditor(m, me);
            Api.require(!r.has("name") || !r.str("name").isEmpty(), "请填写姓名");
            fillMember(x, r);
            touch(m);
            return null;
        });
        s.post("api/master/member/delete", r -> {
            long me = r.user();
            Map<String, Object> x = masterMember(r.num("memberId"));
            Map<String, Object> m = master(num(x, "masterId"));
            requireEditor(m, me);
            long id = num(x, "id");
            Api.require(db.by("masterMembers", "fatherId", id).isEmpty(), "该成员下还有弟子，请先删除弟子");
            db.delete("masterMembers", id);
            db.deleteWhere("masterClaims", c -> num(c, "memberId") == id);
            touch(m);
            return null;
        });
        s.get("api/master/member/detail", r -> {
            Map<String, Object> x = masterMember(r.num("memberId"));
            long viewer = r.userOrGuest();
            requireView(master(num(x, "masterId")), viewer);
            return memberOut(x, viewer);
        });
        s.get("api/master/member/search", r -> {
            Map<String, Object> m = master(r.num("masterId"));
            long viewer = r.userOrGuest();
            requireView(m, viewer);
            String kw = r.str("keyword");
            Api.require(!kw.isEmpty(), "请输入姓名");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> x : membersOf(num(m, "id"))) if (contains(x, kw, "name", "artName")) out.add(memberOut(x, viewer));
            return Api.page(out);
        });
        s.post("api/master/member/reorder", r -> {
            long me = r.user();
            Map<String, Object> m = master(r.num("masterId"));
            requireEditor(m, me);
            Object raw = r.raw("memberIds");
            Api.require(raw instanceof List, "缺少排序");
            List<?> ids = (List<?>) raw;
            for (int i = 0; i < ids.size(); i++) {
                Map<String, Object> x = masterMember(Api.toLong(ids.get(i)));
                Api.require(num(x, "masterId") == num(m, "id"), "成员不存在");
                x.put("sortOrder", i);
            }
            touch(m);
            return null;
        });

        s.post("api/master/memberClaim/apply", r -> {
            long me = r.user();
            Map<String, Object> x = masterMember(r.num("memberId"));
            Map<String, Object> m = master(num(x, "masterId"));
            Api.require(num(m, "id") == r.num("masterId") || !r.has("masterId"), "成员不存在");
            String realName = r.str("realName");
            String phone = r.str("phone");
            Api.require(!realName.isEmpty(), "请填写真实姓名");
            Api.require(!phone.isEmpty(), "请填写手机号");
            Api.require(num(x, "claimedUserId") == 0, "该成员已被认领");
            long memberId = num(x, "id");
            Api.require(db.where("masterClaims", c -> num(c, "memberId") == memberId && num(c, "userId") == me && num(c, "status") == 0).isEmpty(),
                "您已提交过认领申请，请等待审核");
            Map<String, Object> c = db.insert("masterClaims", Api.map("masterId", m.get("id"), "memberId", memberId, "userId", me,
                "realName", realName, "phone", phone, "status", 0, "rejectReason", ""));
            String text = s.nameOf(me) + " 申请认领《" + str(m, "name") + "》中的「" + str(x, "name") + "」";
            for (long to : editors(m)) if (to != me) s.notify(to, 18, me, text, Api.map("claimId", c.get("id")));
            return Api.map("id", c.get("id"));
        });
        s.get("api/master/memberClaim/my", r -> {
            long me = r.user();
            long masterId = r.num("masterId");
            List<Map<String, Object>> rows = db.where("masterClaims", c -> num(c, "userId") == me && (masterId <= 0 || num(c, "masterId") == masterId));
            sortById(rows, true);
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> c : rows) out.add(claimOut(c, me));
            return out;
        });
        s.get("api/master/memberClaim/detail", r -> {
            long me = r.user();
            Map<String, Object> c = row("masterClaims", r.num("claimId"), "申请不存在");
            Map<String, Object> m = master(num(c, "masterId"));
            Api.require(num(c, "userId") == me || editor(m, me), "无权查看");
            return claimOut(c, me);
        });
        s.post("api/master/memberClaim/accept", r -> handleClaim(r, true));
        s.post("api/master/memberClaim/reject", r -> handleClaim(r, false));
    }

    private List<Map<String, Object>> siblings(Map<String, Object> t) {
        long masterId = num(t, "masterId");
        long fatherId = num(t, "fatherId");
        long gen = num(t, "generation");
        List<Map<String, Object>> sibs = db.where("masterMembers", y -> num(y, "masterId") == masterId
            && num(y, "fatherId") == fatherId && (fatherId > 0 || num(y, "generation") == gen));
        sibs.sort(Comparator.comparingLong((Map<String, Object> y) -> num(y, "sortOrder")).thenComparingLong(y -> num(y, "id")));
        return sibs;
    }

    /** The owner and every active committee member: who is told of claims and view requests. */
    private List<Long> editors(Map<String, Object> m) {
        List<Long> out = new ArrayList<>();
        out.add(num(m, "userId"));
        for (Map<String, Object> c : db.by("masterCommittee", "masterId", m.get("id"))) {
            long uid = num(c, "userId");
            if (num(c, "status") == 1 && !out.contains(uid)) out.add(uid);
        }
        return out;
    }

    private Map<String, Object> claimOut(Map<String, Object> c, long viewer) {
        Map<String, Object> x = db.get("masterMembers", num(c, "memberId"));
        Map<String, Object> m = db.get("masters", num(c, "masterId"));
        Map<String, Object> out = new LinkedHashMap<>(c);
        out.put("memberName", str(x, "name"));
        out.put("masterName", str(m, "name"));
        out.put("applicantName", s.nameOf(num(c, "userId")));
        out.put("isCommittee", m != null && editor(m, viewer));
        return out;
    }

    private Object handleClaim(Api.Req r, boolean accept) {
        long me = r.user();
        Map<String, Object> c = row("masterClaims", r.num("claimId"), "申请不存在");
        Map<String, Object> m = master(num(c, "masterId"));
        if (!editor(m, me)) throw new Api.Fail(403, "只有编委会成员才能处理");
        Api.require(num(c, "status") == 0, "该申请已处理");
        Map<String, Object> x = masterMember(num(c, "memberId"));
        if (accept) {
            Api.require(num(x, "claimedUserId") == 0, "该成员已被认领");
            x.put("claimedUserId", c.get("userId"));
            c.put("status", 1);
        } else {
            c.put("status", 2);
            c.put("rejectReason", r.str("reason"));
        }
        c.put("handledBy", me);
        c.put("handledAt", Api.now());
        String text = "您对《" + str(m, "name") + "》中「" + str(x, "name") + "」的认领申请" + (accept ? "已通过" : "未通过")
            + (accept || r.str("reason").isEmpty() ? "" : "：" + r.str("reason"));
        s.notify(num(c, "userId"), 19, me, text, Api.map("masterId", m.get("id")));
        return null;
    }

    // ===================== master books: committee =====================

    private Map<String, Object> permissions(int myRole) {
        return Api.map("canInvitePresident", myRole == 1, "canInviteVicePresident", myRole >= 1 && myRole <= 2,
            "canInviteMember", myRole >= 1 && myRole <= 3, "canRemovePresident", myRole == 1,
            "canRemoveVicePresident", myRole >= 1 && myRole <= 2, "canRemoveMember", myRole >= 1 && myRole <= 3);
    }

    /** Whether a committee role may invite or remove the given lower role. */
    private static boolean outranks(int myRole, int role) {
        return myRole >= 1 && role >= 2 && role <= 4 && (myRole == 1 || (myRole <= 3 && role > myRole));
    }

    private Object invite(Map<String, Object> m, long me, long target, int role) {
        Api.require(role >= 1 && role <= 4, "职务无效");
        int myRole = role(num(m, "id"), me);
        if (role == 1 ? num(m, "userId") != me : !outranks(myRole, role)) throw new Api.Fail(403, "没有邀请该职务的权限");
        s.user(target);
        Api.require(target != me, "不能邀请自己");
        long masterId = num(m, "id");
        if (role != 1) Api.require(role(masterId, target) == 0, "对方已在编委会中");
        Api.require(db.where("masterCommittee", c -> num(c, "masterId") == masterId && num(c, "userId") == target && num(c, "status") == 0).isEmpty(),
            "已邀请过对方，请等待回应");
        Map<String, Object> c = db.insert("masterCommittee", Api.map("masterId", masterId, "userId", target, "role", role,
            "status", 0, "invitedBy", me));
        String text = s.nameOf(me) + (role == 1 ? " 想把《" + str(m, "name") + "》的发起人转让给您"
            : " 邀请您担任《" + str(m, "name") + "》编委会" + ROLE_TEXT[role]);
        s.notify(target, 20, me, text, Api.map("claimId", c.get("id")));
        return Api.map("id", c.get("id"), "needApprove", true);
    }

    private Object answerInvite(Api.Req r, boolean accept) {
        long me = r.user();
        Map<String, Object> c = row("masterCommittee", r.num("id"), "邀请不存在");
        Api.require(num(c, "userId") == me, "这不是给您的邀请");
        Api.require(num(c, "status") == 0, "该邀请已处理");
        Map<String, Object> m = master(num(c, "masterId"));
        long masterId = num(m, "id");
        int role = (int) num(c, "role");
        if (accept) {
            if (role == 1) {
                long old = num(m, "userId");
                Api.require(num(c, "invitedBy") == old, "发起人已变更，邀请失效");
                for (Map<String, Object> o : db.by("masterCommittee", "masterId", masterId)) {
                    if (num(o, "status") == 1 && num(o, "userId") == old && num(o, "role") == 1) o.put("role", 4);
                }
                db.deleteWhere("masterCommittee", o -> num(o, "masterId") == masterId && num(o, "userId") == me && num(o, "status") == 1);
                m.put("userId", me);
            } else {
                Api.require(role(masterId, me) == 0, "您已在编委会中");
            }
            c.put("status", 1);
            c.put("joinedAt", Api.now());
        } else {
            c.put("status", 2);
        }
        String text = s.nameOf(me) + (accept ? " 已接受" : " 已拒绝") + "《" + str(m, "name") + "》" + (role == 1 ? "发起人转让" : "编委会" + ROLE_TEXT[role] + "邀请");
        s.notify(num(c, "invitedBy"), 21, me, text, Api.map("masterId", masterId));
        return null;
    }

    private void masterCommittee() {
        s.get("api/master/committee/list", r -> {
            Map<String, Object> m = master(r.num("masterId"));
            long viewer = r.userOrGuest();
            long masterId = num(m, "id");
            int myRole = role(masterId, viewer);
            Map<Integer, List<Map<String, Object>>> groups = new LinkedHashMap<>();
            for (int i = 1; i <= 4; i++) groups.put(i, new ArrayList<>());
            for (Map<String, Object> c : committeeList(masterId, myRole > 0)) groups.get((int) Math.max(1, Math.min(4, Api.toLong(c.get("role"))))).add(c);
            List<Map<String, Object>> pending = new ArrayList<>();
            if (myRole > 0) {
                for (Map<String, Object> c : db.where("masterCommittee", x -> num(x, "masterId") == masterId && num(x, "status") == 0)) {
                    int rl = (int) num(c, "role");
                    pending.add(Api.map("id", c.get("id"), "userId", num(c, "userId"), "name", s.nameOf(num(c, "userId")),
                        "role", rl, "roleText", ROLE_TEXT[rl], "createdAt", str(c, "createdAt")));
                }
            }
            return Api.map("founders", groups.get(1), "presidents", groups.get(2), "vicePresidents", groups.get(3),
                "members", groups.get(4), "pendingList", pending, "myRole", myRole, "permissions", permissions(myRole));
        });
        s.post("api/master/committee/invite", r -> {
            long me = r.user();
            Map<String, Object> m = master(r.num("masterId"));
            String phone = r.str("phone");
            Api.require(!phone.isEmpty(), "请输入手机号");
            Map<String, Object> u = db.first("users", "phone", phone);
            Api.require(u != null, "未找到该手机号的用户");
            return invite(m, me, num(u, "id"), (int) r.num("role"));
        });
        s.post("api/master/committee/inviteByUser", r -> invite(master(r.num("masterId")), r.user(), r.num("targetUserId"), (int) r.num("role")));
        s.get("api/master/committee/myInvites", r -> {
            long me = r.user();
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> c : db.where("masterCommittee", x -> num(x, "userId") == me && num(x, "status") == 0)) {
                Map<String, Object> m = db.get("masters", num(c, "masterId"));
                int rl = (int) num(c, "role");
                out.add(Api.map("id", c.get("id"), "masterId", num(c, "masterId"), "masterName", str(m, "name"), "role", rl,
                    "roleText", ROLE_TEXT[rl], "inviterName", s.nameOf(num(c, "invitedBy")), "createdAt", str(c, "createdAt")));
            }
            return Api.page(out);
        });
        s.post("api/master/committee/accept", r -> answerInvite(r, true));
        s.post("api/master/committee/reject", r -> answerInvite(r, false));
        s.post("api/master/committee/remove", r -> {
            long me = r.user();
            Map<String, Object> m = master(r.num("masterId"));
            long masterId = num(m, "id");
            long target = r.num("userId");
            int role = role(masterId, target);
            Api.require(role > 0, "对方不在编委会中");
            if (!outranks(role(masterId, me), role)) throw new Api.Fail(403, "没有撤销该职务的权限");
            db.deleteWhere("masterCommittee", c -> num(c, "masterId") == masterId && num(c, "userId") == target && num(c, "status") == 1);
            return null;
        });
        s.post("api/master/committee/selfLeave", r -> {
            long me = r.user();
            Map<String, Object> m = master(r.num("masterId"));
            long masterId = num(m, "id");
            int role = role(masterId, me);
            Api.require(role > 0, "您不在编委会中");
            Api.require(role != 1 && num(m, "userId") != me, "发起人不能离职，请先把发起人转让给他人");
            db.deleteWhere("masterCommittee", c -> num(c, "masterId") == masterId && num(c, "userId") == me && num(c, "status") == 1);
            return null;
        });
        s.post("api/master/committee/transfer", r -> {
            long me = r.user();
            Map<String, Object> m = master(r.num("masterId"));
            long masterId = num(m, "id");
            int myRole = role(masterId, me);
            long target = r.num("targetUserId");
            Api.require(myRole > 1 && myRole == r.num("role"), "只能转让自己的职务");
            Api.require(target != me && role(masterId, target) > 0, "对方还不在编委会里，请先邀请");
            for (Map<String, Object> c : db.by("masterCommittee", "masterId", masterId)) {
                if (num(c, "status") != 1) continue;
                if (num(c, "userId") == target) c.put("role", myRole);
                else if (num(c, "userId") == me) c.put("role", 4);
            }
            return null;
        });
        s.post("api/master/committee/transferFounder", r -> invite(master(r.num("masterId")), r.user(), r.num("targetUserId"), 1));
    }

    // ===================== master books: view requests =====================

    private Map<String, Object> applyOut(Map<String, Object> a) {
        Map<String, Object> out = new LinkedHashMap<>(a);
        out.put("status", applyStatus(a));
        out.put("applicantName", s.nameOf(num(a, "userId")));
        out.put("nickname", s.nameOf(num(a, "userId")));
        return out;
    }

    private void masterViewApplies() {
        s.post("api/master/viewApply", r -> {
            long me = r.user();
            Map<String, Object> m = master(r.num("masterId"));
            Api.require(!canView(m, me), "您已可以查看该师承谱");
            String realName = r.str("realName");
            String phone = r.str("phone");
            Api.require(!realName.isEmpty(), "请填写真实姓名");
            Api.require(!phone.isEmpty(), "请填写手机号");
            Map<String, Object> last = latestApply(num(m, "id"), me);
            Api.require(last == null || applyStatus(last) != 1, "申请正在审核中");
            Map<String, Object> a = db.insert("masterViewApplies", Api.map("masterId", m.get("id"), "userId", me,
                "realName", realName, "phone", phone, "reason", r.str("reason"), "status", 1, "rejectReason", "",
                "expireAt", "", "expireTs", 0L));
            String text = s.nameOf(me) + " 申请浏览《" + str(m, "name") + "》" + (r.str("reason").isEmpty() ? "" : "：" + r.str("reason"));
            for (long to : editors(m)) if (to != me) s.notify(to, 24, me, text, Api.map("claimId", m.get("id"), "applyId", a.get("id")));
            return Api.map("id", a.get("id"));
        });
        s.get("api/master/viewApply/list", r -> {
            long me = r.user();
            Map<String, Object> m = master(r.num("masterId"));
            requireEditor(m, me);
            List<Map<String, Object>> rows = db.by("masterViewApplies", "masterId", m.get("id"));
            sortById(rows, true);
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> a : rows) out.add(applyOut(a));
            return Api.page(out);
        });
        s.post("api/master/viewApply/handle", r -> {
            long me = r.user();
            Map<String, Object> a = row("masterViewApplies", r.num("applyId"), "申请不存在");
            Map<String, Object> m = master(num(a, "masterId"));
            requireEditor(m, me);
            Api.require(applyStatus(a) == 1, "该申请已处理");
            boolean approve = bool(r.raw("approve"));
            if (approve) {
                long days = r.num("days");
                Api.require(days == -1 || days > 0, "请选择授权时长");
                long exp = days == -1 ? 0L : System.currentTimeMillis() + days * 24L * 3600_000L;
                a.put("status", 4);
                a.put("expireTs", exp);
                a.put("expireAt", exp == 0 ? "" : timeOf(exp));
            } else {
                a.put("status", 3);
                a.put("rejectReason", r.str("rejectReason"));
            }
            a.put("handledBy", me);
            a.put("handledAt", Api.now());
            String text = "您浏览《" + str(m, "name") + "》的申请" + (approve
                ? "已通过" + (num(a, "expireTs") == 0 ? "（永久有效）" : "，有效期至 " + str(a, "expireAt"))
                : "未通过" + (r.str("rejectReason").isEmpty() ? "" : "：" + r.str("rejectReason")));
            s.notify(num(a, "userId"), 17, me, text, Api.map("masterId", m.get("id")));
            return null;
        });
        s.get("api/master/viewMyStatus", r -> {
            long me = r.user();
            Map<String, Object> m = master(r.num("masterId"));
            Map<String, Object> a = latestApply(num(m, "id"), me);
            return Api.map("canView", canView(m, me), "needApply", !canView(m, me), "status", a == null ? 0 : applyStatus(a),
                "rejectReason", str(a, "rejectReason"), "expireAt", str(a, "expireAt"));
        });
    }

    // ===================== AI (a plain stand-in: templates filled from the request and the store) =====================

    private Map<String, Object> family(long id) { return row("families", id, "家谱不存在"); }

    private List<Map<String, Object>> familyMembers(long familyId) {
        List<Map<String, Object>> rows = db.by("members", "familyId", familyId);
        rows.sort(Comparator.comparingLong((Map<String, Object> x) -> num(x, "generation")).thenComparingLong(x -> num(x, "id")));
        return rows;
    }

    /** The family's creator or an active member of its committee. */
    private boolean familyEditor(Map<String, Object> f, long uid) {
        if (uid <= 0) return false;
        if (num(f, "userId") == uid || num(f, "creatorId") == uid) return true;
        long fid = num(f, "id");
        return !db.where("committee", c -> num(c, "familyId") == fid && num(c, "userId") == uid
            && Api.toLong(c.getOrDefault("status", 1)) == 1).isEmpty();
    }

    /** The app shows evidence after its own "依据：" label, so the label is not repeated here. */
    private static Map<String, Object> answer(String content, String evidence) {
        return Api.map("content", content, "evidence", evidence.startsWith("依据：") ? evidence.substring(3) : evidence);
    }

    private static String or(String v, String fallback) { return v == null || v.isEmpty() ? fallback : v; }

    private String generationSpan(List<Map<String, Object>> members) {
        if (members.isEmpty()) return "";
        long lo = Long.MAX_VALUE, hi = 0;
        for (Map<String, Object> x : members) { lo = Math.min(lo, num(x, "generation")); hi = Math.max(hi, num(x, "generation")); }
        return lo == hi ? "第" + lo + "世" : "第" + lo + "世至第" + hi + "世";
    }

    /** One line of facts about a family: name, surname, hall, place, members and generations. */
    private String familyFacts(Map<String, Object> f) {
        List<Map<String, Object>> ms = familyMembers(num(f, "id"));
        StringBuilder sb = new StringBuilder("《").append(or(str(f, "name"), str(f, "surname") + "氏家谱")).append("》");
        if (!str(f, "hallName").isEmpty()) sb.append("，堂号「").append(str(f, "hallName")).append("」");
        if (!str(f, "region").isEmpty()) sb.append("，居").append(str(f, "region"));
        sb.append("，今录族人 ").append(ms.size()).append(" 位");
        if (!ms.isEmpty()) sb.append("，自").append(generationSpan(ms).replace("至", "传至"));
        return sb.append("。").toString();
    }

    private String memberFacts(Map<String, Object> x) {
        StringBuilder sb = new StringBuilder(str(x, "name"));
        if (num(x, "generation") > 0) sb.append("，第").append(num(x, "generation")).append("世");
        sb.append(num(x, "gender") == 2 ? "，女" : "，男");
        if (!str(x, "birthDate").isEmpty()) sb.append("，生于").append(str(x, "birthDate"));
        if (!str(x, "deathDate").isEmpty()) sb.append("，卒于").append(str(x, "deathDate"));
        else if (x.containsKey("isAlive") && num(x, "isAlive") == 0) sb.append("，已故");
        if (!str(x, "region").isEmpty()) sb.append("，籍贯").append(str(x, "region"));
        Map<String, Object> father = db.get("members", num(x, "fatherId"));
        if (father != null) sb.append("，父").append(str(father, "name"));
        return sb.append("。").toString();
    }

    private void ai() {
        s.get("api/ai/surnameOrigin", r -> {
            String surname = r.str("surname");
            Api.require(!surname.isEmpty(), "请先填写姓氏");
            String hall = r.str("hallName"), region = r.str("region"), familyName = r.str("familyName"), branch = r.str("branch");
            int families = db.by("families", "surname", surname).size();
            StringBuilder sb = new StringBuilder(surname).append("氏源流\n\n");
            sb.append("本支").append(surname).append("氏");
            if (!branch.isEmpty()) sb.append(branch);
            if (!hall.isEmpty()) sb.append("，堂号「").append(hall).append("」");
            if (!region.isEmpty()) sb.append("，世居").append(region);
            sb.append("。");
            if (!familyName.isEmpty()) sb.append("\n\n《").append(familyName).append("》记其世系，得姓由来与历代迁徙，待族人据旧谱与碑记补录。");
            else sb.append("\n\n得姓由来与历代迁徙，待族人据旧谱与碑记补录。");
            sb.append("\n\n本平台现有").append(surname).append("氏家谱 ").append(families).append(" 部，可互相参阅。");
            return answer(sb.toString(), "依据：姓氏" + surname + (hall.isEmpty() ? "" : "、堂号" + hall) + (region.isEmpty() ? "" : "、地区" + region));
        });
        s.get("api/ai/rule", r -> {
            String surname = r.str("surname");
            Api.require(!surname.isEmpty(), "请先填写姓氏");
            String hall = r.str("hallName");
            String head = surname + "氏" + (hall.isEmpty() ? "" : hall) + "家训";
            String text = head + "\n\n一、孝敬父母，尊敬长辈。\n二、兄弟和睦，邻里相亲。\n三、勤俭持家，诚实守信。\n四、读书明理，教子有方。\n五、遵纪守法，报效家国。\n\n"
                + surname + "氏子孙，世代谨记。";
            return answer(text, "依据：姓氏" + surname + (hall.isEmpty() ? "" : "、堂号" + hall));
        });
        s.get("api/ai/preface", r -> {
            Map<String, Object> f = family(r.num("familyId"));
            String text = "谱序\n\n" + familyFacts(f) + "\n\n修谱者，所以明世系、别亲疏、敬祖宗、睦族人也。今" + str(f, "surname")
                + "氏族人合力修订此谱，录先人之名讳，记后辈之生卒，以传子孙。\n\n" + str(f, "surname") + "氏族人 谨序　" + Api.now().substring(0, 10);
            return answer(text, "依据：本谱名称、堂号、地区与成员数");
        });
        s.get("api/ai/postscript", r -> {
            Map<String, Object> f = family(r.num("familyId"));
            String text = "后记\n\n" + familyFacts(f) + "\n\n此谱编修，赖族人提供资料、编委会校订成稿。其中疏漏之处，望后来者续修补正。\n\n"
                + Api.now().substring(0, 10);
            return answer(text, "依据：本谱名称、堂号、地区与成员数");
        });
        s.get("api/ai/fanli", r -> {
            Map<String, Object> f = family(r.num("familyId"));
            String surname = str(f, "surname");
            String text = "凡例\n\n一、本谱名《" + or(str(f, "name"), surname + "氏家谱") + "》，收录" + surname + "氏族人 "
                + familyMembers(num(f, "id")).size() + " 位。\n二、世系以始迁祖为第一世，依次排列。\n三、每人记名讳、世次、生卒、配偶、子女。\n"
                + "四、生卒年月以公历记载。\n五、本谱未尽事宜，由编委会议定补录。";
            return answer(text, "依据：本谱名称与成员数");
        });
        s.get("api/ai/intro", r -> {
            String name = r.str("name");
            Api.require(!name.isEmpty(), "请先填写姓名");
            StringBuilder sb = new StringBuilder(name);
            if (!r.str("generationName").isEmpty()) sb.append("，").append(r.str("generationName")).append("字辈");
            if (r.num("generation") > 0) sb.append("，第").append(r.num("generation")).append("世");
            if (!r.str("genderText").isEmpty()) sb.append("，").append(r.str("genderText"));
            sb.append("。");
            if (!r.str("region").isEmpty()) sb.append("籍贯").append(r.str("region")).append("。");
            if (!r.str("birthDate").isEmpty()) sb.append("生于").append(r.str("birthDate"));
            if (r.num("isAlive") == 0 && !r.str("deathDate").isEmpty()) sb.append("，卒于").append(r.str("deathDate"));
            if (!r.str("birthDate").isEmpty()) sb.append("。");
            sb.append("生平事迹待族人补充。");
            return answer(sb.toString(), "依据：姓名、世次、生卒与籍贯");
        });
        s.get("api/ai/biography", r -> {
            Map<String, Object> x = row("members", r.num("memberId"), "成员不存在");
            Map<String, Object> f = db.get("families", num(x, "familyId"));
            String text = str(x, "name") + "传\n\n" + memberFacts(x)
                + (str(x, "intro").isEmpty() ? "" : "\n\n" + str(x, "intro"))
                + (f == null ? "" : "\n\n事见《" + or(str(f, "name"), str(f, "surname") + "氏家谱") + "》。");
            return answer(text, "依据：族谱中" + str(x, "name") + "的记载");
        });
        s.get("api/ai/masterIntro", r -> {
            String name = r.str("name");
            Api.require(!name.isEmpty(), "请先填写师承谱名称");
            StringBuilder sb = new StringBuilder("《").append(name).append("》");
            if (!r.str("industry").isEmpty()) sb.append("，属").append(r.str("industry")).append("行");
            if (!r.str("branch").isEmpty()) sb.append("，").append(r.str("branch"));
            if (!r.str("region").isEmpty()) sb.append("，流传于").append(r.str("region"));
            sb.append("。");
            if (!r.str("firstPersonName").isEmpty()) {
                sb.append("入谱第一人").append(r.str("firstPersonName"));
                if (r.num("generation") > 0) sb.append("，为第").append(r.num("generation")).append("代传人");
                sb.append("。");
            }
            sb.append("本谱记录师徒传承，代代相续。");
            return answer(sb.toString(), "依据：名称、行业、派系、地区与入谱第一人");
        });
        s.get("api/ai/masterPreface", r -> {
            Map<String, Object> m = master(r.num("masterId"));
            return answer("师承谱序\n\n" + masterFacts(m) + "\n\n技艺之传，贵在师承。今辑此谱，明其源流，记其传人，以示后学。\n\n"
                + Api.now().substring(0, 10), "依据：本谱名称、行业、派系与成员数");
        });
        s.get("api/ai/masterPostscript", r -> {
            Map<String, Object> m = master(r.num("masterId"));
            return answer("后记\n\n" + masterFacts(m) + "\n\n此谱成于众人之手，疏漏之处，望同门续补。\n\n" + Api.now().substring(0, 10),
                "依据：本谱名称、行业、派系与成员数");
        });
        s.post("api/ai/chat", r -> {
            String q = r.str("question");
            Api.require(!q.isEmpty(), "请输入问题");
            long familyId = r.num("familyId");
            if (familyId <= 0) return answer("您还没有选择家谱。先新建或打开一部家谱，我就能按谱里的记载回答。", "");
            Map<String, Object> f = family(familyId);
            List<Map<String, Object>> ms = familyMembers(familyId);
            Map<String, Object> hit = null;
            for (Map<String, Object> x : ms) {
                String n = str(x, "name");
                if (!n.isEmpty() && q.contains(n) && (hit == null || n.length() > str(hit, "name").length())) hit = x;
            }
            String evidence = "依据：《" + or(str(f, "name"), str(f, "surname") + "氏家谱") + "》的记载";
            if (hit != null) {
                List<String> kids = new ArrayList<>();
                for (Map<String, Object> x : ms) if (num(x, "fatherId") == num(hit, "id")) kids.add(str(x, "name"));
                return answer(memberFacts(hit) + (kids.isEmpty() ? "" : "子女：" + String.join("、", kids) + "。")
                    + (str(hit, "intro").isEmpty() ? "" : "\n" + str(hit, "intro")), evidence);
            }
            if (q.contains("始祖") || q.contains("第一世") || q.contains("老祖")) {
                return answer(ms.isEmpty() ? "谱里还没有录入族人。" : "谱中最早的一代：" + memberFacts(ms.get(0)), evidence);
            }
            if (q.contains("多少") || q.contains("几")) {
                return answer(familyFacts(f), evidence);
            }
            return answer(familyFacts(f) + "\n您可以问某位族人的名字，我按谱里的记载回答。", evidence);
        });
        s.post("api/ai/storyToIntro", r -> {
            long me = r.user();
            Map<String, Object> f = family(r.num("familyId"));
            String text = r.str("text");
            Api.require(!text.isEmpty(), "请先讲一段经历");
            Map<String, Object> x = null;
            if (r.num("memberId") > 0) {
                x = row("members", r.num("memberId"), "成员不存在");
                Api.require(num(x, "familyId") == num(f, "id"), "成员不存在");
            } else {
                for (Map<String, Object> y : familyMembers(num(f, "id"))) {
                    String n = str(y, "name");
                    if (!n.isEmpty() && text.contains(n) && (x == null || n.length() > str(x, "name").length())) x = y;
                }
            }
            if (x == null) throw new Api.Fail(400, "我没听出是哪位族人，请把姓名一起说出来");
            String story = text.trim();
            if (!story.endsWith("。") && !story.endsWith("！") && !story.endsWith("？")) story += "。";
            return Api.map("memberId", x.get("id"), "memberName", str(x, "name"), "intro", memberFacts(x) + story);
        });
        s.post("api/ai/parseMember", r -> {
            String text = r.str("text");
            Api.require(!text.isEmpty(), "请说出要添加的人");
            Map<String, Object> f = r.num("familyId") > 0 ? db.get("families", r.num("familyId")) : null;
            return Api.map("member", parsePerson(text, f == null ? "" : str(f, "surname")));
        });
        s.post("api/ai/parseFamily", r -> {
            String text = r.str("text");
            Api.require(!text.isEmpty(), "请描述要建的家谱");
            String surname = find(text, "([\\u4e00-\\u9fa5])(?:姓|氏)");
            String hall = find(text, "([\\u4e00-\\u9fa5]{1,4}堂)");
            String region = find(text, "(?:住在|在|居|来自)([\\u4e00-\\u9fa5]{2,12}(?:省|市|县|区|镇|乡|村))");
            return Api.map("family", Api.map("surname", surname, "name", surname.isEmpty() ? "" : surname + "氏家谱",
                "hallName", hall, "region", region));
        });
        s.post("api/ai/findMembers", r -> {
            Map<String, Object> f = family(r.num("familyId"));
            String text = r.str("text").isEmpty() ? r.str("keyword") : r.str("text");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> x : familyMembers(num(f, "id"))) {
                String n = str(x, "name");
                if (!n.isEmpty() && (text.contains(n) || n.contains(text))) out.add(x);
            }
            return Api.page(out);
        });
        s.post("api/ai/saveContent", r -> {
            long me = r.user();
            String field = r.str("field");
            String content = r.str("content");
            Api.require(!content.isEmpty(), "内容为空");
            if (r.num("memberId") > 0 && field.equals("biography")) {
                Map<String, Object> x = row("members", r.num("memberId"), "成员不存在");
                if (!familyEditor(family(num(x, "familyId")), me)) throw new Api.Fail(403, "只有编委会成员才能保存");
                x.put("intro", content);
                return null;
            }
            Api.require(java.util.Arrays.asList("surnameOrigin", "postscript", "fanli", "familyRule").contains(field), "不支持的字段");
            Map<String, Object> f = family(r.num("familyId"));
            if (!familyEditor(f, me)) throw new Api.Fail(403, "只有编委会成员才能保存");
            f.put(field, content);
            return null;
        });
    }

    private String masterFacts(Map<String, Object> m) {
        List<Map<String, Object>> ms = membersOf(num(m, "id"));
        StringBuilder sb = new StringBuilder("《").append(str(m, "name")).append("》");
        if (!str(m, "industry").isEmpty()) sb.append("，").append(str(m, "industry")).append("行");
        if (!str(m, "branch").isEmpty()) sb.append("，").append(str(m, "branch"));
        if (!str(m, "region").isEmpty()) sb.append("，传于").append(str(m, "region"));
        if (!str(m, "firstPersonName").isEmpty()) sb.append("，入谱第一人").append(str(m, "firstPersonName"));
        sb.append("，今录传人 ").append(ms.size()).append(" 位");
        if (!ms.isEmpty()) sb.append("，").append(generationSpan(ms).replace("世", "代"));
        return sb.append("。").toString();
    }

    private static String find(String text, String regex) {
        Matcher mt = Pattern.compile(regex).matcher(text);
        return mt.find() ? mt.group(1) : "";
    }

    private static final String CN_DIGITS = "零一二三四五六七八九";

    /** "第十二世" / "12世" / "12代" -> 12; 0 when none. */
    private static long generationIn(String text) {
        Matcher mt = Pattern.compile("第?([0-9]+|[零一二三四五六七八九十]+)(?:世|代)").matcher(text);
        if (!mt.find()) return 0;
        String g = mt.group(1);
        if (g.matches("[0-9]+")) return Long.parseLong(g);
        long n = 0, cur = 0;
        for (char c : g.toCharArray()) {
            if (c == '十') { n += (cur == 0 ? 1 : cur) * 10; cur = 0; } else cur = CN_DIGITS.indexOf(c);
        }
        return n + cur;
    }

    /** Reads one person out of a sentence: name, gender, generation, birth, alive, father. */
    private static Map<String, Object> parsePerson(String text, String familySurname) {
        String name = find(text, "叫([\\u4e00-\\u9fa5]{2,4}?)(?:[，,。的是男女生今在\\s]|$)");
        if (name.isEmpty() && !familySurname.isEmpty()) name = find(text, "(" + Pattern.quote(familySurname) + "[\\u4e00-\\u9fa5]{1,2}?)(?:[，,。的是男女生今在\\s]|$)");
        if (name.isEmpty()) name = find(text, "(?:添加|新增|录入|加)(?:一个人|一位|一个|个人|个|人)?([\\u4e00-\\u9fa5]{2,3}?)(?:[，,。的是男女生今在\\s]|$)");
        String father = find(text, "(?:父亲|爸爸|父)(?:是|叫)?([\\u4e00-\\u9fa5]{2,4}?)(?:[，,。的\\s]|$)");
        if (father.isEmpty()) father = find(text, "([\\u4e00-\\u9fa5]{2,4}?)的(?:儿子|女儿|孩子)");
        int gender = text.contains("女儿") || (text.contains("女") && !text.contains("男")) ? 2
            : text.contains("儿子") || text.contains("男") ? 1 : 0;
        String year = find(text, "((?:1[6-9]|20)[0-9]{2})年");
        String month = find(text, "(?:1[6-9]|20)[0-9]{2}年([0-9]{1,2})月");
        String day = find(text, "(?:1[6-9]|20)[0-9]{2}年[0-9]{1,2}月([0-9]{1,2})[日号]");
        String birth = year.isEmpty() ? "" : year + (month.isEmpty() ? "" : String.format("-%02d", Integer.parseInt(month))
            + (day.isEmpty() ? "" : String.format("-%02d", Integer.parseInt(day))));
        boolean dead = text.contains("去世") || text.contains("过世") || text.contains("已故") || text.contains("病故");
        String surname = "", given = "";
        if (!name.isEmpty()) {
            surname = !familySurname.isEmpty() && name.startsWith(familySurname) ? familySurname : name.substring(0, 1);
            given = name.substring(surname.length());
        }
        return Api.map("name", name, "surname", surname, "givenName", given, "gender", gender,
            "generation", generationIn(text), "birthDate", birth, "isAlive", dead ? 0 : 1, "fatherName", father);
    }
}
