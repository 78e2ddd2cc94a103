// A stand-in replacement for the app's REST server, for tests and the start example.
package redeemserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers every call of communication.Proxy from one JSONObject of state, loaded from the seed
 * file and changed by the requests. Requests are served one at a time (synchronized on the
 * server), so tests can read and change data() between calls.
 */
public class RedeemServer {

    private static final String DEFAULT_SEED = "stubs/server/seed.json";
    private static final int DETAIL_PAGE_SIZE = 5;
    private static final Set<String> SHOP_ROLES = Set.of("shop_operator", "shop_manager", "shops_management");
    private static final Set<String> MANAGER_ROLES = Set.of("shop_manager", "shops_management");
    private static final String[] MANAGEMENT_KEYS = {"name", "vat_id", "cf", "address", "city", "zone", "zip", "country", "sdi", "pec", "email", "phone", "iban", "bic"};
    private static final Pattern RELATIVE_DATE = Pattern.compile("@(now|today)(?:([+-]\\d+)d)?(?:T(\\d\\d):(\\d\\d))?");

    private final HttpServer server;
    private final ExecutorService executor;
    private final JSONObject state;
    private final String seedPath;
    /** Uploaded files by their path under the server, e.g. "/media/bills/transaction-3.jpg". */
    private final Map<String, byte[]> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public RedeemServer(int port, String seedPath) throws IOException {
        this.seedPath = seedPath;
        state = new JSONObject();
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "redeem-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static RedeemServer start(int port) throws IOException {
        return new RedeemServer(port, DEFAULT_SEED);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Puts the state back to the seed's, as a new server would start; files and tokens go. */
    public synchronized void reset() throws IOException {
        try {
            JSONObject seed = new JSONObject(Files.readString(Path.of(seedPath)));
            resolveDates(seed);
            JSONArray names = state.names();
            for (int i = 0; names != null && i < names.length(); i++) state.remove(names.getString(i));
            for (Iterator<String> keys = seed.keys(); keys.hasNext(); ) {
                String key = keys.next();
                state.put(key, seed.get(key));
            }
            files.clear();
        } catch (JSONException ex) {
            throw new IOException("Bad seed " + seedPath + ": " + ex.getMessage(), ex);
        }
    }

    /** The live state: changes made here are seen by the next request. */
    public synchronized JSONObject data() {
        return state;
    }

    public static void main(String[] args) throws Exception {
        RedeemServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println(s.getBaseUrl());
        Thread.currentThread().join();
    }

    // ==== HTTP plumbing ====

    private record Reply(int code, String contentType, byte[] body) {}

    private record Part(String filename, String contentType, byte[] data) {}

    /** Thrown by the handlers to answer at once, e.g. with a 400 and its messages. */
    private static class Fail extends Exception {
        final Reply reply;

        Fail(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    /** One request: method, path segments, query, JSON body or multipart parts, captured ids. */
    private static class Req {
        final String method;
        final String[] segs;
        final Map<String, String> query = new LinkedHashMap<>();
        final String authorization;
        JSONObject body = new JSONObject();
        Map<String, Part> parts = new HashMap<>();
        final List<String> args = new ArrayList<>();

        Req(HttpExchange ex) throws IOException, Fail {
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getRawPath();
            segs = path.replaceAll("^/+|/+$", "").split("/+");
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                query.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
            }
            authorization = ex.getRequestHeaders().getFirst("Authorization");
            byte[] raw;
            try (InputStream in = ex.getRequestBody()) {
                raw = in.readAllBytes();
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") && m.find()) {
                parts = multipart(raw, m.group(1));
            } else if (raw.length > 0 && !new String(raw, StandardCharsets.UTF_8).isBlank()) {
                try {
                    body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
                } catch (JSONException ex2) {
                    throw new Fail(json(400, msg("detail", "JSON parse error - " + ex2.getMessage())));
                }
            }
        }

        /** Matches "GET" and e.g. "coupons/{}/activate"; {} captures a segment, {n} a number. */
        boolean is(String m, String pattern) {
            String[] p = pattern.split("/");
            if (!method.equals(m) || p.length != segs.length) return false;
            List<String> captured = new ArrayList<>();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("{}")) captured.add(segs[i]);
                else if (p[i].equals("{n}") && segs[i].matches("\\d{1,9}")) captured.add(segs[i]);
                else if (!p[i].equals(segs[i])) return false;
            }
            args.clear();
            args.addAll(captured);
            return true;
        }

        int id() {
            return Integer.parseInt(args.get(0));
        }

        String q(String key) {
            String v = query.get(key);
            return v == null || v.isEmpty() ? null : v;
        }

        int number(String key) throws Fail {
            try {
                return Integer.parseInt(q(key));
            } catch (NumberFormatException ex) {
                throw bad(key, "A valid integer is required.");
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req(ex);
            synchronized (this) {
                reply = route(r);
            }
        } catch (Fail f) {
            reply = f.reply;
        } catch (Exception e) {
            reply = json(500, msg("detail", "Server error: " + e));
        }
        try {
            if (reply.body() == null) {
                ex.sendResponseHeaders(reply.code(), -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", reply.contentType());
                ex.sendResponseHeaders(reply.code(), reply.body().length);
                ex.getResponseBody().write(reply.body());
            }
        } finally {
            ex.close();
        }
    }

    private static Reply json(int code, Object body) {
        return new Reply(code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply noBody(int code) {
        return new Reply(code, null, null);
    }

    private static JSONObject msg(String key, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put(key, key.equals("detail") ? message : new JSONArray().put(message));
        } catch (JSONException ignored) {
            // A non-null key and string value cannot fail
        }
        return o;
    }

    private static Fail bad(String key, String message) {
        return new Fail(json(400, msg(key, message)));
    }

    private static Fail forbidden(String message) {
        return new Fail(json(403, msg("detail", message)));
    }

    private static Fail notFound() {
        return new Fail(noBody(404));
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, Part> multipart(byte[] body, String boundary) {
        Map<String, Part> parts = new HashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int he = indexOf(body, headerEnd, start);
            int next = he < 0 ? -1 : indexOf(body, delim, he + 4);
            if (next < 0) break;
            String headers = new String(body, start, he - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?<!file)name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)Content-Type:\\s*([^\\r\\n]+)").matcher(headers);
            if (name.find()) {
                int end = Math.max(he + 4, next - 2);
                parts.put(name.group(1), new Part(file.find() ? file.group(1) : null, type.find() ? type.group(1).trim() : "application/octet-stream", Arrays.copyOfRange(body, he + 4, end)));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ==== Routing ====

    private Reply route(Req r) throws Exception {
        // Open paths
        if (r.is("POST", "api-token-auth")) return login(r);
        if (r.is("POST", "user/create")) return registration(r);
        if (r.is("POST", "password/reset")) return resetPassword(r);
        if (r.is("GET", "client-releases/latest")) return latestAppRelease(r);
        if (r.is("GET", "shops_for_map")) return shopsForMap();
        if (r.method.equals("GET") && r.segs.length > 1 && r.segs[0].equals("media")) return media(String.join("/", r.segs));

        JSONObject me = authenticate(r);
        if (r.is("POST", "logout")) return logout(r);
        if (r.is("POST", "api/v1/device/gcm")) return registerDevice(r, me);
        if (r.is("GET", "users/me")) return json(200, userJson(me));
        if (r.is("GET", "users/{n}")) return json(200, userJson(found(byId("users", r.id()))));
        if (r.is("POST", "transactions")) return createTransaction(me);
        if (r.is("POST", "transactions/{n}/complete")) return completeTransaction(r, me);
        if (r.is("GET", "coupons/{}")) return json(200, couponJson(found(coupon(r.args.get(0)))));
        if (r.is("POST", "coupons/{}/activate")) return activateCoupon(r, me, true);
        if (r.is("POST", "coupons/{}/deactivate")) return activateCoupon(r, me, false);
        if (r.is("POST", "redemptions")) return createRedemption(r, me);
        if (r.is("GET", "redemptions")) return redemptions(r, me);
        if (r.is("PATCH", "redemptions/{n}/redeem")) return redeem(r, me);
        if (r.is("PATCH", "redemptions/{n}/assign_product")) return assignProduct(r, me);
        if (r.is("GET", "products")) return products(r);
        if (r.is("GET", "companies")) return page(all("companies"), this::companyJson);
        if (r.is("GET", "promos")) return promos(r);
        if (r.is("GET", "releases")) return releases(r);
        if (r.is("POST", "releases/{n}/activate")) return activateRelease(r, me);
        if (r.is("GET", "shop-operators")) return operators(r, me);
        if (r.is("POST", "shop-operators")) return createOperator(r, me);
        if (r.is("POST", "shop-operators/{n}/set_active")) return setOperatorActive(r, me, true);
        if (r.is("POST", "shop-operators/{n}/set_inactive")) return setOperatorActive(r, me, false);
        if (r.is("GET", "managements")) return page(myManagements(me), this::managementJson);
        if (r.is("POST", "managements")) return createManagement(r, me);
        if (r.is("PATCH", "managements/{n}")) return editManagement(r, me);
        if (r.is("GET", "shops")) return shops(r, me);
        if (r.is("POST", "shop/create")) return createShop(r, me);
        if (r.is("GET", "shop-categories")) return page(all("shop_categories"), this::copy);
        if (r.is("GET", "v2/payments")) return payments(me);
        if (r.is("GET", "v3/redemptions-synthesis")) return redemptionsSynthesis(r, me);
        if (r.is("GET", "v3/redemptions-detail")) return redemptionsDetail(r, me);
        throw notFound();
    }

    private JSONObject authenticate(Req r) throws Fail {
        String h = r.authorization == null ? "" : r.authorization.trim();
        String token = h.regionMatches(true, 0, "token ", 0, 6) ? h.substring(6).trim() : null;
        JSONObject user = token == null ? null : byId("users", state.optJSONObject("tokens").optInt(token, -1));
        if (user == null || !user.optBoolean("is_active")) throw new Fail(json(401, msg("detail", "Invalid token.")));
        return user;
    }

    private static void requireRole(JSONObject me, Set<String> roles) throws Fail {
        if (!roles.contains(me.optString("profile_type")))
            throw forbidden("You do not have permission to perform this action.");
    }

    // ==== State helpers ====

    private interface ToJson {
        JSONObject apply(JSONObject o) throws Exception;
    }

    private List<JSONObject> all(String collection) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray a = state.optJSONArray(collection);
        if (a != null) for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) list.add(a.optJSONObject(i));
        return list;
    }

    private JSONObject byId(String collection, int id) {
        for (JSONObject o : all(collection)) if (o.optInt("id", -1) == id) return o;
        return null;
    }

    /** The referenced object, or null when the key is missing or null. */
    private JSONObject ref(JSONObject o, String key, String collection) {
        return o == null || o.isNull(key) ? null : byId(collection, o.optInt(key, -1));
    }

    private static JSONObject found(JSONObject o) throws Fail {
        if (o == null) throw notFound();
        return o;
    }

    private JSONObject coupon(String uid) {
        for (JSONObject c : all("coupons")) if (c.optString("uid").equalsIgnoreCase(uid)) return c;
        return null;
    }

    private JSONObject add(String collection, JSONObject o) throws JSONException {
        int max = 0;
        for (JSONObject x : all(collection)) max = Math.max(max, x.optInt("id"));
        if (!o.has("id")) o.put("id", max + 1);
        if (state.optJSONArray(collection) == null) state.put(collection, new JSONArray());
        state.optJSONArray(collection).put(o);
        return o;
    }

    private static String iso(Instant instant) {
        return DateTimeFormatter.ISO_INSTANT.format(instant.truncatedTo(ChronoUnit.SECONDS));
    }

    private static String now() {
        return iso(Instant.now());
    }

    private static Instant instant(JSONObject o, String key) {
        if (o.isNull(key) || o.optString(key).isEmpty()) return null;
        return Instant.parse(o.optString(key));
    }

    /** Replaces "@now" and "@today[+-Nd][Thh:mm]" strings (local zone) with ISO 8601 dates. */
    private static void resolveDates(Object node) throws JSONException {
        if (node instanceof JSONObject o) {
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = o.get(k);
                if (v instanceof String s && s.startsWith("@")) o.put(k, resolveDate(s));
                else resolveDates(v);
            }
        } else if (node instanceof JSONArray a) {
            for (int i = 0; i < a.length(); i++) resolveDates(a.get(i));
        }
    }

    private static String resolveDate(String s) {
        Matcher m = RELATIVE_DATE.matcher(s);
        if (!m.matches()) throw new IllegalArgumentException("Bad relative date " + s);
        int days = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
        if (m.group(1).equals("now")) return iso(Instant.now().plus(days, ChronoUnit.DAYS));
        LocalTime time = m.group(3) == null ? LocalTime.MIDNIGHT : LocalTime.of(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
        return iso(LocalDate.now().plusDays(days).atTime(time).atZone(ZoneId.systemDefault()).toInstant());
    }

    private String url(JSONObject o, String key) {
        String v = o.isNull(key) ? "" : o.optString(key);
        return v.isEmpty() ? null : v.startsWith("/") ? getBaseUrl() + v : v;
    }

    private String newPassword() {
        return String.format(Locale.ROOT, "%08d", random.nextInt(100_000_000));
    }

    private static String normalizeEan(String ean) {
        String e = ean == null ? "" : ean.trim();
        return e.matches("\\d{12}") ? "0" + e : e;
    }

    private static String fullName(JSONObject u) {
        String name = (u.optString("first_name") + " " + u.optString("last_name")).trim();
        return name.isEmpty() ? u.optString("email") : name;
    }

    private static Object nullable(Object o) {
        return o == null ? JSONObject.NULL : o;
    }

    // ==== JSON views, with the keys the app's models read ====

    private JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private Reply page(List<JSONObject> items, ToJson view) throws Exception {
        JSONArray results = new JSONArray();
        for (JSONObject o : items) results.put(view.apply(o));
        return json(200, new JSONObject().put("count", results.length()).put("next", JSONObject.NULL).put("previous", JSONObject.NULL).put("results", results));
    }

    private JSONObject userJson(JSONObject u) throws JSONException {
        JSONObject j = new JSONObject();
        for (String k : new String[]{"id", "email", "first_name", "last_name", "profile_type", "is_active", "date_joined"}) j.put(k, u.opt(k));
        JSONObject shop = ref(u, "shop", "shops");
        j.put("operator_shop", shop == null ? JSONObject.NULL : shopJson(shop));
        return j;
    }

    private JSONObject shopJson(JSONObject s) throws JSONException {
        JSONObject j = copy(s);
        JSONArray categories = new JSONArray();
        JSONArray ids = s.optJSONArray("categories");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject c = byId("shop_categories", ids.optInt(i));
            if (c != null) categories.put(copy(c));
        }
        return j.put("categories", categories);
    }

    private JSONObject companyJson(JSONObject c) throws JSONException {
        return new JSONObject().put("id", c.optInt("id")).put("name", c.optString("name")).put("logo", nullable(url(c, "logo")));
    }

    private JSONObject productJson(JSONObject p) throws JSONException {
        JSONObject company = byId("companies", p.optInt("company"));
        return new JSONObject().put("id", p.optInt("id")).put("name", p.optString("name")).put("ean", p.optString("ean"))
                .put("price", p.opt("price")).put("company", p.optInt("company"))
                .put("brand", company == null ? JSONObject.NULL : companyJson(company));
    }

    private JSONObject releaseJson(JSONObject rl) throws JSONException {
        JSONObject j = copy(rl);
        JSONObject campaign = ref(rl, "campaign", "campaigns");
        JSONObject company = ref(campaign, "company", "companies");
        j.put("campaign", campaign == null ? JSONObject.NULL : new JSONObject().put("id", campaign.optInt("id"))
                .put("description", campaign.optString("description")).put("company", company == null ? JSONObject.NULL : companyJson(company)));
        JSONObject product = ref(rl, "product", "products");
        j.put("product", product == null ? JSONObject.NULL : productJson(product));
        JSONObject group = ref(rl, "product_group", "product_groups");
        if (group != null) {
            JSONArray products = new JSONArray();
            for (JSONObject p : groupProducts(group)) products.put(productJson(p));
            j.put("product_group", new JSONObject().put("id", group.optInt("id")).put("name", group.optString("name")).put("products", products));
        }
        return j;
    }

    /** The 87-character QR string of a coupon, built with the rule the app validates (model.Code). */
    private String qrCode(JSONObject c) throws Exception {
        JSONObject rl = ref(c, "release", "releases");
        JSONObject product = ref(rl, "product", "products");
        JSONObject campaign = ref(rl, "campaign", "campaigns");
        String body = c.optString("uid").replace("-", "").toLowerCase(Locale.ROOT) + "000000"
                + (rl == null ? "a" : rl.optString("release_type")) + "0"
                + String.format(Locale.ROOT, "%04d", campaign == null ? 0 : campaign.optInt("company"))
                + (product == null ? "0000000000000" : normalizeEan(product.optString("ean")))
                + "0".repeat(24);
        byte[] md5 = MessageDigest.getInstance("MD5").digest((body + "ca$3ll@").getBytes(StandardCharsets.UTF_8));
        return body + String.format("%032x", new BigInteger(1, md5)).substring(0, 6);
    }

    private JSONObject couponJson(JSONObject c) throws Exception {
        JSONObject rl = ref(c, "release", "releases");
        return new JSONObject().put("uid", c.optString("uid")).put("code", qrCode(c))
                .put("release", rl == null ? JSONObject.NULL : releaseJson(rl))
                .put("valid_from", c.has("valid_from") ? c.opt("valid_from") : rl == null ? JSONObject.NULL : rl.opt("valid_from"))
                .put("valid_to", c.has("valid_to") ? c.opt("valid_to") : rl == null ? JSONObject.NULL : rl.opt("valid_to"))
                .put("number_of_allowed_redeems", c.optInt("number_of_allowed_redeems", 1))
                .put("needs_activation", c.optBoolean("needs_activation"))
                .put("requires_ticket", c.optBoolean("requires_ticket") || rl != null && rl.optBoolean("requires_ticket"));
    }

    private JSONObject redemptionJson(JSONObject rd) throws Exception {
        JSONObject j = copy(rd);
        JSONObject c = coupon(rd.optString("coupon"));
        j.put("coupon_data", c == null ? JSONObject.NULL : couponJson(c));
        for (String k : new String[]{"created_by", "redeemed_by", "ean_linked_by"}) {
            JSONObject u = ref(rd, k, "users");
            j.put(k, u == null ? JSONObject.NULL : userJson(u));
        }
        for (String k : new String[]{"assigned_product", "product"}) {
            JSONObject p = ref(rd, k, "products");
            j.put(k, p == null ? JSONObject.NULL : productJson(p));
        }
        return j;
    }

    private JSONObject transactionJson(JSONObject t) throws JSONException {
        JSONObject u = ref(t, "created_by", "users");
        return new JSONObject().put("id", t.optInt("id")).put("shop", t.opt("shop")).put("created_at", t.opt("created_at"))
                .put("created_by", u == null ? JSONObject.NULL : userJson(u))
                .put("completed_at", nullable(t.opt("completed_at"))).put("bill", nullable(url(t, "bill")));
    }

    private JSONObject managementJson(JSONObject m) throws JSONException {
        return copy(m);
    }

    private JSONObject promoJson(JSONObject p) throws JSONException {
        JSONObject company = ref(p, "company", "companies");
        return copy(p).put("company", company == null ? JSONObject.NULL : companyJson(company))
                .put("cover", nullable(url(p, "cover"))).put("attachment", nullable(url(p, "attachment")));
    }

    private JSONObject paymentJson(JSONObject p) throws JSONException {
        JSONObject j = copy(p);
        JSONArray items = new JSONArray();
        JSONArray source = p.optJSONArray("items");
        for (int i = 0; source != null && i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            JSONObject company = ref(item, "company", "companies");
            items.put(copy(item).put("company", company == null ? JSONObject.NULL : companyJson(company)).put("receipt", nullable(url(item, "receipt"))));
        }
        return j.put("items", items);
    }

    // ==== Domain helpers ====

    private List<JSONObject> groupProducts(JSONObject group) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray ids = group == null ? null : group.optJSONArray("products");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject p = byId("products", ids.optInt(i));
            if (p != null) list.add(p);
        }
        return list;
    }

