package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The server's memory: accounts, access tokens, pending sign-ups, the buyers' data and the
 * shop-wide data, all loaded from the data file and then changed by what the app sends.
 *
 * <h2>Data file (JSON; every key optional)</h2>
 * <pre>
 * {
 *   "accounts": [                       pre-made merchant accounts
 *     { "email": "amy@example.com",
 *       "password": "secret1",          plain text (the app sends its MD5; both are accepted)
 *       "id": "acc-amy",                optional account id (default: a new one)
 *       "access_token": "tok-amy",      optional: a token that is already logged in
 *       "facebook_token": "fb-amy",     optional: facebook_sign_in with this fbAccessToken logs in
 *       "plan": "free",                 subscription plan name (free, pro, shop, plus, starter,
 *                                       business, ...; see the app's PlanType); default "free"
 *       "subscription": { ... },        optional: a full SubscriptionRecord, over the plan's defaults
 *       "store": { ... },               the store details, in get_store_details' "account" shape
 *                                       (store_username, store_full_name, currency, store_url, ...)
 *       "product_categories": [ ... ],  any other key is kept as a "part" of the account for the
 *       "credit": { ... }               routes that answer it (Account.part(key)): product_categories
 *     } ],                              (CategoryModel list), credit (AccountCreditModel),
 *                                       ads_facebook / ads_google / messenger_bots / instagram
 *                                       (objects merged over those endpoints' default answers)
 *   "orders":  [ {OrderModel JSON} ],   what only buyers create. An item with "store_email"
 *   "people":  [ {SSMCustomer JSON} ],  belongs to that account only; an item without it
 *   "reviews": [ {ReviewModel JSON} ],  belongs to every account (also ones signed up later).
 *   "carts":   [ {SSMCart JSON} ],      Their times (time, mtime, member_since, publishtime ...)
 *                                       are milliseconds since 1970, as the app reads them.
 *   "tips": [ {title, url, summary, category} ],          shop-wide content (get_tips)
 *   "promotion_cards": [ {title, description, icon_url, button:{text,url}} ],
 *   "feature_flags": [ {name, is_enabled} ],
 *   "referral_codes": [ {code, can_use, action, plan:{name,display_name,price,cycles},
 *                        plan_features:[{title,desc}]} ],
 *   "app_version": {minorupgrade, majorupgrade},          check_version's answer
 *   "countries": [ {countryShortName, countryFullName} ]  default: the JDK's ISO country list
 *   "sign_up_code": "123456"                               the code every sign-up is "e-mailed"
 *                                                         (default: a random one per sign-up)
 * }
 * </pre>
 * Other top-level keys are kept too (platform(key)). All methods lock the store; the server handles
 * one request at a time under the same lock.
 */
public final class Store {
    public static final List<String> BUYER_KINDS = List.of("orders", "people", "reviews", "carts");
    /** Plan names the app maps to a paid PlanType (PlanType.tranFormToPlanType); anything else is free. */
    public static final Set<String> PAID_PLANS = Set.of("starter", "starter_special", "starter_1yr", "business",
            "business_special", "business_1yr", "business_2yr", "pro", "pro_special", "pro_premium", "plus",
            "plus_special", "plus_1yr", "plus_2yr", "plus_3yr", "shop", "shop_special", "shop_premium");

    /** One merchant account. */
    public static final class Account {
        public final String id;
        public String email;
        public String password;
        public String facebookToken;
        /** The store details; answered as "account" by get_store_details / set_store_details / sign_in. */
        public final JsonObject details = new JsonObject();
        /** The current SubscriptionRecord (get_subscriptions' "subscription"). */
        public JsonObject subscription;
        /** Optional next SubscriptionRecord (get_subscriptions' "next_subscription"). */
        public JsonObject nextSubscription;
        /** Per-part state, keyed by name (product_categories, credit, ads_facebook, ...). */
        public final JsonObject parts = new JsonObject();

        Account(String id, String email, String password) {
            this.id = id;
            this.email = email;
            this.password = password;
            details.addProperty("account_id", id);
            details.addProperty("id", id);
            details.addProperty("email", email);
            details.add("groups", new JsonArray());   // null groups would make the app treat it as a child store
            details.addProperty("is_master_store", "0");
            details.addProperty("store_status", "1");
            subscription = subscriptionRecord("free");
        }

        /** The app sends MD5(password); a data file may hold the plain password or its MD5. */
        public boolean passwordMatches(String sent) {
            if (sent == null || password == null) return false;
            return sent.equals(password) || sent.equalsIgnoreCase(md5(password));
        }

        public String planName() {
            JsonObject plan = subscription != null && subscription.has("plan") && subscription.get("plan").isJsonObject()
                    ? subscription.getAsJsonObject("plan") : null;
            return plan != null && plan.has("name") && !plan.get("name").isJsonNull() ? plan.get("name").getAsString() : "free";
        }

        public boolean isPaid() { return PAID_PLANS.contains(planName()); }

        public JsonElement part(String key) { return parts.get(key); }

        /** The part as an object, created empty when absent. */
        public JsonObject partObject(String key) {
            if (!parts.has(key) || !parts.get(key).isJsonObject()) parts.add(key, new JsonObject());
            return parts.getAsJsonObject(key);
        }

        /** The part as an array, created empty when absent. */
        public JsonArray partArray(String key) {
            if (!parts.has(key) || !parts.get(key).isJsonArray()) parts.add(key, new JsonArray());
            return parts.getAsJsonArray(key);
        }

        /** A store detail as text ("" when absent). */
        public String detail(String key) {
            JsonElement e = details.get(key);
            return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
    }

    /** A sign-up waiting for its e-mail code. */
    public static final class PendingSignUp {
        public final String email;
        public final String code;
        public final Map<String, String> fields = new LinkedHashMap<>();

        PendingSignUp(String email, String code) {
            this.email = email;
            this.code = code;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();          // token -> account id
    private final Map<String, PendingSignUp> pending = new LinkedHashMap<>();  // lower-case email -> sign-up
    private final Map<String, List<JsonObject>> buyerData = new LinkedHashMap<>();
    private final JsonObject platform = new JsonObject();
    private final List<JsonObject> passwordResets = new ArrayList<>();
    private final Map<String, Request.Upload> uploads = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    private String baseUrl = "";
    Consumer<String> log = s -> { };

    Store(String dataJson) {
        for (String kind : BUYER_KINDS) buyerData.put(kind, new ArrayList<>());
        if (dataJson != null && !dataJson.trim().isEmpty()) load(JsonParser.parseString(dataJson).getAsJsonObject());
    }

    private void load(JsonObject data) {
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            String key = e.getKey();
            if (key.equals("accounts")) {
                for (JsonElement a : e.getValue().getAsJsonArray()) loadAccount(a.getAsJsonObject());
            } else if (BUYER_KINDS.contains(key)) {
                for (JsonElement item : e.getValue().getAsJsonArray()) buyerData.get(key).add(item.getAsJsonObject());
            } else {
                platform.add(key, e.getValue());
            }
        }
    }

    private void loadAccount(JsonObject a) {
        String email = text(a, "email");
        if (email.isEmpty()) throw new IllegalArgumentException("data file: an account without an email");
        String id = text(a, "id");
        Account acc = new Account(id.isEmpty() ? newId("acc") : id, email, text(a, "password"));
        accounts.put(acc.id, acc);
        for (Map.Entry<String, JsonElement> e : a.entrySet()) {
            switch (e.getKey()) {
                case "email": case "password": case "id":
                    break;
                case "access_token":
                    tokens.put(e.getValue().getAsString(), acc.id);
                    break;
                case "facebook_token":
                    acc.facebookToken = e.getValue().getAsString();
                    break;
                case "plan":
                    if (!a.has("subscription")) acc.subscription = subscriptionRecord(e.getValue().getAsString());
                    break;
                case "subscription": {
                    JsonObject given = e.getValue().getAsJsonObject();
                    String plan = given.has("plan") && given.get("plan").isJsonObject() && given.getAsJsonObject("plan").has("name")
                            ? given.getAsJsonObject("plan").get("name").getAsString() : text(a, "plan");
                    JsonObject record = subscriptionRecord(plan.isEmpty() ? "free" : plan);
                    given.entrySet().forEach(m -> record.add(m.getKey(), m.getValue()));
                    acc.subscription = record;
                    break;
                }
                case "next_subscription":
                    acc.nextSubscription = e.getValue().getAsJsonObject();
                    break;
                case "store":
                    e.getValue().getAsJsonObject().entrySet().forEach(m -> acc.details.add(m.getKey(), m.getValue()));
                    break;
                default:
                    acc.parts.add(e.getKey(), e.getValue());
            }
        }
    }

    // ---- accounts and tokens ----

    public synchronized Account createAccount(String email, String password) {
        Account acc = new Account(newId("acc"), email, password);
        accounts.put(acc.id, acc);
        return acc;
    }

    public synchronized List<Account> accounts() { return new ArrayList<>(accounts.values()); }

    public synchronized Account accountById(String id) { return accounts.get(id); }

    public synchronized Account accountByEmail(String email) {
        if (email == null) return null;
        for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    public synchronized Account accountByFacebookToken(String fbToken) {
        if (fbToken == null || fbToken.isEmpty()) return null;
        for (Account a : accounts.values()) if (fbToken.equals(a.facebookToken)) return a;
        return null;
    }

    public synchronized Account accountForToken(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : accounts.get(id);
    }

    /** The account of the request's token; a 401 error meta when there is none or it is unknown. */
    public synchronized Account requireAccount(Request req) {
        Account a = accountForToken(req.token());
        if (a == null) throw ApiError.notLoggedIn();
        return a;
    }

    public synchronized String issueToken(Account a) {
        String token = randomHex(16);
        tokens.put(token, a.id);
        return token;
    }

    public synchronized void revokeToken(String token) {
        if (token != null) tokens.remove(token);
    }

    // ---- sign-up codes and password resets ----

    /** Starts (or refreshes) a sign-up; returns its code. A repeated request keeps the first code. */
    public synchronized PendingSignUp startSignUp(String email, Map<String, String> fields) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        PendingSignUp p = pending.get(key);
        if (p == null) {
            JsonElement fixed = platform.get("sign_up_code");
            p = new PendingSignUp(email.trim(), fixed != null ? fixed.getAsString() : newCode());
            pending.put(key, p);
        }
        for (Map.Entry<String, String> f : fields.entrySet()) {
            if (f.getValue() != null && !f.getValue().isEmpty()) p.fields.put(f.getKey(), f.getValue());
        }
        return p;
    }

    public synchronized PendingSignUp pendingSignUp(String email) {
        return email == null ? null : pending.get(email.trim().toLowerCase(Locale.ROOT));
    }

    public synchronized void finishSignUp(String email) {
        pending.remove(email.trim().toLowerCase(Locale.ROOT));
    }

    /** The e-mail code "sent" for a pending sign-up, or null. */
    public synchronized String verificationCode(String email) {
        PendingSignUp p = pendingSignUp(email);
        return p == null ? null : p.code;
    }

    /** A six-digit code, as e-mailed codes are. */
    public synchronized String newCode() {
        return String.format("%06d", random.nextInt(1_000_000));
    }

    public synchronized void recordPasswordReset(JsonObject reset) { passwordResets.add(reset); }

    public synchronized List<JsonObject> passwordResets() { return new ArrayList<>(passwordResets); }

    // ---- buyers' data and shop-wide data ----

    /** The buyer data of one kind (orders, people, reviews, carts, ...) that the account sees; live objects. */
    public synchronized List<JsonObject> buyerData(String kind, Account a) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject item : buyerData.computeIfAbsent(kind, k -> new ArrayList<>())) {
            String owner = text(item, "store_email");
            if (owner.isEmpty() || (a != null && owner.equalsIgnoreCase(a.email))) out.add(item);
        }
        return out;
    }

    /** Adds an item of buyer data that belongs to this account only. */
    public synchronized void addBuyerData(String kind, Account a, JsonObject item) {
        if (a != null) item.addProperty("store_email", a.email);
        buyerData.computeIfAbsent(kind, k -> new ArrayList<>()).add(item);
    }

    /** A shop-wide member of the data file (tips, promotion_cards, ...), or null. */
    public synchronized JsonElement platform(String key) { return platform.get(key); }

    /** A shop-wide array of the data file, or an empty array. */
    public synchronized JsonArray platformArray(String key) {
        JsonElement e = platform.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    // ---- uploads ----

    /** Keeps an uploaded file and returns the URL it is served at (GET uploads/{id}). */
    public synchronized String saveUpload(Request.Upload upload) {
        String id = newId("up");
        uploads.put(id, upload);
        return baseUrl + "/uploads/" + id;
    }

    public synchronized Request.Upload upload(String id) { return uploads.get(id); }

    // ---- helpers ----

    /** The server's root URL, e.g. http://127.0.0.1:12345 (for URLs the server hands out). */
    public synchronized String baseUrl() { return baseUrl; }

    synchronized void setBaseUrl(String url) { baseUrl = url; }

    public synchronized String newId(String prefix) {
        return prefix + (nextId++);
    }

    public String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    public void log(String line) { log.accept(line); }

    /** A SubscriptionRecord for a plan name, started now (times in ms, as the app reads them). */
    public static JsonObject subscriptionRecord(String planName) {
        long now = System.currentTimeMillis();
        boolean paid = PAID_PLANS.contains(planName);
        JsonObject plan = new JsonObject();
        plan.addProperty("name", planName);
        plan.addProperty("display_name", planName.isEmpty() ? "" : planName.substring(0, 1).toUpperCase(Locale.ROOT) + planName.substring(1));
        plan.addProperty("fee", 0);
        JsonObject r = new JsonObject();
        r.add("plan", plan);
        r.addProperty("state", "active");
        r.addProperty("ctime", now);
        r.addProperty("mtime", now);
        r.addProperty("renewal_date", now);
        long end = now + 30L * 24 * 3600 * 1000;   // a month's cycle (also shown for the free plan)
        r.addProperty("expiry_date", end);
        r.addProperty("next_due", end);
        JsonArray doables = new JsonArray();
        if (paid) { doables.add("upgrade"); doables.add("terminate"); } else doables.add("subscribe");
        r.add("doables", doables);
        return r;
    }

    /** The number s holds ("12", "12.5", " 3 "), or fallback when it is absent or not a number. */
    public static long number(String s, long fallback) {
        try {
            return s == null || s.isBlank() ? fallback : (long) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The number that member key of o holds, or fallback. */
    public static long number(JsonObject o, String key, long fallback) {
        return number(text(o, key), fallback);
    }

    /** The decimal s holds, or 0 when it is absent or not a number. */
    public static double decimal(String s) {
        try {
            return s == null || s.isBlank() ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String text(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
