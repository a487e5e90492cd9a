// Stand-in backend (not the real service): messaging — conversations, private and group chat (REST
// and the chat socket at /ws/chat), groups and join requests, friends, greetings, blocks, system
// messages (the "messages" table StandInServer.notify fills) and red packets paid from goldCoin.
package standin;

import io.javalin.websocket.WsContext;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

final class MsgApi {
    static final int PAGE = 20;
    static final long REVOKE_MS = 2 * 60 * 1000L;
    static final long PACKET_TTL_MS = 24 * 60 * 60 * 1000L;

    private final StandInServer s;
    /** user id -> that user's open chat sockets */
    private final Map<Long, Set<WsContext>> sockets = new ConcurrentHashMap<>();

    MsgApi(StandInServer s) { this.s = s; }

    // ───────────── shared helpers ─────────────

    /** The signed-in user; a request naming another user in {@code field} is refused. */
    private static long me(Api.Req r, String field) {
        long me = r.user();
        long given = r.num(field);
        if (given > 0 && given != me) throw new Api.Fail(403, "无权操作");
        return me;
    }

    private static long me(Api.Req r) { return me(r, "userId"); }

    private static long id(Map<String, Object> row, String field) { return Api.toLong(row.get(field)); }

    private static boolean flag(Map<String, Object> row, String field) { return Boolean.TRUE.equals(row.get(field)); }

    private String avatarOf(long uid) {
        Map<String, Object> u = s.store.get("users", uid);
        return u == null ? "" : String.valueOf(u.getOrDefault("avatar", ""));
    }

    private String surnameOf(long uid) {
        Map<String, Object> u = s.store.get("users", uid);
        return u == null ? "" : String.valueOf(u.getOrDefault("surname", ""));
    }

    private static Set<Long> deletedFor(Map<String, Object> row) {
        return Api.cast(row.computeIfAbsent("deletedFor", k -> ConcurrentHashMap.newKeySet()));
    }

    private static String shortTime(long ms) {
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
        boolean today = day.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        return new SimpleDateFormat(today ? "HH:mm" : "MM-dd").format(new Date(ms));
    }

    /** What a conversation row shows for a message. */
    private static String preview(Map<String, Object> m, long me, String fromName) {
        if (flag(m, "isRevoked")) return (id(m, "fromUserId") == me ? "你" : fromName) + "撤回了一条消息";
        switch ((int) id(m, "contentType")) {
            case 2: return "[图片]";
            case 3: return "[视频]";
            case 4: return "[红包]";
            case 5: return "[语音]";
            default: return String.valueOf(m.get("content"));
        }
    }

    // ───────────── friends and blocks ─────────────

