// Stand-in backend (not the real service): accounts — phone check, SMS codes (printed, not sent),
// register, login by password or code, password reset, account cancel; the user's profile, stats,
// badges, feedback, service contact, banners and notices; membership, wallet, pay orders and the
// promoter centre. Nothing is ever paid here: pay orders are created unpaid and stay unpaid, so a
// membership, coins bought or a commission never come about unless a paid order is in the store.
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

final class AccountApi {
    /** A new user is given 100 quota places (入谱名额), as the app's FAQ says. */
    static final int NEW_USER_QUOTA = 100;
    /** One download bought with coins costs 400 gold coins (ExportHistoryActivity's text). */
    static final int DOWNLOAD_COIN = 400;
    /** What one gold coin costs in fen before a member's discount (no text of the app names it). */
    static final int COIN_PRICE_FEN = 10;
    /**
     * The membership tiers the app's texts name (FaqActivity, PromoterRules, MemberBenefitsActivity):
     * 黄金会员 (level 2, for a time) and 黑金永久会员 (level 3, permanent: unlimited quota and
     * downloads, coins at 7.5 折). Prices, the gold tier's gifts, discount and term are not named by
     * the app and are the stand-in's. giftQuota / giftDownload -1 means unlimited.
     */
    static final List<Map<String, Object>> PRODUCTS = List.of(
        Api.map("id", 1L, "name", "黄金会员", "level", 2, "permanent", false, "days", 365,
            "price", 9900, "originalPrice", 0, "giftQuota", 100, "giftDownload", 3, "coinDiscount", 0.9),
        Api.map("id", 2L, "name", "黑金永久会员", "level", 3, "permanent", true, "days", 0,
            "price", 99900, "originalPrice", 0, "giftQuota", -1, "giftDownload", -1, "coinDiscount", 0.75));
    /** Promoter levels by direct invites (PromoterRules): Ⅳ from a permanent membership, Ⅲ 31+, Ⅱ 61+, Ⅰ 91+. */
    private static final String[] ROMAN = {"", "Ⅰ", "Ⅱ", "Ⅲ", "Ⅳ"};
    private static final int[] DIRECT_RATE = {0, 60, 55, 45, 35};
    private static final int[] INDIRECT_RATE = {0, 4, 3, 2, 1};
    private static final int[] LEVEL_FROM = {0, 91, 61, 31, 0};

    private final StandInServer s;

    AccountApi(StandInServer s) { this.s = s; }

    private Map<String, Object> userByPhone(String phone) {
        return s.store.first("users", "phone", phone);
    }

    private void checkCode(String phone, String code) {
        Api.require(!code.isEmpty() && code.equals(s.smsCodes.get(phone)), "验证码错误");
        s.smsCodes.remove(phone);
    }

    private Object session(Map<String, Object> u) {
        long id = Api.toLong(u.get("id"));
        return Api.map("id", id, "phone", u.get("phone"), "nickname", u.get("nickname"), "token", s.issueToken(id));
    }

