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
    interface Handler { JSONObject run(Request request) throws Exception; }

    static final class Request {
        final Map<String, String> params = new HashMap<>();
        JSONObject user;
        String get(String key) { return params.getOrDefault(key, "").trim(); }
        String userId() { return user.optString("id"); }
    }

    static final class Fail extends RuntimeException {
        Fail(String message) { super(message, null, false, false); }
    }

    static final Object LOCK = new Object();
    static final Map<String, Handler> ROUTES = new HashMap<>();
    static final Set<String> OPEN = Set.of("login", "signup", "forgot", "devices/register");
    static final Map<String, JSONObject> tokens = new HashMap<>();
    static final Map<String, String> codes = new HashMap<>();
    static final Map<String, String> pushTokens = new HashMap<>();
    static final SecureRandom random = new SecureRandom();
    static HttpServer http;
    static Path store;
    static JSONObject data;
    static JSONArray users, banks, businesses, bankAccounts, transactions, notifications, solicitudes, feedback;

    public static synchronized void main(String[] args) throws Exception {
        if (http != null) return;
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.seed", "stubs/data/seed.json"))), UTF_8));
        users = data.getJSONArray("users");
        banks = data.getJSONArray("banks");
        businesses = data.getJSONArray("businesses");
        bankAccounts = data.getJSONArray("bank_accounts");
        transactions = data.getJSONArray("transactions");
        notifications = data.getJSONArray("notifications");
        solicitudes = data.getJSONArray("solicitudes");
        feedback = new JSONArray();
        for (int i = 0; i < transactions.length(); i++)
                if (!transactions.getJSONObject(i).has("hash")) transactions.getJSONObject(i).put("hash", hash());
        store = Files.createTempDirectory("stub-s3");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.api.port", 8765)), 0);
        server.createContext("/api/", ApiServer::api);
        server.createContext("/s3/", ApiServer::s3);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        http = server;
        log("[stub-api] listening on " + server.getAddress() + ", files in " + store);
        SocketServer.main(args);
    }

    static {
        ROUTES.put("login", request -> {
            JSONObject user = find(users, "username", request.get("username"));
            if (user == null || !user.optString("password").equals(request.get("password"))) throw new Fail("Usuario o contraseña incorrectos");
            String device = request.get("device_id");
            boolean known = false;
            JSONArray devices = user.getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) known |= devices.getString(i).equals(device);
            if (!known) {
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(user.optString("id") + " " + device, code);
                log("[stub-api] activation code for " + user.optString("username") + " on device " + device + ": " + code);
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, user);
            user.put("last_login", now());
            return ok("auth_token", token, "is_active", "" + known, "is_agent", user.optString("is_agent", "false"), "user", userJson(user));
        });
        ROUTES.put("signup", request -> {
            need(request, "username", "first_name", "last_name", "email", "phone", "password");
            if (find(users, "username", request.get("username")) != null || find(users, "email", request.get("email")) != null)
                throw new Fail("El usuario ya existe");
            users.put(put(pick(request.params, "username first_name last_name email phone password"), "id", next(users), "country", "EC",
                    "gender", "m", "lang", "es", "balance", "0.00", "devices", new JSONArray(), "date_joined", now(), "last_login", now()));
            return ok("username", request.get("username"));
        });
        ROUTES.put("forgot", request -> {
            JSONObject user = find(users, "username", request.get("username"));
            if (user == null) user = find(users, "email", request.get("username"));
            if (user == null) throw new Fail("Usuario no encontrado");
            return ok("message", "Te enviamos un correo a " + user.optString("email") + " para restablecer tu contraseña");
        });
        ROUTES.put("version", request -> ok("update", data.getJSONObject("versions").optString(request.get("app").toLowerCase(), "false")));
        ROUTES.put("devices/register", request -> {
            if (request.user == null) return json("status", "expired");
            need(request, "device_id", "firebase_token");
            pushTokens.put(request.userId() + " " + request.get("device_id"), request.get("firebase_token"));
            log("[stub-api] push token of " + request.user.optString("username") + " on device " + request.get("device_id") + ": "
                    + request.get("firebase_token"));
            return ok();
        });
        ROUTES.put("devices/unregister", request -> {
            pushTokens.remove(request.userId() + " " + request.get("device_id"));
            log("[stub-api] device " + request.get("device_id") + " (" + request.get("platform") + ") of " + request.user.optString("username")
                    + " unregistered");
            return ok();
        });
        ROUTES.put("devices/activate", request -> {
            if (!request.get("code").equals(codes.get(request.userId() + " " + request.get("device_id")))) throw new Fail("Código incorrecto");
            codes.remove(request.userId() + " " + request.get("device_id"));
            request.user.getJSONArray("devices").put(request.get("device_id"));
            return ok();
        });
        ROUTES.put("logout", request -> {
            tokens.remove(request.get("token"));
            return ok();
        });
        ROUTES.put("wallet/amount", request -> ok("usd", balance(request.user).toPlainString()));
        ROUTES.put("wallet/phone/search", request -> {
            JSONObject found = find(users, "phone", request.get("phone"));
            if (found == null) found = find(users, "username", request.get("phone"));
            if (found == null || found == request.user) throw new Fail("Usuario no encontrado");
            return ok("user", put(pick(found, "id first_name last_name avatar gender"), "country_id", country(found).optString("id")));
        });
        ROUTES.put("wallet/send", request -> {
            JSONObject to = find(users, "id", request.get("to"));
            if (to == null || to == request.user) throw new Fail("Usuario no encontrado");
            BigDecimal amount = debit(request);
            put(to, "balance", balance(to).add(amount).toPlainString());
            addTransaction(request.user, amount.negate(), "trans", "user", to.optString("id"));
            addTransaction(to, amount, "trans", "user", request.userId());
            return ok();
        });
        ROUTES.put("wallet/airtm/account", request -> {
            if (request.user.optString("airtm").isEmpty()) throw new Fail("Sin cuenta AirTM");
            return ok("email", request.user.optString("airtm"));
        });
        ROUTES.put("wallet/airtm/transfer", request -> {
            need(request, "email");
            BigDecimal amount = debit(request);
            put(request.user, "airtm", request.get("email"));
            addTransaction(request.user, amount.negate(), "AirTM", "biz", find(businesses, "name", "AirTM").optString("id"));
            return ok();
        });
        ROUTES.put("wallet/transfer", request -> {
            JSONObject account = find(bankAccounts, "id", request.get("bank_account_id"));
            if (account == null || !account.optString("user").equals(request.userId())) throw new Fail("Cuenta no encontrada");
            BigDecimal amount = debit(request);
            addTransaction(request.user, amount.negate(), "BANCO", "bank", account.optString("bank"));
            return ok();
        });
        ROUTES.put("wallet/transactions", request -> ok("transactions",
                page(rows(transactions, "of", request.userId()), request, ApiServer::transactionJson)));
        ROUTES.put("banks", request -> ok("banks", banks));
        ROUTES.put("banks/accounts", request -> ok("bank_accounts", page(rows(bankAccounts, "user", request.userId()), request,
                account -> put(pick(account, "id account type beneficiario identification"), "bank", find(banks, "id", account.optString("bank"))))));
        ROUTES.put("banks/accounts/add", request -> {
            need(request, "bank_id", "account", "type", "beneficiario", "identification");
            if (find(banks, "id", request.get("bank_id")) == null) throw new Fail("Banco no encontrado");
            bankAccounts.put(put(pick(request.params, "account beneficiario identification"), "id", next(bankAccounts), "user", request.userId(),
                    "bank", request.get("bank_id"), "type", request.get("type").toUpperCase()));
            return ok();
        });
        ROUTES.put("notifications", request -> ok("notifications", page(rows(notifications, "of", request.userId()), request,
                notification -> pick(notification, "id text created"))));
        ROUTES.put("solicitudes", request -> ok("solicitudes", page(rows(solicitudes, "to", request.userId()), request,
                solicitud -> put(pick(find(users, "id", solicitud.optString("from")), "first_name last_name avatar gender"),
                        "id", solicitud.optString("id"), "user_id", solicitud.optString("from"), "text", solicitud.optString("text"),
                        "created", solicitud.optString("created")))));
        ROUTES.put("users/password", request -> {
            if (!request.user.optString("password").equals(request.get("password"))) throw new Fail("Contraseña incorrecta");
            need(request, "new_password");
            put(request.user, "password", request.get("new_password"));
            return ok();
        });
        ROUTES.put("feedback", request -> {
            need(request, "message");
            feedback.put(json("user", request.userId(), "message", request.get("message"), "created", now()));
            log("[stub-api] feedback from " + request.user.optString("username") + ": " + request.get("message"));
            return ok();
        });
        ROUTES.put("users/avatar", request -> {
            need(request, "image");
            byte[] image;
            try {
                image = Base64.getMimeDecoder().decode(request.get("image"));
            } catch (IllegalArgumentException e) {
                throw new Fail("Imagen inválida");
            }
            String extension = request.get("ext").replaceAll("[^A-Za-z0-9]", "");
            String name = UUID.randomUUID() + "." + (extension.isEmpty() ? "jpg" : extension);
            Files.write(Files.createDirectories(store.resolve("avatars")).resolve(name), image);
            put(request.user, "avatar", name);
            return ok("avatar", name);
        });
    }

    static void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(5);
        Handler handler = ROUTES.get(path);
        int code = handler == null ? 404 : "POST".equals(exchange.getRequestMethod()) ? 200 : 405;
        JSONObject response;
        try {
            if (code != 200) throw new Fail(code == 404 ? "Ruta desconocida" : "Solo POST");
            Request request = new Request();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                int separator = pair.indexOf('=');
                if (separator > 0) request.params.put(URLDecoder.decode(pair.substring(0, separator), UTF_8),
                        URLDecoder.decode(pair.substring(separator + 1), UTF_8));
            }
            synchronized (LOCK) {
                request.user = tokens.get(request.get("token"));
                if (request.user == null && !OPEN.contains(path)) throw new Fail("Sesión inválida");
                response = handler.run(request);
            }
        } catch (Fail failure) {
            response = json("status", "ERROR", "error", failure.getMessage());
        } catch (Exception e) {
            code = 500;
            response = json("status", "ERROR", "error", e.toString());
        }
        log("[stub-api] " + path + " -> " + response.optString("status") + (response.has("error") ? " " + response.optString("error") : ""));
        send(exchange, code, "application/json; charset=utf-8", response.toString().getBytes(UTF_8));
    }

    static void s3(HttpExchange exchange) throws IOException {
        Path file = store.resolve(exchange.getRequestURI().getPath().substring(4)).normalize();
        boolean found = file.startsWith(store) && Files.isRegularFile(file) && "GET".equals(exchange.getRequestMethod());
        String type = URLConnection.guessContentTypeFromName(file.toString());
        log("[stub-api] " + exchange.getRequestURI().getPath() + " -> " + (found ? 200 : 404));
        send(exchange, found ? 200 : 404, type == null ? "application/octet-stream" : type, found ? Files.readAllBytes(file) : new byte[0]);
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static JSONObject userJson(JSONObject user) {
        JSONObject profile = put(pick(user, data.optJSONObject("profile_fields")), "country", country(user));
        for (String key : new String[] {"province", "city", "profession"})
            put(profile, key, user.has(key) ? user.opt(key) : json("id", "0", "name", ""));
        return put(pick(user, data.optJSONObject("user_fields")), "group", data.opt("group"), "profile", profile);
    }

    static JSONObject transactionJson(JSONObject transaction) {
        JSONObject result = put(pick(transaction, "id hash value source created"), "moneda", "USD",
                "type", transaction.has("user") ? "user" : "business");
        if (transaction.has("user")) {
            JSONObject user = find(users, "id", transaction.optString("user"));
            return put(result, "user_id", user.optString("id"), "first_name", user.optString("first_name"), "last_name", user.optString("last_name"),
                    "avatar", user.optString("avatar"), "gender", user.optString("gender"));
        }
        boolean bank = transaction.has("bank");
        JSONObject counterpart = bank ? find(banks, "id", transaction.optString("bank")) : find(businesses, "id", transaction.optString("biz"));
        return put(result, "biz_id", counterpart.optString("id"), "name", counterpart.optString("name"),
                "logo", counterpart.optString(bank ? "image" : "logo"),
                "account", counterpart.optString(bank ? "code" : "account"));
    }

    static JSONObject country(JSONObject user) {
        return data.optJSONObject("countries").optJSONObject(user.optString("country"));
    }

    static BigDecimal balance(JSONObject user) {
        return new BigDecimal(user.optString("balance", "0")).setScale(2, RoundingMode.HALF_UP);
    }

    /** Checks the password and the amount against the balance, then takes the amount off the caller's balance. */
    static BigDecimal debit(Request request) {
        if (!request.user.optString("password").equals(request.get("password"))) throw new Fail("Contraseña incorrecta");
        BigDecimal amount;
        try {
            amount = new BigDecimal(request.get("amount")).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            amount = BigDecimal.ZERO;
        }
        if (amount.signum() <= 0 || amount.compareTo(balance(request.user)) > 0) throw new Fail("Fondos insuficientes");
        put(request.user, "balance", balance(request.user).subtract(amount).toPlainString());
        return amount;
    }

    static void addTransaction(JSONObject of, BigDecimal value, String source, String kind, String id) {
        transactions.put(json("id", next(transactions), "of", of.optString("id"), "hash", hash(),
                "value", (value.signum() > 0 ? "+" : "") + value.toPlainString(),
                "source", source, "created", now(), kind, id));
    }

    static JSONArray page(List<JSONObject> list, Request request, Function<JSONObject, JSONObject> format) {
        list.sort(Comparator.comparing((JSONObject row) -> row.optString("created"))
                .thenComparing(row -> Integer.parseInt(row.optString("id"))).reversed());
        JSONArray out = new JSONArray();
        list.stream().skip(Math.max(number(request.get("skip"), 0), 0)).limit(Math.max(number(request.get("limit"), 20), 0))
                .forEach(row -> out.put(format.apply(row)));
        return out;
    }

    static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static List<JSONObject> rows(JSONArray array, String key, String value) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            if (!value.isEmpty() && array.optJSONObject(i).optString(key).equalsIgnoreCase(value)) list.add(array.optJSONObject(i));
        return list;
    }

    static JSONObject find(JSONArray array, String key, String value) {
        List<JSONObject> list = rows(array, key, value);
        return list.isEmpty() ? null : list.get(0);
    }

    static String next(JSONArray array) {
        int max = 0;
        for (int i = 0; i < array.length(); i++) max = Math.max(max, Integer.parseInt(array.optJSONObject(i).optString("id")));
        return String.valueOf(max + 1);
    }

    static void need(Request request, String... keys) {
        for (String key : keys) if (request.get(key).isEmpty()) throw new Fail("Faltan datos");
    }

    static JSONObject pick(JSONObject source, String keys) {
        JSONObject object = new JSONObject();
        for (String key : keys.split(" ")) put(object, key, source.optString(key));
        return object;
    }

    static JSONObject pick(Map<String, String> source, String keys) {
        JSONObject object = new JSONObject();
        for (String key : keys.split(" ")) put(object, key, source.getOrDefault(key, "").trim());
        return object;
    }

    /** The keys of defaults, each with the source's value or the default. */
    static JSONObject pick(JSONObject source, JSONObject defaults) {
        JSONObject object = new JSONObject();
        for (Iterator<String> keys = defaults.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(object, key, source.has(key) ? source.opt(key) : defaults.opt(key));
        }
        return object;
    }

    static JSONObject ok(Object... keysAndValues) {
        return put(json("status", "OK"), keysAndValues);
    }

    static JSONObject json(Object... keysAndValues) {
        return put(new JSONObject(), keysAndValues);
    }

    static JSONObject put(JSONObject object, Object... keysAndValues) {
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    static String hash() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return String.format("%064x", new BigInteger(1, bytes));
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