    private Map<String, Object> link(long userId, long friendId) {
        List<Map<String, Object>> rows = s.store.where("friend_links", l -> id(l, "userId") == userId && id(l, "friendId") == friendId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private boolean blocked(long userId, long targetId) {
        return !s.store.where("blocks", b -> id(b, "userId") == userId && id(b, "targetId") == targetId).isEmpty();
    }

    private boolean friends(long a, long b) { return link(a, b) != null && link(b, a) != null; }

    private Map<String, Object> pendingRequest(long from, long to) {
        List<Map<String, Object>> rows = s.store.where("friend_requests",
            q -> id(q, "fromUserId") == from && id(q, "toUserId") == to && id(q, "status") == 0);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private String friendStatus(long me, long target) {
        if (me == target) return "self";
        if (blocked(me, target)) return "blocked";
        if (blocked(target, me)) return "blocked_by_target";
        boolean mine = link(me, target) != null, theirs = link(target, me) != null;
        if (mine && theirs) return "friend";
        if (pendingRequest(me, target) != null) return "pending";
        if (pendingRequest(target, me) != null) return "incoming";
        if (mine) return "deleted_by_target";
        if (theirs) return "deleted_by_me";
        return "not_friend";
    }

    private Map<String, Object> userRow(long uid) {
        Map<String, Object> u = s.user(uid);
        return Api.map("userId", uid, "name", s.nameOf(uid), "nickname", u.getOrDefault("nickname", ""), "avatar", u.getOrDefault("avatar", ""),
            "surname", u.getOrDefault("surname", ""), "phone", u.get("phone"));
    }

    private void makeFriends(long a, long b) {
        if (link(a, b) == null) s.store.insert("friend_links", Api.map("userId", a, "friendId", b, "remark", ""));
        if (link(b, a) == null) s.store.insert("friend_links", Api.map("userId", b, "friendId", a, "remark", ""));
        for (Map<String, Object> q : s.store.where("friend_requests", q -> id(q, "status") == 0
            && (id(q, "fromUserId") == a && id(q, "toUserId") == b || id(q, "fromUserId") == b && id(q, "toUserId") == a))) {
            q.put("status", 1);
        }
    }

    /** Why {@code from} may not send {@code to} a private message, or null. */
    private String refusal(long from, long to) {
        if (from == to) return "不能给自己发消息";
        Map<String, Object> target = s.store.get("users", to);
        if (target == null) return "用户不存在";
        if (blocked(to, from)) return "对方拒收你的消息";
        if (blocked(from, to)) return "你已将对方拉黑";
        if (Api.toLong(target.get("msgPermission")) == 1 && !friends(from, to)) return "对方仅接收好友的消息";
        return null;
    }

    private boolean canGreet(long me, long target) {
        List<Map<String, Object>> mine = s.store.where("greets", g -> id(g, "fromUserId") == me && id(g, "toUserId") == target);
        if (mine.isEmpty()) return true;
        long since = id(mine.get(mine.size() - 1), "rawTime");
        return !s.store.where("chat_messages", m -> id(m, "fromUserId") == target && id(m, "toUserId") == me
            && id(m, "rawTime") >= since).isEmpty();
    }

    // ───────────── groups ─────────────

    private Map<String, Object> group(long groupId) {
        Map<String, Object> g = s.store.get("chat_groups", groupId);
        if (g == null) throw new Api.Fail(404, "群聊不存在");
        return g;
    }

    private Map<String, Object> member(long groupId, long userId) {
        List<Map<String, Object>> rows = s.store.where("group_members", m -> id(m, "groupId") == groupId && id(m, "userId") == userId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private List<Map<String, Object>> members(long groupId) { return s.store.by("group_members", "groupId", groupId); }

    private Map<String, Object> addMember(long groupId, long userId, int role) {
        Map<String, Object> m = member(groupId, userId);
        if (m != null) return m;
        return s.store.insert("group_members", Api.map("groupId", groupId, "userId", userId, "role", role, "nickname", "", "lastReadId", 0L));
    }

    private Map<String, Object> ownedGroup(long groupId, long me) {
        Map<String, Object> g = group(groupId);
        Api.require(id(g, "ownerId") == me, "只有群主可以操作");
        return g;
    }

    private String nameInGroup(long groupId, long uid) {
        Map<String, Object> m = member(groupId, uid);
        String nick = m == null ? "" : String.valueOf(m.getOrDefault("nickname", ""));
        return nick.isEmpty() ? s.nameOf(uid) : nick;
    }

    private Map<String, Object> newGroup(String name, long ownerId, long familyId) {
        Map<String, Object> g = s.store.insert("chat_groups", Api.map("name", name, "ownerId", ownerId, "announcement", "",
            "familyId", familyId, "dissolved", false, "rawTime", System.currentTimeMillis()));
        addMember(id(g, "id"), ownerId, 1);
        return g;
    }

    private Map<String, Object> pendingApply(long groupId, long applicantId) {
        List<Map<String, Object>> rows = s.store.where("group_applies",
            a -> id(a, "groupId") == groupId && id(a, "applicantId") == applicantId && id(a, "status") == 0);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** A join request the owner decides through a system message (type 14: claimId group, commentId applicant). */
    private void applyToGroup(Map<String, Object> g, long applicantId, long byUserId) {
        long groupId = id(g, "id");
        Api.require(!flag(g, "dissolved"), "该群已解散");
        Api.require(member(groupId, applicantId) == null, "已在群中");
        Api.require(pendingApply(groupId, applicantId) == null, "已申请，等待群主同意");
        s.store.insert("group_applies", Api.map("groupId", groupId, "applicantId", applicantId, "inviterId", byUserId, "status", 0));
        String text = byUserId == applicantId
            ? s.nameOf(applicantId) + " 申请加入群聊「" + g.get("name") + "」"
            : s.nameOf(byUserId) + " 邀请 " + s.nameOf(applicantId) + " 加入群聊「" + g.get("name") + "」";
        s.notify(id(g, "ownerId"), 14, byUserId, text, Api.map("claimId", groupId, "commentId", applicantId));
    }

    // ───────────── chat messages ─────────────

    private Map<String, Object> privateRow(Map<String, Object> m, long me) {
        long from = id(m, "fromUserId");
        boolean revoked = flag(m, "isRevoked");
        Map<String, Object> row = Api.map("serverId", m.get("id"), "id", m.get("id"),
            "content", revoked ? "" : m.get("content"), "isMine", from == me, "fromName", s.nameOf(from),
            "fromAvatar", avatarOf(from), "fromSurname", surnameOf(from), "contentType", m.get("contentType"),
            "rawTime", m.get("rawTime"), "createdAt", m.get("createdAt"), "fromUserId", from, "toUserId", m.get("toUserId"),
            "replyToName", m.get("replyToName"), "replyToContent", m.get("replyToContent"), "isRevoked", revoked ? 1 : 0);
        packetFields(row, m);
        return row;
    }

    private Map<String, Object> groupRow(Map<String, Object> m, long me) {
        long from = id(m, "fromUserId");
        boolean revoked = flag(m, "isRevoked");
        Map<String, Object> row = Api.map("serverId", m.get("id"), "id", m.get("id"), "groupId", m.get("groupId"),
            "content", revoked ? "" : m.get("content"), "isMine", from == me, "fromName", nameInGroup(id(m, "groupId"), from),
            "fromAvatar", avatarOf(from), "fromSurname", surnameOf(from), "contentType", m.get("contentType"),
            "rawTime", m.get("rawTime"), "createdAt", m.get("createdAt"), "fromUserId", from,
            "replyToName", m.get("replyToName"), "replyToContent", m.get("replyToContent"), "isRevoked", revoked ? 1 : 0);
        packetFields(row, m);
        return row;
    }

    private void packetFields(Map<String, Object> row, Map<String, Object> m) {
        Map<String, Object> p = id(m, "contentType") == 4 ? s.store.get("red_packets", Api.toLong(m.get("content"))) : null;
        row.put("rpFinished", p != null && id(p, "remainCount") == 0);
        row.put("rpBlessing", p == null ? "" : p.get("blessing"));
    }

    private List<Map<String, Object>> privateBetween(long me, long peer) {
        return s.store.where("chat_messages", m -> !deletedFor(m).contains(me)
            && (id(m, "fromUserId") == me && id(m, "toUserId") == peer || id(m, "fromUserId") == peer && id(m, "toUserId") == me));
    }

    private List<Map<String, Object>> groupVisible(long groupId, long me) {
        return s.store.where("group_messages", m -> id(m, "groupId") == groupId && !deletedFor(m).contains(me));
    }

    private static List<Map<String, Object>> lastN(List<Map<String, Object>> rows, int n) {
        return new ArrayList<>(rows.subList(Math.max(0, rows.size() - n), rows.size()));
    }

    /** Stores a private message and sends it to both users' sockets; returns the stored row. */
    private Map<String, Object> storePrivate(long from, long to, Map<String, Object> in, WsContext origin) {
        String why = refusal(from, to);
        if (why != null) throw new Api.Fail(403, why);
        String content = String.valueOf(in.getOrDefault("content", "")).trim();
        Api.require(!content.isEmpty(), "消息不能为空");
        Map<String, Object> m = s.store.insert("chat_messages", Api.map("fromUserId", from, "toUserId", to, "content", content,
            "contentType", contentType(in), "replyToId", Api.toLong(in.get("replyToId")),
            "replyToName", str(in.get("replyToName")), "replyToContent", str(in.get("replyToContent")),
            "isRevoked", false, "isRead", false, "rawTime", System.currentTimeMillis()));
        ack(origin, m, in);
        Map<String, Object> out = Api.map("type", "message", "chatType", "private", "serverId", m.get("id"), "fromUserId", from,
            "toUserId", to, "fromName", s.nameOf(from), "fromAvatar", avatarOf(from), "fromSurname", surnameOf(from),
            "content", content, "contentType", m.get("contentType"), "replyToName", m.get("replyToName"),
            "replyToContent", m.get("replyToContent"), "blessing", blessingOf(m), "rawTime", m.get("rawTime"));
        push(List.of(from, to), out);
        return m;
    }

    /** Stores a group message and sends it to every member's sockets; returns the stored row. */
    private Map<String, Object> storeGroup(long from, long groupId, Map<String, Object> in, WsContext origin) {
        Map<String, Object> g = group(groupId);
        Api.require(!flag(g, "dissolved"), "该群已解散");
        if (member(groupId, from) == null) throw new Api.Fail(403, "你不在该群中");
        String content = String.valueOf(in.getOrDefault("content", "")).trim();
        Api.require(!content.isEmpty(), "消息不能为空");
        Map<String, Object> m = s.store.insert("group_messages", Api.map("groupId", groupId, "fromUserId", from, "content", content,
            "contentType", contentType(in), "replyToId", Api.toLong(in.get("replyToId")),
            "replyToName", str(in.get("replyToName")), "replyToContent", str(in.get("replyToContent")),
            "isRevoked", false, "rawTime", System.currentTimeMillis()));
        Map<String, Object> mine = member(groupId, from);
        if (mine != null) mine.put("lastReadId", m.get("id"));
        ack(origin, m, in);
        Map<String, Object> out = Api.map("type", "message", "chatType", "group", "serverId", m.get("id"), "fromUserId", from,
            "groupId", groupId, "fromName", nameInGroup(groupId, from), "fromAvatar", avatarOf(from), "fromSurname", surnameOf(from),
            "content", content, "contentType", m.get("contentType"), "replyToName", m.get("replyToName"),
            "replyToContent", m.get("replyToContent"), "blessing", blessingOf(m), "rawTime", m.get("rawTime"));
        push(memberIds(groupId), out);
        return m;
    }

    private static int contentType(Map<String, Object> in) {
        int t = in.get("contentType") == null ? 1 : (int) Api.toLong(in.get("contentType"));
        return t < 1 || t > 5 ? 1 : t;
    }

    private static String str(Object v) { return v == null ? "" : v.toString(); }

    private String blessingOf(Map<String, Object> m) {
        if (id(m, "contentType") != 4) return "";
        Map<String, Object> p = s.store.get("red_packets", Api.toLong(m.get("content")));
        return p == null ? "" : str(p.get("blessing"));
    }

    private List<Long> memberIds(long groupId) {
        List<Long> ids = new ArrayList<>();
        for (Map<String, Object> m : members(groupId)) ids.add(id(m, "userId"));
        return ids;
    }

    // ───────────── sockets ─────────────

    private void ack(WsContext origin, Map<String, Object> m, Map<String, Object> in) {
        if (origin == null) return;
        send(origin, Api.map("type", "ack", "serverId", m.get("id"), "clientMsgId", str(in.get("clientMsgId"))));
    }

    private void push(List<Long> userIds, Map<String, Object> event) {
        for (Long uid : new java.util.LinkedHashSet<>(userIds)) {
            for (WsContext c : sockets.getOrDefault(uid, Set.of())) send(c, event);
        }
    }

    private void send(WsContext c, Map<String, Object> event) {
        String text = Api.GSON.toJson(event);
        try {
            synchronized (c) { c.send(text); }
        } catch (RuntimeException e) {
            drop(c);
        }
    }

    private void drop(WsContext c) {
        Long uid = c.attribute("userId");
        if (uid != null) sockets.getOrDefault(uid, Set.of()).remove(c);
    }

    private void onSocketMessage(WsContext c, String text) {
        Long from = c.attribute("userId");
        Map<String, Object> in;
        try {
            in = Api.jsonObject(text);
        } catch (RuntimeException e) {
            return;
        }
        if (from == null || in == null) return;
        String type = str(in.get("type"));
        try {
            Api.require(contentType(in) != 4, "红包请从红包入口发送");
            if (type.equals("chat")) storePrivate(from, Api.toLong(in.get("toUserId")), in, c);
            else if (type.equals("group_chat")) storeGroup(from, Api.toLong(in.get("groupId")), in, c);
        } catch (Api.Fail f) {
            send(c, Api.map("type", "error", "code", f.code, "msg", f.getMessage(), "clientMsgId", str(in.get("clientMsgId"))));
        }
    }

    private void socket() {
        s.app.ws("/ws/chat", ws -> {
            ws.onConnect(c -> {
                long uid = Api.toLong(c.queryParam("userId"));
                String token = c.queryParam("token");
                Long owner = token == null ? null : s.tokens.get(token);
                if (uid <= 0 || owner == null || owner != uid) {
                    c.closeSession(1008, "unauthorized");
                    return;
                }
                c.attribute("userId", uid);
                c.session.setIdleTimeout(Duration.ofMinutes(10));
                sockets.computeIfAbsent(uid, k -> ConcurrentHashMap.newKeySet()).add(c);
            });
            ws.onMessage(c -> onSocketMessage(c, c.message()));
            ws.onClose(this::drop);
            ws.onError(this::drop);
        });
    }

    // ───────────── red packets ─────────────

    private Map<String, Object> packet(long packetId) {
        Map<String, Object> p = s.store.get("red_packets", packetId);
        if (p == null) throw new Api.Fail(404, "红包不存在");
        return p;
    }

    private boolean packetExpired(Map<String, Object> p) {
        return System.currentTimeMillis() - id(p, "rawTime") > PACKET_TTL_MS;
    }

    /** An expired packet's remainder goes back to its sender, once. */
    private synchronized void settle(Map<String, Object> p) {
        if (!packetExpired(p) || flag(p, "refunded") || id(p, "remainCoin") == 0) return;
        if (s.store.get("users", id(p, "senderId")) != null) AccountApi.addCoins(s, id(p, "senderId"), id(p, "remainCoin"), "红包过期退回");
        p.put("refunded", true);
    }

    private boolean mayOpen(Map<String, Object> p, long me) {
        if (id(p, "senderId") == me) return true;
        if (id(p, "packetType") == 1) return id(p, "targetId") == me;
        return member(id(p, "targetId"), me) != null;
    }

    private List<Map<String, Object>> grabs(long packetId) { return s.store.by("red_packet_records", "packetId", packetId); }

    private synchronized long grab(Map<String, Object> p, long me) {
        settle(p);
        Api.require(mayOpen(p, me), "无权领取该红包");
        Api.require(id(p, "senderId") != me, "不能领取自己发的红包");
        long packetId = id(p, "id");
        Api.require(s.store.where("red_packet_records", g -> id(g, "packetId") == packetId && id(g, "userId") == me).isEmpty(), "你已经领过了");
        Api.require(!packetExpired(p), "红包已过期");
        long remainCoin = id(p, "remainCoin"), remainCount = id(p, "remainCount");
        Api.require(remainCount > 0, "红包已被领完");
        long coin = remainCoin;
        if (remainCount > 1) {
            long max = Math.max(1, Math.min(remainCoin - (remainCount - 1), 2 * remainCoin / remainCount));
            coin = ThreadLocalRandom.current().nextLong(1, max + 1);
        }
        p.put("remainCoin", remainCoin - coin);
        p.put("remainCount", remainCount - 1);
        s.store.insert("red_packet_records", Api.map("packetId", packetId, "userId", me, "coin", coin));
        AccountApi.addCoins(s, me, coin, "领取红包");
        if (remainCount - 1 == 0) {
            boolean group = id(p, "packetType") == 2;
            Map<String, Object> event = Api.map("type", "red_packet_finished", "chatType", group ? "group" : "private", "packetId", packetId);
            if (group) event.put("groupId", p.get("targetId"));
            else { event.put("fromUserId", p.get("senderId")); event.put("toUserId", p.get("targetId")); }
            push(group ? memberIds(id(p, "targetId")) : List.of(id(p, "senderId"), id(p, "targetId")), event);
        }
        return coin;
    }

    // ───────────── routes ─────────────

    void register() {
        socket();
        chat();
        groups();
        friendsRoutes();
        systemMessages();
        redPackets();
    }

    private void chat() {
        s.get("api/chat/conversations", r -> {
            long me = me(r);
            Map<Long, Map<String, Object>> lastByPeer = new java.util.LinkedHashMap<>();
            for (Map<String, Object> m : s.store.where("chat_messages", m -> !deletedFor(m).contains(me)
                && (id(m, "fromUserId") == me || id(m, "toUserId") == me))) {
                lastByPeer.put(id(m, "fromUserId") == me ? id(m, "toUserId") : id(m, "fromUserId"), m);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map.Entry<Long, Map<String, Object>> e : lastByPeer.entrySet()) {
                long peer = e.getKey();
                Map<String, Object> m = e.getValue();
                Map<String, Object> l = link(me, peer);
                String remark = l == null ? "" : str(l.get("remark"));
                String name = s.nameOf(peer);
                int unread = s.store.where("chat_messages", x -> id(x, "fromUserId") == peer && id(x, "toUserId") == me
                    && !flag(x, "isRead") && !deletedFor(x).contains(me)).size();
                rows.add(Api.map("type", "private", "targetId", peer, "title", remark.isEmpty() ? name : remark,
                    "avatar", avatarOf(peer), "surname", surnameOf(peer), "lastMessage", preview(m, me, name),
                    "lastTime", shortTime(id(m, "rawTime")), "rawTime", m.get("rawTime"), "unread", unread));
            }
            for (Map<String, Object> mem : s.store.by("group_members", "userId", me)) {
                long groupId = id(mem, "groupId");
                Map<String, Object> g = s.store.get("chat_groups", groupId);
                if (g == null || flag(g, "dissolved")) continue;
                List<Map<String, Object>> msgs = groupVisible(groupId, me);
                Map<String, Object> last = msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
                long lastRead = id(mem, "lastReadId");
                int unread = (int) msgs.stream().filter(x -> id(x, "id") > lastRead && id(x, "fromUserId") != me).count();
                long time = last == null ? id(g, "rawTime") : id(last, "rawTime");
                String text = "";
                if (last != null) {
                    String from = nameInGroup(groupId, id(last, "fromUserId"));
                    text = flag(last, "isRevoked") ? preview(last, me, from) : from + "：" + preview(last, me, from);
                }
                rows.add(Api.map("type", "group", "targetId", groupId, "title", g.get("name"), "avatar", "", "surname", "",
                    "lastMessage", text, "lastTime", shortTime(time), "rawTime", time, "unread", unread));
            }
            rows.sort(Comparator.comparingLong((Map<String, Object> x) -> id(x, "rawTime")).reversed());
            return Api.page(rows);
        });
        s.get("api/chat/recent", r -> {
            long me = me(r);
            return lastN(privateBetween(me, r.num("targetUserId")), PAGE).stream().map(m -> privateRow(m, me)).toList();
        });
        s.get("api/chat/history", r -> {
            long me = me(r), before = r.num("beforeId");
            List<Map<String, Object>> older = new ArrayList<>(privateBetween(me, r.num("targetUserId")));
            older.removeIf(m -> before > 0 && id(m, "id") >= before);
            return lastN(older, PAGE).stream().map(m -> privateRow(m, me)).toList();
        });
        s.get("api/chat/new", r -> {
            long me = me(r), lastId = r.num("lastId");
            return privateBetween(me, r.num("targetUserId")).stream().filter(m -> id(m, "id") > lastId).map(m -> privateRow(m, me)).toList();
        });
        s.post("api/chat/markRead", r -> {
            long me = me(r), peer = r.num("targetUserId");
            for (Map<String, Object> m : s.store.where("chat_messages", m -> id(m, "fromUserId") == peer && id(m, "toUserId") == me)) m.put("isRead", true);
            return null;
        });
        s.post("api/chat/send", r -> {
            long me = me(r, "fromUserId");
            Api.require(Api.toLong(r.raw("contentType")) != 4, "红包请从红包入口发送");
            Map<String, Object> in = Api.map("content", r.str("content"), "contentType", r.raw("contentType"),
                "replyToId", r.raw("replyToId"), "replyToName", r.raw("replyToName"), "replyToContent", r.raw("replyToContent"));
            Map<String, Object> m = storePrivate(me, r.num("toUserId"), in, null);
            return Api.map("serverId", m.get("id"), "messageId", m.get("id"));
        });
        s.post("api/chat/revoke", r -> {
            long me = me(r);
            Map<String, Object> m = s.store.get("chat_messages", r.num("messageId"));
            Api.require(m != null, "消息不存在");
            Api.require(id(m, "fromUserId") == me, "只能撤回自己的消息");
            Api.require(System.currentTimeMillis() - id(m, "rawTime") <= REVOKE_MS, "超过2分钟的消息不能撤回");
            m.put("isRevoked", true);
            push(List.of(me, id(m, "toUserId")), Api.map("type", "revoke", "chatType", "private", "serverId", m.get("id"),
                "fromUserId", me, "toUserId", m.get("toUserId")));
            return null;
        });
        s.post("api/chat/delete", r -> {
            long me = me(r);
            Map<String, Object> m = s.store.get("chat_messages", r.num("messageId"));
            Api.require(m != null && (id(m, "fromUserId") == me || id(m, "toUserId") == me), "消息不存在");
            deletedFor(m).add(me);
            return null;
        });
        s.get("api/chat/searchMessages", r -> {
            long me = me(r);
            String kw = r.str("keyword");
            Api.require(!kw.isEmpty(), "请输入关键词");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> m : s.store.where("chat_messages", m -> (id(m, "fromUserId") == me || id(m, "toUserId") == me)
                && !deletedFor(m).contains(me) && !flag(m, "isRevoked") && id(m, "contentType") == 1 && str(m.get("content")).contains(kw))) {
                long peer = id(m, "fromUserId") == me ? id(m, "toUserId") : id(m, "fromUserId");
                Map<String, Object> l = link(me, peer);
                String remark = l == null ? "" : str(l.get("remark"));
                rows.add(Api.map("id", m.get("id"), "serverId", m.get("id"), "type", "private", "targetUserId", peer,
                    "targetName", remark.isEmpty() ? s.nameOf(peer) : remark, "content", m.get("content"),
                    "createdAt", m.get("createdAt"), "time", m.get("createdAt"), "rawTime", m.get("rawTime"), "isMine", id(m, "fromUserId") == me));
            }
            for (Map<String, Object> mem : s.store.by("group_members", "userId", me)) {
                long groupId = id(mem, "groupId");
                Map<String, Object> g = s.store.get("chat_groups", groupId);
                if (g == null) continue;
                for (Map<String, Object> m : groupVisible(groupId, me)) {
                    if (flag(m, "isRevoked") || id(m, "contentType") != 1 || !str(m.get("content")).contains(kw)) continue;
                    rows.add(Api.map("id", m.get("id"), "serverId", m.get("id"), "type", "group", "groupId", groupId,
                        "groupName", g.get("name"), "content", m.get("content"), "createdAt", m.get("createdAt"),
                        "time", m.get("createdAt"), "rawTime", m.get("rawTime"), "isMine", id(m, "fromUserId") == me));
                }
            }
            rows.sort(Comparator.comparingLong((Map<String, Object> x) -> id(x, "rawTime")).reversed());
            return Api.page(rows);
        });
    }

    private void groups() {
        s.get("api/group/myGroups", r -> {
            long me = me(r);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> mem : s.store.by("group_members", "userId", me)) {
                Map<String, Object> g = s.store.get("chat_groups", id(mem, "groupId"));
                if (g == null || flag(g, "dissolved")) continue;
                rows.add(Api.map("groupId", g.get("id"), "name", g.get("name"), "ownerId", g.get("ownerId"),
                    "memberCount", members(id(g, "id")).size(), "isOwner", id(g, "ownerId") == me, "familyId", g.get("familyId")));
            }
            return Api.page(rows);
        });
        s.get("api/group/byFamily", r -> {
            long me = me(r), familyId = r.num("familyId");
            Map<String, Object> g;
            synchronized (this) {
                List<Map<String, Object>> found = s.store.by("chat_groups", "familyId", familyId);
                if (familyId > 0 && !found.isEmpty()) g = found.get(0);
                else {
                    Map<String, Object> f = familyId > 0 ? s.store.get("families", familyId) : null;
                    long creator = 0;
                    if (f != null) for (String k : new String[]{"creatorId", "userId", "ownerId"}) if (creator == 0) creator = Api.toLong(f.get(k));
                    if (creator == 0) throw new Api.Fail(404, "该家谱还没有群");
                    String name = str(f.get("name"));
                    g = newGroup(name.isEmpty() ? "家族群" : name + "群", creator, familyId);
                }
            }
            long groupId = id(g, "id");
            boolean dissolved = flag(g, "dissolved");
            return Api.map("groupId", groupId, "name", g.get("name"), "isMember", member(groupId, me) != null,
                "memberCount", members(groupId).size(), "dissolved", dissolved, "canRestore", dissolved && id(g, "ownerId") == me);
        });
        s.get("api/group/detail", r -> {
            long me = me(r);
            Map<String, Object> g = group(r.num("groupId"));
            long groupId = id(g, "id");
            return Api.map("groupId", groupId, "name", g.get("name"), "ownerId", g.get("ownerId"), "memberCount", members(groupId).size(),
                "announcement", g.get("announcement"), "isOwner", id(g, "ownerId") == me, "isMember", member(groupId, me) != null,
                "dissolved", flag(g, "dissolved"), "familyId", g.get("familyId"));
        });
        s.get("api/group/members", r -> {
            r.user();
            long groupId = id(group(r.num("groupId")), "id");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> m : members(groupId)) {
                long uid = id(m, "userId");
                rows.add(Api.map("userId", uid, "name", nameInGroup(groupId, uid), "role", m.get("role"),
                    "avatar", avatarOf(uid), "surname", surnameOf(uid)));
            }
            rows.sort(Comparator.comparingLong(x -> id(x, "role") == 1 ? 0 : 1));
            return rows;
        });
        s.get("api/group/recent", r -> {
            long me = me(r), groupId = r.num("groupId");
            Api.require(member(groupId, me) != null, "你不在该群中");
            return lastN(groupVisible(groupId, me), PAGE).stream().map(m -> groupRow(m, me)).toList();
        });
        s.get("api/group/new", r -> {
            long me = me(r), groupId = r.num("groupId"), lastId = r.num("lastId");
            Api.require(member(groupId, me) != null, "你不在该群中");
            return groupVisible(groupId, me).stream().filter(m -> id(m, "id") > lastId).map(m -> groupRow(m, me)).toList();
        });
        s.post("api/group/create", r -> {
            long me = me(r);
            List<Long> ids = new ArrayList<>();
            for (String v : r.ctx().queryParams("friendIds")) for (String p : v.split(",")) if (!p.isBlank()) ids.add(Api.toLong(p));
            ids.removeIf(x -> x == me);
            Api.require(!ids.isEmpty(), "请至少选择一位好友");
            for (long f : ids) Api.require(link(me, f) != null && s.store.get("users", f) != null, "只能邀请好友入群");
            String name = r.str("name");
            if (name.isEmpty()) {
                List<String> names = new ArrayList<>(List.of(s.nameOf(me)));
                for (long f : ids) if (names.size() < 3) names.add(s.nameOf(f));
                name = String.join("、", names);
            }
            Map<String, Object> g = newGroup(name, me, 0);
            for (long f : ids) addMember(id(g, "id"), f, 2);
            return Api.map("groupId", g.get("id"), "name", name);
        });
        s.post("api/group/join", r -> {
            long me = me(r);
            Map<String, Object> g = group(r.num("groupId"));
            Api.require(member(id(g, "id"), me) != null, "加入群聊需要群主同意");
            return null;
        });
        s.post("api/group/apply", r -> {
            long me = me(r);
            applyToGroup(group(r.num("groupId")), me, me);
            r.ctx().attribute("msg", "申请已发送，等待群主同意");
            return null;
        });
        s.get("api/group/myApply", r -> {
            long me = me(r), groupId = id(group(r.num("groupId")), "id");
            List<Map<String, Object>> mine = s.store.where("group_applies", a -> id(a, "groupId") == groupId && id(a, "applicantId") == me);
            return Api.map("status", mine.isEmpty() ? -1 : id(mine.get(mine.size() - 1), "status"), "isMember", member(groupId, me) != null);
        });
        for (String action : new String[]{"approve", "reject"}) {
            s.post("api/group/" + action, r -> {
                long me = me(r), applicant = r.num("applicantId");
                Map<String, Object> g = ownedGroup(r.num("groupId"), me);
                long groupId = id(g, "id");
                Map<String, Object> a = pendingApply(groupId, applicant);
                Api.require(a != null, "申请不存在或已处理");
                boolean ok = action.equals("approve");
                a.put("status", ok ? 1 : 2);
                if (ok) addMember(groupId, applicant, 2);
                s.notify(applicant, 15, me, ok ? "你已加入群聊「" + g.get("name") + "」" : "群主拒绝了你加入群聊「" + g.get("name") + "」的申请",
                    Api.map("claimId", groupId));
                return null;
            });
        }
        s.post("api/group/invite", r -> {
            long me = me(r, "operatorId"), target = r.num("targetUserId");
            Map<String, Object> g = group(r.num("groupId"));
            long groupId = id(g, "id");
            Api.require(!flag(g, "dissolved"), "该群已解散");
            Api.require(member(groupId, me) != null, "你不在该群中");
            Api.require(s.store.get("users", target) != null, "用户不存在");
            Api.require(link(me, target) != null, "只能邀请好友入群");
            Api.require(member(groupId, target) == null, "对方已在群中");
            if (id(g, "ownerId") == me) {
                addMember(groupId, target, 2);
                r.ctx().attribute("msg", "已邀请");
            } else {
                applyToGroup(g, target, me);
                r.ctx().attribute("msg", "已提交，等待群主同意");
            }
            return null;
        });
        s.post("api/group/kick", r -> {
            long me = me(r), target = r.num("targetUserId");
            Map<String, Object> g = ownedGroup(r.num("groupId"), me);
            Api.require(target != me, "不能移除自己");
            Map<String, Object> m = member(id(g, "id"), target);
            Api.require(m != null, "对方不在群中");
            s.store.delete("group_members", id(m, "id"));
            return null;
        });
        s.post("api/group/quit", r -> {
            long me = me(r);
            Map<String, Object> g = group(r.num("groupId"));
            Api.require(id(g, "ownerId") != me, "群主不能退出，请解散群聊");
            Map<String, Object> m = member(id(g, "id"), me);
            Api.require(m != null, "你不在该群中");
            s.store.delete("group_members", id(m, "id"));
            return null;
        });
        s.post("api/group/disband", r -> {
            ownedGroup(r.num("groupId"), me(r)).put("dissolved", true);
            return null;
        });
        s.post("api/group/restore", r -> {
            Map<String, Object> g = ownedGroup(r.num("groupId"), me(r));
            Api.require(flag(g, "dissolved"), "该群未解散");
            g.put("dissolved", false);
            return null;
        });
        s.post("api/group/updateName", r -> {
            String name = r.str("name");
            Api.require(!name.isEmpty(), "群名不能为空");
            ownedGroup(r.num("groupId"), me(r)).put("name", name);
            return null;
        });
        s.post("api/group/updateAnnouncement", r -> {
            ownedGroup(r.num("groupId"), me(r)).put("announcement", r.str("announcement"));
            return null;
        });
        s.get("api/group/myNickname", r -> {
            Map<String, Object> m = member(r.num("groupId"), me(r));
            return Api.map("nickname", m == null ? "" : m.get("nickname"));
        });
        s.post("api/group/setNickname", r -> {
            Map<String, Object> m = member(r.num("groupId"), me(r));
            Api.require(m != null, "你不在该群中");
            m.put("nickname", r.str("nickname"));
            return null;
        });
        s.post("api/group/send", r -> {
            long me = me(r, "fromUserId");
            Api.require(Api.toLong(r.raw("contentType")) != 4, "红包请从红包入口发送");
            Map<String, Object> in = Api.map("content", r.str("content"), "contentType", r.raw("contentType"),
                "replyToId", r.raw("replyToId"), "replyToName", r.raw("replyToName"), "replyToContent", r.raw("replyToContent"));
            Map<String, Object> m = storeGroup(me, r.num("groupId"), in, null);
            return Api.map("serverId", m.get("id"), "messageId", m.get("id"));
        });
        s.post("api/group/revoke", r -> {
            long me = me(r);
            Map<String, Object> m = s.store.get("group_messages", r.num("messageId"));
            Api.require(m != null, "消息不存在");
            Api.require(id(m, "fromUserId") == me, "只能撤回自己的消息");
            Api.require(System.currentTimeMillis() - id(m, "rawTime") <= REVOKE_MS, "超过2分钟的消息不能撤回");
            m.put("isRevoked", true);
            push(memberIds(id(m, "groupId")), Api.map("type", "revoke", "chatType", "group", "groupId", m.get("groupId"), "serverId", m.get("id")));
            return null;
        });
        s.post("api/group/delete", r -> {
            long me = me(r);
            Map<String, Object> m = s.store.get("group_messages", r.num("messageId"));
            Api.require(m != null && member(id(m, "groupId"), me) != null, "消息不存在");
            deletedFor(m).add(me);
            return null;
        });
        s.post("api/group/markRead", r -> {
            long me = me(r), groupId = r.num("groupId");
            Map<String, Object> m = member(groupId, me);
            if (m != null) {
                List<Map<String, Object>> msgs = s.store.by("group_messages", "groupId", groupId);
                if (!msgs.isEmpty()) m.put("lastReadId", msgs.get(msgs.size() - 1).get("id"));
            }
            return null;
        });
    }

    private void friendsRoutes() {
        s.get("api/user/search", r -> {
            long me = me(r, "currentUserId");
            String kw = r.str("keyword");
            Api.require(!kw.isEmpty(), "请输入昵称、姓名或手机号");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> u : s.store.all("users")) {
                long uid = id(u, "id");
                String nick = str(u.get("nickname")), phone = str(u.get("phone"));
                String real = str(u.getOrDefault("realName", str(u.get("surname")) + str(u.getOrDefault("givenName", ""))));
                if (uid == me || !(nick.contains(kw) || real.contains(kw) || phone.equals(kw))) continue;
                rows.add(Api.map("userId", uid, "nickname", nick, "realName", real,
                    "phoneMasked", phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : "",
                    "isFriend", friends(me, uid), "avatar", u.getOrDefault("avatar", ""), "surname", u.getOrDefault("surname", "")));
                if (rows.size() >= 50) break;
            }
            return Api.page(rows);
        });
        s.get("api/user/searchByPhone", r -> {
            me(r, "currentUserId");
            Map<String, Object> u = s.store.first("users", "phone", r.str("phone"));
            if (u == null) throw new Api.Fail(404, "未找到用户");
            return userRow(id(u, "id"));
        });
        s.post("api/friend/apply", r -> {
            long me = me(r, "fromUserId"), to = r.num("toUserId");
            Api.require(to != me, "不能添加自己");
            s.user(to);
            Api.require(!blocked(to, me), "对方拒收你的消息");
            Api.require(!friends(me, to), "你们已经是好友");
            Api.require(pendingRequest(me, to) == null, "已发送好友申请，等待对方通过");
            String message = r.str("message");
            Map<String, Object> q = s.store.insert("friend_requests", Api.map("fromUserId", me, "toUserId", to, "message", message, "status", 0));
            s.notify(to, 22, me, message.isEmpty() ? s.nameOf(me) + " 请求添加你为好友" : message, null);
            return Api.map("relationId", q.get("id"));
        });
        s.get("api/friend/requests", r -> {
            long me = me(r);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> q : s.store.where("friend_requests", q -> id(q, "toUserId") == me && id(q, "status") == 0)) {
                Map<String, Object> row = userRow(id(q, "fromUserId"));
                row.put("relationId", q.get("id"));
                row.put("message", q.get("message"));
                row.put("createdAt", q.get("createdAt"));
                rows.add(0, row);
            }
            return Api.page(rows);
        });
        for (String action : new String[]{"accept", "reject"}) {
            s.post("api/friend/" + action, r -> {
                long me = me(r);
                Map<String, Object> q = s.store.get("friend_requests", r.num("relationId"));
                Api.require(q != null && id(q, "toUserId") == me, "申请不存在");
                Api.require(id(q, "status") == 0, "该申请已处理");
                if (action.equals("accept")) {
                    makeFriends(me, id(q, "fromUserId"));
                    s.notify(id(q, "fromUserId"), 22, me, s.nameOf(me) + " 通过了你的好友申请", null);
                } else q.put("status", 2);
                return null;
            });
        }
        s.get("api/friend/list", r -> {
            long me = me(r);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> l : s.store.by("friend_links", "userId", me)) {
                long f = id(l, "friendId");
                if (blocked(me, f) || s.store.get("users", f) == null) continue;
                Map<String, Object> row = userRow(f);
                row.put("remark", l.get("remark"));
                rows.add(row);
            }
            return rows;
        });
        s.get("api/friend/check", r -> {
            long me = me(r);
            s.user(r.num("targetUserId"));
            return Api.map("status", friendStatus(me, r.num("targetUserId")));
        });
        s.post("api/friend/remark", r -> {
            Map<String, Object> l = link(me(r), r.num("friendId"));
            Api.require(l != null, "对方不是你的好友");
            l.put("remark", r.str("remark"));
            return null;
        });
        s.post("api/friend/block", r -> {
            long me = me(r), target = r.num("friendId");
            Api.require(target != me, "不能拉黑自己");
            s.user(target);
            if (!blocked(me, target)) s.store.insert("blocks", Api.map("userId", me, "targetId", target));
            return null;
        });
        s.post("api/friend/unblock", r -> {
            long me = me(r), target = r.num("targetUserId");
            s.store.deleteWhere("blocks", b -> id(b, "userId") == me && id(b, "targetId") == target);
            return null;
        });
        s.get("api/friend/blockList", r -> {
            long me = me(r);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> b : s.store.by("blocks", "userId", me)) {
                if (s.store.get("users", id(b, "targetId")) != null) rows.add(userRow(id(b, "targetId")));
            }
            return rows;
        });
        s.post("api/friend/delete", r -> {
            long me = me(r), f = r.num("friendId");
            Api.require(s.store.deleteWhere("friend_links", l -> id(l, "userId") == me && id(l, "friendId") == f) > 0, "对方不是你的好友");
            return null;
        });
        s.get("api/user/greetStatus", r -> {
            long me = r.user(), target = r.num("targetUserId");
            s.user(target);
            boolean can = !blocked(target, me) && canGreet(me, target);
            return Api.map("isFriend", friends(me, target), "canGreet", can,
                "tip", can ? "" : blocked(target, me) ? "对方拒收你的消息" : "对方还没回复，等 TA 回复后再打招呼");
        });
        s.post("api/user/greet", r -> {
            long me = r.user(), target = r.num("targetUserId");
            Api.require(target != me, "不能和自己打招呼");
            s.user(target);
            Api.require(!blocked(target, me), "对方拒收你的消息");
            Api.require(canGreet(me, target), "对方还没回复，等 TA 回复后再打招呼");
            s.store.insert("greets", Api.map("fromUserId", me, "toUserId", target, "rawTime", System.currentTimeMillis()));
            String text = r.str("text");
            s.notify(target, 22, me, text.isEmpty() ? s.nameOf(me) + " 向你打了招呼" : text, null);
            return null;
        });
    }

    private void systemMessages() {
        s.get("api/message/list", r -> {
            long me = me(r);
            List<Map<String, Object>> rows = new ArrayList<>(s.store.by("messages", "userId", me));
            java.util.Collections.reverse(rows);
            return Api.page(rows);
        });
        s.get("api/message/unreadCount", r -> {
            long me = me(r);
            return Api.map("count", s.store.where("messages", m -> id(m, "userId") == me && !flag(m, "isRead")).size());
        });
        s.post("api/message/markRead", r -> {
            for (Map<String, Object> m : s.store.by("messages", "userId", me(r))) m.put("isRead", true);
            return null;
        });
        s.post("api/message/markOneRead", r -> {
            long me = me(r);
            Map<String, Object> m = s.store.get("messages", r.num("id"));
            Api.require(m != null && id(m, "userId") == me, "消息不存在");
            m.put("isRead", true);
            return null;
        });
        s.post("api/message/delete", r -> {
            long me = me(r);
            Map<String, Object> m = s.store.get("messages", r.num("id"));
            Api.require(m != null && id(m, "userId") == me, "消息不存在");
            s.store.delete("messages", id(m, "id"));
            return null;
        });
    }

    private void redPackets() {
        s.post("api/redPacket/send", r -> {
            long me = me(r, "senderId");
            int type = (int) r.num("packetType");
            long target = r.num("targetId"), coin = r.num("totalCoin"), count = type == 1 ? 1 : r.num("totalCount");
            Api.require(type == 1 || type == 2, "红包类型错误");
            Api.require(coin >= 1 && coin <= 10000, "金额必须在 1~10000 金币");
            Api.require(count >= 1 && count <= coin, count < 1 ? "个数至少 1" : "个数不能超过金额");
            if (type == 1) {
                String why = refusal(me, target);
                if (why != null) throw new Api.Fail(403, why);
            } else {
                Map<String, Object> g = group(target);
                Api.require(!flag(g, "dissolved"), "该群已解散");
                Api.require(member(target, me) != null, "你不在该群中");
            }
            String blessing = r.str("blessing");
            Map<String, Object> p;
            synchronized (this) {
                Map<String, Object> u = s.user(me);
                long gold = Api.toLong(u.get("goldCoin"));
                Api.require(gold >= coin, "金币余额不足");
                AccountApi.addCoins(s, me, -coin, "发红包");
                p = s.store.insert("red_packets", Api.map("senderId", me, "packetType", type, "targetId", target,
                    "totalCoin", coin, "totalCount", count, "remainCoin", coin, "remainCount", count,
                    "blessing", blessing.isEmpty() ? "恭喜发财，大吉大利" : blessing, "refunded", false, "rawTime", System.currentTimeMillis()));
            }
            Map<String, Object> in = Api.map("content", String.valueOf(p.get("id")), "contentType", 4);
            Map<String, Object> m = type == 1 ? storePrivate(me, target, in, null) : storeGroup(me, target, in, null);
            p.put("messageId", m.get("id"));
            return Api.map("packetId", p.get("id"), "serverId", m.get("id"));
        });
        s.post("api/redPacket/grab", r -> {
            long me = me(r);
            return Api.map("coin", grab(packet(r.num("packetId")), me));
        });
        s.get("api/redPacket/detail", r -> {
            long me = me(r);
            Map<String, Object> p = packet(r.num("packetId"));
            Api.require(mayOpen(p, me), "无权查看该红包");
            settle(p);
            long sender = id(p, "senderId");
            List<Map<String, Object>> grabbed = grabs(id(p, "id"));
            boolean finished = id(p, "remainCount") == 0;
            long best = finished && grabbed.size() > 1 ? grabbed.stream().mapToLong(g -> id(g, "coin")).max().orElse(0) : -1;
            List<Map<String, Object>> records = new ArrayList<>();
            long myCoin = 0;
            boolean iGrabbed = false;
            for (Map<String, Object> g : grabbed) {
                long uid = id(g, "userId");
                if (uid == me) { iGrabbed = true; myCoin = id(g, "coin"); }
                records.add(Api.map("userId", uid, "name", s.nameOf(uid), "avatar", avatarOf(uid), "surname", surnameOf(uid),
                    "coin", g.get("coin"), "createdAt", g.get("createdAt"), "isBest", id(g, "coin") == best ? 1 : 0));
            }
            return Api.map("packetId", p.get("id"), "senderId", sender, "senderName", s.nameOf(sender), "senderAvatar", avatarOf(sender),
                "senderSurname", surnameOf(sender), "blessing", p.get("blessing"), "packetType", p.get("packetType"),
                "status", finished ? 1 : packetExpired(p) ? 2 : 0, "isMine", sender == me, "iGrabbed", iGrabbed, "myCoin", myCoin,
                "totalCoin", p.get("totalCoin"), "totalCount", p.get("totalCount"), "remainCoin", p.get("remainCoin"),
                "remainCount", p.get("remainCount"), "records", records);
        });
        s.get("api/redPacket/my", r -> {
            long me = me(r);
            List<Map<String, Object>> sent = new ArrayList<>(), received = new ArrayList<>();
            for (Map<String, Object> p : s.store.by("red_packets", "senderId", me)) {
                settle(p);
                sent.add(Api.map("packetId", p.get("id"), "packetType", p.get("packetType"), "totalCoin", p.get("totalCoin"),
                    "totalCount", p.get("totalCount"), "remainCount", p.get("remainCount"), "blessing", p.get("blessing"), "createdAt", p.get("createdAt")));
            }
            for (Map<String, Object> g : s.store.by("red_packet_records", "userId", me)) {
                Map<String, Object> p = s.store.get("red_packets", id(g, "packetId"));
                received.add(Api.map("packetId", g.get("packetId"), "coin", g.get("coin"), "createdAt", g.get("createdAt"),
                    "senderName", p == null ? "" : s.nameOf(id(p, "senderId"))));
            }
            return Api.map("sent", sent, "received", received);
        });
    }
}