    void register() {
        s.get("api/auth/phoneExists", r -> Api.map("exists", userByPhone(r.str("phone")) != null));
        s.post("api/auth/sendCode", r -> {
            String phone = r.str("phone");
            Api.require(phone.matches("1\\d{10}"), "手机号格式不正确");
            String scene = r.str("scene");
            boolean exists = userByPhone(phone) != null;
            if (scene.equals("register")) Api.require(!exists, "该手机号已注册");
            else Api.require(exists, "该手机号未注册");
            String code = String.format("%06d", ThreadLocalRandom.current().nextInt(1_000_000));
            s.smsCodes.put(phone, code);
            System.out.println("SMS code for " + phone + " (" + scene + "): " + code);
            return null;
        });
        s.post("api/auth/register", r -> {
            String phone = r.str("phone");
            Api.require(userByPhone(phone) == null, "该手机号已注册");
            Api.require(r.str("password").length() >= 6, "密码至少 6 位");
            String surname = r.str("surname");
            String name = r.str("name");
            // The invite code is the inviter's user id (PromoterActivity shows and shares it so).
            String invite = r.str("inviteCode");
            Map<String, Object> inviter = invite.matches("\\d{1,18}") ? s.store.get("users", Long.parseLong(invite)) : null;
            Api.require(invite.isEmpty() || inviter != null, "邀请码无效");
            // The code is used up last, so a refused form can be sent again with the same code.
            checkCode(phone, r.str("code"));
            Map<String, Object> u = s.store.insert("users", Api.map(
                "phone", phone, "password", r.str("password"), "surname", surname,
                "nickname", name.isEmpty() ? (surname.isEmpty() ? "用户" : surname + "氏") + phone.substring(7) : name,
                "quota", 0, "goldCoin", 0, "silverCoin", 0, "download", 0,
                "inviterId", inviter == null ? 0L : inviter.get("id")));
            addQuota(s, Api.toLong(u.get("id")), NEW_USER_QUOTA, "注册赠送");
            return Api.map("id", u.get("id"), "giftQuota", NEW_USER_QUOTA);
        });
        s.post("api/auth/login", r -> {
            String phone = r.str("phone");
            Map<String, Object> u = userByPhone(phone);
            Api.require(u != null, "该手机号未注册");
            if (r.has("code")) checkCode(phone, r.str("code"));
            else Api.require(r.str("password").equals(u.get("password")), "密码错误");
            return session(u);
        });
        s.post("api/auth/resetPassword", r -> {
            String phone = r.str("phone");
            Map<String, Object> u = userByPhone(phone);
            Api.require(u != null, "该手机号未注册");
            checkCode(phone, r.str("code"));
            Api.require(r.str("newPassword").length() >= 6, "密码至少 6 位");
            u.put("password", r.str("newPassword"));
            s.tokens.values().removeIf(id -> id == Api.toLong(u.get("id")));
            return null;
        });
        s.post("api/user/cancel", r -> {
            long me = r.user();
            Api.require(r.str("password").equals(s.user(me).get("password")), "密码错误");
            s.store.delete("users", me);
            s.tokens.values().removeIf(id -> id == me);
            return null;
        });
        profile();
        membership();
        wallet();
        pay();
        promoter();
    }

    // ===== shared with other modules: the wallet's coins and quota =====

    /** Adds (a negative amount takes) gold coins with a line in the coin transactions; never below 0. */
    static void addCoins(StandInServer s, long userId, long amount, String remark) {
        change(s, userId, "goldCoin", "coinTx", amount, remark, "金币不足");
    }

    /** Adds (a negative amount takes) quota places (入谱名额) with a line in the quota transactions. */
    static void addQuota(StandInServer s, long userId, long amount, String remark) {
        change(s, userId, "quota", "quotaTx", amount, remark, "入谱名额不足");
    }

    private static synchronized void change(StandInServer s, long userId, String field, String table, long amount, String remark, String shortMsg) {
        Map<String, Object> u = s.user(userId);
        long now = Api.toLong(u.get(field));
        Api.require(now + amount >= 0, shortMsg);
        u.put(field, now + amount);
        s.store.insert(table, Api.map("userId", userId, "amount", amount, "remark", remark, "balance", now + amount));
    }

    /**
     * A user's membership as the paid membership orders make it: level 1 (普通会员) without one;
     * the best paid tier still in force otherwise. Other modules read it for unlimited quota.
     */
    static Map<String, Object> membership(StandInServer s, long userId) {
        Map<String, Object> best = null;
        String bestEnd = "";
        String now = Api.now();
        for (Map<String, Object> o : s.store.where("orders", o -> Store.same(o.get("userId"), userId)
                && "membership".equals(o.get("kind")) && Api.toLong(o.get("status")) == 1)) {
            Map<String, Object> p = product(Api.toLong(o.get("productId")));
            if (p == null) continue;
            boolean permanent = Boolean.TRUE.equals(p.get("permanent"));
            String end = permanent ? "" : plusDays(String.valueOf(o.get("payTime")), Api.toLong(p.get("days")));
            if (!permanent && end.compareTo(now) <= 0) continue;
            boolean better = best == null || Api.toLong(p.get("level")) > Api.toLong(best.get("level"))
                || (Api.toLong(p.get("level")) == Api.toLong(best.get("level")) && (permanent || end.compareTo(bestEnd) > 0));
            if (better) { best = p; bestEnd = end; }
        }
        if (best == null) return Api.map("level", 1, "levelName", "普通会员", "isPermanent", false, "endTime", "",
            "coinDiscount", 1.0, "unlimitedQuota", false, "unlimitedDownload", false);
        boolean permanent = Boolean.TRUE.equals(best.get("permanent"));
        return Api.map("level", best.get("level"), "levelName", best.get("name"), "isPermanent", permanent,
            "endTime", bestEnd, "coinDiscount", best.get("coinDiscount"),
            "unlimitedQuota", Api.toLong(best.get("giftQuota")) == -1, "unlimitedDownload", Api.toLong(best.get("giftDownload")) == -1);
    }

