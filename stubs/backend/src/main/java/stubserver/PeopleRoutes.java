package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Customers, pending carts and membership tiers of customers (JOBS.md row 13): the customer list
 * with its filters, search, a customer's details and purchase history, pending carts, moving
 * customers to another tier, and the conversion web page. Customers and carts are made by buyers,
 * so they come from the data file ("people", "carts"); a customer's tier changed by the app is kept
 * in that customer. Tiers are the store's levels (get_store_details'
 * store_customization.customer_tiers.levels). Callers: RxServiceFactoryForPeople.kt,
 * DataRepositoryForPeople.kt, DataRepository.getMemberById, RxServiceFactoryForAccount.getPendingCarts,
 * DataRepositoryForPromotion.getMemberWithFilter (same "people" route), PeopleHomeConversionActivity.
 * Times are milliseconds since 1970, as the app reads them.
 */
final class PeopleRoutes implements Routes {
    private static final long DAY = 24L * 3600 * 1000;

    private Store store;

    @Override
    public void register(Router r, Store store) {
        this.store = store;
        r.get("people", this::members);
        r.get("people/search", this::search);
        r.get("people/filter_criteria", this::filterCriteria);
        r.get("people/{id}", this::member);
        r.get("shopping_carts", this::carts);
        r.put("customer_tiers/levels/{tierId}", this::changeTier);
        r.get("webviews/customer/{page}", this::conversionPage);
    }

    // ---- customers ----

    /** The customer as a list row: with the newest cart that holds items, as "shopping_cart". */
    private JsonObject row(Store.Account a, JsonObject person) {
        JsonObject o = person.deepCopy();
        JsonObject cart = null;
        for (JsonObject c : carts(a, Store.text(person, "id"))) {
            if (cart == null || Store.number(c, "mtime", 0) > Store.number(cart, "mtime", 0)) cart = c;
        }
        if (cart != null && !o.has("shopping_cart")) {
            JsonObject copy = cart.deepCopy();
            copy.remove("customer");
            o.add("shopping_cart", copy);
        }
        return o;
    }

