/*
 * Serves coupon and campaign requests from JSON records held in the account's "coupons" and
 * "campaigns" arrays. Every handler first resolves the account from the request through the Store
 * saved by register. Coupon edits are filled into a deep copy and checked against the discount
 * rules and the quota before being merged into the stored object. Replies are built from deep
 * copies with derived fields added: expired coupons shown as inactive, the ids of orders that used
 * the code, and for campaigns a state_type computed from the current clock and the terminated
 * flag, plus order and customer totals from the data file's orders.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Promo codes and campaigns (JOBS.md rows 15, 16 and 27): the coupon list with the plan's quota,
 * creating, editing and duplicating coupons, the orders that used a coupon, the payment methods a
 * coupon can require, and discount / free-shipping / free-gift / product-discount campaigns with
 * their e-mail template and sample. Coupons and campaigns are kept in the account's parts
 * "coupons" and "campaigns"; which orders used a coupon (the order's "promocode") or came from a
 * campaign (the order's "campaign_id") comes from the data file's orders.
 * Callers: RxServiceFactoryForStore.kt (getCoupons, addCoupon, editCoupon, duplicateCoupon,
 * getPaymentOptions), RxServiceFactoryForStoreKt.getCouponOrders, DataRepositoryForPromotion.kt.
 *
 * Coupons are answered in the app's Coupon shape: times are milliseconds as text. The app sends
 * validTimeFrom / validTimeTo in seconds (validTimeTo already moved back to the start of its last
 * day), and both are kept as the milliseconds it reads back. The quota (how many active coupons
 * the plan allows) is the account part "coupon_quota" when the data file gives one, else 1 on the
 * free plan and 50 on a paid one. Campaign times are milliseconds; the new-campaign form (POST
 * campaigns/new_campaigns) sends seconds.
 */
final class PromotionRoutes implements Routes {
    private static final int FREE_QUOTA = 1;
    private static final int PAID_QUOTA = 50;
    /** The payment methods a coupon can be limited to; value is the app's RequiredCondition value. */
    private static final Object[][] PAYMENT_METHODS = {
            {"All payment methods", 0}, {"Cash or bank transfer", 1}, {"PayPal", 2}, {"PayMe", 7},
            {"FPS", 11}, {"Octopus", 18}, {"Atome", 19}};

    private Store store;

    @Override
    public void register(Router r, Store store) {
        this.store = store;
        r.get("get_coupons", this::coupons);
        r.get("add_coupon", this::addCoupon);
        r.get("edit_coupon", this::editCoupon);
        r.get("duplicate_coupon", this::duplicateCoupon);
        r.get("get_coupon_orders", this::couponOrders);
        r.get("promotion/promo_code/payment_methods", this::paymentMethods);

        r.get("campaigns", this::campaigns);
        r.post("campaigns", this::createCampaign);
        r.post("campaigns/email_sample", this::emailSample);
        r.post("campaigns/email_template", this::emailTemplate);
        r.get("campaigns/{campaignId}", this::campaign);
        r.post("campaigns/{campaignId}", this::createOrUpdateCampaign);
        r.put("campaigns/{campaignId}", this::modifyCampaign);
        r.delete("campaigns/{campaignId}", this::deleteCampaign);
    }

    // ---- coupons ----

    private static int quota(Store.Account a) {
        JsonElement q = a.part("coupon_quota");
        if (q != null && q.isJsonPrimitive()) return q.getAsInt();
        return a.isPaid() ? PAID_QUOTA : FREE_QUOTA;
    }

    private static JsonObject findCoupon(Store.Account a, String code) {
        for (JsonElement e : a.partArray("coupons")) {
            JsonObject c = e.getAsJsonObject();
            if (Store.text(c, "code").equalsIgnoreCase(code)) return c;
        }
        return null;
    }

    private static boolean expired(JsonObject c, long now) {
        String to = Store.text(c, "validTimeTo");
        return !to.isEmpty() && Store.number(to, 0) + 86_399_000L < now;
    }

