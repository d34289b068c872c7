package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The account part (JOBS.md rows 20, 28-30): the store currency, the inbox, the subscription plan
 * and its web page, ad credit (spend, filter categories, export, card top-up) and the region and
 * locality lists (also used by the Google Merchant Center pickers).
 * Callers: DataRepositoryForMore.updateCurrency (users/me/currency), RxServiceFactoryForStoreKt
 * (get_msgs), DataRepositoryForSubscription (subscriptions), SubscriptionWebActivity (the page
 * {WEB}/subscription), RxServiceFactoryForCredit (credit/...), RxServiceFactoryForStore
 * (get_region_list, get_locality_list). GET credit itself is HomeRoutes', filtered by creditPage.
 *
 * State, in the account's parts: credit (balances), credit_changes (the history: AccountCreditHistoryModel
 * JSON, execute_time in ms, optional "category"), credit_top_up_intents, credit_exports,
 * subscription_transactions, notifications (the account's own inbox items). Shop-wide, from the data
 * file: notifications [NotificationModel JSON], plans [{name, display_name, fee}], regions
 * {country: [{id, name, names}]}, localities {regionId: [{id, name, names}]}.
 * Card top-ups are paid through the app's card service: the intent is answered here and marked
 * paid by the app's PUT once that service reports the payment; a plan is paid on the checkout page
 * (not served here), so subscribing leaves the plan as it is.
 */
final class AccountPartRoutes implements Routes {
    private Store store;

    /** Credit history filter categories: category, display name, exportable. */
    private static final String[][] CREDIT_CATEGORIES = {
            {"all", "All", "true"},
            {"reserved", "Reserved credit", "false"},
            {"top_up", "Top-up", "true"},
            {"facebook_ad", "Facebook ads", "true"},
            {"google_ad", "Google ads", "true"},
            {"delivery", "Delivery fees", "true"},
    };

    private static final String[][] DEFAULT_PLANS = {
            {"starter", "Starter", "99"},
            {"business", "Business", "199"},
            {"plus", "Plus", "399"},
    };

    @Override
    public void register(Router r, Store store) {
        this.store = store;
        r.post("users/me/currency", this::updateCurrency);
        r.get("get_msgs", this::messages);
        r.post("subscriptions", this::subscriptions);
        r.get("subscription", this::subscriptionPage);
        r.get("subscription/info", this::plansInfoPage);
        r.get("credit/spend", this::creditSpend);
        r.get("credit/categories", this::creditCategories);
        r.post("credit/export", this::creditExport);
        r.post("credit/top_up_intent", this::topUpIntent);
        r.put("credit/top_up_intent/{urlsafe}", this::updateTopUpIntent);
        r.get("get_region_list", this::regions);
        r.get("get_locality_list", this::localities);
    }

    // ---- currency ----

    /**
     * Multipart currency + exchange_rate (the old currency's price of one unit of the new one: the
     * app sends the reciprocal of the rate typed as "1 OLD = x NEW"). The store's currency changes
     * and every product's option prices are converted (divided by the rate).
     */
    private Response updateCurrency(Request req) {
        Store.Account a = store.requireAccount(req);
        String currency = req.param("currency", "").trim().toUpperCase(Locale.ROOT);
        if (!currency.matches("[A-Z]{3}")) throw ApiError.badRequest("Please choose a currency");
        double rate;
        try {
            rate = Double.parseDouble(req.param("exchange_rate", ""));
        } catch (NumberFormatException e) {
            rate = 0;
        }
        if (!(rate > 0) || Double.isInfinite(rate)) throw ApiError.badRequest("Please set the exchange rate");
        a.details.addProperty("currency", currency);
        a.details.addProperty("exchange_rate", rate);
        for (JsonElement e : a.partArray("products")) {
            JsonObject product = e.getAsJsonObject();
            product.addProperty("item_currency", currency);
            if (!product.has("item_options") || !product.get("item_options").isJsonArray()) continue;
            for (JsonElement o : product.getAsJsonArray("item_options")) {
                JsonObject option = o.getAsJsonObject();
                for (String k : new String[]{"option_price", "option_original_price"}) {
                    if (option.has(k)) option.addProperty(k, Math.round(Store.decimal(Store.text(option, k)) / rate * 100) / 100.0);
                }
            }
        }
        return Response.ok().put("account", StoreRoutes.accountJson(store, a, false));
    }

    // ---- inbox ----

    /** {"notifications": [...]}: the data file's and the account's own, newest first; marks the inbox read. */
    private Response messages(Request req) {
        Store.Account a = store.requireAccount(req);
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : store.platformArray("notifications")) all.add(e.getAsJsonObject());
        JsonElement own = a.part("notifications");
        if (own != null && own.isJsonArray()) for (JsonElement e : own.getAsJsonArray()) all.add(e.getAsJsonObject());
        all.sort((x, y) -> Long.compare(Store.number(y, "publishtime", 0), Store.number(x, "publishtime", 0)));
        JsonArray out = new JsonArray();
        all.forEach(out::add);
        a.details.addProperty("hasUnreadMsg", "0");
        return Response.ok().put("notifications", out);
    }

    // ---- subscription plan ----

    /**
     * Multipart action (+ plan). subscribe / upgrade: opens a checkout transaction and answers its
     * tx_id; the plan changes only once that checkout is paid. terminate: ends the plan at its due
     * date (can be reverted with cancel).
     */
    private Response subscriptions(Request req) {
        Store.Account a = store.requireAccount(req);
        String action = req.param("action", "");
        JsonArray doables = a.subscription.has("doables") && a.subscription.get("doables").isJsonArray()
                ? a.subscription.getAsJsonArray("doables") : new JsonArray();
        switch (action) {
            case "subscribe":
            case "upgrade": {
                String plan = req.param("plan", "");
                if (plan(plan) == null) throw ApiError.badRequest("Please choose a plan");
                if (!doables.contains(new JsonPrimitive(action))) {
                    throw new ApiError(400, "The plan can't be changed now", "subscription_not_allowed");
                }
                if (plan.equals(a.planName())) throw new ApiError(400, "You are already on this plan", "same_plan");
                JsonObject tx = new JsonObject();
                tx.addProperty("tx_id", store.newId("tx"));
                tx.addProperty("action", action);
                tx.addProperty("plan", plan);
                tx.addProperty("state", "pending");
                tx.addProperty("ctime", System.currentTimeMillis());
                a.partArray("subscription_transactions").add(tx);
                return Response.ok().put("tx_id", tx.get("tx_id").getAsString());
            }
            case "terminate":
            case "cancel": {
                String from = action.equals("terminate") ? "terminate" : "cancel";
                String to = action.equals("terminate") ? "cancel" : "terminate";
                if (!doables.contains(new JsonPrimitive(from))) {
                    throw new ApiError(400, "The plan can't be changed now", "subscription_not_allowed");
                }
                doables.remove(new JsonPrimitive(from));
                doables.add(to);
                a.subscription.add("doables", doables);
                a.subscription.addProperty("state", action.equals("terminate") ? "terminating" : "active");
                a.subscription.addProperty("mtime", System.currentTimeMillis());
                return Response.ok().put("subscription", a.subscription);
            }
            default:
                throw ApiError.badRequest("Unknown action " + action);
        }
    }

    private JsonArray plans() {
        JsonArray given = store.platformArray("plans");
        if (given.size() > 0) return given;
        JsonArray out = new JsonArray();
        for (String[] p : DEFAULT_PLANS) {
            JsonObject o = new JsonObject();
            o.addProperty("name", p[0]);
            o.addProperty("display_name", p[1]);
            o.addProperty("fee", Integer.parseInt(p[2]));
            out.add(o);
        }
        return out;
    }

    private JsonObject plan(String name) {
        for (JsonElement e : plans()) if (Store.text(e.getAsJsonObject(), "name").equals(name)) return e.getAsJsonObject();
        return null;
    }

    /**
     * The plan table the app shows in its WebView ({WEB}/subscription?token=&lang=). Its buttons
     * call the app's bridge window.boutirAndroidWebview (makeSubscription, toUpgradePlan,
     * useReferralCode, openInfoUrl), which the app adds after each load.
     */
    private Response subscriptionPage(Request req) {
        Store.Account a = store.accountForToken(req.param("token"));
        if (a == null) return html(401, "<p>Please log in again.</p>");
        StringBuilder rows = new StringBuilder();
        for (JsonElement e : plans()) {
            JsonObject p = e.getAsJsonObject();
            String name = Store.text(p, "name");
            rows.append("<tr><td>").append(esc(Store.text(p, "display_name"))).append("</td><td>")
                    .append(esc(Store.text(p, "fee"))).append(" / month</td><td>")
                    .append(name.equals(a.planName()) ? "Current plan" : "<button onclick=\"app('makeSubscription','" + esc(name) + "')\">Choose</button>")
                    .append("</td></tr>");
        }
        String body = "<h1>Plans</h1><p>Your plan: " + esc(Store.text(a.subscription.getAsJsonObject("plan"), "display_name")) + "</p>"
                + "<p><button onclick=\"app('toUpgradePlan')\">Upgrade</button></p>"
                + "<table>" + rows + "</table>"
                + "<p><input id=\"code\" placeholder=\"Referral code\"><button onclick=\"app('useReferralCode',"
                + "document.getElementById('code').value)\">Use code</button></p>"
                + "<p><a href=\"#\" onclick=\"app('openInfoUrl','" + store.baseUrl() + "/subscription/info')\">About the plans</a></p>"
                + "<script>window.boutirAndroidWebview = window.boutirAndroidWebview || {};"
                + "function app(f, v) { var b = window.boutirAndroidWebview; if (b[f]) b[f](v); }"
                + "function backToPlanTable() { window.scrollTo(0, 0); }</script>";
        return html(200, body);
    }

    /** The page the plan table's "About the plans" link opens (SubscriptionInfoActivity). */
    private Response plansInfoPage(Request req) {
        StringBuilder list = new StringBuilder("<h1>About the plans</h1><ul>");
        for (JsonElement e : plans()) {
            JsonObject p = e.getAsJsonObject();
            list.append("<li>").append(esc(Store.text(p, "display_name"))).append(": ").append(esc(Store.text(p, "fee"))).append(" / month</li>");
        }
        return html(200, list.append("</ul>").toString());
    }

    // ---- ad credit ----

    /**
     * The credit history page GET credit answers (HomeRoutes): the account's credit_changes of the
     * query's category, between start_time and end_time (ms), newest first, hits per page from
     * cursor; {changes, has_more, cursor}.
     */
    static JsonObject creditPage(Store.Account a, Request req) {
        String category = req.param("category", "all");
        long start = Store.number(req.param("start_time"), Long.MIN_VALUE);
        long end = Store.number(req.param("end_time"), Long.MAX_VALUE);
        List<JsonObject> found = new ArrayList<>();
        JsonElement changes = a.part("credit_changes");
        if (changes != null && changes.isJsonArray()) {
            for (JsonElement e : changes.getAsJsonArray()) {
                JsonObject c = e.getAsJsonObject();
                long t = Store.number(c, "execute_time", 0);
                if (t >= start && t <= end && inCategory(c, category)) found.add(c);
            }
        }
        found.sort((x, y) -> Long.compare(Store.number(y, "execute_time", 0), Store.number(x, "execute_time", 0)));
        int from = (int) Math.max(0, Store.number(req.param("cursor"), 0));
        int hits = (int) Math.max(1, Store.number(req.param("hits"), 20));
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(found.size(), from + hits); i++) page.add(found.get(i));
        boolean more = from + hits < found.size();
        JsonObject out = new JsonObject();
        out.add("changes", page);
        out.addProperty("has_more", more);
        out.addProperty("cursor", more ? String.valueOf(from + hits) : "");
        return out;
    }

    private static boolean inCategory(JsonObject change, String category) {
        if (change.has("category")) return category.equals("all") || Store.text(change, "category").equals(category);
        switch (category) {
            case "all": return true;
            case "reserved": return Store.text(change, "is_reserved_amount").equals("true");
            case "top_up": return List.of("StripeTopUpChange", "AdminChange").contains(Store.text(change, "type"));
            case "facebook_ad": return Store.text(change, "type").equals("FacebookAdModelChange");
            case "google_ad": return Store.text(change, "type").equals("GoogleAdModelChange");
            case "delivery": return Store.text(change, "type").equals("ShipanyDeliveryOrderChange");
            default: return false;
        }
    }

    /** {"spend": n}: what the credit history spent (negative, not merely reserved) between start_time and end_time. */
    private Response creditSpend(Request req) {
        Store.Account a = store.requireAccount(req);
        long start = Store.number(req.param("start_time"), Long.MIN_VALUE);
        long end = Store.number(req.param("end_time"), Long.MAX_VALUE);
        double spend = 0;
        JsonElement changes = a.part("credit_changes");
        if (changes != null && changes.isJsonArray()) {
            for (JsonElement e : changes.getAsJsonArray()) {
                JsonObject c = e.getAsJsonObject();
                long t = Store.number(c, "execute_time", 0);
                boolean reserved = Store.text(c, "is_reserved_amount").equals("true") && !Store.text(c, "is_spent").equals("true");
                double amount = c.has("amount") ? c.get("amount").getAsDouble() : 0;
                if (t >= start && t <= end && amount < 0 && !reserved) spend -= amount;
            }
        }
        return Response.ok().put("spend", spend);
    }

    /** {"categories": [{category, display_name, exportable}]}. */
    private Response creditCategories(Request req) {
        store.requireAccount(req);
        JsonArray out = new JsonArray();
        for (String[] c : CREDIT_CATEGORIES) {
            JsonObject o = new JsonObject();
            o.addProperty("category", c[0]);
            o.addProperty("display_name", c[1]);
            o.addProperty("exportable", Boolean.parseBoolean(c[2]));
            out.add(o);
        }
        return Response.ok().put("categories", out).put("has_more", false);
    }

    /** JSON category, start_time, end_time: the history is "e-mailed" to the account; answers {"email"}. */
    private Response creditExport(Request req) {
        Store.Account a = store.requireAccount(req);
        String category = req.param("category", "all");
        boolean known = false;
        for (String[] c : CREDIT_CATEGORIES) known |= c[0].equals(category) && c[2].equals("true");
        if (!known) throw ApiError.badRequest("This category can't be exported");
        JsonObject export = new JsonObject();
        export.addProperty("category", category);
        if (req.param("start_time") != null) export.addProperty("start_time", Store.number(req.param("start_time"), 0));
        export.addProperty("rows", creditPage(a, req).getAsJsonArray("changes").size());
        export.addProperty("email", a.email);
        a.partArray("credit_exports").add(export);
        store.log("[stub-backend] credit history (" + category + ") e-mailed to " + a.email);
        return Response.ok().put("email", a.email);
    }

    /** JSON payment_method + amount: a payment intent for the card service; {"intent": {client_secret, amount, key}}. */
    private Response topUpIntent(Request req) {
        Store.Account a = store.requireAccount(req);
        if (!"stripe".equals(req.param("payment_method"))) throw ApiError.badRequest("Unsupported payment method");
        long amount = Store.number(req.param("amount"), 0);
        if (amount <= 0) throw ApiError.badRequest("Please enter the amount to top up");
        JsonObject intent = new JsonObject();
        String key = store.newId("topup");
        intent.addProperty("key", key);
        intent.addProperty("client_secret", "pi_" + key + "_secret_" + store.randomHex(8));
        intent.addProperty("amount", amount);
        intent.addProperty("state", "pending");
        a.partArray("credit_top_up_intents").add(intent);
        return Response.ok().put("intent", intent);
    }

    /** JSON state ("paid" once the card service reported the payment): a paid intent adds its amount to the credit. */
    private Response updateTopUpIntent(Request req) {
        Store.Account a = store.requireAccount(req);
        String key = req.pathParam("urlsafe");
        JsonObject intent = null;
        for (JsonElement e : a.partArray("credit_top_up_intents")) {
            if (Store.text(e.getAsJsonObject(), "key").equals(key)) intent = e.getAsJsonObject();
        }
        if (intent == null) throw ApiError.notFound("No top-up " + key);
        String state = req.param("state", "");
        if (!Store.text(intent, "state").equals("pending")) throw new ApiError(400, "This top-up is already " + Store.text(intent, "state"), "intent_closed");
        if (state.equals("paid")) {
            double amount = intent.get("amount").getAsDouble();
            JsonObject credit = a.partObject("credit");
            for (String k : new String[]{"amount", "usable_amount"}) {
                credit.addProperty(k, (credit.has(k) ? credit.get(k).getAsDouble() : 0) + amount);
            }
            if (!credit.has("reserved_amount")) credit.addProperty("reserved_amount", 0.0);
            JsonObject change = new JsonObject();
            change.addProperty("key", key);
            change.addProperty("amount", amount);
            change.addProperty("executed", true);
            change.addProperty("description", "Top-up");
            change.addProperty("description2", "Credit card");
            change.addProperty("execute_time", System.currentTimeMillis());
            change.addProperty("type", "StripeTopUpChange");
            change.addProperty("is_reserved_amount", false);
            change.addProperty("is_spent", false);
            a.partArray("credit_changes").add(change);
        }
        intent.addProperty("state", state.isEmpty() ? "pending" : state);
        return Response.ok().put("intent", intent);
    }

    // ---- regions ----

    /** {"regions": [{id, name, names}]} of ?country= (the data file's regions, else a built-in list for HK and MY). */
    private Response regions(Request req) {
        String country = req.param("country", "").toUpperCase(Locale.ROOT);
        JsonElement given = store.platform("regions");
        JsonArray out = given != null && given.isJsonObject() && given.getAsJsonObject().has(country)
                ? given.getAsJsonObject().getAsJsonArray(country) : new JsonArray();
        if (given == null) {
            for (String[] r : REGIONS) if (r[0].equals(country)) out.add(place(r[1], r[2]));
        }
        return Response.ok().put("regions", out).put("has_more", false);
    }

    /** {"localities": [{id, name, names}]} of ?region= (the data file's localities, else the built-in list). */
    private Response localities(Request req) {
        String region = req.param("region", "");
        JsonElement given = store.platform("localities");
        JsonArray out = given != null && given.isJsonObject() && given.getAsJsonObject().has(region)
                ? given.getAsJsonObject().getAsJsonArray(region) : new JsonArray();
        if (given == null) {
            for (String[] r : REGIONS) {
                if (!r[1].equals(region)) continue;
                for (int i = 3; i < r.length; i++) out.add(place(region + "-" + (i - 2), r[i]));
            }
        }
        return Response.ok().put("localities", out).put("has_more", false);
    }

    /** country, region id, region name, its localities. */
    private static final String[][] REGIONS = {
            {"HK", "hk-island", "Hong Kong Island", "Central and Western", "Wan Chai", "Eastern", "Southern"},
            {"HK", "hk-kowloon", "Kowloon", "Yau Tsim Mong", "Sham Shui Po", "Kowloon City", "Wong Tai Sin", "Kwun Tong"},
            {"HK", "hk-nt", "New Territories", "Sha Tin", "Tsuen Wan", "Tuen Mun", "Yuen Long", "Tai Po", "Sai Kung", "Islands"},
            {"MY", "my-kl", "Kuala Lumpur", "Bukit Bintang", "Cheras", "Kepong"},
            {"MY", "my-selangor", "Selangor", "Petaling Jaya", "Shah Alam", "Subang Jaya"},
            {"MY", "my-penang", "Penang", "George Town", "Butterworth"},
    };

    private static JsonObject place(String id, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.add("names", new JsonObject());
        return o;
    }

    // ---- helpers ----

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static Response html(int status, String body) {
        String page = "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Plans</title></head><body>"
                + body + "</body></html>";
        return Response.raw(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
