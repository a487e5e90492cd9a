// Stand-in backend (not the real service): what every route of StandInServer shares — reading a
// request's parameters, the signed-in user, and the answer envelope {"code", "msg", "data"}.
package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import io.javalin.http.Context;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Api {
    static final Gson GSON = new Gson();

    /** An answer with a code other than 200. */
    public static final class Fail extends RuntimeException {
        final int code;
        public Fail(int code, String msg) { super(msg); this.code = code; }
    }

    public interface Handler { Object handle(Req r); }

    /** One request: its parameters from the query, a form or a JSON body, and who sent it. */
    public static final class Req {
        final Context ctx;
        final Map<String, Object> body;
        final Long userId;

        Req(Context ctx, Long userId) {
            this.ctx = ctx;
            this.userId = userId;
            Map<String, Object> b = null;
            String ct = ctx.contentType();
            if (ct != null && ct.startsWith("application/json")) {
                try {
                    Object parsed = GSON.fromJson(ctx.body(), Object.class);
                    if (parsed instanceof Map) b = cast(parsed);
                } catch (RuntimeException ignored) { }
            }
            this.body = b == null ? new LinkedHashMap<>() : b;
        }

        public Object raw(String name) {
            String q = ctx.queryParam(name);
            if (q != null) return q;
            String p = ctx.pathParamMap().get(name);
            if (p != null) return p;
            if (ctx.isFormUrlencoded() || ctx.isMultipartFormData()) {
                String f = ctx.formParam(name);
                if (f != null) return f;
            }
            return body.get(name);
        }

        public String str(String name) {
            Object v = raw(name);
            if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
            return v == null ? "" : v.toString().trim();
        }

        public long num(String name) { return toLong(raw(name)); }

        public boolean has(String name) { return raw(name) != null; }

        /** The signed-in user; a request without a valid token answers code 401. */
        public long user() {
            if (userId == null) throw new Fail(401, "请先登录");
            return userId;
        }

        /** The signed-in user, or 0 for a guest. */
        public long userOrGuest() { return userId == null ? 0L : userId; }

        public Map<String, Object> body() { return body; }

        public Context ctx() { return ctx; }
    }

    public static long toLong(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        if (v == null) return 0L;
        try { return (long) Double.parseDouble(v.toString().trim()); } catch (NumberFormatException e) { return 0L; }
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object o) { return (T) o; }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** A map from alternating keys and values. */
    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** {"list": rows, "total": n} as the list screens read it. */
    public static Map<String, Object> page(List<?> rows) {
        return map("list", rows, "total", rows.size(), "hasMore", false);
    }

    public static void require(boolean ok, String msg) {
        if (!ok) throw new Fail(400, msg);
    }

    static String envelope(int code, String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        m.put("data", data);
        return GSON.toJson(m);
    }

    static Map<String, Object> jsonObject(String text) {
        return GSON.fromJson(text, new TypeToken<Map<String, Object>>() { }.getType());
    }
}
