// Stand-in backend (not the real service): the family area — families (my list, create, edit, delete,
// detail, visits, collections, museum), view licences, the committee, members (tree, detail,
// relatives, siblings, spouses, claims, the five-generation view), generation names, contributions,
// photos, prefaces, family rules and surname origin with likes and comments, family events, the change
// log, share rewards and the book download check.
// Only a family's committee may change it; a member's claimed user may edit that member. Adding a member
// takes one quota place (入谱名额) from the one who adds it, or 6 gold coins when none is left (the app's
// FAQ); with neither, the answer carries data.coinInsufficient. Restricted families (本姓可见 / 不公开)
// show their tree and book only to the committee, same-surname users (本姓可见), claimed members and
// users whose view request the committee accepted.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class FamilyApi {
    /** FAQ: 名额用完后会自动用金币兑换（1 名额 = 6 金币）. */
    static final int COIN_PER_PLACE = 6;
    /** FAQ / MemberEditActivity: 分享到微信好友 → 每 2 小时 +5 个（同一账号每 2 小时仅一次）. */
    static final int SHARE_QUOTA = 5;
    static final long SHARE_EVERY_MS = 2L * 3600_000L;
    /** ExportHistoryActivity: 1 次下载 = 400 个金币. */
    static final int DOWNLOAD_COIN = 400;
    static final String[] ROLE_TEXT = {"", "发起人", "会长", "副会长", "成员"};
    static final String[] VISIBILITY_TEXT = {"", "全网公开", "本姓可见", "不公开"};

    /** A failure whose answer also carries data (the purchase checks: coinInsufficient, needConfirm). */
    static final class DataFail extends RuntimeException {
        final Map<String, Object> data;
        DataFail(String msg, Map<String, Object> data) { super(msg); this.data = data; }
    }

    private final StandInServer s;

    FamilyApi(StandInServer s) { this.s = s; }

    // ==================== small helpers ====================

    private static long id(Map<String, Object> row, String key) { return Api.toLong(row.get(key)); }

    private static String str(Object o) { return o == null ? "" : o.toString(); }

    private static boolean bool(Object o) {
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof Number) return ((Number) o).longValue() != 0;
        return "true".equals(str(o)) || "1".equals(str(o));
    }

    private static List<String> strList(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List) for (Object x : (List<?>) o) if (x != null && !x.toString().isEmpty()) out.add(x.toString());
        return out;
    }

    private static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows) {
        List<Map<String, Object>> out = new ArrayList<>(rows);
        out.sort(Comparator.comparingLong((Map<String, Object> m) -> id(m, "id")).reversed());
        return out;
    }

    private Map<String, Object> row(String table, long id, String missing) {
        Map<String, Object> row = s.store.get(table, id);
        if (row == null) throw new Api.Fail(404, missing);
        return row;
    }

    private Map<String, Object> family(long id) { return row("families", id, "家谱不存在或已被删除"); }

    private List<Map<String, Object>> of(String table, long familyId) { return s.store.by(table, "familyId", familyId); }

    private static int vis(Map<String, Object> f) {
        long v = id(f, "visibility");
        return v >= 1 && v <= 3 ? (int) v : 1;
    }

    /** The user's committee role in a family: 1 发起人, 2 会长, 3 副会长, 4 成员; 0 when none. */
    private int role(long familyId, long userId) {
        Map<String, Object> c = committeeRow(familyId, userId);
        return c == null ? 0 : (int) id(c, "role");
    }

    private Map<String, Object> committeeRow(long familyId, long userId) {
        if (userId <= 0) return null;
        for (Map<String, Object> c : of("committee", familyId)) if (Store.same(c.get("userId"), userId)) return c;
        return null;
    }

    private void requireCommittee(long familyId, long userId) {
        if (role(familyId, userId) == 0) throw new Api.Fail(403, "只有编委会成员才能修改");
    }

    private List<Long> committeeIds(long familyId) {
        List<Long> out = new ArrayList<>();
        for (Map<String, Object> c : of("committee", familyId)) out.add(id(c, "userId"));
        return out;
    }

    /** Tells every committee member of a family but the actor (system message of the given type). */
    private void notifyCommittee(long familyId, int type, long from, String content, Map<String, Object> extra) {
        for (long uid : committeeIds(familyId)) if (uid != from) s.notify(uid, type, from, content, extra);
    }

    /** Whether the user sees the tree and book without a view licence. */
    private boolean freeView(Map<String, Object> f, long uid) {
        long fid = id(f, "id");
        if (vis(f) == 1) return true;
        if (uid <= 0) return false;
        if (role(fid, uid) > 0) return true;
        Map<String, Object> u = s.store.get("users", uid);
        String surname = str(f.get("surname"));
        if (vis(f) == 2 && u != null && !surname.isEmpty() && surname.equals(str(u.get("surname")))) return true;
        return !s.store.where("members", m -> Store.same(m.get("familyId"), fid) && Store.same(m.get("claimUserId"), uid)).isEmpty();
    }

    private Map<String, Object> latestApply(long familyId, long uid) {
        Map<String, Object> last = null;
        for (Map<String, Object> a : of("familyViewApplies", familyId)) if (Store.same(a.get("userId"), uid)) last = a;
        return last;
    }

    private static boolean unexpired(Map<String, Object> apply) {
        long until = id(apply, "expiresAt");
        return until < 0 || System.currentTimeMillis() < until;
    }

    private boolean canView(Map<String, Object> f, long uid) {
        if (freeView(f, uid)) return true;
        Map<String, Object> a = uid <= 0 ? null : latestApply(id(f, "id"), uid);
        return a != null && id(a, "status") == 1 && unexpired(a);
    }

    private void requireView(Map<String, Object> f, long uid) {
        if (!canView(f, uid)) throw new Api.Fail(403, "世系图与册谱需编委会授权后才能查看");
    }

    /** A user as the committee rows and comments show one. */
    private Map<String, Object> person(long uid) {
        Map<String, Object> u = s.store.get("users", uid);
        String name = s.nameOf(uid);
        String surname = u == null ? "" : str(u.get("surname"));
        return Api.map("userId", uid, "name", name, "avatar", u == null ? "" : str(u.get("avatar")),
            "surname", surname.isEmpty() && !name.isEmpty() ? name.substring(0, 1) : surname,
            "level", u == null ? 1L : Math.max(1L, Api.toLong(u.get("level"))),
            "gender", u == null ? 0L : Api.toLong(u.get("gender")), "age", u == null ? 0L : Api.toLong(u.get("age")),
            "region", u == null ? "" : str(u.get("region")));
    }

    private List<Map<String, Object>> committeeList(long familyId) {
        List<Map<String, Object>> rows = new ArrayList<>(of("committee", familyId));
        rows.sort(Comparator.comparingLong((Map<String, Object> c) -> id(c, "role")).thenComparingLong(c -> id(c, "id")));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : rows) {
            Map<String, Object> p = person(id(c, "userId"));
            p.put("role", id(c, "role"));
            p.put("roleText", ROLE_TEXT[(int) id(c, "role")]);
            p.put("joinedAt", c.get("joinedAt"));
            out.add(p);
        }
        return out;
    }

    /** A family as the list cards read it (FamilyListActivity, HomeFragment, collections, museum). */
    private Map<String, Object> card(Map<String, Object> f, long viewer) {
        long fid = id(f, "id");
        List<Map<String, Object>> ms = of("members", fid);
        return Api.map("id", fid, "surname", f.get("surname"), "name", f.get("name"), "familyCode", f.get("familyCode"),
            "createTime", f.get("createTime"), "region", f.get("region"), "hallName", f.get("hallName"), "branch", f.get("branch"),
            "visibility", vis(f), "visibilityText", VISIBILITY_TEXT[vis(f)], "memberCount", ms.size(),
            "activeCount", ms.stream().filter(m -> id(m, "isActive") == 1).count(), "visitCount", id(f, "visitCount"),
            "isOwner", role(fid, viewer) == 1, "committeeList", committeeList(fid));
    }

    private boolean collected(long familyId, long uid) {
        return uid > 0 && !s.store.where("familyCollects", c -> Store.same(c.get("familyId"), familyId) && Store.same(c.get("userId"), uid)).isEmpty();
    }

    /** One line of the change log (FamilyLogActivity). */
    private void log(long familyId, long uid, String action, String targetType, String targetName) {
        int r = role(familyId, uid);
        s.store.insert("familyOpLogs", Api.map("familyId", familyId, "userId", uid, "userName", s.nameOf(uid),
            "userRole", ROLE_TEXT[r], "action", action, "targetType", targetType, "targetName", targetName));
    }

    /** Adds (negative: takes) to a user's counter with a wallet line (quotaTx / coinTx, as the wallet lists them). */
    private void change(long uid, String field, String table, long amount, String remark) {
        Map<String, Object> u = s.user(uid);
        long now = Api.toLong(u.get(field));
        u.put(field, now + amount);
        s.store.insert(table, Api.map("userId", uid, "amount", amount, "remark", remark, "balance", now + amount));
    }

    /** One quota place for adding a member: a place left, else 6 coins; with neither a DataFail (coinInsufficient). */
    private synchronized void payPlace(long uid, String remark) {
        Map<String, Object> u = s.user(uid);
        if (Api.toLong(u.get("quota")) > 0) {
            change(uid, "quota", "quotaTx", -1, remark);
            return;
        }
        long coins = Api.toLong(u.get("goldCoin"));
        if (coins < COIN_PER_PLACE) {
            throw new DataFail("入谱名额已用完", Api.map("coinInsufficient", true, "needCoin", COIN_PER_PLACE, "coinBalance", coins));
        }
        change(uid, "goldCoin", "coinTx", -COIN_PER_PLACE, "兑换入谱名额：" + remark);
    }

    void register() {
        s.app.exception(DataFail.class, (e, ctx) -> ctx.contentType("application/json").result(Api.envelope(400, e.getMessage(), e.data)));
        families();
        viewLicences();
        committee();
        members();
        claims();
        generations();
        contributions();
        photos();
        prefaces();
        rules();
        surnameOrigin();
        events();
        rewards();
    }

    // ==================== families ====================

    private void families() {
        s.get("api/family/my", r -> {
            long me = r.userOrGuest();
            List<Map<String, Object>> created = new ArrayList<>(), committee = new ArrayList<>(), claimed = new ArrayList<>(), all = new ArrayList<>();
            if (me > 0) {
                for (Map<String, Object> c : newestFirst(s.store.by("committee", "userId", me))) {
                    Map<String, Object> f = s.store.get("families", id(c, "familyId"));
                    if (f == null) continue;
                    Map<String, Object> card = card(f, me);
                    boolean owner = id(c, "role") == 1;
                    card.put("relationType", owner ? "owner" : "committee");
                    (owner ? created : committee).add(card);
                }
                Set<Long> claimedIds = new LinkedHashSet<>();
                for (Map<String, Object> m : s.store.by("members", "claimUserId", me)) claimedIds.add(id(m, "familyId"));
                for (long fid : claimedIds) {
                    Map<String, Object> f = s.store.get("families", fid);
                    if (f == null) continue;
                    Map<String, Object> card = card(f, me);
                    card.put("relationType", "claimed");
                    claimed.add(card);
                }
                Set<Long> seen = new HashSet<>();
                for (List<Map<String, Object>> part : List.of(created, committee, claimed)) {
                    for (Map<String, Object> card : part) if (seen.add(id(card, "id"))) all.add(card);
                }
            }
            return Api.map("all", all, "created", created, "committee", committee, "claimed", claimed);
        });
        s.post("api/family/create", r -> {
            long me = r.user();
            String surname = r.str("surname"), name = r.str("name"), region = r.str("region");
            Api.require(!surname.isEmpty(), "请填写姓氏");
            Api.require(!name.isEmpty(), "请填写谱名");
            Api.require(!region.isEmpty(), "请选择所在地区");
            String first = r.str("firstPersonName");
            if (!first.isEmpty()) payPlace(me, "添加成员「" + fullName(r.str("firstPersonSurname").isEmpty() ? surname : r.str("firstPersonSurname"), first) + "」");
            long visibility = r.num("visibility");
            Map<String, Object> f = s.store.insert("families", Api.map("creatorId", me, "surname", surname, "name", name,
                "region", region, "hallName", r.str("hallName"), "branch", r.str("branch"),
                "visibility", visibility >= 1 && visibility <= 3 ? visibility : 1L,
                "firstPersonSurname", r.str("firstPersonSurname"), "firstPersonName", first, "isSelf", bool(r.raw("isSelf")),
                "generation", Math.max(1L, r.num("generation")), "gender", r.num("gender") == 2 ? 2L : 1L,
                "fanli", "", "postscript", "", "familyRule", "", "surnameOrigin", "",
                "surnameOriginImages", strList(r.raw("surnameOriginImages")), "generationIntro", "",
                "createTime", Api.now().substring(0, 10), "visitCount", 0L, "ruleViewCount", 0L, "originViewCount", 0L,
                "memberSeq", 0L, "firstMemberId", 0L));
            long fid = id(f, "id");
            f.put("familyCode", String.valueOf(10_000_000L + fid));
            s.store.insert("committee", Api.map("familyId", fid, "userId", me, "role", 1L, "joinedAt", Api.now()));
            log(fid, me, "add", "family", "家谱《" + name + "》");
            if (!first.isEmpty()) firstMember(f, me);
            return Api.map("id", fid, "familyCode", f.get("familyCode"));
        });
        s.post("api/family/update", r -> {
            long me = r.user();
            Map<String, Object> f = family(r.num("id"));
            long fid = id(f, "id");
            requireCommittee(fid, me);
            for (String k : new String[]{"surname", "name", "region"}) {
                if (r.has(k)) Api.require(!r.str(k).isEmpty(), k.equals("surname") ? "请填写姓氏" : k.equals("name") ? "请填写谱名" : "请选择所在地区");
            }
            String first = r.has("firstPersonName") ? r.str("firstPersonName") : str(f.get("firstPersonName"));
            boolean addFirst = !first.isEmpty() && of("members", fid).isEmpty();
            String firstSurname = r.has("firstPersonSurname") ? r.str("firstPersonSurname") : str(f.get("firstPersonSurname"));
            if (addFirst) payPlace(me, "添加成员「" + fullName(firstSurname.isEmpty() ? str(f.get("surname")) : firstSurname, first) + "」");
            int oldVis = vis(f);
            for (String k : new String[]{"surname", "name", "region", "hallName", "branch", "fanli", "postscript", "firstPersonSurname", "firstPersonName"}) {
                if (r.has(k)) f.put(k, r.str(k));
            }
            if (r.has("visibility") && r.num("visibility") >= 1 && r.num("visibility") <= 3) f.put("visibility", r.num("visibility"));
            if (r.has("isSelf")) f.put("isSelf", bool(r.raw("isSelf")));
            if (r.has("generation") && r.num("generation") > 0) f.put("generation", r.num("generation"));
            if (r.has("gender")) f.put("gender", r.num("gender") == 2 ? 2L : 1L);
            Map<String, Object> fm = s.store.get("members", id(f, "firstMemberId"));
            if (addFirst) {
                firstMember(f, me);
            } else if (fm != null && r.has("firstPersonName") && !first.isEmpty()) {
                String sn = firstSurname.isEmpty() ? str(f.get("surname")) : firstSurname;
                fm.put("name", fullName(sn, first));
                fm.put("surname", sn);
                fm.put("givenName", fullName(sn, first).substring(sn.length()));
                if (r.has("gender")) fm.put("gender", id(f, "gender"));
            }
            if (vis(f) != oldVis) log(fid, me, "update", "visibility", "访问权限为「" + VISIBILITY_TEXT[vis(f)] + "」");
            else log(fid, me, "update", "family", "家谱资料");
            return Api.map("id", fid);
        });
        s.post("api/family/delete", r -> {
            long me = r.user();
            Map<String, Object> f = family(r.num("id"));
            long fid = id(f, "id");
            if (role(fid, me) != 1) throw new Api.Fail(403, "只有发起人才能删除家谱");
            for (Map<String, Object> p : of("prefaces", fid)) {
                s.store.deleteWhere("familyComments", c -> "preface".equals(c.get("kind")) && Store.same(c.get("targetId"), p.get("id")));
            }
            for (String t : new String[]{"committee", "committeeInvites", "familyCollects", "familyViewApplies", "members", "memberClaims",
                "generations", "contributions", "familyPhotos", "prefaces", "familyComments", "familyLikes", "familyEvents", "familyOpLogs"}) {
                s.store.deleteWhere(t, row -> Store.same(row.get("familyId"), fid));
            }
            s.store.delete("families", fid);
            return null;
        });
        s.post("api/family/visit", r -> {
            Map<String, Object> f = family(r.num("familyId"));
            f.put("visitCount", id(f, "visitCount") + 1);
            return Api.map("visitCount", f.get("visitCount"));
        });
        s.get("api/family/detail", r -> {
            long me = r.userOrGuest();
            Map<String, Object> f = family(r.num("id"));
            long fid = id(f, "id");
            int myRole = role(fid, me);
            boolean view = canView(f, me);
            List<Map<String, Object>> ms = of("members", fid);
            Map<String, Object> d = card(f, me);
            d.putAll(Api.map("maleCount", ms.stream().filter(m -> id(m, "gender") != 2).count(),
                "femaleCount", ms.stream().filter(m -> id(m, "gender") == 2).count(),
                "isCommittee", myRole > 0, "isCreator", myRole == 1, "myRole", myRole, "canViewDetail", view,
                "isCollected", collected(fid, me), "creatorId", f.get("creatorId"),
                "fanli", f.get("fanli"), "postscript", f.get("postscript"), "familyRule", f.get("familyRule"),
                "surnameOrigin", f.get("surnameOrigin"), "surnameOriginImages", Api.GSON.toJson(f.get("surnameOriginImages")),
                "surnameOriginViewCount", id(f, "originViewCount"), "surnameOriginLikeCount", likeCount("origin", fid),
                "surnameOriginCommentCount", commentCount("origin", fid),
                "firstPersonSurname", f.get("firstPersonSurname"), "firstPersonName", f.get("firstPersonName"),
                "isSelf", f.get("isSelf"), "generation", f.get("generation"), "gender", f.get("gender"),
                "tree", view ? treePreview(fid) : List.of()));
            return d;
        });
        s.post("api/family/collect/toggle", r -> {
            long me = r.user();
            long fid = id(family(r.num("familyId")), "id");
            boolean was = collected(fid, me);
            if (was) s.store.deleteWhere("familyCollects", c -> Store.same(c.get("familyId"), fid) && Store.same(c.get("userId"), me));
            else s.store.insert("familyCollects", Api.map("familyId", fid, "userId", me));
            return Api.map("collected", !was);
        });
        s.get("api/family/collect/isCollected", r -> Api.map("collected", collected(r.num("familyId"), r.userOrGuest())));
        s.get("api/family/collect/list", r -> {
            long me = r.userOrGuest();
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> c : newestFirst(s.store.by("familyCollects", "userId", me))) {
                Map<String, Object> f = s.store.get("families", id(c, "familyId"));
                if (f != null && me > 0) list.add(card(f, me));
            }
            return Api.page(list);
        });
        s.get("api/museum/families", r -> {
            long me = r.userOrGuest();
            String surname = r.str("surname");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> f : newestFirst(s.store.by("families", "surname", surname))) {
                if (vis(f) != 3 || role(id(f, "id"), me) > 0) list.add(card(f, me));
            }
            return list;
        });
        s.get("api/museum/list", r -> {
            Map<String, Map<String, Object>> bySurname = new LinkedHashMap<>();
            for (Map<String, Object> f : s.store.all("families")) {
                if (vis(f) == 3) continue;
                String sn = str(f.get("surname"));
                Map<String, Object> g = bySurname.computeIfAbsent(sn, k -> Api.map("surname", k, "population", 0L, "rank", 0L,
                    "familyCount", 0L, "memberCount", 0L, "activeCount", 0L, "visitCount", 0L));
                List<Map<String, Object>> ms = of("members", id(f, "id"));
                g.put("familyCount", id(g, "familyCount") + 1);
                g.put("memberCount", id(g, "memberCount") + ms.size());
                g.put("activeCount", id(g, "activeCount") + ms.stream().filter(m -> id(m, "isActive") == 1).count());
                g.put("visitCount", id(g, "visitCount") + id(f, "visitCount"));
            }
            List<Map<String, Object>> all = new ArrayList<>(bySurname.values());
            all.sort(Comparator.comparingLong((Map<String, Object> g) -> id(g, "familyCount")).reversed()
                .thenComparing(g -> str(g.get("surname"))));
            int size = r.num("size") > 0 ? (int) r.num("size") : 30;
            int page = r.num("page") > 0 ? (int) r.num("page") : 1;
            int from = Math.min(all.size(), (page - 1) * size), to = Math.min(all.size(), from + size);
            return Api.map("list", all.subList(from, to), "total", all.size(), "hasMore", to < all.size());
        });
        s.get("api/family/opLog/list", r -> {
            long me = r.user();
            long fid = id(family(r.num("familyId")), "id");
            if (role(fid, me) == 0) throw new Api.Fail(403, "只有编委会成员才能查看");
            List<Map<String, Object>> all = newestFirst(of("familyOpLogs", fid));
            int size = r.num("size") > 0 ? (int) r.num("size") : 50;
            int page = r.num("page") > 0 ? (int) r.num("page") : 1;
            int from = Math.min(all.size(), (page - 1) * size), to = Math.min(all.size(), from + size);
            return Api.map("list", all.subList(from, to), "total", all.size(), "hasMore", to < all.size(), "page", page);
        });
    }

    /** Surname + given name; a given name that already starts with the surname is the full name. */
    private static String fullName(String surname, String given) {
        return given.startsWith(surname) && given.length() > surname.length() ? given : surname + given;
    }

    /** The family's first person from its profile (首位入谱人), claimed by the creator when 是否本人. */
    private void firstMember(Map<String, Object> f, long me) {
        String sn = str(f.get("firstPersonSurname")).isEmpty() ? str(f.get("surname")) : str(f.get("firstPersonSurname"));
        String name = fullName(sn, str(f.get("firstPersonName")));
        Map<String, Object> m = newMember(f, me, Api.map("name", name, "surname", sn, "givenName", name.substring(sn.length()),
            "gender", id(f, "gender") == 2 ? 2L : 1L, "generation", Math.max(1L, id(f, "generation")), "sortOrder", 1L));
        f.put("firstMemberId", m.get("id"));
        long fid = id(f, "id");
        if (bool(f.get("isSelf")) && s.store.where("members", x -> Store.same(x.get("familyId"), fid) && Store.same(x.get("claimUserId"), me)).isEmpty()) {
            m.put("claimUserId", me);
            m.put("isActive", 1L);
        }
        log(fid, me, "add", "member", name);
    }

    /** Clan members of the first three generations, for the family page's tree preview. */
    private List<Map<String, Object>> treePreview(long fid) {
        List<Map<String, Object>> out = new ArrayList<>();
        Set<Long> gens = new java.util.TreeSet<>();
        List<Map<String, Object>> clan = clanOrdered(fid);
        for (Map<String, Object> m : clan) gens.add(id(m, "generation"));
        Set<Long> shown = new HashSet<>();
        for (long g : gens) if (shown.size() < 3) shown.add(g);
        for (Map<String, Object> m : clan) {
            if (!shown.contains(id(m, "generation"))) continue;
            out.add(Api.map("id", m.get("id"), "name", m.get("name"), "memberCode", m.get("memberCode"), "gender", m.get("gender"),
                "avatar", m.get("avatar"), "generation", m.get("generation")));
        }
        return out;
    }

    // ==================== view licences ====================

    private void viewLicences() {
        s.get("api/familyView/myStatus", r -> {
            long me = r.userOrGuest();
            Map<String, Object> f = family(r.num("familyId"));
            if (me > 0 && freeView(f, me)) return Api.map("status", 9, "statusText", "查看家谱", "canView", true, "applyId", 0);
            Map<String, Object> a = me <= 0 ? null : latestApply(id(f, "id"), me);
            if (a == null) return Api.map("status", -1, "statusText", "未申请", "canView", false, "applyId", 0);
            long st = id(a, "status");
            boolean ok = st == 1 && unexpired(a);
            String text = st == 0 ? "审核中" : st == 2 ? "已拒绝" : ok ? "查看家谱" : "您的浏览授权已过期";
            return Api.map("status", st, "statusText", text, "canView", ok, "applyId", a.get("id"),
                "rejectReason", a.get("rejectReason"), "durationHours", a.get("durationHours"));
        });
        s.post("api/familyView/apply", r -> {
            long me = r.user();
            Map<String, Object> f = family(r.num("familyId"));
            long fid = id(f, "id");
            String realName = r.str("realName"), phone = r.str("phone"), reason = r.str("reason");
            Api.require(!realName.isEmpty(), "请填写真实姓名");
            Api.require(phone.matches("1\\d{10}"), "手机号格式不正确");
            Api.require(reason.length() <= 400, "申请理由最多 400 字");
            Api.require(!canView(f, me), "您已可以查看该家谱");
            Map<String, Object> last = latestApply(fid, me);
            Api.require(last == null || id(last, "status") != 0, "已提交申请，请等待编委会审核");
            Map<String, Object> a = s.store.insert("familyViewApplies", Api.map("familyId", fid, "userId", me, "realName", realName,
                "phone", phone, "reason", reason, "status", 0L, "durationHours", 0L, "expiresAt", 0L, "rejectReason", "",
                "operatorId", 0L, "handledAt", ""));
            notifyCommittee(fid, 16, me, s.nameOf(me) + " 申请浏览《" + f.get("name") + "》", Api.map("claimId", a.get("id"), "familyId", fid));
            return Api.map("applyId", a.get("id"));
        });
        s.get("api/familyView/detail", r -> {
            long me = r.user();
            Map<String, Object> a = row("familyViewApplies", r.num("applyId"), "申请不存在");
            Map<String, Object> f = family(id(a, "familyId"));
            boolean committee = role(id(f, "id"), me) > 0;
            if (!committee && !Store.same(a.get("userId"), me)) throw new Api.Fail(403, "无权查看该申请");
            return Api.map("applyId", a.get("id"), "status", a.get("status"), "durationHours", a.get("durationHours"),
                "isCommittee", committee, "applicantName", s.nameOf(id(a, "userId")), "familyId", f.get("id"), "familyName", f.get("name"),
                "reason", a.get("reason"), "createdAt", a.get("createdAt"), "realName", a.get("realName"), "phone", a.get("phone"),
                "rejectReason", a.get("rejectReason"));
        });
        s.post("api/familyView/accept", r -> handleApply(r, true));
        s.post("api/familyView/reject", r -> handleApply(r, false));
    }

    private Object handleApply(Api.Req r, boolean accept) {
        long me = r.user();
        Map<String, Object> a = row("familyViewApplies", r.num("applyId"), "申请不存在");
        Map<String, Object> f = family(id(a, "familyId"));
        if (role(id(f, "id"), me) == 0) throw new Api.Fail(403, "只有编委会成员才能处理");
        Api.require(id(a, "status") == 0, "该申请已处理");
        a.put("operatorId", me);
        a.put("handledAt", Api.now());
        String content;
        if (accept) {
            long hours = r.num("durationHours");
            Api.require(hours == -1 || hours > 0, "请选择授权时长");
            a.put("status", 1L);
            a.put("durationHours", hours);
            a.put("expiresAt", hours < 0 ? -1L : System.currentTimeMillis() + hours * 3600_000L);
            content = "编委会同意了你浏览《" + f.get("name") + "》的申请，有效期：" + (hours < 0 ? "永久" : hours + " 小时");
        } else {
            a.put("status", 2L);
            a.put("rejectReason", r.str("reason"));
            content = "编委会拒绝了你浏览《" + f.get("name") + "》的申请" + (r.str("reason").isEmpty() ? "" : "，理由：" + r.str("reason"));
        }
        s.notify(id(a, "userId"), 17, me, content, Api.map("familyId", f.get("id")));
        return Api.map("status", a.get("status"));
    }

    // ==================== committee ====================

    private static boolean mayManage(int myRole, int role) {
        return role == 2 ? myRole == 1 : role == 3 ? myRole == 1 || myRole == 2 : role == 4 && myRole >= 1 && myRole <= 3;
    }

    private Map<String, Object> pendingInvite(long familyId, long userId) {
        for (Map<String, Object> i : of("committeeInvites", familyId)) {
            if (Store.same(i.get("userId"), userId) && id(i, "status") == 0) return i;
        }
        return null;
    }

    private boolean hasPresident(long familyId) {
        return of("committee", familyId).stream().anyMatch(c -> id(c, "role") == 2);
    }

    private Object invite(long me, Map<String, Object> f, long target, int role) {
        long fid = id(f, "id");
        int myRole = role(fid, me);
        if (myRole == 0) throw new Api.Fail(403, "只有编委会成员才能邀请");
        Api.require(role >= 2 && role <= 4, "职务不正确");
        if (!mayManage(myRole, role)) throw new Api.Fail(403, "无权邀请" + ROLE_TEXT[role]);
        Api.require(target != me, "不能邀请自己");
        s.user(target);
        int tr = role(fid, target);
        Api.require(tr == 0 || tr > role, "对方已是编委会" + ROLE_TEXT[tr]);
        Api.require(role != 2 || !hasPresident(fid), "已有会长");
        Api.require(pendingInvite(fid, target) == null, "已邀请，等待对方确认");
        Map<String, Object> inv = s.store.insert("committeeInvites", Api.map("familyId", fid, "userId", target, "role", (long) role,
            "inviterId", me, "status", 0L));
        s.notify(target, 12, me, s.nameOf(me) + " 邀请你担任《" + f.get("name") + "》编委会" + ROLE_TEXT[role],
            Api.map("claimId", inv.get("id"), "familyId", fid));
        return Api.map("needApprove", true, "inviteId", inv.get("id"));
    }

    private void committee() {
        s.get("api/committee/list", r -> {
            long me = r.userOrGuest();
            long fid = id(family(r.num("familyId")), "id");
            int myRole = role(fid, me);
            Map<Integer, List<Map<String, Object>>> groups = new HashMap<>();
            for (int i = 1; i <= 4; i++) groups.put(i, new ArrayList<>());
            for (Map<String, Object> p : committeeList(fid)) {
                Map<String, Object> u = s.store.get("users", id(p, "userId"));
                if (myRole > 0) p.put("phone", u == null ? "" : str(u.get("phone")));
                groups.get((int) id(p, "role")).add(p);
            }
            List<Map<String, Object>> pending = new ArrayList<>();
            if (myRole > 0) {
                for (Map<String, Object> i : of("committeeInvites", fid)) {
                    if (id(i, "status") != 0) continue;
                    pending.add(Api.map("inviteId", i.get("id"), "userId", i.get("userId"), "name", s.nameOf(id(i, "userId")),
                        "role", i.get("role"), "roleText", ROLE_TEXT[(int) id(i, "role")]));
                }
            }
            return Api.map("founders", groups.get(1), "presidents", groups.get(2), "vicePresidents", groups.get(3), "members", groups.get(4),
                "pendingList", pending, "myRole", myRole, "permissions", Api.map(
                    "canInvitePresident", mayManage(myRole, 2), "canInviteVicePresident", mayManage(myRole, 3),
                    "canInviteMember", mayManage(myRole, 4), "canRemovePresident", mayManage(myRole, 2),
                    "canRemoveVicePresident", mayManage(myRole, 3), "canRemoveMember", mayManage(myRole, 4)));
        });
        s.post("api/committee/invite", r -> {
            long me = r.user();
            Map<String, Object> f = family(r.num("familyId"));
            Map<String, Object> u = s.store.first("users", "phone", r.str("phone"));
            Api.require(u != null, "该手机号未注册");
            return invite(me, f, id(u, "id"), (int) r.num("role"));
        });
        s.post("api/committee/inviteByUser", r -> invite(r.user(), family(r.num("familyId")), r.num("targetUserId"), (int) r.num("role")));
        s.post("api/committee/accept", r -> answerInvite(r, true));
        s.post("api/committee/reject", r -> answerInvite(r, false));
        s.post("api/committee/remove", r -> {
            long me = r.user();
            long fid = id(family(r.num("familyId")), "id");
            long target = r.num("userId");
            int role = (int) r.num("role");
            if (role == 1) throw new Api.Fail(403, "发起人不能被撤销");
            if (!mayManage(role(fid, me), role)) throw new Api.Fail(403, "无权撤销" + (role >= 2 && role <= 4 ? ROLE_TEXT[role] : ""));
            Map<String, Object> inv = pendingInvite(fid, target);
            if (inv != null && id(inv, "role") == role) {
                inv.put("status", 3L);
                return null;
            }
            Map<String, Object> c = committeeRow(fid, target);
            Api.require(c != null && id(c, "role") == role, "对方不是编委会" + ROLE_TEXT[role]);
            s.store.delete("committee", id(c, "id"));
            log(fid, me, "delete", "committee", ROLE_TEXT[role] + " " + s.nameOf(target));
            return null;
        });
        s.post("api/committee/selfLeave", r -> {
            long me = r.user();
            long fid = id(family(r.num("familyId")), "id");
            Map<String, Object> c = committeeRow(fid, me);
            Api.require(c != null, "你不在编委会中");
            Api.require(id(c, "role") != 1, "发起人不能离职，请先把发起人转让给他人");
            log(fid, me, "delete", "committee", ROLE_TEXT[(int) id(c, "role")] + " " + s.nameOf(me) + "（离职）");
            s.store.delete("committee", id(c, "id"));
            return null;
        });
        s.post("api/committee/transfer", r -> {
            long me = r.user();
            long fid = id(family(r.num("familyId")), "id");
            long target = r.num("targetUserId");
            int myRole = role(fid, me);
            if (myRole == 0) throw new Api.Fail(403, "你不在编委会中");
            Api.require(myRole != 1, "发起人请使用转让发起人");
            Api.require(r.num("role") == myRole, "只能转让自己的职务");
            Api.require(target != me, "不能转让给自己");
            int tr = role(fid, target);
            Api.require(tr > 0, "对方还不在编委会里，请先邀请");
            Api.require(tr > myRole, "对方职务不低于你的职务");
            committeeRow(fid, target).put("role", (long) myRole);
            committeeRow(fid, me).put("role", 4L);
            log(fid, me, "update", "committee", ROLE_TEXT[myRole] + " 转让给 " + s.nameOf(target));
            return null;
        });
        s.post("api/committee/transferFounder", r -> {
            long me = r.user();
            Map<String, Object> f = family(r.num("familyId"));
            long fid = id(f, "id");
            long target = r.num("targetUserId");
            if (role(fid, me) != 1) throw new Api.Fail(403, "只有发起人才能转让发起人");
            Api.require(target != me, "不能转让给自己");
            s.user(target);
            Api.require(pendingInvite(fid, target) == null, "已邀请，等待对方确认");
            Map<String, Object> inv = s.store.insert("committeeInvites", Api.map("familyId", fid, "userId", target, "role", 1L,
                "inviterId", me, "status", 0L));
            s.notify(target, 12, me, s.nameOf(me) + " 邀请你接任《" + f.get("name") + "》的发起人",
                Api.map("claimId", inv.get("id"), "familyId", fid));
            return Api.map("needApprove", true, "inviteId", inv.get("id"));
        });
    }

    private Object answerInvite(Api.Req r, boolean accept) {
        long me = r.user();
        Map<String, Object> inv = row("committeeInvites", r.num("id"), "邀请不存在");
        if (!Store.same(inv.get("userId"), me)) throw new Api.Fail(403, "这不是给你的邀请");
        Api.require(id(inv, "status") == 0, "该邀请已处理或已撤销");
        Map<String, Object> f = family(id(inv, "familyId"));
        long fid = id(f, "id");
        int role = (int) id(inv, "role");
        long inviter = id(inv, "inviterId");
        if (accept) {
            Map<String, Object> mine = committeeRow(fid, me);
            if (role == 1) {
                Map<String, Object> old = committeeRow(fid, inviter);
                Api.require(old != null && id(old, "role") == 1, "对方已不是发起人");
                old.put("role", 4L);
                f.put("creatorId", me);
            } else {
                Api.require(role != 2 || !hasPresident(fid), "已有会长");
            }
            if (mine == null) s.store.insert("committee", Api.map("familyId", fid, "userId", me, "role", (long) role, "joinedAt", Api.now()));
            else mine.put("role", Math.min(id(mine, "role"), role));
            log(fid, me, "add", "committee", ROLE_TEXT[role] + " " + s.nameOf(me));
        }
        inv.put("status", accept ? 1L : 2L);
        s.notify(inviter, 13, me, s.nameOf(me) + (accept ? " 已同意担任《" : " 拒绝担任《") + f.get("name") + "》" + ROLE_TEXT[role],
            Api.map("familyId", fid));
        return null;
    }

    // ==================== members ====================

    private Map<String, Object> member(long id) { return row("members", id, "成员不存在"); }

    private static boolean spouseRow(Map<String, Object> m) { return bool(m.get("isSpouse")); }

    private Map<String, Object> newMember(Map<String, Object> f, long creator, Map<String, Object> fields) {
        long seq = id(f, "memberSeq") + 1;
        f.put("memberSeq", seq);
        Map<String, Object> m = Api.map("familyId", f.get("id"), "name", "", "surname", "", "givenName", "", "gender", 1L,
            "generation", 1L, "generationName", "", "fatherId", 0L, "motherId", 0L, "isSpouse", false, "spouseOf", 0L,
            "sortOrder", 1L, "memberCode", String.format("%04d", seq), "avatar", "", "birthDate", "", "deathDate", "",
            "isAlive", 1L, "region", "", "intro", "", "photos", "[]", "claimUserId", 0L, "isActive", 0L, "createdBy", creator);
        m.putAll(fields);
        if (str(m.get("generationName")).isEmpty()) {
            Map<String, Object> g = generation(id(f, "id"), id(m, "generation"));
            if (g != null) m.put("generationName", g.get("generationName"));
        }
        return s.store.insert("members", m);
    }

    /** The fields a member form sends (MemberEditActivity, AiAssistantActivity). */
    private static Map<String, Object> formFields(Api.Req r) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : new String[]{"surname", "givenName", "generationName", "region", "avatar", "birthDate", "deathDate", "intro"}) {
            if (r.has(k)) out.put(k, r.str(k));
        }
        String name = r.str("name").isEmpty() ? r.str("surname") + r.str("givenName") : r.str("name");
        if (r.has("name") || r.has("surname") || r.has("givenName")) out.put("name", name);
        if (r.has("isAlive")) out.put("isAlive", r.num("isAlive") == 0 ? 0L : 1L);
        if (r.raw("photos") instanceof List) out.put("photos", Api.GSON.toJson(strList(r.raw("photos"))));
        return out;
    }

    /** Clan members (not spouses) in tree order: each root, then its children depth first by sortOrder. */
    private List<Map<String, Object>> clanOrdered(long fid) {
        List<Map<String, Object>> clan = new ArrayList<>();
        for (Map<String, Object> m : of("members", fid)) if (!spouseRow(m)) clan.add(m);
        Comparator<Map<String, Object>> order = Comparator.comparingLong((Map<String, Object> m) -> id(m, "generation"))
            .thenComparingLong(m -> id(m, "sortOrder")).thenComparingLong(m -> id(m, "id"));
        Set<Long> ids = new HashSet<>();
        for (Map<String, Object> m : clan) ids.add(id(m, "id"));
        Map<Long, List<Map<String, Object>>> kids = new HashMap<>();
        List<Map<String, Object>> roots = new ArrayList<>();
        for (Map<String, Object> m : clan) {
            long fa = id(m, "fatherId");
            if (fa > 0 && ids.contains(fa)) kids.computeIfAbsent(fa, k -> new ArrayList<>()).add(m);
            else roots.add(m);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        roots.sort(order);
        java.util.ArrayDeque<Map<String, Object>> stack = new java.util.ArrayDeque<>();
        for (int i = roots.size() - 1; i >= 0; i--) stack.push(roots.get(i));
        Set<Long> seen = new HashSet<>();
        while (!stack.isEmpty()) {
            Map<String, Object> m = stack.pop();
            if (!seen.add(id(m, "id"))) continue;
            out.add(m);
            List<Map<String, Object>> ks = new ArrayList<>(kids.getOrDefault(id(m, "id"), List.of()));
            ks.sort(order);
            for (int i = ks.size() - 1; i >= 0; i--) stack.push(ks.get(i));
        }
        return out;
    }

    private List<Map<String, Object>> spousesOf(long memberId) {
        List<Map<String, Object>> out = new ArrayList<>(s.store.by("members", "spouseOf", memberId));
        out.sort(Comparator.comparingLong((Map<String, Object> m) -> id(m, "sortOrder")).thenComparingLong(m -> id(m, "id")));
        return out;
    }

    /** A member with its spouses ("spouse" is the first, as the tree and the book read it). */
    private Map<String, Object> withSpouses(Map<String, Object> m) {
        Map<String, Object> o = new LinkedHashMap<>(m);
        List<Map<String, Object>> sp = new ArrayList<>();
        for (Map<String, Object> x : spousesOf(id(m, "id"))) sp.add(new LinkedHashMap<>(x));
        o.put("spouses", sp);
        if (!sp.isEmpty()) o.put("spouse", sp.get(0));
        return o;
    }

    private static Map<String, Object> brief(Map<String, Object> m) {
        return m == null ? null : Api.map("id", m.get("id"), "name", m.get("name"), "gender", m.get("gender"),
            "memberCode", m.get("memberCode"), "sortOrder", m.get("sortOrder"), "generation", m.get("generation"));
    }

    /** Siblings: clan members with the same father (roots of one generation when there is none). */
    private List<Map<String, Object>> siblingGroup(Map<String, Object> m) {
        long fid = id(m, "familyId"), fa = id(m, "fatherId"), gen = id(m, "generation");
        List<Map<String, Object>> out = s.store.where("members", x -> Store.same(x.get("familyId"), fid) && !spouseRow(x)
            && id(x, "fatherId") == fa && (fa > 0 || id(x, "generation") == gen));
        out.sort(Comparator.comparingLong((Map<String, Object> x) -> id(x, "sortOrder")).thenComparingLong(x -> id(x, "id")));
        return out;
    }

    /** Moves every member and generation name of a family down by n (a father added above the first generation). */
    private void shiftGenerations(long fid, long n) {
        for (Map<String, Object> m : of("members", fid)) m.put("generation", id(m, "generation") + n);
        for (Map<String, Object> g : of("generations", fid)) g.put("seqNo", id(g, "seqNo") + n);
    }

    private void members() {
        s.get("api/member/tree", r -> {
            long me = r.userOrGuest();
            Map<String, Object> f = family(r.num("familyId"));
            requireView(f, me);
            Map<Long, List<Map<String, Object>>> byGen = new java.util.TreeMap<>();
            for (Map<String, Object> m : clanOrdered(id(f, "id"))) {
                byGen.computeIfAbsent(id(m, "generation"), k -> new ArrayList<>()).add(withSpouses(m));
            }
            List<Map<String, Object>> gens = new ArrayList<>();
            for (Map.Entry<Long, List<Map<String, Object>>> e : byGen.entrySet()) {
                Map<String, Object> g = generation(id(f, "id"), e.getKey());
                gens.add(Api.map("generation", e.getKey(), "generationName", g == null ? "" : g.get("generationName"), "members", e.getValue()));
            }
            return Api.map("familyId", f.get("id"), "generations", gens, "isCommittee", role(id(f, "id"), me) > 0);
        });
        s.get("api/member/detail", r -> {
            long me = r.userOrGuest();
            Map<String, Object> m = member(r.num("memberId"));
            Map<String, Object> f = family(id(m, "familyId"));
            requireView(f, me);
            boolean committee = role(id(f, "id"), me) > 0;
            Map<String, Object> d = withSpouses(m);
            d.put("father", brief(s.store.get("members", id(m, "fatherId"))));
            d.put("mother", brief(s.store.get("members", id(m, "motherId"))));
            List<Map<String, Object>> sibs = new ArrayList<>();
            if (!spouseRow(m)) for (Map<String, Object> x : siblingGroup(m)) if (id(x, "id") != id(m, "id")) sibs.add(brief(x));
            d.put("siblings", sibs);
            d.put("isCommittee", committee);
            d.put("canDelete", committee);
            d.put("canAddRelation", !spouseRow(m));
            d.put("familyName", f.get("name"));
            return d;
        });
        s.post("api/member/create", r -> {
            long me = r.user();
            Map<String, Object> f = family(r.num("familyId"));
            long fid = id(f, "id");
            requireCommittee(fid, me);
            Map<String, Object> fields = formFields(r);
            String name = str(fields.get("name"));
            Api.require(!name.isEmpty(), "请填写姓名");
            long targetId = r.num("targetMemberId");
            String rel = r.str("relationType");
            Map<String, Object> t = null;
            Map<String, Object> father = null;
            long motherId = r.num("spouseRelId") > 0 ? r.num("spouseRelId") : r.num("motherId");
            if (targetId > 0 && !rel.isEmpty()) {
                t = member(targetId);
                Api.require(Store.same(t.get("familyId"), fid), "成员不存在");
                boolean ts = spouseRow(t);
                switch (rel) {
                    case "father", "mother" -> {
                        Api.require(!ts, "请在本族成员上添加父母");
                        Api.require(id(t, rel.equals("father") ? "fatherId" : "motherId") == 0, rel.equals("father") ? "该成员已有父亲" : "该成员已有母亲");
                    }
                    case "spouse" -> Api.require(!ts, "请在本族成员上添加配偶");
                    case "elder_brother", "younger_brother", "elder_sister", "younger_sister" -> Api.require(!ts, "请在本族成员上添加兄弟姐妹");
                    case "son", "daughter" -> { }
                    default -> throw new Api.Fail(400, "关系不正确");
                }
            } else if (r.num("fatherId") > 0) {
                father = member(r.num("fatherId"));
                Api.require(Store.same(father.get("familyId"), fid), "成员不存在");
            }
            if (motherId > 0) {
                Map<String, Object> mo = s.store.get("members", motherId);
                Api.require(mo != null && Store.same(mo.get("familyId"), fid), "成员不存在");
            }
            payPlace(me, "添加成员「" + name + "」");
            if (t == null) {
                fields.put("gender", r.num("gender") == 2 ? 2L : 1L);
                if (father != null) {
                    fields.put("fatherId", father.get("id"));
                    fields.put("generation", id(father, "generation") + 1);
                    fields.put("sortOrder", (long) s.store.by("members", "fatherId", father.get("id")).size() + 1);
                } else {
                    fields.put("generation", Math.max(1L, r.num("generation")));
                    fields.put("sortOrder", (long) s.store.where("members", x -> Store.same(x.get("familyId"), fid) && !spouseRow(x)
                        && id(x, "fatherId") == 0 && id(x, "generation") == Math.max(1L, r.num("generation"))).size() + 1);
                }
                if (motherId > 0) fields.put("motherId", motherId);
                Map<String, Object> m = newMember(f, me, fields);
                log(fid, me, "add", "member", name);
                return Api.map("id", m.get("id"), "memberCode", m.get("memberCode"));
            }
            long tgen = id(t, "generation");
            Map<String, Object> m;
            switch (rel) {
                case "father", "mother" -> {
                    boolean isFather = rel.equals("father");
                    Map<String, Object> tf = isFather ? null : s.store.get("members", id(t, "fatherId"));
                    fields.put("gender", isFather ? 1L : 2L);
                    if (tf != null) {
                        fields.put("isSpouse", true);
                        fields.put("spouseOf", tf.get("id"));
                        fields.put("generation", id(tf, "generation"));
                        fields.put("sortOrder", (long) spousesOf(id(tf, "id")).size() + 1);
                    } else {
                        if (tgen <= 1) { shiftGenerations(fid, 2 - tgen); tgen = id(t, "generation"); }
                        fields.put("generation", tgen - 1);
                        fields.put("sortOrder", 1L);
                    }
                    m = newMember(f, me, fields);
                    t.put(isFather ? "fatherId" : "motherId", m.get("id"));
                }
                case "spouse" -> {
                    fields.put("gender", id(t, "gender") == 2 ? 1L : 2L);
                    fields.put("isSpouse", true);
                    fields.put("spouseOf", t.get("id"));
                    fields.put("generation", tgen);
                    fields.put("sortOrder", (long) spousesOf(id(t, "id")).size() + 1);
                    m = newMember(f, me, fields);
                }
                case "son", "daughter" -> {
                    fields.put("gender", rel.equals("son") ? 1L : 2L);
                    fields.put("generation", tgen + 1);
                    long fa = spouseRow(t) ? id(t, "spouseOf") : id(t, "id");
                    long mo = spouseRow(t) ? id(t, "id") : motherId;
                    if (mo == 0 && !spouseRow(t)) {
                        List<Map<String, Object>> sp = spousesOf(id(t, "id"));
                        if (sp.size() == 1) mo = id(sp.get(0), "id");
                    }
                    fields.put("fatherId", fa);
                    fields.put("motherId", mo);
                    fields.put("sortOrder", s.store.by("members", "fatherId", fa).stream().filter(x -> !spouseRow(x))
                        .mapToLong(x -> id(x, "sortOrder")).max().orElse(0) + 1);
                    m = newMember(f, me, fields);
                }
                default -> {
                    boolean elder = rel.startsWith("elder");
                    fields.put("gender", rel.endsWith("brother") ? 1L : 2L);
                    fields.put("fatherId", t.get("fatherId"));
                    fields.put("motherId", t.get("motherId"));
                    fields.put("generation", tgen);
                    List<Map<String, Object>> group = siblingGroup(t);
                    m = newMember(f, me, fields);
                    int at = group.indexOf(t) + (elder ? 0 : 1);
                    group.add(Math.max(0, at), m);
                    for (int i = 0; i < group.size(); i++) group.get(i).put("sortOrder", (long) i + 1);
                }
            }
            log(fid, me, "add", "member", name);
            return Api.map("id", m.get("id"), "memberCode", m.get("memberCode"));
        });
        s.post("api/member/update", r -> {
            long me = r.user();
            Map<String, Object> m = member(r.num("id"));
            long fid = id(m, "familyId");
            boolean committee = role(fid, me) > 0;
            if (!committee && !Store.same(m.get("claimUserId"), me)) throw new Api.Fail(403, "只有编委会成员或本人才能修改");
            Map<String, Object> fields = formFields(r);
            if (fields.containsKey("name")) Api.require(!str(fields.get("name")).isEmpty(), "请填写姓名");
            if (!committee) fields.remove("generationName");
            m.putAll(fields);
            if (r.has("gender")) m.put("gender", r.num("gender") == 2 ? 2L : 1L);
            log(fid, me, "update", "member", str(m.get("name")));
            return Api.map("id", m.get("id"));
        });
        s.post("api/member/delete", r -> {
            long me = r.user();
            Map<String, Object> m = member(r.num("memberId"));
            long fid = id(m, "familyId");
            requireCommittee(fid, me);
            int n = deleteMember(m);
            log(fid, me, "delete", "member", str(m.get("name")));
            return Api.map("deleted", n);
        });
        s.get("api/member/search", r -> {
            Map<String, Object> f = family(r.num("familyId"));
            requireView(f, r.userOrGuest());
            String kw = r.str("keyword");
            Api.require(!kw.isEmpty(), "请输入姓名");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> m : of("members", id(f, "id"))) {
                if (str(m.get("name")).contains(kw) || str(m.get("memberCode")).equals(kw)) {
                    Map<String, Object> b = brief(m);
                    b.put("isSpouse", spouseRow(m));
                    list.add(b);
                }
            }
            return Api.page(list);
        });
        s.post("api/member/siblings/reorder", r -> {
            long me = r.user();
            long fid = id(family(r.num("familyId")), "id");
            requireCommittee(fid, me);
            List<Map<String, Object>> rows = new ArrayList<>();
            if (r.raw("memberIds") instanceof List) {
                for (Object o : (List<?>) r.raw("memberIds")) {
                    Map<String, Object> m = member(Api.toLong(o));
                    Api.require(Store.same(m.get("familyId"), fid), "成员不存在");
                    rows.add(m);
                }
            }
            Api.require(!rows.isEmpty(), "没有要排序的成员");
            for (int i = 0; i < rows.size(); i++) rows.get(i).put("sortOrder", (long) i + 1);
            log(fid, me, "update", "member", "兄弟姐妹排序");
            return null;
        });
        // relId is the spouse's member id (a spouse is a member row tied to the clan member by spouseOf).
        s.post("api/member/spouse/update", r -> {
            long me = r.user();
            Map<String, Object> sp = member(r.num("relId"));
            Api.require(spouseRow(sp), "该成员不是配偶");
            requireCommittee(id(sp, "familyId"), me);
            if (r.has("sortOrder")) sp.put("sortOrder", r.num("sortOrder"));
            sp.putAll(formFields(r));
            log(id(sp, "familyId"), me, "update", "member", str(sp.get("name")));
            return null;
        });
        s.post("api/member/spouse/remove", r -> {
            long me = r.user();
            Map<String, Object> sp = member(r.num("relId"));
            Api.require(spouseRow(sp), "该成员不是配偶");
            requireCommittee(id(sp, "familyId"), me);
            deleteMember(sp);
            log(id(sp, "familyId"), me, "delete", "member", str(sp.get("name")));
            return null;
        });
        s.get("api/member/wufu", r -> {
            Map<String, Object> c = member(r.num("memberId"));
            requireView(family(id(c, "familyId")), r.userOrGuest());
            return wufu(c);
        });
    }

    /** Deletes a spouse alone, or a clan member with their spouses and all descendants; returns how many. */
    private int deleteMember(Map<String, Object> m) {
        List<Map<String, Object>> gone = new ArrayList<>();
        if (spouseRow(m)) {
            gone.add(m);
        } else {
            java.util.ArrayDeque<Map<String, Object>> todo = new java.util.ArrayDeque<>(List.of(m));
            while (!todo.isEmpty()) {
                Map<String, Object> x = todo.pop();
                gone.add(x);
                gone.addAll(spousesOf(id(x, "id")));
                for (Map<String, Object> k : s.store.by("members", "fatherId", x.get("id"))) if (!spouseRow(k)) todo.push(k);
            }
        }
        for (Map<String, Object> x : gone) {
            long xid = id(x, "id");
            s.store.delete("members", xid);
            s.store.deleteWhere("memberClaims", c -> Store.same(c.get("memberId"), xid));
            for (Map<String, Object> k : s.store.by("members", "motherId", xid)) k.put("motherId", 0L);
            for (Map<String, Object> k : s.store.by("members", "fatherId", xid)) k.put("fatherId", 0L);
        }
        return gone.size();
    }

    /**
     * The five-generation view (WuFuActivity): cells by row (0 高祖 .. 4 self .. 8 玄孙) and column
     * (4 the direct line; collateral kin left of it for men, mirrored right for women), as WUFU_LAYOUT
     * places them. Kin are found along the fathers' line.
     */
    private Map<String, Object> wufu(Map<String, Object> center) {
        Map<String, Object>[] anc = new Map[5];
        anc[0] = center;
        for (int k = 1; k <= 4; k++) anc[k] = anc[k - 1] == null ? null : s.store.get("members", id(anc[k - 1], "fatherId"));
        Map<String, List<Map<String, Object>>> cells = new LinkedHashMap<>();
        for (int k = 1; k <= 4; k++) {
            if (anc[k] == null) continue;
            String key = (4 - k) + "_4";
            cells.computeIfAbsent(key, x -> new ArrayList<>()).add(brief(anc[k]));
            for (Map<String, Object> sp : spousesOf(id(anc[k], "id"))) cells.get(key).add(brief(sp));
        }
        for (Map<String, Object> x : clanOrdered(id(center, "familyId"))) {
            if (id(x, "id") == id(center, "id")) continue;
            int k = -1, d = 0;
            Map<String, Object> cur = x;
            while (cur != null && d <= 8 && k < 0) {
                for (int j = 0; j <= 4; j++) if (anc[j] != null && id(anc[j], "id") == id(cur, "id")) { k = j; break; }
                if (k < 0) { cur = s.store.get("members", id(cur, "fatherId")); d++; }
            }
            if (k < 0 || d == 0) continue;
            int row = 4 - k + d;
            if (row > 8) continue;
            int col = k == 0 ? 4 : row <= 4 ? 8 - k - row : 4 - k;
            if (k > 0 && id(x, "gender") == 2) col = 8 - col;
            if (col < 0 || col > 8) continue;
            cells.computeIfAbsent(row + "_" + col, key -> new ArrayList<>()).add(brief(x));
        }
        List<Map<String, Object>> nodes = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, Object>>> e : cells.entrySet()) {
            String[] rc = e.getKey().split("_");
            nodes.add(Api.map("row", Integer.parseInt(rc[0]), "col", Integer.parseInt(rc[1]), "members", e.getValue()));
        }
        return Api.map("center", new LinkedHashMap<>(center), "nodes", nodes);
    }

    // ==================== claims (本人认证) ====================

    private boolean claimedElsewhere(long familyId, long uid, long memberId) {
        return !s.store.where("members", x -> Store.same(x.get("familyId"), familyId) && Store.same(x.get("claimUserId"), uid)
            && id(x, "id") != memberId).isEmpty();
    }

    private void claims() {
        s.post("api/member/claim/apply", r -> {
            long me = r.user();
            Map<String, Object> m = member(r.num("memberId"));
            Map<String, Object> f = family(id(m, "familyId"));
            long fid = id(f, "id");
            String realName = r.str("realName"), phone = r.str("phone");
            Api.require(!realName.isEmpty(), "请填写姓名");
            Api.require(phone.matches("1\\d{10}"), "请输入 11 位手机号");
            Api.require(id(m, "isAlive") != 0, "该成员已故，无法进行本人认证");
            Api.require(id(m, "claimUserId") == 0, Store.same(m.get("claimUserId"), me) ? "你已认证为该成员" : "该成员已被认证");
            Api.require(!claimedElsewhere(fid, me, id(m, "id")), "你已在本谱认证了其他成员");
            Api.require(s.store.where("memberClaims", c -> Store.same(c.get("memberId"), m.get("id")) && Store.same(c.get("userId"), me)
                && id(c, "status") == 0).isEmpty(), "已提交申请，请等待编委会审核");
            Map<String, Object> c = s.store.insert("memberClaims", Api.map("familyId", fid, "memberId", m.get("id"), "userId", me,
                "realName", realName, "phone", phone, "status", 0L, "operatorId", 0L, "handledAt", ""));
            notifyCommittee(fid, 10, me, realName + " 申请认证为《" + f.get("name") + "》中【" + m.get("name") + "】本人",
                Api.map("claimId", c.get("id"), "familyId", fid));
            return Api.map("claimId", c.get("id"));
        });
        s.get("api/member/claim/detail", r -> {
            long me = r.user();
            Map<String, Object> c = row("memberClaims", r.num("claimId"), "申请不存在");
            Map<String, Object> f = family(id(c, "familyId"));
            Map<String, Object> m = s.store.get("members", id(c, "memberId"));
            boolean committee = role(id(f, "id"), me) > 0;
            if (!committee && !Store.same(c.get("userId"), me)) throw new Api.Fail(403, "无权查看该申请");
            return Api.map("claimId", c.get("id"), "familyId", f.get("id"), "familyName", f.get("name"), "memberId", c.get("memberId"),
                "memberName", m == null ? "" : m.get("name"), "realName", c.get("realName"), "phone", c.get("phone"),
                "status", c.get("status"), "isCommittee", committee, "createdAt", c.get("createdAt"), "handledAt", c.get("handledAt"),
                "operatorName", id(c, "operatorId") > 0 ? s.nameOf(id(c, "operatorId")) : "");
        });
        s.post("api/member/claim/accept", r -> answerClaim(r, true));
        s.post("api/member/claim/reject", r -> answerClaim(r, false));
        s.post("api/member/claim/direct", r -> {
            long me = r.user();
            Map<String, Object> m = member(r.num("memberId"));
            long fid = id(m, "familyId");
            if (role(fid, me) == 0) throw new Api.Fail(403, "请提交认证申请，由编委会审核");
            Api.require(id(m, "isAlive") != 0, "该成员已故，无法进行本人认证");
            Api.require(id(m, "claimUserId") == 0 || Store.same(m.get("claimUserId"), me), "该成员已被认证");
            Api.require(!claimedElsewhere(fid, me, id(m, "id")), "你已在本谱认证了其他成员");
            m.put("claimUserId", me);
            m.put("isActive", 1L);
            log(fid, me, "update", "member", m.get("name") + "（本人认证）");
            return null;
        });
        s.post("api/member/claim/cancel", r -> {
            long me = r.user();
            Map<String, Object> m = member(r.num("memberId"));
            long fid = id(m, "familyId");
            long holder = id(m, "claimUserId");
            Api.require(holder > 0, "该成员未认证");
            boolean self = holder == me;
            if (!self && role(fid, me) == 0) throw new Api.Fail(403, "只有编委会成员或本人才能取消认证");
            m.put("claimUserId", 0L);
            m.put("isActive", 0L);
            if (!self) {
                s.notify(holder, 11, me, "编委会取消了你在《" + family(fid).get("name") + "》中【" + m.get("name") + "】的认证",
                    Api.map("familyId", fid));
            }
            log(fid, me, "update", "member", m.get("name") + "（取消认证）");
            return null;
        });
    }

    private Object answerClaim(Api.Req r, boolean accept) {
        long me = r.user();
        Map<String, Object> c = row("memberClaims", r.num("claimId"), "申请不存在");
        Map<String, Object> f = family(id(c, "familyId"));
        long fid = id(f, "id");
        if (role(fid, me) == 0) throw new Api.Fail(403, "只有编委会成员才能处理");
        Api.require(id(c, "status") == 0, "该申请已处理");
        Map<String, Object> m = member(id(c, "memberId"));
        long applicant = id(c, "userId");
        if (accept) {
            Api.require(id(m, "claimUserId") == 0, "该成员已被认证");
            Api.require(!claimedElsewhere(fid, applicant, id(m, "id")), "对方已在本谱认证了其他成员");
            m.put("claimUserId", applicant);
            m.put("isActive", 1L);
        }
        c.put("status", accept ? 1L : 2L);
        c.put("operatorId", me);
        c.put("handledAt", Api.now());
        s.notify(applicant, 11, me, "编委会" + (accept ? "同意了" : "拒绝了") + "你认证为《" + f.get("name") + "》中【" + m.get("name") + "】本人的申请",
            Api.map("familyId", fid));
        if (accept) log(fid, me, "update", "member", m.get("name") + "（本人认证）");
        return null;
    }

    // ==================== generation names (班辈) ====================

    private Map<String, Object> generation(long fid, long seqNo) {
        for (Map<String, Object> g : of("generations", fid)) if (id(g, "seqNo") == seqNo) return g;
        return null;
    }

    private void generations() {
        s.get("api/generation/list", r -> {
            long me = r.userOrGuest();
            Map<String, Object> f = family(r.num("familyId"));
            long fid = id(f, "id");
            List<Map<String, Object>> list = new ArrayList<>(of("generations", fid));
            list.sort(Comparator.comparingLong(g -> id(g, "seqNo")));
            List<Map<String, Object>> emblem = s.store.where("familyPhotos", p -> Store.same(p.get("familyId"), fid) && id(p, "category") == 1);
            return Api.map("list", list, "isCommittee", role(fid, me) > 0, "generationIntro", f.get("generationIntro"),
                "family", Api.map("id", fid, "surname", f.get("surname"), "name", f.get("name"),
                    "emblem", emblem.isEmpty() ? "" : emblem.get(0).get("url")),
                "firstPerson", Api.map("surname", f.get("firstPersonSurname"), "name", f.get("firstPersonName")));
        });
        s.post("api/generation/create", r -> {
            long me = r.user();
            long fid = id(family(r.num("familyId")), "id");
            requireCommittee(fid, me);
            long seq = r.num("seqNo");
            String name = r.str("generationName");
            Api.require(seq > 0, "请选择世代");
            Api.require(!name.isEmpty(), "请填写字辈");
            Api.require(generation(fid, seq) == null, "该世已有字辈");
            Map<String, Object> g = s.store.insert("generations", Api.map("familyId", fid, "seqNo", seq, "generationName", name,
                "description", r.str("description")));
            log(fid, me, "add", "generation", "第" + seq + "世「" + name + "」");
            return Api.map("id", g.get("id"));
        });
        s.post("api/generation/delete", r -> {
            long me = r.user();
            Map<String, Object> g = row("generations", r.num("id"), "字辈不存在");
            long fid = id(g, "familyId");
            requireCommittee(fid, me);
            s.store.delete("generations", id(g, "id"));
            log(fid, me, "delete", "generation", "第" + g.get("seqNo") + "世「" + g.get("generationName") + "」");
            return null;
        });
        s.post("api/generation/intro", r -> {
            long me = r.user();
            Map<String, Object> f = family(r.num("familyId"));
            requireCommittee(id(f, "id"), me);
            f.put("generationIntro", r.str("intro"));
            log(id(f, "id"), me, "update", "generation", "班辈说明");
            return null;
        });
        s.post("api/generation/updateWithMembers", r -> {
            long me = r.user();
            long fid = id(family(r.num("familyId")), "id");
            requireCommittee(fid, me);
            long seq = r.num("seqNo");
            String name = r.str("generationName");
            Api.require(seq > 0, "请选择世代");
            Api.require(!name.isEmpty(), "请填写字辈");
            Map<String, Object> g = generation(fid, seq);
            if (g == null) g = s.store.insert("generations", Api.map("familyId", fid, "seqNo", seq, "generationName", name, "description", ""));
            g.put("generationName", name);
            if (r.has("description")) g.put("description", r.str("description"));
            int n = 0;
            for (Map<String, Object> m : of("members", fid)) {
                if (!spouseRow(m) && id(m, "generation") == seq) { m.put("generationName", name); n++; }
            }
            log(fid, me, "update", "generation", "第" + seq + "世「" + name + "」");
            return Api.map("id", g.get("id"), "updatedMembers", n);
        });
    }

    // ==================== contributions (功德榜: 1 捐款, 2 文献, 3 名人) ====================

    private void contributions() {
        s.get("api/contribution/list", r -> {
            long fid = id(family(r.num("familyId")), "id");
            long type = r.num("type");
            List<Map<String, Object>> list = s.store.where("contributions", c -> Store.same(c.get("familyId"), fid) && id(c, "type") == type);
            return Api.map("list", list, "total", list.size(), "isCommittee", role(fid, r.userOrGuest()) > 0);
        });
        s.get("api/contribution/detail", r -> row("contributions", r.num("id"), "记录不存在"));
        s.post("api/contribution/create", r -> {
            long me = r.user();
            long fid = id(family(r.num("familyId")), "id");
            requireCommittee(fid, me);
            long type = r.num("type");
            Api.require(type >= 1 && type <= 3, "类别不正确");
            Map<String, Object> c = Api.map("familyId", fid, "type", type, "userId", me, "name", "", "gender", 1L, "region", "",
                "amount", "", "intro", "", "docType", "", "coverUrl", "");
            c.putAll(contributionFields(r));
            Api.require(!str(c.get("name")).isEmpty(), "请填写姓名");
            c = s.store.insert("contributions", c);
            log(fid, me, "add", "contribution", str(c.get("name")));
            return Api.map("id", c.get("id"));
        });
        s.post("api/contribution/update", r -> {
            long me = r.user();
            Map<String, Object> c = row("contributions", r.num("id"), "记录不存在");
            requireCommittee(id(c, "familyId"), me);
            Map<String, Object> fields = contributionFields(r);
            if (fields.containsKey("name")) Api.require(!str(fields.get("name")).isEmpty(), "请填写姓名");
            c.putAll(fields);
            log(id(c, "familyId"), me, "update", "contribution", str(c.get("name")));
            return Api.map("id", c.get("id"));
        });
        s.post("api/contribution/delete", r -> {
            long me = r.user();
            Map<String, Object> c = row("contributions", r.num("id"), "记录不存在");
            requireCommittee(id(c, "familyId"), me);
            s.store.delete("contributions", id(c, "id"));
            log(id(c, "familyId"), me, "delete", "contribution", str(c.get("name")));
            return null;
        });
    }

    private static Map<String, Object> contributionFields(Api.Req r) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : new String[]{"name", "region", "amount", "intro", "docType", "coverUrl"}) if (r.has(k)) out.put(k, r.str(k));
        if (r.has("gender")) out.put("gender", r.num("gender") == 2 ? 2L : 1L);
        return out;
    }

    // ==================== photos (1 族徽图, 2 编委会合影, 3 源考图, 4 先祖图, 5 墓碑祠堂图, 6 其他) ====================

    private void photos() {
        s.get("api/photo/list", r -> {
            long fid = id(family(r.num("familyId")), "id");
            long cat = r.num("category");
            List<Map<String, Object>> list = s.store.where("familyPhotos", p -> Store.same(p.get("familyId"), fid) && id(p, "category") == cat);
            boolean committee = role(fid, r.userOrGuest()) > 0;
            return Api.map("list", list, "total", list.size(), "isCommittee", committee,
                "canAdd", committee && !(cat == 1 && !list.isEmpty()), "singleLimit", cat == 1);
        });
        s.get("api/photo/ancestors", r -> {
            Map<String, Object> f = family(r.num("familyId"));
            long fid = id(f, "id");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> p : s.store.where("familyPhotos", p -> Store.same(p.get("familyId"), fid) && id(p, "category") == 4)) {
                list.add(Api.map("id", p.get("id"), "name", p.get("name"), "surname", f.get("surname"), "intro", p.get("description"),
                    "avatar", p.get("url"), "coverUrl", p.get("url"), "url", p.get("url"), "description", p.get("description")));
            }
            return Api.page(list);
        });
        s.post("api/photo/create", r -> {
            long me = r.user();
            long fid = id(family(r.num("familyId")), "id");
            requireCommittee(fid, me);
            long cat = r.num("category");
            Api.require(cat >= 1 && cat <= 6, "类别不正确");
            Api.require(!r.str("url").isEmpty(), "请上传照片");
            Api.require(cat != 1 || s.store.where("familyPhotos", p -> Store.same(p.get("familyId"), fid) && id(p, "category") == 1).isEmpty(),
                "族徽图只能上传一张");
            Map<String, Object> p = s.store.insert("familyPhotos", Api.map("familyId", fid, "category", cat, "userId", me,
                "url", r.str("url"), "description", r.str("description"), "name", r.str("name")));
            log(fid, me, "add", "photo", r.str("name"));
            return Api.map("id", p.get("id"));
        });
        s.post("api/photo/update", r -> {
            long me = r.user();
            Map<String, Object> p = row("familyPhotos", r.num("id"), "照片不存在");
            requireCommittee(id(p, "familyId"), me);
            if (r.has("url")) Api.require(!r.str("url").isEmpty(), "请上传照片");
            for (String k : new String[]{"url", "description", "name"}) if (r.has(k)) p.put(k, r.str(k));
            log(id(p, "familyId"), me, "update", "photo", str(p.get("name")));
            return Api.map("id", p.get("id"));
        });
        s.post("api/photo/delete", r -> {
            long me = r.user();
            Map<String, Object> p = row("familyPhotos", r.num("id"), "照片不存在");
            requireCommittee(id(p, "familyId"), me);
            s.store.delete("familyPhotos", id(p, "id"));
            log(id(p, "familyId"), me, "delete", "photo", str(p.get("name")));
            return null;
        });
    }

    // ==================== likes and comments (rule, origin: by family; preface: by preface) ====================

    private long likeCount(String kind, long targetId) {
        return s.store.where("familyLikes", l -> kind.equals(l.get("kind")) && Store.same(l.get("targetId"), targetId)).size();
    }

    private boolean liked(String kind, long targetId, long uid) {
        return uid > 0 && !s.store.where("familyLikes", l -> kind.equals(l.get("kind")) && Store.same(l.get("targetId"), targetId)
            && Store.same(l.get("userId"), uid)).isEmpty();
    }

    private Map<String, Object> toggleLike(String kind, long familyId, long targetId, long uid) {
        boolean was = liked(kind, targetId, uid);
        if (was) s.store.deleteWhere("familyLikes", l -> kind.equals(l.get("kind")) && Store.same(l.get("targetId"), targetId) && Store.same(l.get("userId"), uid));
        else s.store.insert("familyLikes", Api.map("kind", kind, "familyId", familyId, "targetId", targetId, "userId", uid));
        return Api.map("liked", !was, "likeCount", likeCount(kind, targetId));
    }

    private List<Map<String, Object>> commentsOf(String kind, long targetId) {
        return s.store.where("familyComments", c -> kind.equals(c.get("kind")) && Store.same(c.get("targetId"), targetId));
    }

    private long commentCount(String kind, long targetId) { return commentsOf(kind, targetId).size(); }

    /** Comments newest first, flat (parentId threads them), as CommentThread reads them. */
    private List<Map<String, Object>> commentRows(String kind, long targetId, long viewer) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : newestFirst(commentsOf(kind, targetId))) {
            long cid = id(c, "id"), uid = id(c, "userId");
            Map<String, Object> p = person(uid);
            boolean mine = viewer > 0 && uid == viewer;
            List<Map<String, Object>> likes = s.store.where("familyCommentLikes", l -> Store.same(l.get("commentId"), cid));
            out.add(Api.map("id", cid, "parentId", c.get("parentId"), "userId", uid, "authorName", p.get("name"), "name", p.get("name"),
                "authorAvatar", p.get("avatar"), "avatar", p.get("avatar"), "authorSurname", p.get("surname"), "authorLevel", p.get("level"),
                "content", c.get("content"), "createdAt", c.get("createdAt"), "time", c.get("createdAt"),
                "likeCount", likes.size(), "liked", likes.stream().anyMatch(l -> Store.same(l.get("userId"), viewer)),
                "isMine", mine, "canDelete", mine || role(id(c, "familyId"), viewer) > 0,
                "replyToUserId", c.get("replyToUserId"), "replyUserId", c.get("replyToUserId"),
                "replyToName", c.get("replyToName"), "replyUserName", c.get("replyToName")));
        }
        return out;
    }

    private Map<String, Object> addComment(String kind, long familyId, long targetId, long uid, String content, long parentId,
                                           long replyToUserId, String replyToName) {
        Api.require(!content.isEmpty(), "请输入评论内容");
        Api.require(content.length() <= 1000, "评论最多 1000 字");
        if (parentId > 0) {
            Map<String, Object> parent = s.store.get("familyComments", parentId);
            Api.require(parent != null && kind.equals(parent.get("kind")) && Store.same(parent.get("targetId"), targetId), "评论不存在");
        }
        Map<String, Object> c = s.store.insert("familyComments", Api.map("kind", kind, "familyId", familyId, "targetId", targetId,
            "userId", uid, "content", content, "parentId", Math.max(0L, parentId), "replyToUserId", replyToUserId, "replyToName", replyToName));
        return Api.map("id", c.get("id"), "commentCount", commentCount(kind, targetId));
    }

    private Object deleteComment(String kind, long commentId, long uid) {
        Map<String, Object> c = s.store.get("familyComments", commentId);
        Api.require(c != null && (kind == null || kind.equals(c.get("kind"))), "评论不存在");
        if (id(c, "userId") != uid && role(id(c, "familyId"), uid) == 0) throw new Api.Fail(403, "只能删除自己的评论");
        java.util.ArrayDeque<Long> todo = new java.util.ArrayDeque<>(List.of(commentId));
        while (!todo.isEmpty()) {
            long cid = todo.pop();
            for (Map<String, Object> k : s.store.by("familyComments", "parentId", cid)) todo.push(id(k, "id"));
            s.store.delete("familyComments", cid);
            s.store.deleteWhere("familyCommentLikes", l -> Store.same(l.get("commentId"), cid));
        }
        return null;
    }

    private Object likeComment(String kind, long commentId, long uid) {
        Map<String, Object> c = s.store.get("familyComments", commentId);
        Api.require(c != null && kind.equals(c.get("kind")), "评论不存在");
        boolean was = !s.store.where("familyCommentLikes", l -> Store.same(l.get("commentId"), commentId) && Store.same(l.get("userId"), uid)).isEmpty();
        if (was) s.store.deleteWhere("familyCommentLikes", l -> Store.same(l.get("commentId"), commentId) && Store.same(l.get("userId"), uid));
        else s.store.insert("familyCommentLikes", Api.map("kind", kind, "commentId", commentId, "userId", uid));
        return Api.map("liked", !was, "likeCount", s.store.by("familyCommentLikes", "commentId", commentId).size());
    }

    // ==================== prefaces (谱序) ====================

    private Map<String, Object> prefaceRow(Map<String, Object> p, long viewer) {
        Map<String, Object> o = new LinkedHashMap<>(p);
        long pid = id(p, "id"), uid = id(p, "userId");
        Map<String, Object> u = s.store.get("users", uid);
        o.put("publisherName", s.nameOf(uid));
        o.put("publisherAvatar", u == null ? "" : str(u.get("avatar")));
        o.put("likeCount", likeCount("preface", pid));
        o.put("liked", liked("preface", pid, viewer));
        o.put("commentCount", commentCount("preface", pid));
        return o;
    }

    private void prefaces() {
        s.get("api/preface/list", r -> {
            long me = r.userOrGuest();
            long fid = id(family(r.num("familyId")), "id");
            List<Map<String, Object>> rows = new ArrayList<>(of("prefaces", fid));
            rows.sort(Comparator.comparingLong((Map<String, Object> p) -> id(p, "seqNo")).thenComparingLong(p -> id(p, "id")).reversed());
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> p : rows) list.add(prefaceRow(p, me));
            long next = rows.stream().mapToLong(p -> id(p, "seqNo")).max().orElse(0) + 1;
            return Api.map("list", list, "total", list.size(), "nextSeqNo", next, "isCommittee", role(fid, me) > 0);
        });
        s.get("api/preface/detail", r -> {
            long me = r.userOrGuest();
            Map<String, Object> p = row("prefaces", r.num("id"), "谱序不存在");
            p.put("viewCount", id(p, "viewCount") + 1);
            Map<String, Object> o = prefaceRow(p, me);
            o.put("isCommittee", role(id(p, "familyId"), me) > 0);
            return o;
        });
        s.post("api/preface/create", r -> {
            long me = r.user();
            long fid = id(family(r.num("familyId")), "id");
            requireCommittee(fid, me);
            Api.require(!r.str("title").isEmpty(), "请填写标题");
            Api.require(!r.str("content").isEmpty(), "请填写正文");
            long seq = of("prefaces", fid).stream().mapToLong(p -> id(p, "seqNo")).max().orElse(0) + 1;
            Map<String, Object> p = s.store.insert("prefaces", Api.map("familyId", fid, "userId", me, "title", r.str("title"),
                "author", r.str("author"), "prefaceDate", r.str("prefaceDate"), "content", r.str("content"), "seqNo", seq, "viewCount", 0L));
            log(fid, me, "add", "preface", r.str("title"));
            return Api.map("id", p.get("id"), "seqNo", seq);
        });
        s.post("api/preface/update", r -> {
            long me = r.user();
            Map<String, Object> p = row("prefaces", r.num("id"), "谱序不存在");
            requireCommittee(id(p, "familyId"), me);
            if (r.has("title")) Api.require(!r.str("title").isEmpty(), "请填写标题");
            if (r.has("content")) Api.require(!r.str("content").isEmpty(), "请填写正文");
            for (String k : new String[]{"title", "author", "prefaceDate", "content"}) if (r.has(k)) p.put(k, r.str(k));
            log(id(p, "familyId"), me, "update", "preface", str(p.get("title")));
            return Api.map("id", p.get("id"));
        });
        s.post("api/preface/delete", r -> {
            long me = r.user();
            Map<String, Object> p = row("prefaces", r.num("id"), "谱序不存在");
            long pid = id(p, "id");
            requireCommittee(id(p, "familyId"), me);
            s.store.delete("prefaces", pid);
            s.store.deleteWhere("familyComments", c -> "preface".equals(c.get("kind")) && Store.same(c.get("targetId"), pid));
            s.store.deleteWhere("familyLikes", l -> "preface".equals(l.get("kind")) && Store.same(l.get("targetId"), pid));
            log(id(p, "familyId"), me, "delete", "preface", str(p.get("title")));
            return null;
        });
        s.post("api/preface/like", r -> {
            long me = r.user();
            Map<String, Object> p = row("prefaces", r.num("prefaceId"), "谱序不存在");
            return toggleLike("preface", id(p, "familyId"), id(p, "id"), me);
        });
        s.post("api/preface/comment", r -> {
            long me = r.user();
            Map<String, Object> p = row("prefaces", r.num("prefaceId"), "谱序不存在");
            long parentId = r.num("parentId");
            Map<String, Object> parent = parentId > 0 ? s.store.get("familyComments", parentId) : null;
            return addComment("preface", id(p, "familyId"), id(p, "id"), me, r.str("content"), parentId,
                parent == null ? 0L : id(parent, "userId"), parent == null ? "" : s.nameOf(id(parent, "userId")));
        });
        s.get("api/preface/comments", r -> {
            Map<String, Object> p = row("prefaces", r.num("prefaceId"), "谱序不存在");
            return Api.page(commentRows("preface", id(p, "id"), r.userOrGuest()));
        });
        s.post("api/preface/comment/delete", r -> deleteComment("preface", r.num("commentId"), r.user()));
        s.post("api/comment/like", r -> likeComment(r.str("type"), r.num("commentId"), r.user()));
    }

    // ==================== family rules (家风家训) ====================

    private void rules() {
        s.get("api/familyRule/detail", r -> {
            long me = r.userOrGuest();
            Map<String, Object> f = family(r.num("familyId"));
            long fid = id(f, "id");
            f.put("ruleViewCount", id(f, "ruleViewCount") + 1);
            return Api.map("familyId", fid, "familyRule", f.get("familyRule"), "isCommittee", role(fid, me) > 0,
                "viewCount", f.get("ruleViewCount"), "likeCount", likeCount("rule", fid), "liked", liked("rule", fid, me),
                "commentCount", commentCount("rule", fid));
        });
        s.post("api/familyRule/like", r -> {
            long me = r.user();
            long fid = id(family(r.num("familyId")), "id");
            return toggleLike("rule", fid, fid, me);
        });
        s.get("api/familyRule/comments", r -> {
            long fid = id(family(r.num("familyId")), "id");
            return Api.page(commentRows("rule", fid, r.userOrGuest()));
        });
        s.post("api/familyRule/comment/add", r -> {
            long me = r.user();
            long fid = id(family(r.num("familyId")), "id");
            return addComment("rule", fid, fid, me, r.str("content"), r.num("parentId"), r.num("replyToUserId"), r.str("replyToName"));
        });
        s.post("api/familyRule/comment/delete", r -> deleteComment("rule", r.num("commentId"), r.user()));
        s.get("api/family/rule", r -> {
            long me = r.userOrGuest();
            Map<String, Object> f = family(r.num("familyId"));
            return Api.map("familyId", f.get("id"), "familyRule", f.get("familyRule"), "isCommittee", role(id(f, "id"), me) > 0);
        });
        s.post("api/family/rule", r -> {
            long me = r.user();
            Map<String, Object> f = family(r.num("familyId"));
            requireCommittee(id(f, "id"), me);
            f.put("familyRule", r.str("familyRule"));
            log(id(f, "id"), me, "update", "rule", "");
            return null;
        });
    }

    // ==================== surname origin (姓氏源流) ====================

    private void surnameOrigin() {
        s.get("api/surnameOrigin/detail", r -> {
            long me = r.userOrGuest();
            Map<String, Object> f = family(r.num("familyId"));
            long fid = id(f, "id");
            f.put("originViewCount", id(f, "originViewCount") + 1);
            return Api.map("familyId", fid, "title", f.get("surname") + "氏源流", "surname", f.get("surname"),
                "familyName", f.get("name"), "region", f.get("region"), "content", f.get("surnameOrigin"),
                "images", f.get("surnameOriginImages"), "isCommittee", role(fid, me) > 0,
                "viewCount", f.get("originViewCount"), "likeCount", likeCount("origin", fid), "liked", liked("origin", fid, me),
                "commentCount", commentCount("origin", fid), "comments", commentRows("origin", fid, me));
        });
        s.post("api/surnameOrigin/save", r -> {
            long me = r.user();
            Map<String, Object> f = family(r.num("familyId"));
            requireCommittee(id(f, "id"), me);
            if (r.has("content")) f.put("surnameOrigin", r.str("content"));
            if (r.raw("images") instanceof List) f.put("surnameOriginImages", strList(r.raw("images")));
            log(id(f, "id"), me, "update", "origin", "");
            return null;
        });
        s.post("api/surnameOrigin/like", r -> {
            long me = r.user();
            long fid = id(family(r.num("familyId")), "id");
            return toggleLike("origin", fid, fid, me);
        });
        s.post("api/surnameOrigin/comment", r -> {
            long me = r.user();
            long fid = id(family(r.num("familyId")), "id");
            return addComment("origin", fid, fid, me, r.str("content"), r.num("parentId"),
                r.has("replyToUserId") ? r.num("replyToUserId") : r.num("replyUserId"),
                r.has("replyToName") ? r.str("replyToName") : r.str("replyUserName"));
        });
        s.post("api/surnameOrigin/comment/delete", r -> deleteComment("origin", r.num("commentId"), r.user()));
        s.post("api/surnameOrigin/comment/like", r -> likeComment("origin", r.num("commentId"), r.user()));
    }

    // ==================== family events (家族大事记) ====================

    private Map<String, Object> eventRow(Map<String, Object> e, Map<String, Object> f, long viewer) {
        Map<String, Object> o = new LinkedHashMap<>(e);
        o.put("familyName", f.get("name"));
        o.put("isCommittee", role(id(f, "id"), viewer) > 0);
        return o;
    }

    private void events() {
        s.get("api/event/list", r -> {
            long me = r.userOrGuest();
            Map<String, Object> f = family(r.num("familyId"));
            boolean view = canView(f, me);
            List<Map<String, Object>> list = new ArrayList<>();
            if (view) {
                List<Map<String, Object>> rows = new ArrayList<>(of("familyEvents", id(f, "id")));
                rows.sort(Comparator.comparing((Map<String, Object> e) -> str(e.get("eventDate"))).thenComparingLong(e -> id(e, "id")).reversed());
                for (Map<String, Object> e : rows) list.add(eventRow(e, f, me));
            }
            return Api.map("list", list, "total", list.size(), "isCommittee", role(id(f, "id"), me) > 0, "canViewDetail", view);
        });
        s.get("api/event/detail", r -> {
            long me = r.userOrGuest();
            Map<String, Object> e = row("familyEvents", r.num("id"), "记录不存在");
            Map<String, Object> f = family(id(e, "familyId"));
            requireView(f, me);
            return eventRow(e, f, me);
        });
        s.post("api/event/create", r -> {
            long me = r.user();
            long fid = id(family(r.num("familyId")), "id");
            requireCommittee(fid, me);
            Api.require(!r.str("title").isEmpty(), "请填写标题");
            Map<String, Object> e = s.store.insert("familyEvents", Api.map("familyId", fid, "userId", me, "title", r.str("title"),
                "eventDate", r.str("eventDate"), "content", r.str("content"), "coverUrl", r.str("coverUrl")));
            log(fid, me, "add", "event", r.str("title"));
            return Api.map("id", e.get("id"));
        });
        s.post("api/event/update", r -> {
            long me = r.user();
            Map<String, Object> e = row("familyEvents", r.num("id"), "记录不存在");
            requireCommittee(id(e, "familyId"), me);
            if (r.has("title")) Api.require(!r.str("title").isEmpty(), "请填写标题");
            for (String k : new String[]{"title", "eventDate", "content", "coverUrl"}) if (r.has(k)) e.put(k, r.str(k));
            log(id(e, "familyId"), me, "update", "event", str(e.get("title")));
            return Api.map("id", e.get("id"));
        });
        s.post("api/event/delete", r -> {
            long me = r.user();
            Map<String, Object> e = row("familyEvents", r.num("id"), "记录不存在");
            requireCommittee(id(e, "familyId"), me);
            s.store.delete("familyEvents", id(e, "id"));
            log(id(e, "familyId"), me, "delete", "event", str(e.get("title")));
            return null;
        });
    }

    // ==================== share reward and the book download check ====================

    private void rewards() {
        // channel: 1 APP 动态, 2 微信, 4 更多 (ShareHelper); only 微信好友 earns quota, once per 2 hours a user.
        s.post("api/share/reward", r -> {
            long me = r.user();
            long type = r.num("targetType"), target = r.num("targetId");
            if (type == 1) family(target);
            if (r.num("channel") != 2) return Api.map("granted", false, "needWechat", true, "message", "");
            long now = System.currentTimeMillis();
            long last = s.store.where("shareRewards", x -> Store.same(x.get("userId"), me)).stream()
                .mapToLong(x -> id(x, "rawTime")).max().orElse(0);
            if (last > 0 && now - last < SHARE_EVERY_MS) {
                long mins = (SHARE_EVERY_MS - (now - last) + 59_999) / 60_000;
                return Api.map("granted", false, "needWechat", false, "message", "分享已记录，" + mins + " 分钟后再分享可再得名额");
            }
            change(me, "quota", "quotaTx", SHARE_QUOTA, "分享到微信好友");
            s.store.insert("shareRewards", Api.map("userId", me, "targetType", type, "targetId", target, "channel", 2L, "rawTime", now));
            return Api.map("granted", true, "needWechat", false, "quota", s.user(me).get("quota"),
                "message", "分享成功，获得 " + SHARE_QUOTA + " 个入谱名额");
        });
        // One book download: a download left, else (with confirm) 400 gold coins. Answered here unless
        // another module (the wallet's) already answers this path.
        try {
            s.post("api/membership/order/checkDownload", r -> {
                long me = r.user();
                Map<String, Object> u = s.user(me);
                long left = Api.toLong(u.get("download"));
                if (left > 0) {
                    u.put("download", left - 1);
                    return Api.map("download", left - 1);
                }
                long coins = Api.toLong(u.get("goldCoin"));
                if (coins < DOWNLOAD_COIN) {
                    throw new DataFail("下载次数已用完，金币不足", Api.map("coinInsufficient", true, "needCoin", DOWNLOAD_COIN, "coinBalance", coins));
                }
                if (!bool(r.raw("confirm"))) {
                    throw new DataFail("下载次数已用完，可用金币兑换", Api.map("needConfirm", true, "needCoin", DOWNLOAD_COIN, "coinBalance", coins));
                }
                change(me, "goldCoin", "coinTx", -DOWNLOAD_COIN, "兑换下载次数");
                return Api.map("download", 0, "coinBalance", u.get("goldCoin"));
            });
        } catch (IllegalArgumentException alreadyAnswered) {
            // another module registered the download check first
        }
    }
}