    private static Map<String, Object> product(long id) {
        for (Map<String, Object> p : PRODUCTS) if (Api.toLong(p.get("id")) == id) return p;
        return null;
    }

    private static String plusDays(String time, long days) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return f.format(new Date(f.parse(time).getTime() + days * 86_400_000L));
        } catch (java.text.ParseException e) {
            return "";
        }
    }

    private static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows) {
        List<Map<String, Object>> out = new ArrayList<>(rows);
        out.sort(Comparator.comparingLong((Map<String, Object> m) -> Api.toLong(m.get("id"))).reversed());
        return out;
    }

    // ===== profile, stats, badges, feedback, service, content =====

    private void profile() {
        s.get("api/user/profile", r -> {
            long id = r.num("userId") > 0 ? r.num("userId") : r.user();
            Map<String, Object> u = s.user(id);
            Map<String, Object> m = membership(s, id);
            Map<String, Object> pr = s.store.first("promoters", "userId", id);
            return Api.map("id", id, "userId", id, "name", s.nameOf(id), "nickname", u.getOrDefault("nickname", ""),
                "avatar", u.getOrDefault("avatar", ""), "surname", u.getOrDefault("surname", ""),
                "givenName", u.getOrDefault("givenName", ""), "gender", u.get("gender"), "age", u.get("age"),
                "region", u.getOrDefault("region", ""), "photos", u.getOrDefault("photos", List.of()),
                "msgPermission", u.get("msgPermission"),
                "level", m.get("level"), "isPermanent", m.get("isPermanent"),
                "isPromoter", pr != null && Api.toLong(pr.get("status")) == 1,
                "familyList", s.userRows("familyList", id), "masterList", s.userRows("masterList", id),
                "recentPosts", s.userRows("recentPosts", id));
        });
        s.post("api/user/updateProfile", r -> {
            Map<String, Object> u = s.user(r.user());
            if (r.has("oldPassword") || r.has("newPassword")) {
                Api.require(r.str("oldPassword").equals(u.get("password")), "原密码错误");
                Api.require(r.str("newPassword").length() >= 6, "新密码至少 6 位");
                u.put("password", r.str("newPassword"));
                return null;
            }
            for (String f : new String[]{"nickname", "avatar", "surname", "givenName", "region"}) {
                if (r.has(f)) u.put(f, r.str(f));
            }
            for (String f : new String[]{"gender", "age"}) {
                if (r.has(f)) u.put(f, r.num(f));
            }
            if (r.raw("photos") instanceof List) {
                List<String> photos = new ArrayList<>();
                for (Object o : (List<?>) r.raw("photos")) if (o != null && !o.toString().isEmpty()) photos.add(o.toString());
                u.put("photos", photos);
            }
            return null;
        });
        s.post("api/user/updateMsgPermission", r -> {
            s.user(r.user()).put("msgPermission", r.num("msgPermission"));
            return null;
        });
        s.get("api/user/stats", r -> {
            long me = r.user();
            return Api.map("following", s.userRows("following", me).size(), "followers", s.userRows("followers", me).size(),
                "likes", s.userRows("likes", me).size(), "comments", s.userRows("comments", me).size());
        });
        // A badge counts what others did since the user last opened that list (markRead type 1..4).
        s.get("api/user/badgeCounts", r -> {
            long me = r.user();
            Map<String, Object> u = s.user(me);
            Map<String, Object> out = Api.map();
            String[] names = {"following", "followers", "likes", "comments"};
            for (int i = 0; i < names.length; i++) {
                String since = String.valueOf(u.getOrDefault("readAt" + (i + 1), ""));
                long n = s.userRows(names[i], me).stream().filter(row -> !Store.same(row.get("userId"), me)
                    && String.valueOf(row.get("createdAt")).compareTo(since) > 0).count();
                out.put(names[i], n);
            }
            return out;
        });
        s.post("api/user/markRead", r -> {
            s.user(r.user()).put("readAt" + r.num("type"), Api.now());
            return null;
        });
        s.post("api/feedback/submit", r -> {
            String content = r.str("content");
            Api.require(!content.isEmpty(), "请输入反馈内容");
            Api.require(content.length() <= 1000, "反馈内容最多 1000 字");
            return s.store.insert("feedback", Api.map("userId", r.userOrGuest(), "content", content, "contact", r.str("contact")));
        });
        // The contact the app itself shows by default; the platform account is a user one can chat with.
        s.get("api/app/service", r -> Api.map("phone1", "13800000000", "serviceTime", "每天 9:00 - 21:00",
            "platformUser", String.valueOf(officialAccount())));
        s.get("api/content/banners", r -> Api.page(s.store.all("banners")));
        s.get("api/content/notices", r -> Api.page(newestFirst(s.store.all("notices"))));
        // The Me tab's counts come from what the discovery module keeps: follows, and the likes and
        // comments others left on the user's posts (replies to the user count too). A module that
        // puts its own source under a name replaces these.
        s.userRowSources.put("following", uid -> s.store.by("follows", "userId", uid));
        s.userRowSources.put("followers", uid -> s.store.by("follows", "targetUserId", uid));
        s.userRowSources.put("likes", uid -> s.store.where("post_likes", l -> postOwner(l) == uid && !Store.same(l.get("userId"), uid)));
        s.userRowSources.put("comments", uid -> s.store.where("post_comments", c -> !Store.same(c.get("userId"), uid)
            && (postOwner(c) == uid || (Api.toLong(c.get("parentId")) > 0 && Store.same(c.get("replyUserId"), uid)))));
    }

    private long postOwner(Map<String, Object> row) {
        Map<String, Object> p = s.store.get("posts", Api.toLong(row.get("postId")));
        return p == null ? 0L : Api.toLong(p.get("userId"));
    }

    /** The platform's customer-service account ("谱天下官方"), made on first use; it has no phone and cannot sign in. */
    private synchronized long officialAccount() {
        Map<String, Object> u = s.store.first("users", "official", true);
        if (u == null) u = s.store.insert("users", Api.map("nickname", "谱天下官方", "official", true,
            "quota", 0, "goldCoin", 0, "silverCoin", 0, "download", 0, "inviterId", 0L));
        return Api.toLong(u.get("id"));
    }

    // ===== membership =====

    private void membership() {
        s.get("api/membership/products", r -> PRODUCTS);
        s.get("api/membership/my", r -> membership(s, r.user()));
        s.post("api/membership/order/create", r -> {
            Map<String, Object> o = membershipOrder(r.user(), r.num("productId"), "");
            return Api.map("orderNo", o.get("orderNo"), "amount", o.get("amount"), "productName", o.get("productName"));
        });
        s.get("api/membership/order/list", r -> Api.page(newestFirst(s.store.by("orders", "userId", r.user()))));
        s.post("api/membership/order/createCoin", r -> {
            Map<String, Object> o = coinOrder(r.user(), r.num("coinAmount"), "");
            return Api.map("orderNo", o.get("orderNo"), "coinAmount", o.get("coinAmount"), "amount", o.get("amount"));
        });
        // One book download: a download left (or unlimited with 黑金永久会员), else with confirm 400 coins.
        s.post("api/membership/order/checkDownload", r -> {
            long me = r.user();
            Map<String, Object> u = s.user(me);
            if (Boolean.TRUE.equals(membership(s, me).get("unlimitedDownload"))) return Api.map("download", -1);
            long left = Api.toLong(u.get("download"));
            if (left > 0) {
                u.put("download", left - 1);
                return Api.map("download", left - 1);
            }
            Api.require("true".equals(r.str("confirm")), "下载次数已用完，可花 " + DOWNLOAD_COIN + " 金币兑换 1 次");
            Api.require(Api.toLong(u.get("goldCoin")) >= DOWNLOAD_COIN, "金币不足，兑换 1 次下载需要 " + DOWNLOAD_COIN + " 金币");
            addCoins(s, me, -DOWNLOAD_COIN, "兑换下载次数");
            return Api.map("download", 0, "coinBalance", u.get("goldCoin"));
        });
    }

    private Map<String, Object> membershipOrder(long userId, long productId, String channel) {
        Map<String, Object> p = product(productId);
        Api.require(p != null, "会员套餐不存在");
        return newOrder(userId, "membership", channel, Api.map("productId", productId, "productName", p.get("name"),
            "amount", p.get("price")));
    }

    private Map<String, Object> coinOrder(long userId, long coinAmount, String channel) {
        Api.require(coinAmount > 0, "请输入金币数量");
        double discount = ((Number) membership(s, userId).get("coinDiscount")).doubleValue();
        return newOrder(userId, "coin", channel, Api.map("coinAmount", coinAmount, "productName", coinAmount + " 金币",
            "amount", Math.round(coinAmount * COIN_PRICE_FEN * discount)));
    }

    /** An unpaid order (status 0); only a payment would make it 1, and none comes here. */
    private Map<String, Object> newOrder(long userId, String kind, String channel, Map<String, Object> fields) {
        Map<String, Object> o = Api.map("userId", userId, "kind", kind, "payChannel", channel, "status", 0,
            "statusText", "待支付", "payTime", "");
        o.putAll(fields);
        o = s.store.insert("orders", o);
        o.put("orderNo", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", Api.toLong(o.get("id"))));
        return o;
    }

    // ===== wallet =====

    private void wallet() {
        s.get("api/wallet/my", r -> {
            Map<String, Object> u = s.user(r.user());
            return Api.map("goldCoin", Api.toLong(u.get("goldCoin")), "silverCoin", Api.toLong(u.get("silverCoin")),
                "quota", Api.toLong(u.get("quota")), "download", Api.toLong(u.get("download")));
        });
        s.get("api/wallet/transactions", r -> Api.page(newestFirst(s.store.by("coinTx", "userId", r.user()))));
        s.get("api/wallet/quota-transactions", r -> Api.page(newestFirst(s.store.by("quotaTx", "userId", r.user()))));
    }

    // ===== pay orders (the SDK stand-ins never pay) =====

    private void pay() {
        s.post("api/pay/wx/create", r -> wxAnswer(membershipOrder(r.user(), r.num("productId"), "wx")));
        s.post("api/pay/wx/createCoin", r -> wxAnswer(coinOrder(r.user(), r.num("coinAmount"), "wx")));
        s.post("api/pay/ali/create", r -> aliAnswer(membershipOrder(r.user(), r.num("productId"), "ali")));
        s.post("api/pay/ali/createCoin", r -> aliAnswer(coinOrder(r.user(), r.num("coinAmount"), "ali")));
        s.get("api/pay/order/status", r -> {
            long me = r.user();
            Map<String, Object> o = s.store.first("orders", "orderNo", r.str("orderNo"));
            Api.require(o != null && Store.same(o.get("userId"), me), "订单不存在");
            return Api.map("orderNo", o.get("orderNo"), "status", o.get("status"), "statusText", o.get("statusText"),
                "amount", o.get("amount"), "kind", o.get("kind"));
        });
    }

    private Object wxAnswer(Map<String, Object> o) {
        String orderNo = String.valueOf(o.get("orderNo"));
        String nonce = Long.toHexString(ThreadLocalRandom.current().nextLong());
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        // The sign here is only the upper-case hex of Java's String hashCode over order number,
        // nonce and timestamp. In WeChat Pay, the app's pay request carries a sign made with the
        // merchant's key.
        return Api.map("orderNo", orderNo, "partnerId", "standin", "prepayId", "standin-" + orderNo,
            "packageValue", "Sign=WXPay", "nonceStr", nonce, "timeStamp", ts,
            "sign", Integer.toHexString((orderNo + nonce + ts).hashCode()).toUpperCase(), "amount", o.get("amount"));
    }

    private Object aliAnswer(Map<String, Object> o) {
        String orderNo = String.valueOf(o.get("orderNo"));
        // This order string holds only app_id, out_trade_no and total_amount, with no sign.
        // Alipay's app-pay order string carries the request parameters and a sign made by the
        // server with the merchant's private key.
        return Api.map("orderNo", orderNo, "amount", o.get("amount"), "orderString",
            "app_id=standin&out_trade_no=" + orderNo + "&total_amount=" + String.format("%.2f", Api.toLong(o.get("amount")) / 100.0));
    }

    // ===== promoter =====

    private Map<String, Object> promoterRow(long userId) {
        Map<String, Object> p = s.store.first("promoters", "userId", userId);
        return p != null && Api.toLong(p.get("status")) == 1 ? p : null;
    }

    /** 1 (Ⅰ) .. 4 (Ⅳ) by direct invites. */
    private int promoterLevel(long userId) {
        long invites = s.store.by("users", "inviterId", userId).size();
        for (int lv = 1; lv <= 4; lv++) if (invites >= LEVEL_FROM[lv]) return lv;
        return 4;
    }

    /** Paid orders of the users a promoter brought in, directly (depth 1) or through them (depth 2). */
    private List<Map<String, Object>> teamOrders(long me) {
        int lv = promoterLevel(me);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> direct : s.store.by("users", "inviterId", me)) {
            long d = Api.toLong(direct.get("id"));
            addPaid(out, d, 1, DIRECT_RATE[lv]);
            for (Map<String, Object> indirect : s.store.by("users", "inviterId", d)) addPaid(out, Api.toLong(indirect.get("id")), 2, INDIRECT_RATE[lv]);
        }
        out.sort(Comparator.comparing((Map<String, Object> m) -> String.valueOf(m.get("payTime"))).reversed());
        return out;
    }

    private void addPaid(List<Map<String, Object>> out, long userId, int depth, int rate) {
        for (Map<String, Object> o : s.store.where("orders", o -> Store.same(o.get("userId"), userId) && Api.toLong(o.get("status")) == 1)) {
            long amount = Api.toLong(o.get("amount"));
            long commission = amount * rate / 100;
            String depthText = depth == 1 ? "直推" : "间推";
            out.add(Api.map("orderNo", o.get("orderNo"), "userName", s.nameOf(userId), "depthText", depthText,
                "amount", amount, "baseAmount", amount, "myCommission", commission, "commission", commission,
                "rateText", depthText + " " + rate + "%", "payTime", o.get("payTime"), "createdAt", o.get("payTime"),
                "orderTypeText", "coin".equals(o.get("kind")) ? "充值金币" : String.valueOf(o.get("productName"))));
        }
    }

    private long commissionBalance(long me) {
        long total = teamOrders(me).stream().mapToLong(m -> Api.toLong(m.get("commission"))).sum();
        long taken = s.store.where("withdrawals", w -> Store.same(w.get("userId"), me) && Api.toLong(w.get("status")) != 2)
            .stream().mapToLong(w -> Api.toLong(w.get("amount"))).sum();
        return total - taken;
    }

    private void promoter() {
        // Reviewed by the platform (no one here): an application stays under review (status 0).
        s.post("api/promoter/apply", r -> {
            long me = r.user();
            Map<String, Object> m = membership(s, me);
            Api.require(Api.toLong(m.get("level")) == 3 && Boolean.TRUE.equals(m.get("isPermanent")), "黑金永久会员才可申请推广大使");
            String name = r.str("realName");
            String phone = r.str("phone");
            Api.require(!name.isEmpty(), "请填写真实姓名");
            Api.require(phone.matches("1\\d{10}"), "请输入 11 位手机号");
            Map<String, Object> p = s.store.first("promoters", "userId", me);
            Api.require(p == null || Api.toLong(p.get("status")) == 2, Api.toLong(p == null ? 0 : p.get("status")) == 1 ? "您已是推广大使" : "申请审核中");
            if (p != null) s.store.delete("promoters", Api.toLong(p.get("id")));
            return s.store.insert("promoters", Api.map("userId", me, "realName", name, "phone", phone, "status", 0));
        });
        s.get("api/promoter/my", r -> {
            long me = r.user();
            Map<String, Object> p = s.store.first("promoters", "userId", me);
            int status = p == null ? -1 : (int) Api.toLong(p.get("status"));
            int count = s.store.by("users", "inviterId", me).size();
            if (status != 1) return Api.map("status", status, "level", 0, "levelRoman", "", "levelName", "非推广大使", "inviteCount", count, "nextLevelNeed", 0);
            int lv = promoterLevel(me);
            return Api.map("status", 1, "level", lv, "levelRoman", ROMAN[lv], "levelName", ROMAN[lv] + "级推广大使",
                "inviteCount", count, "nextLevelNeed", lv == 1 ? 0 : LEVEL_FROM[lv - 1] - count);
        });
        s.get("api/promoter/referrals", r -> {
            long me = r.user();
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> u : newestFirst(s.store.by("users", "inviterId", me))) {
                long id = Api.toLong(u.get("id"));
                List<Map<String, Object>> paid = s.store.where("orders", o -> Store.same(o.get("userId"), id) && Api.toLong(o.get("status")) == 1);
                String phone = String.valueOf(u.get("phone"));
                list.add(Api.map("userId", id, "nickname", s.nameOf(id), "phone", phone.substring(0, 3) + "****" + phone.substring(7),
                    "orderCount", paid.size(), "totalRecharge", paid.stream().mapToLong(o -> Api.toLong(o.get("amount"))).sum(),
                    "createdAt", u.get("createdAt")));
                if (list.size() >= limit(r)) break;
            }
            return Api.page(list);
        });
        s.get("api/promoter/team/recharge", r -> Api.page(head(teamOrders(r.user()), limit(r))));
        s.get("api/promoter/commission/list", r -> Api.page(head(teamOrders(r.user()).stream()
            .filter(m -> Api.toLong(m.get("commission")) > 0).toList(), limit(r))));
        s.get("api/promoter/commission/summary", r -> {
            long me = r.user();
            if (promoterRow(me) == null) return Api.map("levelName", "非推广大使", "directRateText", "0%", "indirectRateText", "0%", "totalCommission", 0);
            int lv = promoterLevel(me);
            return Api.map("level", lv, "levelName", ROMAN[lv] + "级推广大使", "directRateText", DIRECT_RATE[lv] + "%",
                "indirectRateText", INDIRECT_RATE[lv] + "%",
                "totalCommission", teamOrders(me).stream().mapToLong(m -> Api.toLong(m.get("commission"))).sum());
        });
        s.get("api/promoter/withdraw/list", r -> {
            long me = r.user();
            Map<String, Object> out = Api.page(newestFirst(s.store.by("withdrawals", "userId", me)));
            out.put("balance", commissionBalance(me));
            return out;
        });
        // Paid out by hand by staff (no one here): a request stays 待打款.
        s.post("api/promoter/withdraw/apply", r -> {
            long me = r.user();
            Api.require(promoterRow(me) != null, "仅推广大使可提现");
            long amount = r.num("amount");
            Api.require(amount >= 1000, "单次最低提现 10 元");
            Api.require(amount <= commissionBalance(me), "超出可提现佣金");
            Api.require(!r.str("accountName").isEmpty(), "请填写收款人姓名");
            Api.require(!r.str("accountNo").isEmpty(), "请填写收款账号");
            long type = r.num("accountType");
            Api.require(type >= 1 && type <= 3, "请选择收款方式");
            return s.store.insert("withdrawals", Api.map("userId", me, "amount", amount, "amountYuan", String.format("%.2f", amount / 100.0),
                "accountType", type, "accountName", r.str("accountName"), "accountNo", r.str("accountNo"),
                "status", 0, "statusText", "待打款"));
        });
    }

    private static int limit(Api.Req r) {
        return r.has("limit") && r.num("limit") > 0 ? (int) r.num("limit") : 100;
    }

    private static List<Map<String, Object>> head(List<Map<String, Object>> rows, int n) {
        return rows.size() <= n ? rows : rows.subList(0, n);
    }
}