    /** The account's carts that hold items; only the customer's when customerId is not null. */
    private List<JsonObject> carts(Store.Account a, String customerId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : store.buyerData("carts", a)) {
            if (!c.has("items") || !c.get("items").isJsonArray() || c.getAsJsonArray("items").size() == 0) continue;
            JsonObject customer = c.has("customer") && c.get("customer").isJsonObject() ? c.getAsJsonObject("customer") : null;
            if (customerId != null && !customerId.equals(Store.text(customer, "id"))) continue;
            out.add(c);
        }
        out.sort(Comparator.comparingLong((JsonObject c) -> Store.number(c, "mtime", 0)).reversed());
        return out;
    }

    /**
     * GET people (and people/): filter (ALL, NEW_MEMBER_7DAYS, PENDING_CART_7DAYS, UNSUBSCRIBED,
     * CAMPAIGN, ...), minimum_net_spending, tier_level_id, cursor, hits, and campagin_id (so spelt
     * by DataRepositoryForPromotion.getMemberWithFilter): the campaign's chosen members (its
     * "member_ids", kept by PromotionRoutes) come marked is_selected and isReadOnly, and
     * filter=CAMPAIGN lists only them. Newest members first; the summary counts every member the
     * filters let through.
     */
    private Response members(Request req) {
        Store.Account a = store.requireAccount(req);
        String filter = req.param("filter", "ALL");
        double minimum = Store.decimal(req.param("minimum_net_spending"));
        String tierId = req.param("tier_level_id", "");
        String campaignId = req.param("campagin_id", "");
        List<String> chosen = campaignId.isEmpty() ? List.of() : campaignMembers(a, campaignId);
        long now = System.currentTimeMillis();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : people(a)) {
            JsonObject row = row(a, p);
            if (chosen.contains(Store.text(p, "id"))) {
                row.addProperty("is_selected", true);
                row.addProperty("isReadOnly", true);
            }
            switch (filter) {
                case "CAMPAIGN":
                    if (!chosen.contains(Store.text(p, "id"))) continue;
                    break;
                case "NEW_MEMBER_7DAYS":
                    if (now - Store.number(p, "member_since", 0) > 7 * DAY) continue;
                    break;
                case "PENDING_CART_7DAYS":
                    if (!row.has("shopping_cart") || now - Store.number(row.getAsJsonObject("shopping_cart"), "mtime", 0) > 7 * DAY) continue;
                    break;
                case "UNSUBSCRIBED":
                    if (!p.has("has_subscribed_channel") || p.get("has_subscribed_channel").getAsBoolean()) continue;
                    break;
                default:
                    break;
            }
            if (minimum > 0 && Store.decimal(Store.text(p, "net_spending")) < minimum) continue;
            if (!tierId.isEmpty()) {
                JsonObject tier = p.has("tier") && p.get("tier").isJsonObject() ? p.getAsJsonObject("tier") : null;
                if (!tierId.equals(Store.text(tier, "id"))) continue;
            }
            found.add(row);
        }
        JsonObject summary = new JsonObject();
        summary.addProperty("filtered_total_members", found.size());
        return Response.page("members", found, req, 20).put("summary", summary);
    }

    /** The ids of the members a campaign (the account's part "campaigns") was made for. */
    private static List<String> campaignMembers(Store.Account a, String campaignId) {
        for (JsonElement e : a.partArray("campaigns")) {
            JsonObject c = e.getAsJsonObject();
            if (!campaignId.equals(Store.text(c, "id"))) continue;
            List<String> ids = new ArrayList<>();
            if (c.has("member_ids") && c.get("member_ids").isJsonArray()) {
                for (JsonElement id : c.getAsJsonArray("member_ids")) ids.add(id.getAsString());
            }
            return ids;
        }
        throw ApiError.notFound("Campaign not found");
    }

    private List<JsonObject> people(Store.Account a) {
        List<JsonObject> list = new ArrayList<>(store.buyerData("people", a));
        list.sort(Comparator.comparingLong((JsonObject p) -> Store.number(p, "member_since", 0)).reversed());
        return list;
    }

    private JsonObject person(Store.Account a, String id) {
        for (JsonObject p : store.buyerData("people", a)) {
            if (Store.text(p, "id").equals(id)) return p;
        }
        throw ApiError.notFound("Customer not found");
    }

    /** GET people/search: query matched against the name, e-mail and phones. */
    private Response search(Request req) {
        Store.Account a = store.requireAccount(req);
        String q = req.param("query", "").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        if (!q.isEmpty()) {
            for (JsonObject p : people(a)) {
                StringBuilder sb = new StringBuilder(Store.text(p, "name")).append(' ').append(Store.text(p, "email"));
                if (p.has("phones") && p.get("phones").isJsonArray()) {
                    for (JsonElement e : p.getAsJsonArray("phones")) sb.append(' ').append(Store.text(e.getAsJsonObject(), "phone"));
                }
                if (sb.toString().toLowerCase(Locale.ROOT).contains(q)) found.add(row(a, p));
            }
        }
        return Response.page("members", found, req, 20);
    }

    /**
     * GET people/{id}?purchase_history=0|1: {"customer", "order_summary"}. The summary is worked
     * out from the customer's orders (customerId) and carts; the orders themselves (newest first)
     * are listed only when purchase_history is 1.
     */
    private Response member(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject p = person(a, req.pathParam("id"));
        boolean history = "1".equals(req.param("purchase_history"));
        JsonObject summary = new JsonObject();
        JsonArray orders = new JsonArray();
        double total = 0, shipping = 0;
        long lastPurchase = 0;
        List<JsonObject> all = new ArrayList<>(store.buyerData("orders", a));
        all.sort(Comparator.comparingLong((JsonObject o) -> Store.number(o, "time", 0)).reversed());
        for (JsonObject o : all) {
            if (!Store.text(o, "customerId").equals(Store.text(p, "id"))) continue;
            double orderTotal = Store.decimal(Store.text(o, "total"));
            JsonObject option = o.has("item_shipping_option") && o.get("item_shipping_option").isJsonObject()
                    ? o.getAsJsonObject("item_shipping_option") : null;
            double fee = Store.decimal(Store.text(option, "option_price"));
            total += orderTotal;
            shipping += fee;
            long time = Store.number(o, "time", 0);
            lastPurchase = Math.max(lastPurchase, time);
            orders.add(purchase(o, time));
        }
        summary.addProperty("total_orders", orders.size());
        summary.addProperty("total_spending_float", total);
        summary.addProperty("net_spending_float", total - shipping);
        summary.addProperty("total_shipping_cost_float", shipping);
        if (lastPurchase > 0) summary.addProperty("last_purchase", lastPurchase);
        if (p.has("last_visit_date")) summary.add("last_visit", p.get("last_visit_date"));
        JsonArray pending = new JsonArray();
        for (JsonObject c : carts(a, Store.text(p, "id"))) pending.add(c);
        summary.add("pending_carts", pending);
        if (history) summary.add("orders", orders);
        return Response.ok().put("customer", row(a, p)).put("order_summary", summary);
    }

    /** An order as one purchase of the history, in the shape of a cart (SSMCart). */
    private static JsonObject purchase(JsonObject order, long time) {
        JsonObject cart = new JsonObject();
        cart.addProperty("cart_id", Store.text(order, "id"));
        cart.addProperty("time", time);
        cart.addProperty("mtime", time);
        JsonArray items = new JsonArray();
        if (order.has("items") && order.get("items").isJsonArray()) {
            for (JsonElement e : order.getAsJsonArray("items")) {
                JsonObject item = e.getAsJsonObject();
                JsonObject data = new JsonObject();
                data.addProperty("item_title", Store.text(item, "item_title"));
                data.add("serving_urls", item.has("item_photos") ? item.get("item_photos") : new JsonArray());
                JsonObject row = new JsonObject();
                row.add("item", data);
                row.addProperty("item_title", Store.text(item, "item_title"));
                row.addProperty("quantity", Store.number(item, "numSold", 0));
                items.add(row);
            }
        }
        cart.add("items", items);
        return cart;
    }

    /**
     * GET people/filter_criteria: CommonFilterModel, {"tier": the store's levels with their member
     * counts, "status": the member filters}.
     */
    private Response filterCriteria(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonArray tiers = new JsonArray();
        for (JsonObject level : levels(a)) {
            JsonObject t = level.deepCopy();
            int count = 0;
            for (JsonObject p : store.buyerData("people", a)) {
                JsonObject tier = p.has("tier") && p.get("tier").isJsonObject() ? p.getAsJsonObject("tier") : null;
                if (Store.text(level, "id").equals(Store.text(tier, "id"))) count++;
            }
            t.addProperty("count", count);
            tiers.add(t);
        }
        JsonArray status = new JsonArray();
        String[][] filters = {{"ALL", "All members"}, {"NEW_MEMBER_7DAYS", "New members in last 7 days"},
                {"PENDING_CART_7DAYS", "Pending carts in last 7 days"}, {"UNSUBSCRIBED", "Unsubscribed members"}};
        for (String[] f : filters) {
            JsonObject s = new JsonObject();
            s.addProperty("type", f[0]);
            s.addProperty("display_name", f[1]);
            status.add(s);
        }
        return Response.ok().put("tier", tiers).put("status", status);
    }

    /** The store's tier levels: store details store_customization.customer_tiers.levels. */
    private static List<JsonObject> levels(Store.Account a) {
        List<JsonObject> out = new ArrayList<>();
        JsonElement sc = a.details.get("store_customization");
        if (sc == null || !sc.isJsonObject()) return out;
        JsonElement tiers = sc.getAsJsonObject().get("customer_tiers");
        if (tiers == null || !tiers.isJsonObject()) return out;
        JsonElement levels = tiers.getAsJsonObject().get("levels");
        if (levels == null || !levels.isJsonArray()) return out;
        for (JsonElement e : levels.getAsJsonArray()) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        return out;
    }

    /** PUT customer_tiers/levels/{tierId} (JSON): member_ids; those customers move to that level. */
    private Response changeTier(Request req) {
        Store.Account a = store.requireAccount(req);
        String tierId = req.pathParam("tierId");
        JsonObject level = null;
        for (JsonObject l : levels(a)) if (tierId.equals(Store.text(l, "id"))) level = l;
        if (level == null) throw ApiError.notFound("Tier not found");
        JsonElement ids = req.jsonObject().get("member_ids");
        if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().size() == 0) {
            throw ApiError.badRequest("No members selected");
        }
        List<JsonObject> members = new ArrayList<>();
        for (JsonElement id : ids.getAsJsonArray()) members.add(person(a, id.getAsString()));
        for (JsonObject p : members) p.add("tier", level.deepCopy());
        return Response.ok().put("message", "");
    }

    // ---- pending carts ----

    /** GET shopping_carts: cart_has_items=1, cart_type, cursor, hits; newest first. */
    private Response carts(Request req) {
        Store.Account a = store.requireAccount(req);
        return Response.page("carts", carts(a, null), req, 20);
    }

    // ---- the conversion page ----

    /**
     * GET {web}/webviews/customer/{page}?btuser_access_token=&lang=: the import / convert page that
     * PeopleHomeConversionActivity shows; its "Done" link goes to .../exit, which closes the screen.
     */
    private Response conversionPage(Request req) {
        Store.Account a = store.accountForToken(req.param("btuser_access_token"));
        if (a == null) return Response.raw(401, "text/html; charset=utf-8",
                "<html><body><p>Please log in again.</p></body></html>".getBytes(StandardCharsets.UTF_8));
        String page = req.pathParam("page");
        String title = Set.of("import", "convert").contains(page)
                ? (page.equals("import") ? "Import customers" : "Convert visitors to members") : "Customers";
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1><p>" + store.buyerData("people", a).size()
                + " members</p><p><a href=\"/webviews/customer/exit\">Done</a></p></body></html>";
        return Response.raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers ----

}
