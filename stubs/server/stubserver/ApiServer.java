// Stand-in for the app's API server, for local runs and tests: every path the app calls, on this machine.
// Works on in-memory data seeded from stubs/data/seed.json (property stub.seed); also starts SocketServer.
package stubserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    interface H { JSONObject run(Req q) throws Exception; }

    static final class Req {
        final Map<String, String> p = new HashMap<>();
        JSONObject u;
        String get(String k) { return p.getOrDefault(k, "").trim(); }
        String uid() { return u.optString("id"); }
    }

    static final class Fail extends RuntimeException {
        Fail(String m) { super(m, null, false, false); }
    }

    static final Object LOCK = new Object();
    static final Map<String, H> ROUTES = new HashMap<>();
    static final Set<String> OPEN = Set.of("login", "signup", "forgot", "devices/register");
    static final Map<String, JSONObject> tokens = new HashMap<>();
    static final Map<String, String> codes = new HashMap<>();
    static final Map<String, String> pushTokens = new HashMap<>();
    static final SecureRandom rnd = new SecureRandom();
    static HttpServer http;
    static Path store;
    static JSONObject d;
    static JSONArray users, banks, bizs, accts, txs, notes, sols, feedback;

    public static synchronized void main(String[] args) throws Exception {
        if (http != null) return;
        d = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.seed", "stubs/data/seed.json"))), UTF_8));
        users = d.getJSONArray("users");
        banks = d.getJSONArray("banks");
        bizs = d.getJSONArray("businesses");
        accts = d.getJSONArray("bank_accounts");
        txs = d.getJSONArray("transactions");
        notes = d.getJSONArray("notifications");
        sols = d.getJSONArray("solicitudes");
        feedback = new JSONArray();
        for (int i = 0; i < txs.length(); i++) if (!txs.getJSONObject(i).has("hash")) txs.getJSONObject(i).put("hash", hash());
        store = Files.createTempDirectory("stub-s3");
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.api.port", 8765)), 0);
        s.createContext("/api/", ApiServer::api);
        s.createContext("/s3/", ApiServer::s3);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        http = s;
        log("[stub-api] listening on " + s.getAddress() + ", files in " + store);
        SocketServer.main(args);
    }

    static {
        ROUTES.put("login", q -> {
            JSONObject u = find(users, "username", q.get("username"));
            if (u == null || !u.optString("password").equals(q.get("password"))) throw new Fail("Usuario o contraseña incorrectos");
            String dev = q.get("device_id");
            boolean known = false;
            JSONArray devs = u.getJSONArray("devices");
            for (int i = 0; i < devs.length(); i++) known |= devs.getString(i).equals(dev);
            if (!known) {
                String c = String.format("%06d", rnd.nextInt(1000000));
                codes.put(u.optString("id") + " " + dev, c);
                log("[stub-api] activation code for " + u.optString("username") + " on device " + dev + ": " + c);
            }
            String t = UUID.randomUUID().toString();
            tokens.put(t, u);
            u.put("last_login", now());
            return ok("auth_token", t, "is_active", "" + known, "is_agent", u.optString("is_agent", "false"), "user", userJson(u));
        });
        ROUTES.put("signup", q -> {
            need(q, "username", "first_name", "last_name", "email", "phone", "password");
            if (find(users, "username", q.get("username")) != null || find(users, "email", q.get("email")) != null)
                throw new Fail("El usuario ya existe");
            users.put(put(pick(q.p, "username first_name last_name email phone password"), "id", next(users), "country", "EC",
                    "gender", "m", "lang", "es", "balance", "0.00", "devices", new JSONArray(), "date_joined", now(), "last_login", now()));
            return ok("username", q.get("username"));
        });
        ROUTES.put("forgot", q -> {
            JSONObject u = find(users, "username", q.get("username"));
            if (u == null) u = find(users, "email", q.get("username"));
            if (u == null) throw new Fail("Usuario no encontrado");
            return ok("message", "Te enviamos un correo a " + u.optString("email") + " para restablecer tu contraseña");
        });
        ROUTES.put("version", q -> ok("update", d.getJSONObject("versions").optString(q.get("app").toLowerCase(), "false")));
        ROUTES.put("devices/register", q -> {
            if (q.u == null) return o("status", "expired");
            need(q, "device_id", "firebase_token");
            pushTokens.put(q.uid() + " " + q.get("device_id"), q.get("firebase_token"));
            log("[stub-api] push token of " + q.u.optString("username") + " on device " + q.get("device_id") + ": " + q.get("firebase_token"));
            return ok();
        });
        ROUTES.put("devices/unregister", q -> {
            pushTokens.remove(q.uid() + " " + q.get("device_id"));
            log("[stub-api] device " + q.get("device_id") + " (" + q.get("platform") + ") of " + q.u.optString("username") + " unregistered");
            return ok();
        });
        ROUTES.put("devices/activate", q -> {
            if (!q.get("code").equals(codes.get(q.uid() + " " + q.get("device_id")))) throw new Fail("Código incorrecto");
            codes.remove(q.uid() + " " + q.get("device_id"));
            q.u.getJSONArray("devices").put(q.get("device_id"));
            return ok();
        });
        ROUTES.put("logout", q -> {
            tokens.remove(q.get("token"));
            return ok();
        });
        ROUTES.put("wallet/amount", q -> ok("usd", bal(q.u).toPlainString()));
        ROUTES.put("wallet/phone/search", q -> {
            JSONObject f = find(users, "phone", q.get("phone"));
            if (f == null) f = find(users, "username", q.get("phone"));
            if (f == null || f == q.u) throw new Fail("Usuario no encontrado");
            return ok("user", put(pick(f, "id first_name last_name avatar gender"), "country_id", country(f).optString("id")));
        });
        ROUTES.put("wallet/send", q -> {
            JSONObject to = find(users, "id", q.get("to"));
            if (to == null || to == q.u) throw new Fail("Usuario no encontrado");
            BigDecimal a = debit(q);
            put(to, "balance", bal(to).add(a).toPlainString());
            tx(q.u, a.negate(), "trans", "user", to.optString("id"));
            tx(to, a, "trans", "user", q.uid());
            return ok();
        });
        ROUTES.put("wallet/airtm/account", q -> {
            if (q.u.optString("airtm").isEmpty()) throw new Fail("Sin cuenta AirTM");
            return ok("email", q.u.optString("airtm"));
        });
        ROUTES.put("wallet/airtm/transfer", q -> {
            need(q, "email");
            BigDecimal a = debit(q);
            put(q.u, "airtm", q.get("email"));
            tx(q.u, a.negate(), "AirTM", "biz", find(bizs, "name", "AirTM").optString("id"));
            return ok();
        });
        ROUTES.put("wallet/transfer", q -> {
            JSONObject acct = find(accts, "id", q.get("bank_account_id"));
            if (acct == null || !acct.optString("user").equals(q.uid())) throw new Fail("Cuenta no encontrada");
            BigDecimal a = debit(q);
            tx(q.u, a.negate(), "BANCO", "bank", acct.optString("bank"));
            return ok();
        });
        ROUTES.put("wallet/transactions", q -> ok("transactions", page(rows(txs, "of", q.uid()), q, ApiServer::txJson)));
        ROUTES.put("banks", q -> ok("banks", banks));
        ROUTES.put("banks/accounts", q -> ok("bank_accounts", page(rows(accts, "user", q.uid()), q,
                a -> put(pick(a, "id account type beneficiario identification"), "bank", find(banks, "id", a.optString("bank"))))));
        ROUTES.put("banks/accounts/add", q -> {
            need(q, "bank_id", "account", "type", "beneficiario", "identification");
            if (find(banks, "id", q.get("bank_id")) == null) throw new Fail("Banco no encontrado");
            accts.put(put(pick(q.p, "account beneficiario identification"), "id", next(accts), "user", q.uid(),
                    "bank", q.get("bank_id"), "type", q.get("type").toUpperCase()));
            return ok();
        });
        ROUTES.put("notifications", q -> ok("notifications", page(rows(notes, "of", q.uid()), q, n -> pick(n, "id text created"))));
        ROUTES.put("solicitudes", q -> ok("solicitudes", page(rows(sols, "to", q.uid()), q,
                s -> put(pick(find(users, "id", s.optString("from")), "first_name last_name avatar gender"),
                        "id", s.optString("id"), "user_id", s.optString("from"), "text", s.optString("text"), "created", s.optString("created")))));
        ROUTES.put("users/password", q -> {
            if (!q.u.optString("password").equals(q.get("password"))) throw new Fail("Contraseña incorrecta");
            need(q, "new_password");
            put(q.u, "password", q.get("new_password"));
            return ok();
        });
        ROUTES.put("feedback", q -> {
            need(q, "message");
            feedback.put(o("user", q.uid(), "message", q.get("message"), "created", now()));
            log("[stub-api] feedback from " + q.u.optString("username") + ": " + q.get("message"));
            return ok();
        });
        ROUTES.put("users/avatar", q -> {
            need(q, "image");
            byte[] img;
            try {
                img = Base64.getMimeDecoder().decode(q.get("image"));
            } catch (IllegalArgumentException e) {
                throw new Fail("Imagen inválida");
            }
            String ext = q.get("ext").replaceAll("[^A-Za-z0-9]", "");
            String name = UUID.randomUUID() + "." + (ext.isEmpty() ? "jpg" : ext);
            Files.write(Files.createDirectories(store.resolve("avatars")).resolve(name), img);
            put(q.u, "avatar", name);
            return ok("avatar", name);
        });
    }

    static void api(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().substring(5);
        H h = ROUTES.get(path);
        int code = h == null ? 404 : "POST".equals(x.getRequestMethod()) ? 200 : 405;
        JSONObject r;
        try {
            if (code != 200) throw new Fail(code == 404 ? "Ruta desconocida" : "Solo POST");
            Req q = new Req();
            for (String kv : new String(x.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
            synchronized (LOCK) {
                q.u = tokens.get(q.get("token"));
                if (q.u == null && !OPEN.contains(path)) throw new Fail("Sesión inválida");
                r = h.run(q);
            }
        } catch (Fail f) {
            r = o("status", "ERROR", "error", f.getMessage());
        } catch (Exception e) {
            code = 500;
            r = o("status", "ERROR", "error", e.toString());
        }
        log("[stub-api] " + path + " -> " + r.optString("status") + (r.has("error") ? " " + r.optString("error") : ""));
        send(x, code, "application/json; charset=utf-8", r.toString().getBytes(UTF_8));
    }

    static void s3(HttpExchange x) throws IOException {
        Path f = store.resolve(x.getRequestURI().getPath().substring(4)).normalize();
        boolean found = f.startsWith(store) && Files.isRegularFile(f) && "GET".equals(x.getRequestMethod());
        String type = URLConnection.guessContentTypeFromName(f.toString());
        log("[stub-api] " + x.getRequestURI().getPath() + " -> " + (found ? 200 : 404));
        send(x, found ? 200 : 404, type == null ? "application/octet-stream" : type, found ? Files.readAllBytes(f) : new byte[0]);
    }

    static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }

    static JSONObject userJson(JSONObject u) {
        JSONObject pr = put(pick(u, d.optJSONObject("profile_fields")), "country", country(u));
        for (String k : new String[] {"province", "city", "profession"}) put(pr, k, u.has(k) ? u.opt(k) : o("id", "0", "name", ""));
        return put(pick(u, d.optJSONObject("user_fields")), "group", d.opt("group"), "profile", pr);
    }

    static JSONObject txJson(JSONObject t) {
        JSONObject r = put(pick(t, "id hash value source created"), "moneda", "USD", "type", t.has("user") ? "user" : "business");
        if (t.has("user")) {
            JSONObject u = find(users, "id", t.optString("user"));
            return put(r, "user_id", u.optString("id"), "first_name", u.optString("first_name"), "last_name", u.optString("last_name"),
                    "avatar", u.optString("avatar"), "gender", u.optString("gender"));
        }
        boolean bank = t.has("bank");
        JSONObject b = bank ? find(banks, "id", t.optString("bank")) : find(bizs, "id", t.optString("biz"));
        return put(r, "biz_id", b.optString("id"), "name", b.optString("name"), "logo", b.optString(bank ? "image" : "logo"),
                "account", b.optString(bank ? "code" : "account"));
    }

    static JSONObject country(JSONObject u) {
        return d.optJSONObject("countries").optJSONObject(u.optString("country"));
    }

    static BigDecimal bal(JSONObject u) {
        return new BigDecimal(u.optString("balance", "0")).setScale(2, RoundingMode.HALF_UP);
    }

    /** Checks the password and the amount against the balance, then takes the amount off the caller's balance. */
    static BigDecimal debit(Req q) {
        if (!q.u.optString("password").equals(q.get("password"))) throw new Fail("Contraseña incorrecta");
        BigDecimal a;
        try {
            a = new BigDecimal(q.get("amount")).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            a = BigDecimal.ZERO;
        }
        if (a.signum() <= 0 || a.compareTo(bal(q.u)) > 0) throw new Fail("Fondos insuficientes");
        put(q.u, "balance", bal(q.u).subtract(a).toPlainString());
        return a;
    }

    static void tx(JSONObject of, BigDecimal v, String source, String k, String id) {
        txs.put(o("id", next(txs), "of", of.optString("id"), "hash", hash(), "value", (v.signum() > 0 ? "+" : "") + v.toPlainString(),
                "source", source, "created", now(), k, id));
    }

    static JSONArray page(List<JSONObject> l, Req q, Function<JSONObject, JSONObject> f) {
        l.sort(Comparator.comparing((JSONObject r) -> r.optString("created")).thenComparing(r -> Integer.parseInt(r.optString("id"))).reversed());
        JSONArray out = new JSONArray();
        l.stream().skip(Math.max(num(q.get("skip"), 0), 0)).limit(Math.max(num(q.get("limit"), 20), 0)).forEach(r -> out.put(f.apply(r)));
        return out;
    }

    static int num(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static List<JSONObject> rows(JSONArray a, String k, String v) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) if (!v.isEmpty() && a.optJSONObject(i).optString(k).equalsIgnoreCase(v)) l.add(a.optJSONObject(i));
        return l;
    }

    static JSONObject find(JSONArray a, String k, String v) {
        List<JSONObject> l = rows(a, k, v);
        return l.isEmpty() ? null : l.get(0);
    }

    static String next(JSONArray a) {
        int m = 0;
        for (int i = 0; i < a.length(); i++) m = Math.max(m, Integer.parseInt(a.optJSONObject(i).optString("id")));
        return String.valueOf(m + 1);
    }

    static void need(Req q, String... keys) {
        for (String k : keys) if (q.get(k).isEmpty()) throw new Fail("Faltan datos");
    }

    static JSONObject pick(JSONObject src, String keys) {
        JSONObject j = new JSONObject();
        for (String k : keys.split(" ")) put(j, k, src.optString(k));
        return j;
    }

    static JSONObject pick(Map<String, String> src, String keys) {
        JSONObject j = new JSONObject();
        for (String k : keys.split(" ")) put(j, k, src.getOrDefault(k, "").trim());
        return j;
    }

    /** The keys of defaults, each with the source's value or the default. */
    static JSONObject pick(JSONObject src, JSONObject defaults) {
        JSONObject j = new JSONObject();
        for (Iterator<String> it = defaults.keys(); it.hasNext(); ) {
            String k = it.next();
            put(j, k, src.optString(k, defaults.optString(k)));
        }
        return j;
    }

    static JSONObject ok(Object... kv) {
        return put(o("status", "OK"), kv);
    }

    static JSONObject o(Object... kv) {
        return put(new JSONObject(), kv);
    }

    static JSONObject put(JSONObject j, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return j;
    }

    static String hash() {
        byte[] b = new byte[32];
        rnd.nextBytes(b);
        return String.format("%064x", new BigInteger(1, b));
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static void log(String s) {
        System.out.println(s);
        System.out.flush();
    }
}