    private int releaseCompany(JSONObject rl) {
        JSONObject campaign = ref(rl, "campaign", "campaigns");
        return campaign == null ? -1 : campaign.optInt("company");
    }

    /** The products a coupon of this release may be used on: its product and group, else the company's. */
    private List<JSONObject> releaseProducts(JSONObject rl) {
        List<JSONObject> list = new ArrayList<>();
        JSONObject product = ref(rl, "product", "products");
        if (product != null) list.add(product);
        list.addAll(groupProducts(ref(rl, "product_group", "product_groups")));
        if (list.isEmpty()) for (JSONObject p : all("products")) if (p.optInt("company") == releaseCompany(rl)) list.add(p);
        return list;
    }

    private static JSONObject productWithEan(List<JSONObject> products, String ean) {
        for (JSONObject p : products) if (normalizeEan(p.optString("ean")).equals(normalizeEan(ean))) return p;
        return null;
    }

    /** Shops of the caller: an operator's or manager's own shop, a management's shops. */
    private List<JSONObject> myShops(JSONObject me) {
        List<JSONObject> list = new ArrayList<>();
        List<Integer> managements = new ArrayList<>();
        for (JSONObject m : myManagements(me)) managements.add(m.optInt("id"));
        for (JSONObject s : all("shops")) {
            boolean mine = switch (me.optString("profile_type")) {
                case "shop_operator" -> s.optInt("id") == me.optInt("shop", -1);
                case "shop_manager" -> s.optInt("id") == me.optInt("shop", -1) || s.optInt("manager", -1) == me.optInt("id");
                case "shops_management" -> managements.contains(s.optInt("management"));
                default -> false;
            };
            if (mine) list.add(s);
        }
        return list;
    }