    /** Active coupons that still count against the quota (active and not past their last day). */
    private static int activeCount(Store.Account a, String exceptCode) {
        long now = System.currentTimeMillis();
        int n = 0;
        for (JsonElement e : a.partArray("coupons")) {
            JsonObject c = e.getAsJsonObject();
            if (exceptCode != null && Store.text(c, "code").equalsIgnoreCase(exceptCode)) continue;
            if (c.get("isActive").getAsBoolean() && !expired(c, now)) n++;
        }
        return n;
    }

    /** The coupon as the app reads it: inactive once expired, with the orders that used it. */
    private JsonObject answer(Store.Account a, JsonObject c) {
        JsonObject o = c.deepCopy();
        if (expired(c, System.currentTimeMillis())) o.addProperty("isActive", false);
        JsonArray tx = new JsonArray();
        for (JsonObject order : couponOrderList(a, Store.text(c, "code"))) tx.add(Store.text(order, "id"));
        o.add("txIds", tx);
        return o;
    }

    /** GET get_coupons: {"quota", "coupons", "cursor", "has_more"}; newest first. */
    private Response coupons(Request req) {
        Store.Account a = store.requireAccount(req);
        int hits = (int) Store.number(req.param("hits", "1000"), 0);
        JsonArray out = new JsonArray();
        JsonArray all = a.partArray("coupons");
        for (int i = all.size() - 1; i >= 0 && out.size() < Math.max(hits, 1); i--) {
            out.add(answer(a, all.get(i).getAsJsonObject()));
        }
        return Response.ok().put("quota", quota(a)).put("coupons", out).put("cursor", "").put("has_more", false);
    }

    /** Fills a coupon from add_coupon / edit_coupon's parameters (only those the app sent). */
    private static void fill(JsonObject c, Request req) {
        for (String flag : new String[]{"isOneOff", "isAbsolute", "isActive"}) {
            String v = req.param(flag);
            if (v != null) c.addProperty(flag, "1".equals(v) || "true".equalsIgnoreCase(v));
        }
        String from = req.param("validTimeFrom");
        if (from != null) c.addProperty("validTimeFrom", String.valueOf(Store.number(from, 0) * 1000));
        String to = req.param("validTimeTo");
        if (to != null) c.addProperty("validTimeTo", String.valueOf(Store.number(to, 0) * 1000));
        String min = req.param("minAmount");
        if (min != null) c.addProperty("minAmount", Store.decimal(min));
        String discount = req.param("discountAmount");
        if (discount != null) c.addProperty("discountAmount", discount);
        String payment = req.param("paymentOption");
        if (payment != null) {
            int value = (int) Store.number(payment, 0);
            c.addProperty("paymentOption", value);
            c.add("paymentOptionDict", paymentMethod(value));
        }
        String items = req.param("itemIds");
        if (items != null) {
            JsonArray ids = new JsonArray();
            for (String id : items.split(",")) if (!id.isBlank()) ids.add(id.trim());
            c.add("itemIds", ids);
        }
    }

    private static JsonObject paymentMethod(int value) {
        for (Object[] m : PAYMENT_METHODS) {
            if ((int) m[1] == value) {
                JsonObject o = new JsonObject();
                o.addProperty("name", (String) m[0]);
                o.addProperty("value", value);
                return o;
            }
        }
        throw ApiError.badRequest("Unknown payment method " + value);
    }

    private static void checkDiscount(JsonObject c) {
        double amount = Store.decimal(Store.text(c, "discountAmount"));
        if (amount <= 0) throw ApiError.badRequest("Please enter the discount");
        if (!c.get("isAbsolute").getAsBoolean() && amount >= 100) throw ApiError.badRequest("The discount must be below 100%");
        if (Store.number(c, "validTimeTo", 0) < Store.number(c, "validTimeFrom", 0)) {
            throw ApiError.badRequest("The end date is before the start date");
        }
    }

