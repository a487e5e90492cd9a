// Stand-in backend (not the real service): accounts — phone check, SMS codes (printed, not sent),
// register, login by password or code, password reset, account cancel.
package standin;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

final class AccountApi {
    /** A new user is given 100 quota places (入谱名额), as the app's FAQ says. */
    static final int NEW_USER_QUOTA = 100;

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
            checkCode(phone, r.str("code"));
            Api.require(r.str("password").length() >= 6, "密码至少 6 位");
            String surname = r.str("surname");
            String name = r.str("name");
            String invite = r.str("inviteCode");
            Map<String, Object> inviter = invite.isEmpty() ? null : s.store.first("users", "inviteCode", invite);
            Api.require(invite.isEmpty() || inviter != null, "邀请码无效");
            Map<String, Object> u = s.store.insert("users", Api.map(
                "phone", phone, "password", r.str("password"), "surname", surname,
                "nickname", name.isEmpty() ? surname + phone.substring(7) : name,
                "quota", NEW_USER_QUOTA, "goldCoin", 0, "silverCoin", 0,
                "inviterId", inviter == null ? 0L : inviter.get("id")));
            u.put("inviteCode", Long.toString(100000 + Api.toLong(u.get("id")), 36).toUpperCase());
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
            s.store.delete("users", me);
            s.tokens.values().removeIf(id -> id == me);
            return null;
        });
    }
}