    private boolean isMyShop(JSONObject me, int shopId) {
        for (JSONObject s : myShops(me)) if (s.optInt("id") == shopId) return true;
        return false;
    }

    /** A management's own managements; for shop staff the management of their shop. */
    private List<JSONObject> myManagements(JSONObject me) {
        List<JSONObject> list = new ArrayList<>();
        JSONObject shop = ref(me, "shop", "shops");
        for (JSONObject m : all("managements")) {
            if (me.optString("profile_type").equals("shops_management") ? m.optInt("manager") == me.optInt("id")
                    : shop != null && shop.optInt("management") == m.optInt("id")) list.add(m);
        }
        return list;
    }

    private List<JSONObject> redemptionsOf(String uid) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject rd : all("redemptions")) if (rd.optString("coupon").equalsIgnoreCase(uid)) list.add(rd);
        return list;
    }

    private int redeemedCount(String uid) {
        int n = 0;
        for (JSONObject rd : redemptionsOf(uid)) if (!rd.isNull("redeemed_at")) n++;
        return n;
    }

    /** The amount a redemption is worth: the fixed value, or the percentage of the product price. */
    private double amount(JSONObject rd) {
        if (!rd.optString("discount_type").equals("b")) return rd.optDouble("discount_value", 0);
        JSONObject p = ref(rd, "product", "products");
        return p == null ? 0 : Math.round(p.optDouble("price", 0) * rd.optDouble("discount_value", 0)) / 100.0;
    }

    private JSONObject redeemedCompany(JSONObject rd) {
        JSONObject c = coupon(rd.optString("coupon"));
        return byId("companies", releaseCompany(ref(c, "release", "releases")));
    }

    /** Redeemed redemptions of the caller's shops inside the "yyyy-MM-dd_yyyy-MM-dd" period (local days). */
    private List<JSONObject> redeemedInPeriod(Req r, JSONObject me) throws Fail {
        String period = r.q("period");
        Instant from, to;
        try {
            String[] ends = period.split("_");
            from = LocalDate.parse(ends[0]).atStartOfDay(ZoneId.systemDefault()).toInstant();
            to = LocalDate.parse(ends[1]).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant();
        } catch (Exception ex) {
            throw bad("period", "Use the form yyyy-MM-dd_yyyy-MM-dd.");
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject rd : all("redemptions")) {
            Instant at = instant(rd, "redeemed_at");
            if (at != null && !at.isBefore(from) && at.isBefore(to) && isMyShop(me, rd.optInt("shop", -1))) list.add(rd);
        }
        list.sort(Comparator.comparing((JSONObject rd) -> instant(rd, "redeemed_at")).reversed());
        return list;
    }

    // ==== Handlers: account ====

    private Reply login(Req r) throws Exception {
        String email = r.body.optString("username").trim(), password = r.body.optString("password");
        if (email.isEmpty()) throw bad("username", "This field may not be blank.");
        if (password.isEmpty()) throw bad("password", "This field may not be blank.");
        for (JSONObject u : all("users")) {
            if (u.optString("email").equalsIgnoreCase(email) && u.optString("password").equals(password) && u.optBoolean("is_active")) {
                byte[] b = new byte[20];
                random.nextBytes(b);
                String token = String.format("%040x", new BigInteger(1, b));
                state.getJSONObject("tokens").put(token, u.optInt("id"));
                return json(200, new JSONObject().put("token", token));
            }
        }
        throw bad("non_field_errors", "Unable to log in with provided credentials.");
    }

    private Reply logout(Req r) {
        String token = r.authorization.trim().substring(6).trim();
        state.optJSONObject("tokens").remove(token);
        return noBody(204);
    }

    private Reply registration(Req r) throws Exception {
        String email = r.body.optString("email").trim(), password = r.body.optString("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw bad("email", "Enter a valid email address.");
        for (JSONObject u : all("users"))
            if (u.optString("email").equalsIgnoreCase(email)) throw bad("email", "A user with that email already exists.");
        if (password.length() < 8) throw bad("password", "This password is too short. It must contain at least 8 characters.");
        JSONObject u = add("users", new JSONObject().put("email", email).put("password", password).put("first_name", "").put("last_name", "")
                .put("profile_type", "shops_management").put("is_active", true).put("date_joined", now()));
        return json(201, userJson(u));
    }

    private Reply resetPassword(Req r) throws Exception {
        String email = r.body.optString("email").trim();
        for (JSONObject u : all("users")) {
            if (u.optString("email").equalsIgnoreCase(email)) {
                u.put("password_reset_requested_at", now());
                return json(200, msg("detail", "Password reset e-mail has been sent."));
            }
        }
        throw bad("email", "There is no user with this e-mail address.");
    }

    private Reply registerDevice(Req r, JSONObject me) throws Exception {
        String registrationId = r.body.optString("registration_id");
        if (registrationId.isEmpty()) throw bad("registration_id", "This field is required.");
        JSONArray devices = state.optJSONArray("devices");
        for (int i = devices.length() - 1; i >= 0; i--)
            if (devices.optJSONObject(i).optString("device_id").equals(r.body.optString("device_id"))) devices.remove(i);
        JSONObject d = add("devices", new JSONObject().put("user", me.optInt("id")).put("registration_id", registrationId)
                .put("device_id", r.body.optString("device_id")).put("name", r.body.optString("name"))
                .put("cloud_message_type", r.body.optString("cloud_message_type", "FCM")).put("active", true).put("date_created", now()));
        return json(201, copy(d));
    }

    private Reply latestAppRelease(Req r) throws Exception {
        String platform = r.q("platform") == null ? "android" : r.q("platform");
        JSONObject latest = null;
        for (JSONObject cr : all("client_releases"))
            if (cr.optString("platform").equalsIgnoreCase(platform) && (latest == null || cr.optInt("version") > latest.optInt("version"))) latest = cr;
        return json(200, copy(found(latest)));
    }

    // ==== Handlers: transactions, coupons, redemptions ====

    private Reply createTransaction(JSONObject me) throws Exception {
        requireRole(me, SHOP_ROLES);
        List<JSONObject> shops = myShops(me);
        JSONObject t = add("transactions", new JSONObject().put("shop", shops.isEmpty() ? JSONObject.NULL : shops.get(0).optInt("id"))
                .put("created_at", now()).put("created_by", me.optInt("id")).put("completed_at", JSONObject.NULL).put("bill", JSONObject.NULL));
        return json(201, transactionJson(t));
    }

    private Reply completeTransaction(Req r, JSONObject me) throws Exception {
        requireRole(me, SHOP_ROLES);
        JSONObject t = found(byId("transactions", r.id()));
        if (!t.isNull("completed_at")) throw bad("detail", "This transaction is already completed.");
        Part bill = r.parts.get("bill");
        if (bill == null) {
            for (JSONObject rd : all("redemptions")) {
                JSONObject c = coupon(rd.optString("coupon"));
                if (rd.optInt("transaction", -1) == t.optInt("id") && !rd.isNull("redeemed_at") && c != null && couponJson(c).optBoolean("requires_ticket"))
                    throw bad("bill", "A photo of the receipt is required to complete this transaction.");
            }
        } else {
            String name = bill.filename() == null ? "" : bill.filename();
            String path = "/media/bills/transaction-" + t.optInt("id") + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
            files.put(path, bill.data());
            t.put("bill", path).put("bill_filename", name).put("bill_content_type", bill.contentType()).put("bill_size", bill.data().length);
        }
        t.put("completed_at", now());
        return json(200, transactionJson(t));
    }

    private Reply activateCoupon(Req r, JSONObject me, boolean activate) throws Exception {
        requireRole(me, Set.of("hostess"));
        JSONObject c = found(coupon(r.args.get(0)));
        c.put("needs_activation", !activate);
        c.put(activate ? "activated_by" : "deactivated_by", me.optInt("id"));
        return json(200, couponJson(c));
    }

    private Reply createRedemption(Req r, JSONObject me) throws Exception {
        String uid = r.body.optString("coupon");
        if (uid.isEmpty()) throw bad("coupon", "This field is required.");
        JSONObject c = coupon(uid);
        JSONObject rl = ref(c, "release", "releases");
        if (c == null || rl == null) throw bad("coupon", "Invalid coupon \"" + uid + "\" - object does not exist.");
        String type = rl.optString("release_type");
        boolean hostessType = type.equals("c") || type.equals("d");
        requireRole(me, hostessType ? Set.of("hostess") : SHOP_ROLES);
        if (c.optBoolean("needs_activation")) throw bad("coupon", "This coupon must be activated first.");
        if (type.equals("g") && !rl.optBoolean("active")) throw bad("coupon", "The release of this coupon is not active.");
        JSONObject view = couponJson(c);
        Instant validFrom = instant(view, "valid_from"), validTo = instant(view, "valid_to"), now = Instant.now();
        if (validFrom != null && now.isBefore(validFrom) || validTo != null && now.isAfter(validTo))
            throw bad("coupon", "This coupon is not valid at this time.");
        if (redeemedCount(c.optString("uid")) >= c.optInt("number_of_allowed_redeems", 1))
            throw bad("coupon", "This coupon has already been used.");
        if (hostessType && !redemptionsOf(c.optString("uid")).isEmpty())
            throw bad("coupon", "A product has already been assigned to this coupon.");
        JSONObject rd = add("redemptions", new JSONObject().put("coupon", c.optString("uid")).put("shop", JSONObject.NULL).put("transaction", JSONObject.NULL)
                .put("product", JSONObject.NULL).put("assigned_product", JSONObject.NULL)
                .put("discount_type", rl.optString("discount_type", "a")).put("discount_value", rl.optDouble("discount_value", 0))
                .put("created_at", now()).put("created_by", me.optInt("id"))
                .put("ean_linked_at", JSONObject.NULL).put("ean_linked_by", JSONObject.NULL).put("redeemed_at", JSONObject.NULL).put("redeemed_by", JSONObject.NULL));
        return json(201, redemptionJson(rd));
    }

    private Reply redemptions(Req r, JSONObject me) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        if (r.q("coupon") != null) list = redemptionsOf(r.q("coupon"));
        else for (JSONObject rd : all("redemptions"))
            if (rd.optInt("created_by") == me.optInt("id") || isMyShop(me, rd.optInt("shop", -1))) list.add(rd);
        return page(list, this::redemptionJson);
    }

    private Reply redeem(Req r, JSONObject me) throws Exception {
        requireRole(me, SHOP_ROLES);
        JSONObject rd = found(byId("redemptions", r.id()));
        JSONObject c = coupon(rd.optString("coupon"));
        JSONObject rl = ref(c, "release", "releases");
        if (!rd.isNull("redeemed_at")) throw bad("detail", "This redemption has already been redeemed.");
        if (redeemedCount(rd.optString("coupon")) >= c.optInt("number_of_allowed_redeems", 1))
            throw bad("coupon", "This coupon has already been used.");
        JSONObject assigned = ref(rd, "assigned_product", "products");
        List<JSONObject> allowed = assigned != null ? List.of(assigned) : releaseProducts(rl);
        JSONObject product = productWithEan(allowed, r.body.optString("ean"));
        if (product == null) throw bad("ean", "This product cannot be used with this coupon.");
        JSONObject t = null;
        if (!r.body.isNull("transaction") && r.body.has("transaction")) {
            t = byId("transactions", r.body.optInt("transaction", -1));
            if (t == null) throw bad("transaction", "Invalid transaction - object does not exist.");
            if (!t.isNull("completed_at")) throw bad("transaction", "This transaction is already completed.");
        }
        List<JSONObject> shops = myShops(me);
        Object shop = t != null && !t.isNull("shop") ? t.opt("shop") : shops.isEmpty() ? JSONObject.NULL : shops.get(0).optInt("id");
        String now = now();
        rd.put("product", product.optInt("id")).put("shop", shop).put("transaction", t == null ? JSONObject.NULL : t.optInt("id"))
                .put("redeemed_at", now).put("redeemed_by", me.optInt("id"));
        if (rd.isNull("ean_linked_at")) rd.put("ean_linked_at", now).put("ean_linked_by", me.optInt("id"));
        return json(200, redemptionJson(rd));
    }

    private Reply assignProduct(Req r, JSONObject me) throws Exception {
        requireRole(me, Set.of("hostess"));
        JSONObject rd = found(byId("redemptions", r.id()));
        if (!rd.isNull("redeemed_at")) throw bad("detail", "This redemption has already been redeemed.");
        JSONObject rl = ref(coupon(rd.optString("coupon")), "release", "releases");
        JSONObject product = productWithEan(releaseProducts(rl), r.body.optString("ean"));
        if (product == null) throw bad("ean", "This product cannot be assigned to this coupon.");
        rd.put("assigned_product", product.optInt("id")).put("ean_linked_at", now()).put("ean_linked_by", me.optInt("id"));
        return json(200, redemptionJson(rd));
    }

    // ==== Handlers: catalogue ====

    private Reply products(Req r) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : all("products")) {
            if (r.q("company") != null && !String.valueOf(p.optInt("company")).equals(r.q("company"))) continue;
            if (r.q("ean") != null && !normalizeEan(p.optString("ean")).equals(normalizeEan(r.q("ean")))) continue;
            list.add(p);
        }
        return page(list, this::productJson);
    }

    private Reply promos(Req r) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : all("promos"))
            if (r.q("company_id") == null || String.valueOf(p.optInt("company")).equals(r.q("company_id"))) list.add(p);
        list.sort(Comparator.comparing((JSONObject p) -> p.optString("created_at")).reversed());
        return page(list, this::promoJson);
    }

    private Reply releases(Req r) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject rl : all("releases"))
            if (r.q("release_identifier") == null || rl.optString("release_identifier").equalsIgnoreCase(r.q("release_identifier").trim())) list.add(rl);
        return page(list, this::releaseJson);
    }

    private Reply activateRelease(Req r, JSONObject me) throws Exception {
        requireRole(me, Set.of("company_agent"));
        JSONObject rl = found(byId("releases", r.id()));
        if (me.has("company") && me.optInt("company") != releaseCompany(rl))
            throw forbidden("This release belongs to another company.");
        rl.put("active", true).put("activated_by", me.optInt("id")).put("activated_at", now());
        return json(200, releaseJson(rl));
    }

    // ==== Handlers: operators, managements, shops ====

    private Reply operators(Req r, JSONObject me) throws Exception {
        requireRole(me, SHOP_ROLES);
        if (r.q("shop_id") != null && !isMyShop(me, r.number("shop_id"))) throw forbidden("This shop is not yours.");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject u : all("users")) {
            int shop = u.optInt("shop", -1);
            if (u.optString("profile_type").equals("shop_operator") && (r.q("shop_id") != null ? String.valueOf(shop).equals(r.q("shop_id")) : isMyShop(me, shop)))
                list.add(u);
        }
        return page(list, this::userJson);
    }

    private Reply createOperator(Req r, JSONObject me) throws Exception {
        requireRole(me, MANAGER_ROLES);
        String name = r.body.optString("name").trim();
        if (name.isEmpty()) throw bad("name", "This field may not be blank.");
        int shopId = r.body.has("shop_id") && !r.body.isNull("shop_id") ? r.body.optInt("shop_id", -1) : me.optInt("shop", -1);
        if (shopId < 0) throw bad("shop_id", "This field is required.");
        if (!isMyShop(me, shopId)) throw forbidden("This shop is not yours.");
        String password = newPassword();
        JSONObject u = add("users", new JSONObject().put("first_name", name).put("last_name", "").put("profile_type", "shop_operator")
                .put("shop", shopId).put("is_active", true).put("date_joined", now()).put("password", password));
        u.put("email", "operator" + u.optInt("id") + ".shop" + shopId + "@redeem.example");
        return json(201, userJson(u).put("password_clear", password));
    }

    private Reply setOperatorActive(Req r, JSONObject me, boolean active) throws Exception {
        requireRole(me, MANAGER_ROLES);
        JSONObject u = found(byId("users", r.id()));
        if (!u.optString("profile_type").equals("shop_operator") || !isMyShop(me, u.optInt("shop", -1))
                || r.q("shop_id") != null && !String.valueOf(u.optInt("shop")).equals(r.q("shop_id"))) throw notFound();
        u.put("is_active", active);
        return json(200, userJson(u));
    }

    private Reply createManagement(Req r, JSONObject me) throws Exception {
        requireRole(me, Set.of("shops_management"));
        for (String k : new String[]{"name", "vat_id"})
            if (r.body.optString(k).trim().isEmpty()) throw bad(k, "This field is required.");
        if (r.body.optString("country").equals("ITA") && r.body.optString("sdi").trim().isEmpty() && r.body.optString("pec").trim().isEmpty())
            throw bad("sdi", "For an Italian business either the SDI code or the PEC address is required.");
        JSONObject m = new JSONObject();
        for (String k : MANAGEMENT_KEYS) m.put(k, r.body.optString(k));
        m.put("manager", me.optInt("id"));
        return json(201, managementJson(add("managements", m)));
    }

    private Reply editManagement(Req r, JSONObject me) throws Exception {
        JSONObject m = found(byId("managements", r.id()));
        if (m.optInt("manager") != me.optInt("id")) throw forbidden("This management is not yours.");
        for (String k : new String[]{"name", "vat_id"})
            if (r.body.has(k) && r.body.optString(k).trim().isEmpty()) throw bad(k, "This field may not be blank.");
        for (String k : MANAGEMENT_KEYS) if (r.body.has(k)) m.put(k, r.body.isNull(k) ? "" : r.body.optString(k));
        return json(200, managementJson(m));
    }

    private Reply shops(Req r, JSONObject me) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        if (r.q("management_id") != null) {
            JSONObject m = found(byId("managements", r.number("management_id")));
            if (!myManagements(me).contains(m)) throw forbidden("This management is not yours.");
            for (JSONObject s : all("shops")) if (s.optInt("management") == m.optInt("id")) list.add(s);
        } else {
            list = myShops(me);
        }
        return page(list, this::shopJson);
    }

    private Reply createShop(Req r, JSONObject me) throws Exception {
        requireRole(me, Set.of("shops_management"));
        JSONObject m = byId("managements", r.body.optInt("management", -1));
        if (m == null) throw bad("management", "This field is required.");
        if (m.optInt("manager") != me.optInt("id")) throw forbidden("This management is not yours.");
        String name = r.body.optString("name").trim();
        if (name.isEmpty()) throw bad("name", "This field may not be blank.");
        JSONArray ids = r.body.optJSONArray("category_ids") == null ? new JSONArray() : r.body.optJSONArray("category_ids");
        boolean exclusive = false;
        for (int i = 0; i < ids.length(); i++) {
            JSONObject c = byId("shop_categories", ids.optInt(i, -1));
            if (c == null) throw bad("category_ids", "Invalid category \"" + ids.opt(i) + "\".");
            exclusive |= c.optBoolean("exclusive");
        }
        if (exclusive && ids.length() > 1) throw bad("category_ids", "An exclusive category cannot be combined with other categories.");
        JSONObject s = new JSONObject().put("name", name);
        for (String k : new String[]{"address", "city", "zone", "zip", "country"}) s.put(k, r.body.optString(k));
        s.put("latitude", r.body.optDouble("latitude", 0)).put("longitude", r.body.optDouble("longitude", 0))
                .put("categories", new JSONArray(ids.toString())).put("management", m.optInt("id"));
        add("shops", s);
        String password = newPassword();
        JSONObject manager = add("users", new JSONObject().put("first_name", name).put("last_name", "").put("profile_type", "shop_manager")
                .put("shop", s.optInt("id")).put("is_active", true).put("date_joined", now()).put("password", password));
        manager.put("email", "manager" + manager.optInt("id") + ".shop" + s.optInt("id") + "@redeem.example");
        s.put("manager", manager.optInt("id"));
        return json(201, shopJson(s).put("credentials", new JSONObject().put("email", manager.optString("email")).put("password", password)));
    }

    private Reply shopsForMap() throws Exception {
        Map<String, double[]> zones = new TreeMap<>();
        List<JSONObject> shops = all("shops");
        for (JSONObject s : shops) {
            double[] z = zones.computeIfAbsent(s.optString("zone").trim(), k -> new double[3]);
            z[0]++;
            z[1] += s.optDouble("latitude", 0);
            z[2] += s.optDouble("longitude", 0);
        }
        JSONObject out = new JSONObject();
        for (Map.Entry<String, double[]> e : zones.entrySet()) {
            double[] z = e.getValue();
            out.put(e.getKey(), new JSONObject().put("count", (int) z[0]).put("coords", new JSONArray().put(z[1] / z[0]).put(z[2] / z[0])));
        }
        return json(200, new JSONObject().put("count", shops.size()).put("zones", out));
    }

    // ==== Handlers: payments and reports ====

    private Reply payments(JSONObject me) throws Exception {
        List<Integer> managements = new ArrayList<>();
        for (JSONObject m : myManagements(me)) managements.add(m.optInt("id"));
        JSONArray list = new JSONArray();
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject p : all("payments")) if (managements.contains(p.optInt("management"))) mine.add(p);
        mine.sort(Comparator.comparing((JSONObject p) -> p.optString("from")).reversed());
        for (JSONObject p : mine) list.put(paymentJson(p));
        return json(200, new JSONObject().put("payments", list));
    }

    private Reply redemptionsSynthesis(Req r, JSONObject me) throws Exception {
        Map<Integer, Map<Integer, double[]>> byShop = new TreeMap<>();
        double total = 0;
        for (JSONObject rd : redeemedInPeriod(r, me)) {
            JSONObject company = redeemedCompany(rd);
            if (company == null) continue;
            double[] t = byShop.computeIfAbsent(rd.optInt("shop"), k -> new TreeMap<>()).computeIfAbsent(company.optInt("id"), k -> new double[2]);
            t[0] += amount(rd);
            t[1]++;
            total += amount(rd);
        }
        JSONArray shops = new JSONArray(), brands = new JSONArray();
        JSONObject redemptions = new JSONObject();
        Set<Integer> brandIds = new TreeSet<>();
        for (Map.Entry<Integer, Map<Integer, double[]>> s : byShop.entrySet()) {
            shops.put(shopJson(byId("shops", s.getKey())));
            JSONObject perBrand = new JSONObject();
            for (Map.Entry<Integer, double[]> b : s.getValue().entrySet()) {
                brandIds.add(b.getKey());
                perBrand.put(String.valueOf(b.getKey()), new JSONObject().put("period_amount_total", Math.round(b.getValue()[0] * 100) / 100.0)
                        .put("period_count_total", (int) b.getValue()[1]));
            }
            redemptions.put(String.valueOf(s.getKey()), perBrand);
        }
        for (int id : brandIds) brands.put(companyJson(byId("companies", id)));
        return json(200, new JSONObject().put("period", r.q("period")).put("period_grandtotal", Math.round(total * 100) / 100.0)
                .put("shops", shops).put("brands", brands).put("redemptions", redemptions));
    }

    private Reply redemptionsDetail(Req r, JSONObject me) throws Exception {
        String shop = r.q("shop"), brand = r.q("brand"), search = r.q("search");
        if (shop == null) throw bad("shop", "This field is required.");
        if (brand == null) throw bad("brand", "This field is required.");
        if (!isMyShop(me, r.number("shop"))) throw forbidden("This shop is not yours.");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject rd : redeemedInPeriod(r, me)) {
            JSONObject company = redeemedCompany(rd);
            if (!String.valueOf(rd.optInt("shop")).equals(shop) || company == null || !String.valueOf(company.optInt("id")).equals(brand)) continue;
            JSONObject product = ref(rd, "product", "products");
            JSONObject by = ref(rd, "redeemed_by", "users");
            JSONObject row = new JSONObject().put("id", rd.optInt("id")).put("redeemed_at", rd.opt("redeemed_at"))
                    .put("redeemed_by", by == null ? "" : fullName(by)).put("product", product == null ? "" : product.optString("name"))
                    .put("ean", product == null ? "" : product.optString("ean")).put("discount_value", amount(rd));
            String haystack = (row.optString("product") + " " + row.optString("ean") + " " + row.optString("redeemed_by")).toLowerCase(Locale.ROOT);
            if (search == null || haystack.contains(search.toLowerCase(Locale.ROOT))) rows.add(row);
        }
        int pageNo = r.q("page") == null ? 1 : Math.max(1, r.number("page"));
        int from = Math.min(rows.size(), (pageNo - 1) * DETAIL_PAGE_SIZE), to = Math.min(rows.size(), from + DETAIL_PAGE_SIZE);
        JSONArray results = new JSONArray();
        for (JSONObject row : rows.subList(from, to)) results.put(row);
        Object next = JSONObject.NULL;
        if (to < rows.size()) {
            StringBuilder u = new StringBuilder(getBaseUrl()).append("/v3/redemptions-detail/?");
            Map<String, String> q = new LinkedHashMap<>(r.query);
            q.put("page", String.valueOf(pageNo + 1));
            for (Map.Entry<String, String> e : q.entrySet())
                u.append(u.charAt(u.length() - 1) == '?' ? "" : "&").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            next = u.toString();
        }
        return json(200, new JSONObject().put("count", rows.size()).put("next", next).put("results", results));
    }

    // ==== Media ====

    /** Uploaded files as stored; other .png/.jpg paths get a plain picture, .pdf paths a one-line PDF. */
    private Reply media(String path) throws IOException, Fail {
        String p = "/" + path;
        for (JSONObject t : all("transactions")) {
            if (p.equals(t.optString("bill")) && files.containsKey(p))
                return new Reply(200, t.optString("bill_content_type", "application/octet-stream"), files.get(p));
        }
        if (p.endsWith(".pdf")) {
            String text = "BT /F1 14 Tf 72 770 Td (" + p.replaceAll("[()\\\\]", "") + ") Tj ET";
            String pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                    + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>endobj\n"
                    + "4 0 obj<</Length " + text.length() + ">>stream\n" + text + "\nendstream endobj\n"
                    + "5 0 obj<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";
            return new Reply(200, "application/pdf", pdf.getBytes(StandardCharsets.ISO_8859_1));
        }
        String format = p.endsWith(".png") ? "png" : p.endsWith(".jpg") || p.endsWith(".jpeg") ? "jpg" : null;
        if (format == null) throw notFound();
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((p.hashCode() & 0xff) / 255f, 0.5f, 0.9f));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return new Reply(200, format.equals("png") ? "image/png" : "image/jpeg", out.toByteArray());
    }
}