    /** GET add_coupon: a new coupon; the code must be new, and an active one must fit the quota. */
    private Response addCoupon(Request req) {
        Store.Account a = store.requireAccount(req);
        String code = req.param("coupon_code", "").trim();
        if (code.isEmpty() || !code.matches("[A-Za-z0-9]+")) throw ApiError.badRequest("Please enter a promo code of letters and digits");
        if (findCoupon(a, code) != null) throw new ApiError(409, "The promo code " + code + " already exists", "duplicate_code");
        JsonObject c = new JsonObject();
        c.addProperty("code", code);
        c.addProperty("isOneOff", false);
        c.addProperty("isAbsolute", false);
        c.addProperty("isActive", false);
        c.addProperty("validTimeFrom", "");
        c.addProperty("validTimeTo", "");
        c.addProperty("minAmount", 0.0);
        c.addProperty("paymentOption", 0);
        c.add("paymentOptionDict", paymentMethod(0));
        c.add("itemIds", new JsonArray());
        fill(c, req);
        checkDiscount(c);
        if (c.get("isActive").getAsBoolean() && activeCount(a, null) >= quota(a)) throw quotaError();
        a.partArray("coupons").add(c);
        return Response.ok().put("coupon", answer(a, c));
    }

    private static ApiError quotaError() {
        return new ApiError(403, "Your plan's promo code quota is used up. Upgrade your plan for more.", "quota_exceeded");
    }

    /** GET edit_coupon: changes the coupon named by coupon_code. */
    private Response editCoupon(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject c = findCoupon(a, req.param("coupon_code", ""));
        if (c == null) throw ApiError.notFound("Promo code not found");
        JsonObject changed = c.deepCopy();
        fill(changed, req);
        checkDiscount(changed);
        if (changed.get("isActive").getAsBoolean() && !c.get("isActive").getAsBoolean()
                && activeCount(a, Store.text(c, "code")) >= quota(a)) {
            throw quotaError();
        }
        changed.entrySet().forEach(e -> c.add(e.getKey(), e.getValue()));
        return Response.ok().put("coupon", answer(a, c));
    }

    /** GET duplicate_coupon: num copies of the coupon, each with a new code (the code plus a number). */
    private Response duplicateCoupon(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject c = findCoupon(a, req.param("coupon_code", ""));
        if (c == null) throw ApiError.notFound("Promo code not found");
        int num = (int) Store.number(req.param("num", "0"), 0);
        if (num <= 0) throw ApiError.badRequest("Please enter how many copies to make");
        if (c.get("isActive").getAsBoolean() && activeCount(a, null) + num > quota(a)) throw quotaError();
        JsonArray made = new JsonArray();
        int suffix = 1;
        for (int i = 0; i < num; i++) {
            String code;
            do {
                code = Store.text(c, "code") + (suffix++);
            } while (findCoupon(a, code) != null);
            JsonObject copy = c.deepCopy();
            copy.addProperty("code", code);
            a.partArray("coupons").add(copy);
            made.add(answer(a, copy));
        }
        return Response.ok().put("coupons", made);
    }

    private List<JsonObject> couponOrderList(Store.Account a, String code) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : store.buyerData("orders", a)) {
            if (!code.isEmpty() && Store.text(o, "promocode").equalsIgnoreCase(code)) out.add(o);
        }
        out.sort(Comparator.comparingLong((JsonObject o) -> Store.number(o, "time", 0)).reversed());
        return out;
    }

    /** GET get_coupon_orders: the orders that used coupon_code, as CouponOrder (hit, offset). */
    private Response couponOrders(Request req) {
        Store.Account a = store.requireAccount(req);
        List<JsonObject> all = couponOrderList(a, req.param("coupon_code", ""));
        int offset = (int) Store.number(req.param("offset", "0"), 0);
        int hits = (int) Store.number(req.param("hit", "100"), 0);
        JsonArray out = new JsonArray();
        for (int i = Math.max(offset, 0); i < all.size() && out.size() < hits; i++) {
            JsonObject o = all.get(i);
            JsonObject row = new JsonObject();
            for (String k : new String[]{"id", "currency", "status", "time", "total"}) row.addProperty(k, Store.text(o, k));
            if (o.has("receipient") && o.get("receipient").isJsonObject()) {
                JsonObject r = o.getAsJsonObject("receipient");
                JsonObject to = new JsonObject();
                for (String k : new String[]{"email", "first_name", "last_name"}) to.addProperty(k, Store.text(r, k));
                row.add("receipient", to);
            }
            out.add(row);
        }
        return Response.ok().put("results", out).put("orders", out).put("has_more", offset + out.size() < all.size());
    }

    /** GET promotion/promo_code/payment_methods: {"payment_methods": [{name, value}]}. */
    private Response paymentMethods(Request req) {
        store.requireAccount(req);
        JsonArray out = new JsonArray();
        for (Object[] m : PAYMENT_METHODS) out.add(paymentMethod((int) m[1]));
        return Response.ok().put("payment_methods", out);
    }

    // ---- campaigns ----

    private static JsonObject findCampaign(Store.Account a, String id) {
        for (JsonElement e : a.partArray("campaigns")) {
            JsonObject c = e.getAsJsonObject();
            if (Store.text(c, "id").equals(id)) return c;
        }
        throw ApiError.notFound("Campaign not found");
    }

    private static String state(JsonObject c, long now) {
        if (c.has("terminated") && c.get("terminated").getAsBoolean()) return "finished";
        if (now < Store.number(c, "start_datetime", 0)) return "scheduled";
        if (now > Store.number(c, "end_datetime", 0)) return "finished";
        return "ongoing";
    }

    /** The campaign as CampaignModel: its state now, and the orders that came from it. */
    private JsonObject answerCampaign(Store.Account a, JsonObject c) {
        JsonObject o = c.deepCopy();
        o.remove("terminated");
        o.addProperty("state_type", state(c, System.currentTimeMillis()));
        double total = 0;
        int orders = 0;
        List<String> customers = new ArrayList<>();
        for (JsonObject order : store.buyerData("orders", a)) {
            if (!Store.text(order, "campaign_id").equals(Store.text(c, "id"))) continue;
            orders++;
            total += Store.decimal(Store.text(order, "total"));
            String customer = Store.text(order, "customerId");
            if (!customer.isEmpty() && !customers.contains(customer)) customers.add(customer);
        }
        o.addProperty("num_orders", orders);
        o.addProperty("total_order_amount", total);
        o.addProperty("num_customers", customers.size());
        return o;
    }

    /** GET campaigns/: filter (ongoing, scheduled, finished), cursor (an offset), hits. */
    private Response campaigns(Request req) {
        Store.Account a = store.requireAccount(req);
        String filter = req.param("filter", "ongoing");
        long now = System.currentTimeMillis();
        List<JsonObject> found = new ArrayList<>();
        JsonArray all = a.partArray("campaigns");
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject c = all.get(i).getAsJsonObject();
            if (state(c, now).equals(filter)) found.add(answerCampaign(a, c));
        }
        return Response.page("campaigns", found, req, 20);
    }

    private String currency(Store.Account a) {
        String c = a.detail("currency");
        return c.isEmpty() ? "HKD" : c;
    }

    private static String typeDesc(String type) {
        switch (type) {
            case "FirstTimeDiscountCampaign": return "First purchase discount";
            case "SelectedMemberDiscountCampaign": return "Order discount";
            case "FreeShippingCampaign": return "Free shipping";
            case "FreeGiftCampaign": return "Free gift";
            case "ProductDiscountCampaign": return "Product discount";
            default: return "Message to members";
        }
    }

    private static String percent(double fraction) {
        double p = Math.round(fraction * 10000) / 100.0;
        return (p == Math.rint(p) ? String.valueOf((long) p) : String.valueOf(p)) + "% off";
    }

    private static String money(String currency, double v) {
        return currency + " " + String.format(Locale.ROOT, "%.2f", v);
    }

    /** A new campaign from POST campaigns/ (the app's mergeCreateCampaign body; times in ms). */
    private Response createCampaign(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject body = req.jsonObject();
        JsonObject c = newCampaign(a, Store.text(body, "name"), Store.text(body, "type"),
                Store.number(body, "start_datetime", 0), Store.number(body, "end_datetime", 0));
        String type = Store.text(c, "type");
        double discount = Store.decimal(Store.text(body, "discount_amount"));
        double min = Store.decimal(Store.text(body, "min_spend_amount"));
        boolean hasMin = body.has("has_min_spend_amount") && body.get("has_min_spend_amount").getAsBoolean();
        String currency = currency(a);
        String detail;
        if ("FreeShippingCampaign".equals(type)) {
            detail = "Free shipping" + (hasMin ? " on orders over " + money(currency, min) : "");
            if (body.has("has_max_waive") && body.get("has_max_waive").getAsBoolean()) {
                detail += ", up to " + money(currency, Store.decimal(Store.text(body, "max_waive")));
            }
        } else if (body.has("tiers_with_details") && body.get("tiers_with_details").isJsonArray()
                && body.getAsJsonArray("tiers_with_details").size() > 0) {
            JsonArray tiers = new JsonArray();
            for (JsonElement e : body.getAsJsonArray("tiers_with_details")) {
                JsonObject t = e.getAsJsonObject();
                JsonObject row = new JsonObject();
                row.addProperty("display_name", tierName(a, Store.text(t, "tier_level_id")));
                row.addProperty("description", percent(Store.decimal(Store.text(t, "discount_amount")))
                        + (Store.decimal(Store.text(t, "min_spend_amount")) > 0
                        ? " on orders over " + money(currency, Store.decimal(Store.text(t, "min_spend_amount"))) : ""));
                tiers.add(row);
            }
            c.add("discounts_by_tiers", tiers);
            detail = "Discount by member tier";
        } else {
            if (discount <= 0 || discount >= 1) throw ApiError.badRequest("The discount must be between 1% and 99%");
            detail = percent(discount) + (hasMin ? " on orders over " + money(currency, min) : "");
        }
        c.addProperty("discount_amount", discount);
        c.addProperty("min_spend_amount", min);
        c.addProperty("has_min_spend_amount", hasMin);
        c.addProperty("detail_desc", detail);
        JsonArray members = body.has("member_ids") && body.get("member_ids").isJsonArray()
                ? body.getAsJsonArray("member_ids") : new JsonArray();
        c.add("member_ids", members);
        String target;
        if (members.size() > 0) target = "individual";
        else if (c.has("discounts_by_tiers")) target = "tier";
        else if (body.has("member_only") && !body.get("member_only").getAsBoolean()) target = "customers";
        else target = "all";
        c.addProperty("target_type", target);
        c.addProperty("audience_desc", audienceDesc(target, members.size()));
        emailFields(c, body);
        a.partArray("campaigns").add(c);
        return Response.ok().put("campaign", answerCampaign(a, c));
    }

    private JsonObject newCampaign(Store.Account a, String name, String type, long start, long end) {
        if (name.isBlank()) throw ApiError.badRequest("Please enter the campaign name");
        if (end <= start) throw ApiError.badRequest("The end date must be after the start date");
        JsonObject c = new JsonObject();
        c.addProperty("id", store.newId("cmp"));
        c.addProperty("name", name);
        c.addProperty("type", type.isEmpty() ? "normal" : type);
        c.addProperty("type_desc", typeDesc(type));
        c.addProperty("start_datetime", start);
        c.addProperty("end_datetime", end);
        c.addProperty("ctime", System.currentTimeMillis());
        c.addProperty("num_visits", 0);
        c.addProperty("num_email_sent", 0);
        c.addProperty("num_email_opened", 0);
        c.addProperty("shortened_url", store.baseUrl() + "/c/" + Store.text(c, "id"));
        return c;
    }

    private static String audienceDesc(String target, int members) {
        switch (target) {
            case "individual": return members + (members == 1 ? " member" : " members");
            case "tier": return "Members by tier";
            case "customers": return "All customers";
            default: return "All members";
        }
    }

    private static void emailFields(JsonObject c, JsonObject body) {
        boolean email = body.has("has_email_promotion") && body.get("has_email_promotion").getAsBoolean();
        c.addProperty("has_email_promotion", email);
        if (body.has("email_subject")) c.add("email_subject", body.get("email_subject"));
        if (body.has("email_content")) c.add("email_content", body.get("email_content"));
    }

    private static String tierName(Store.Account a, String tierId) {
        JsonElement custom = a.details.get("store_customization");
        if (custom != null && custom.isJsonObject()) {
            JsonElement tiers = custom.getAsJsonObject().get("customer_tiers");
            if (tiers != null && tiers.isJsonObject() && tiers.getAsJsonObject().has("levels")) {
                for (JsonElement e : tiers.getAsJsonObject().getAsJsonArray("levels")) {
                    JsonObject level = e.getAsJsonObject();
                    if (Store.text(level, "id").equals(tierId)) {
                        String name = Store.text(level, "tier_name");
                        return name.isEmpty() ? Store.text(level, "name") : name;
                    }
                }
            }
        }
        return tierId;
    }

    /**
     * POST campaigns/{id}: "new_campaigns" makes a free-gift or product-discount campaign from the
     * app's mergeCampaignParam body (campaign_name, type, start/end in seconds, selected_audiences);
     * any other id merges the body into that campaign.
     */
    private Response createOrUpdateCampaign(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject body = req.jsonObject();
        String id = req.pathParam("campaignId");
        if (!"new_campaigns".equals(id)) return modify(a, findCampaign(a, id), body);
        JsonObject c = newCampaign(a, Store.text(body, "campaign_name"), Store.text(body, "type"),
                Store.number(body, "start_datetime", 0) * 1000, Store.number(body, "end_datetime", 0) * 1000);
        JsonArray audiences = body.has("selected_audiences") && body.get("selected_audiences").isJsonArray()
                ? body.getAsJsonArray("selected_audiences") : new JsonArray();
        if (audiences.size() == 0) throw ApiError.badRequest("Please choose who gets the offer");
        String currency = currency(a);
        JsonArray offers = new JsonArray();
        String target = "all";
        int members = 0;
        for (JsonElement e : audiences) {
            JsonObject in = e.getAsJsonObject();
            JsonObject out = new JsonObject();
            String detail;
            double discount = Store.decimal(Store.text(in, "discount_amount"));
            double cash = Store.decimal(Store.text(in, "cash_coupon"));
            int gifts = in.has("selected_gifts") && in.get("selected_gifts").isJsonArray() ? in.getAsJsonArray("selected_gifts").size() : 0;
            if (gifts > 0) detail = gifts + (gifts == 1 ? " free gift" : " free gifts");
            else if (cash > 0) detail = money(currency, cash) + " off";
            else if (discount > 0) detail = percent(discount);
            else throw ApiError.badRequest("Please choose the offer");
            double min = Store.decimal(Store.text(in, "min_spend_amount"));
            int required = in.has("required_products") && in.get("required_products").isJsonArray() ? in.getAsJsonArray("required_products").size() : 0;
            if (min > 0) detail += " on orders over " + money(currency, min);
            else if (required > 0) detail += " when buying the chosen products";
            out.addProperty("detail_desc", detail);
            for (String k : new String[]{"is_all_member", "is_all_customer", "is_selected_tier", "tier_level_id"}) {
                if (in.has(k)) out.add(k, in.get(k));
            }
            if (in.has("tier_level_id")) {
                out.addProperty("tier_level_name", tierName(a, Store.text(in, "tier_level_id")));
                target = "tier";
            } else if (in.has("is_all_customer") && in.get("is_all_customer").getAsBoolean()) {
                target = "customers";
            } else if (in.has("selected_member_ids") && in.get("selected_member_ids").isJsonArray()
                    && in.getAsJsonArray("selected_member_ids").size() > 0) {
                out.add("customer_ids", in.get("selected_member_ids"));
                members = in.getAsJsonArray("selected_member_ids").size();
                c.add("member_ids", in.get("selected_member_ids"));
                target = "individual";
            }
            offers.add(out);
        }
        c.add("audiences", offers);
        c.addProperty("detail_desc", Store.text(offers.get(0).getAsJsonObject(), "detail_desc"));
        c.addProperty("target_type", target);
        c.addProperty("audience_desc", audienceDesc(target, members));
        c.addProperty("has_email_promotion", false);
        a.partArray("campaigns").add(c);
        return Response.ok().put("campaign", answerCampaign(a, c));
    }

    /** GET campaigns/{id}: {"campaign"}. */
    private Response campaign(Request req) {
        Store.Account a = store.requireAccount(req);
        return Response.ok().put("campaign", answerCampaign(a, findCampaign(a, req.pathParam("campaignId"))));
    }

    /**
     * PUT campaigns/{id}: terminate (stops an ongoing campaign), start_datetime / end_datetime with
     * reschedule, member_ids (members added), email_subject / email_content.
     */
    private Response modifyCampaign(Request req) {
        Store.Account a = store.requireAccount(req);
        return modify(a, findCampaign(a, req.pathParam("campaignId")), req.jsonObject());
    }

    private Response modify(Store.Account a, JsonObject c, JsonObject body) {
        long now = System.currentTimeMillis();
        if (body.has("terminate") && body.get("terminate").getAsBoolean()) {
            if (!"ongoing".equals(state(c, now))) throw ApiError.badRequest("Only an ongoing campaign can be stopped");
            c.addProperty("terminated", true);
            c.addProperty("end_datetime", now);
        }
        if (body.has("start_datetime") || body.has("end_datetime")) {
            if ("finished".equals(state(c, now))) throw ApiError.badRequest("A finished campaign can't be changed");
            long start = body.has("start_datetime") ? Store.number(body, "start_datetime", 0) : Store.number(c, "start_datetime", 0);
            long end = body.has("end_datetime") ? Store.number(body, "end_datetime", 0) : Store.number(c, "end_datetime", 0);
            if (end <= start) throw ApiError.badRequest("The end date must be after the start date");
            if ("ongoing".equals(state(c, now)) && start != Store.number(c, "start_datetime", 0)) {
                throw ApiError.badRequest("An ongoing campaign's start date can't be changed");
            }
            c.addProperty("start_datetime", start);
            c.addProperty("end_datetime", end);
        }
        if (body.has("member_ids") && body.get("member_ids").isJsonArray()) {
            JsonArray members = c.has("member_ids") ? c.getAsJsonArray("member_ids") : new JsonArray();
            for (JsonElement e : body.getAsJsonArray("member_ids")) if (!members.contains(e)) members.add(e);
            c.add("member_ids", members);
            if ("individual".equals(Store.text(c, "target_type"))) c.addProperty("audience_desc", audienceDesc("individual", members.size()));
        }
        if (body.has("email_subject")) c.add("email_subject", body.get("email_subject"));
        if (body.has("email_content")) c.add("email_content", body.get("email_content"));
        if (body.has("update_email_promotion")) c.addProperty("has_email_promotion", true);
        return Response.ok().put("campaign", answerCampaign(a, c));
    }

    /** DELETE campaigns/{id}: only a scheduled campaign can be deleted (an ongoing one is stopped). */
    private Response deleteCampaign(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject c = findCampaign(a, req.pathParam("campaignId"));
        if (!"scheduled".equals(state(c, System.currentTimeMillis()))) throw ApiError.badRequest("Only a scheduled campaign can be deleted");
        a.partArray("campaigns").remove(c);
        return Response.ok();
    }

    /** POST campaigns/email_template: {"email_template"}: the e-mail text for the campaign form. */
    private Response emailTemplate(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject body = req.jsonObject();
        String shop = a.detail("store_full_name");
        double discount = Store.decimal(Store.text(body, "discount_amount"));
        String offer = discount > 0 ? percent(discount) : "a special offer";
        String text = "Dear customer,\n\n" + (shop.isEmpty() ? "We" : shop) + " would like to thank you with " + offer
                + " in our campaign \"" + Store.text(body, "name") + "\".\n\nSee you soon!";
        return Response.ok().put("email_template", text);
    }

    /** POST campaigns/email_sample: {"message"}; the sample goes to the account's own e-mail. */
    private Response emailSample(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject body = req.jsonObject();
        if (Store.text(body, "email_subject").isEmpty() || Store.text(body, "email_content").isEmpty()) {
            throw ApiError.badRequest("Please enter the e-mail subject and content");
        }
        store.log("campaign sample e-mail to " + a.email + ": " + Store.text(body, "email_subject"));
        return Response.ok().put("message", "A sample e-mail was sent to " + a.email);
    }

    // ---- helpers ----

}
