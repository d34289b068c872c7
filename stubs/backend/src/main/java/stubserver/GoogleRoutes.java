/*
 * Each route that register binds loads the caller's account and reads or changes JSON sections
 * under its "google" part, creating a missing section on first use, so every handler shares that
 * one per-account state. Onboarding needs its calls in order: onboard_status creates the sign-in
 * state, connectGoogle checks it and opens a Merchant Center task, the PUT on that task completes
 * it and copies the account into the store details, and only then can the ad account and ads be
 * made. An ad's scheduled, ongoing or finished type is never stored but is worked out from the
 * clock on each read.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Set;

/**
 * Google Ads and Merchant Center (JOBS.md row 25): onboarding (store checklist, Google sign-in,
 * Merchant Center account, Google Ads account), the Merchant Center phone check, product
 * re-import, smart-shopping ads (create, edit, list, detail, stop, delete, extend, budget text)
 * and the e-mailed exports. GET ads/google/ad_account is HomeRoutes'; this part writes what it
 * answers into the account part "ads_google" (ad_account, unreads).
 * Callers: manager/rx/RxServiceFactoryForGoogleAdKt.kt, RxServiceFactoryForFacebookAd.getBudgetDetail.
 *
 * State (account part "google"): "oauth_state" (the state the app must send back with the Google
 * server auth code), "auth_code" (the last code it sent), "merchant_center" and "ad_account"
 * (account_id, done, task_key), "tasks" (key -> OnboardTaskModel), "phone_verification"
 * ({verification_id, code, method}: the code "sent" to the store phone), "ads" (the
 * PerformanceAdModel list) and "exports". Google does the work of a task at once here, so a task is
 * done as soon as it has what it needs. The Google account's e-mail would come from exchanging the
 * auth code with Google, which is not done here, so the store's e-mail stands for it.
 *
 * Rules: the sign-in state must match and the code be non-empty; the Merchant Center settings are
 * en/zh and HK; the ad account needs the Merchant Center account; the phone check needs the
 * Merchant Center account and a store phone; an ad needs the ad account, a name, a start, a budget
 * of at least 1, products and enough usable ad credit (account part "credit".usable_amount, 402
 * otherwise), as does extending one; only a scheduled ad can be deleted, an ongoing one stopped and
 * a finished one extended. Times are milliseconds; an end of -1 means no end.
 */
final class GoogleRoutes implements Routes {
    private static final String CLIENT_ID = "stub-backend-google-client-id";
    private static final String SCOPES = "https://www.googleapis.com/auth/content,https://www.googleapis.com/auth/adwords";
    private static final Set<String> LANGUAGES = Set.of("en", "zh");
    private static final Set<String> COUNTRIES = Set.of("HK");
    private static final Set<String> PHONE_METHODS = Set.of("SMS", "PHONE_CALL");

    private Store store;

    @Override
    public void register(Router r, Store store) {
        this.store = store;
        r.get("ads/google/onboard_status", this::onboardStatus);
        r.post("ads/google/onboard/merchant_center_task", this::connectGoogle);
        r.put("ads/google/onboard/merchant_center_task/{taskKey}", this::setUpMerchantCenter);
        r.get("ads/google/onboard/merchant_center_task/{taskKey}", this::task);
        r.post("ads/google/onboard/ad_account_task", this::createAdAccount);
        r.get("ads/google/onboard/ad_account_task/{taskKey}", this::task);
        r.post("ads/google/request_verify_phone", this::requestVerifyPhone);
        r.post("ads/google/verify_phone", this::verifyPhone);
        r.post("ads/google/merchant_center/products", this::reimportProducts);
        r.get("ads/google", this::ads);
        r.get("ads/google/ad/{adKey}", this::ad);
        r.delete("ads/google/ad/{adKey}", this::deleteAd);
        r.post("ads/google/ad/{adKey}/stop", this::stopAd);
        r.get("ads/google/ad/{adKey}/products", this::adProducts);
        r.post("ads/google/ad/{adKey}/extension", this::extendAd);
        r.post("ads/google/smart_shopping", req -> saveAd(req, null));
        r.post("ads/google/smart_shopping/{adKey}", req -> saveAd(req, req.pathParam("adKey")));
        r.get("ads/google/budget", this::budget);
        r.post("ads/google/export", this::export);
        r.post("ads/google/export/item_metrics/{adKey}", this::export);
    }

    // ---- onboarding ----

    private static JsonObject google(Store.Account a) {
        return a.partObject("google");
    }

    private static JsonObject section(Store.Account a, String name) {
        JsonObject g = google(a);
        if (!g.has(name) || !g.get(name).isJsonObject()) g.add(name, new JsonObject());
        return g.getAsJsonObject(name);
    }

    private static boolean done(JsonObject o) {
        return o.has("done") && o.get("done").getAsBoolean();
    }

    private static JsonObject taskOf(Store.Account a, JsonObject section) {
        String key = Store.text(section, "task_key");
        JsonObject tasks = google(a).has("tasks") ? google(a).getAsJsonObject("tasks") : new JsonObject();
        return key.isEmpty() || !tasks.has(key) ? null : tasks.getAsJsonObject(key);
    }

    /** MerchantCenterModel: merchant_center, ad_account ({task, done}), store_settings, oauth. */
    private Response onboardStatus(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject g = google(a);
        if (Store.text(g, "oauth_state").isEmpty()) g.addProperty("oauth_state", store.randomHex(8));

        JsonObject mcSection = section(a, "merchant_center");
        JsonObject mc = new JsonObject();
        for (String k : new String[]{"user_name", "account_id", "user_email", "language", "country"}) {
            if (mcSection.has(k)) mc.add(k, mcSection.get(k));
        }
        mc.addProperty("done", done(mcSection));
        mc.add("task", taskOf(a, mcSection));

        JsonObject adSection = section(a, "ad_account");
        JsonObject ad = new JsonObject();
        ad.addProperty("done", done(adSection));
        ad.add("task", taskOf(a, adSection));

        JsonObject oauth = new JsonObject();
        oauth.addProperty("state", Store.text(g, "oauth_state"));
        oauth.addProperty("scope", SCOPES);
        oauth.addProperty("client_id", CLIENT_ID);

        return Response.ok().put("merchant_center", mc).put("ad_account", ad)
                .put("store_settings", storeSettings(a)).put("oauth", oauth);
    }

    /** The store checks a Merchant Center account needs (StoreSettingCheckingModel). */
    private static JsonArray storeSettings(Store.Account a) {
        JsonArray out = new JsonArray();
        out.add(check(a.partArray("shipping_options").size() > 0, "Delivery options\nSet up at least one delivery option",
                "goSetupShipping", "Google shows your delivery fees with your products."));
        out.add(check(hasPaymentOption(a), "Payment options\nSet up at least one payment option",
                "goSetupPayment", "Buyers coming from Google must be able to pay."));
        out.add(check(!a.detail("store_return_policy").isEmpty(), "Return policy\nWrite your return policy",
                "goSetupPolicy", "Google asks every shop for a return policy."));
        out.add(check(!a.detail("store_contact_phone").isEmpty() || !a.detail("store_contact_email").isEmpty(),
                "Contact information\nGive a contact phone or e-mail", "goSetupContact", ""));
        out.add(check(!a.detail("internal_address").isEmpty() && !a.detail("phone").isEmpty(),
                "Business address and phone\nGive your business address and phone", "goSetupVerification",
                "Google verifies your business with them."));
        return out;
    }

    private static boolean hasPaymentOption(Store.Account a) {
        String kept = a.detail("store_payment_options");
        try {
            JsonElement e = kept.isEmpty() ? null : JsonParser.parseString(kept);
            return e != null && e.isJsonArray() && e.getAsJsonArray().size() > 0;
        } catch (RuntimeException unreadable) {
            return false;
        }
    }

    private static JsonObject check(boolean done, String name, String action, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("done", done);
        o.addProperty("name", name);
        o.addProperty("action", action);
        o.addProperty("description", description);
        return o;
    }

    private JsonObject newTask(Store.Account a, JsonObject section, String... steps) {
        JsonObject task = new JsonObject();
        task.addProperty("key", store.newId("task"));
        JsonArray list = new JsonArray();
        for (String s : steps) {
            JsonObject step = new JsonObject();
            step.addProperty("name", s);
            step.addProperty("status", "pending");
            list.add(step);
        }
        task.add("steps", list);
        task.addProperty("done", false);
        JsonObject g = google(a);
        if (!g.has("tasks")) g.add("tasks", new JsonObject());
        g.getAsJsonObject("tasks").add(Store.text(task, "key"), task);
        section.addProperty("task_key", Store.text(task, "key"));
        return task;
    }

    private static void finish(JsonObject task, String accountId, String email, String name) {
        for (JsonElement s : task.getAsJsonArray("steps")) s.getAsJsonObject().addProperty("status", "done");
        task.addProperty("done", true);
        task.addProperty("account_id", accountId);
        task.addProperty("user_email", email);
        task.addProperty("user_name", name);
    }

    /** POST merchant_center_task {state, code, redirect_uri}: the Google sign-in; {task, merchant_ids}. */
    private Response connectGoogle(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject g = google(a);
        String state = req.param("state", "");
        if (state.isEmpty() || !state.equals(Store.text(g, "oauth_state"))) {
            throw ApiError.badRequest("The Google sign-in has expired. Please try again.");
        }
        String code = req.param("code", "");
        if (code.isEmpty()) throw ApiError.badRequest("Google did not give an authorisation code. Please try again.");
        g.addProperty("auth_code", code);
        g.addProperty("redirect_uri", req.param("redirect_uri", ""));

        JsonObject mc = section(a, "merchant_center");
        mc.addProperty("user_email", a.email);
        mc.addProperty("user_name", a.detail("store_full_name"));
        JsonObject task = taskOf(a, mc);
        if (task == null || done(task)) {
            task = newTask(a, mc, "Connect Google account", "Create Merchant Center account", "Verify and claim store website");
            task.getAsJsonArray("steps").get(0).getAsJsonObject().addProperty("status", "done");
        }
        return Response.ok().put("task", task).put("merchant_ids", new JsonArray());
    }

    /** PUT merchant_center_task/{taskKey} {language, country}: creates the Merchant Center account. */
    private Response setUpMerchantCenter(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject mc = section(a, "merchant_center");
        JsonObject task = taskOf(a, mc);
        if (task == null || !Store.text(task, "key").equals(req.pathParam("taskKey"))) {
            throw ApiError.notFound("This Merchant Center set-up was not found. Please connect Google again.");
        }
        String language = req.param("language", "");
        String country = req.param("country", "");
        if (!LANGUAGES.contains(language)) throw ApiError.badRequest("Choose the language of your products.");
        if (!COUNTRIES.contains(country)) throw ApiError.badRequest("Choose the country you sell in.");
        mc.addProperty("language", language);
        mc.addProperty("country", country);
        String accountId = Store.text(mc, "account_id");
        if (accountId.isEmpty()) accountId = String.valueOf(100_000_000L + Math.abs(store.randomHex(4).hashCode() % 900_000_000L));
        mc.addProperty("account_id", accountId);
        mc.addProperty("done", true);
        finish(task, accountId, Store.text(mc, "user_email"), Store.text(mc, "user_name"));

        a.details.addProperty("googleMerchantCenterID", accountId);
        a.details.addProperty("googleMerchantCenterUserEmail", Store.text(mc, "user_email"));
        a.details.addProperty("googleMerchantCenterUserName", Store.text(mc, "user_name"));
        a.details.addProperty("googleMerchantCenterLanguage", language);
        a.details.addProperty("googleMerchantCenterCountry", country);
        if (a.detail("googleMerchantCenterPhoneVerified").isEmpty()) a.details.addProperty("googleMerchantCenterPhoneVerified", "0");
        return Response.ok().put("task", task);
    }

    /** GET merchant_center_task/{k} or ad_account_task/{k}: {task}. */
    private Response task(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject g = google(a);
        String key = req.pathParam("taskKey");
        if (!g.has("tasks") || !g.getAsJsonObject("tasks").has(key)) throw ApiError.notFound("This set-up task was not found.");
        return Response.ok().put("task", g.getAsJsonObject("tasks").get(key));
    }

    /** POST ad_account_task: creates the Google Ads account, linked to the Merchant Center account. */
    private Response createAdAccount(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject mc = section(a, "merchant_center");
        if (!done(mc)) throw ApiError.badRequest("Set up your Merchant Center account first.");
        JsonObject ad = section(a, "ad_account");
        JsonObject task = taskOf(a, ad);
        if (task != null && done(task)) return Response.ok().put("task", task);
        task = newTask(a, ad, "Create Google Ads account", "Link Merchant Center", "Set up conversion tracking");
        String accountId = String.format(Locale.ROOT, "%03d-%03d-%04d", Math.abs(task.hashCode()) % 1000,
                Math.abs(a.id.hashCode()) % 1000, Math.abs(Store.text(task, "key").hashCode()) % 10000);
        finish(task, accountId, Store.text(mc, "user_email"), Store.text(mc, "user_name"));
        ad.addProperty("account_id", accountId);
        ad.addProperty("done", true);

        JsonObject model = new JsonObject();
        model.addProperty("account_id", accountId);
        model.addProperty("merchant_id", Store.text(mc, "account_id"));
        model.addProperty("country", Store.text(mc, "country"));
        model.add("metrics", metrics());
        a.partObject("ads_google").add("ad_account", model);
        return Response.ok().put("task", task);
    }

    // ---- Merchant Center phone and products ----

    private static void requireMerchantCenter(Store.Account a) {
        if (a.detail("googleMerchantCenterID").isEmpty()) throw ApiError.badRequest("Set up your Merchant Center account first.");
    }

    /** POST request_verify_phone {method}: "sends" a code to the store phone; {verification_id}. */
    private Response requestVerifyPhone(Request req) {
        Store.Account a = store.requireAccount(req);
        requireMerchantCenter(a);
        String method = req.param("method", "");
        if (!PHONE_METHODS.contains(method)) throw ApiError.badRequest("Choose how to receive the code.");
        if (a.detail("phone").isEmpty()) throw ApiError.badRequest("Add your business phone number first.");
        JsonObject v = new JsonObject();
        v.addProperty("verification_id", store.newId("verify"));
        v.addProperty("code", store.newCode());
        v.addProperty("method", method);
        v.addProperty("phone", "+" + a.detail("country_code") + " " + a.detail("phone"));
        google(a).add("phone_verification", v);
        return Response.ok().put("verification_id", Store.text(v, "verification_id"));
    }

    /** POST verify_phone {code, verification_id, method}. */
    private Response verifyPhone(Request req) {
        Store.Account a = store.requireAccount(req);
        requireMerchantCenter(a);
        JsonElement e = google(a).get("phone_verification");
        JsonObject v = e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        if (v == null || !Store.text(v, "verification_id").equals(req.param("verification_id", ""))) {
            throw ApiError.badRequest("This code has expired. Please ask for a new one.");
        }
        if (!Store.text(v, "code").equals(req.param("code", "").trim())) {
            throw ApiError.badRequest("The verification code is incorrect.");
        }
        google(a).remove("phone_verification");
        a.details.addProperty("googleMerchantCenterPhoneVerified", "1");
        return Response.ok();
    }

    /** POST merchant_center/products: sends the published products to Merchant Center again. */
    private Response reimportProducts(Request req) {
        Store.Account a = store.requireAccount(req);
        requireMerchantCenter(a);
        int published = 0;
        for (JsonElement p : a.partArray("products")) {
            if ("1".equals(Store.text(p.getAsJsonObject(), "status"))) published++;
        }
        JsonObject g = google(a);
        g.addProperty("imported_products", published);
        g.addProperty("imported_at", System.currentTimeMillis());
        return Response.ok().put("num_products", published);
    }

    // ---- smart-shopping ads ----

    private static JsonObject metrics() {
        JsonObject m = new JsonObject();
        for (String k : new String[]{"average_cpc", "average_cpm", "conversions_value", "cost", "cost_per_conversion", "roas", "ctr"}) {
            m.addProperty(k, 0.0);
        }
        for (String k : new String[]{"clicks", "conversions", "impressions", "value_per_conversion"}) m.addProperty(k, 0);
        return m;
    }

    private static JsonArray adList(Store.Account a) {
        JsonObject g = google(a);
        if (!g.has("ads") || !g.get("ads").isJsonArray()) g.add("ads", new JsonArray());
        return g.getAsJsonArray("ads");
    }

    private static JsonObject findAd(Store.Account a, String key) {
        for (JsonElement e : adList(a)) if (Store.text(e.getAsJsonObject(), "key").equals(key)) return e.getAsJsonObject();
        throw ApiError.notFound("This ad was not found.");
    }

    private static String timeType(JsonObject ad, long now) {
        if (ad.has("stopped") && ad.get("stopped").getAsBoolean()) return "finished";
        if (now < ad.get("start_time").getAsLong()) return "scheduled";
        long end = ad.get("end_time").getAsLong();
        return end != -1 && now > end ? "finished" : "ongoing";
    }

    /** The ad as the app reads it (PerformanceAdModel), its time type and status as of now. */
    private static JsonObject answer(JsonObject ad) {
        JsonObject o = ad.deepCopy();
        o.remove("stopped");
        String type = timeType(ad, System.currentTimeMillis());
        o.addProperty("ad_time_type", type);
        JsonObject status = new JsonObject();
        status.addProperty("text", type.equals("ongoing") ? "Active" : type.equals("scheduled") ? "Scheduled" : "Completed");
        status.addProperty("color", type.equals("ongoing") ? "#4CAF50" : type.equals("scheduled") ? "#2196F3" : "#9E9E9E");
        status.addProperty("long_text", "");
        o.add("displayed_status", status);
        // The app parses the message's colours unconditionally, so every ad carries one.
        JsonObject message = new JsonObject();
        message.addProperty("text", type.equals("ongoing") ? "Your ad is running." : type.equals("scheduled")
                ? "Your ad starts on its start date." : "Your ad has ended.");
        message.addProperty("color", "#333333");
        message.addProperty("background_color", "#F1F8E9");
        message.addProperty("icon_url", "");
        o.add("message", message);
        return o;
    }

    /** Keeps the unread dots of GET ads/google/ad_account in step with the ads. */
    private static void updateUnreads(Store.Account a) {
        JsonObject unreads = new JsonObject();
        for (String t : new String[]{"ongoing", "scheduled", "finished"}) unreads.addProperty(t, false);
        long now = System.currentTimeMillis();
        for (JsonElement e : adList(a)) {
            JsonObject ad = e.getAsJsonObject();
            if (ad.get("unread").getAsBoolean()) unreads.addProperty(timeType(ad, now), true);
        }
        a.partObject("ads_google").add("unreads", unreads);
    }

    /** GET ads/google/?filter&hits&cursor: {ad_models, cursor, has_more}; newest first. */
    private Response ads(Request req) {
        Store.Account a = store.requireAccount(req);
        String filter = req.param("filter", "ongoing");
        int offset = (int) Store.number(req.param("cursor"), 0);
        int hits = Math.max((int) Store.number(req.param("hits"), 20), 1);
        long now = System.currentTimeMillis();
        JsonArray matching = new JsonArray();
        JsonArray all = adList(a);
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject ad = all.get(i).getAsJsonObject();
            if (timeType(ad, now).equals(filter)) matching.add(answer(ad));
        }
        JsonArray page = new JsonArray();
        for (int i = offset; i < matching.size() && page.size() < hits; i++) page.add(matching.get(i));
        boolean more = offset + page.size() < matching.size();
        return Response.ok().put("ad_models", page).put("cursor", more ? String.valueOf(offset + page.size()) : "")
                .put("has_more", more);
    }

    /** GET ads/google/ad/{adKey}: {ad_model}; reading it clears its unread mark. */
    private Response ad(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject ad = findAd(a, req.pathParam("adKey"));
        JsonObject out = answer(ad);
        ad.addProperty("unread", false);
        updateUnreads(a);
        return Response.ok().put("ad_model", out);
    }

    private Response deleteAd(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject ad = findAd(a, req.pathParam("adKey"));
        if (!timeType(ad, System.currentTimeMillis()).equals("scheduled")) throw ApiError.badRequest("Only an ad that has not started can be deleted.");
        adList(a).remove(ad);
        updateUnreads(a);
        return Response.ok();
    }

    private Response stopAd(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject ad = findAd(a, req.pathParam("adKey"));
        if (!timeType(ad, System.currentTimeMillis()).equals("ongoing")) throw ApiError.badRequest("Only a running ad can be stopped.");
        ad.addProperty("stopped", true);
        ad.addProperty("end_time", System.currentTimeMillis());
        ad.getAsJsonObject("ad_group_ad").addProperty("status", "PAUSED");
        updateUnreads(a);
        return Response.ok();
    }

    /** GET ads/google/ad/{adKey}/products: {ad_model: {ad_group_criterions: {items}}}. */
    private Response adProducts(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject ad = findAd(a, req.pathParam("adKey"));
        JsonObject model = new JsonObject();
        model.add("ad_group_criterions", ad.get("ad_group_criterions"));
        return Response.ok().put("ad_model", model);
    }

    /** POST ads/google/ad/{adKey}/extension {end_datetime?, budget}: runs a finished ad again. */
    private Response extendAd(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject ad = findAd(a, req.pathParam("adKey"));
        if (!timeType(ad, System.currentTimeMillis()).equals("finished")) throw ApiError.badRequest("Only a finished ad can be extended.");
        int budget = (int) Store.number(req.param("budget"), 0);
        long end = Store.number(req.param("end_datetime"), -1);
        if (budget < 1) throw ApiError.badRequest("Set a daily budget.");
        if (end != -1 && end <= System.currentTimeMillis()) throw ApiError.badRequest("The end date must be in the future.");
        requireCredit(a, budget);
        ad.remove("stopped");
        ad.addProperty("end_time", end);
        ad.getAsJsonObject("campaign_budget").addProperty("amount", budget);
        ad.getAsJsonObject("ad_group_ad").addProperty("status", "ENABLED");
        ad.addProperty("unread", true);
        updateUnreads(a);
        return Response.ok();
    }

    /** 402 (the app's "top up your credit") when the usable ad credit cannot pay one day's budget. */
    private static void requireCredit(Store.Account a, int dailyBudget) {
        JsonElement credit = a.part("credit");
        double usable = credit != null && credit.isJsonObject() && credit.getAsJsonObject().has("usable_amount")
                ? credit.getAsJsonObject().get("usable_amount").getAsDouble() : 0;
        if (usable < dailyBudget) {
            throw new ApiError(402, "Your ad credit is not enough for this budget. Please top up your credit first.", "not_enough_credit");
        }
    }

    /** POST smart_shopping[/{adKey}] {name, start_datetime, end_datetime?, budget, target_roas?, products}. */
    private Response saveAd(Request req, String adKey) {
        Store.Account a = store.requireAccount(req);
        if (!done(section(a, "ad_account"))) throw ApiError.badRequest("Set up your Google Ads account first.");
        JsonObject body = req.jsonObject();
        String name = req.param("name", "").trim();
        if (name.isEmpty()) throw ApiError.badRequest("Give your ad a name.");
        JsonArray products = body.has("products") && body.get("products").isJsonArray() ? body.getAsJsonArray("products") : new JsonArray();
        if (products.size() == 0) throw ApiError.badRequest("Choose the products to advertise.");
        int budget = (int) Store.number(req.param("budget"), 0);
        if (budget < 1) throw ApiError.badRequest("Set a daily budget.");
        long start = Store.number(req.param("start_datetime"), -1);
        if (start < 0) throw ApiError.badRequest("Set the start date.");
        long end = Store.number(req.param("end_datetime"), -1);
        if (end != -1 && end < start) throw ApiError.badRequest("The end date must be after the start date.");

        JsonObject ad = adKey == null ? null : findAd(a, adKey);
        if (ad == null) {
            requireCredit(a, budget);
            ad = new JsonObject();
            ad.addProperty("key", store.newId("gad"));
            ad.addProperty("start_time", start);
            ad.addProperty("end_time", end);
            JsonObject budgetModel = new JsonObject();
            budgetModel.addProperty("amount", budget);
            ad.add("campaign_budget", budgetModel);
            JsonObject groupAd = new JsonObject();
            groupAd.addProperty("status", "ENABLED");
            JsonObject policy = new JsonObject();
            policy.addProperty("approval_status", "APPROVED");
            policy.addProperty("ad_review_feedback", "");
            groupAd.add("policy_summary", policy);
            ad.add("ad_group_ad", groupAd);
            ad.add("metrics", metrics());
            adList(a).add(ad);
        }
        ad.addProperty("name", name);
        JsonObject roas = new JsonObject();
        roas.addProperty("targetRoas", (int) Store.number(req.param("target_roas"), 0));
        JsonObject strategy = new JsonObject();
        strategy.add("maximizeConversionValue", roas);
        JsonObject campaign = new JsonObject();
        campaign.add("biddingStrategy", strategy);
        ad.add("campaign", campaign);
        JsonObject criterions = new JsonObject();
        criterions.add("items", items(a, products));
        criterions.addProperty("description", "");
        ad.add("ad_group_criterions", criterions);
        ad.addProperty("unread", true);
        updateUnreads(a);
        return Response.ok().put("ad_model", answer(ad));
    }

    /** The advertised products (AdItemModel: id, name, description, image_url) from the store's products. */
    private static JsonArray items(Store.Account a, JsonArray products) {
        JsonArray out = new JsonArray();
        for (JsonElement e : products) {
            String id = e.isJsonObject() ? Store.text(e.getAsJsonObject(), "id") : e.getAsString();
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("name", id);
            item.addProperty("description", "");
            item.addProperty("image_url", "");
            for (JsonElement p : a.partArray("products")) {
                JsonObject product = p.getAsJsonObject();
                if (!Store.text(product, "item_id").equals(id)) continue;
                item.addProperty("name", Store.text(product, "item_title"));
                item.addProperty("description", Store.text(product, "item_description"));
                JsonElement photos = product.get("item_photos");
                if (photos != null && photos.isJsonArray() && photos.getAsJsonArray().size() > 0) {
                    item.addProperty("image_url", photos.getAsJsonArray().get(0).getAsString());
                }
            }
            out.add(item);
        }
        return out;
    }

    /**
     * GET ads/google/budget?start_datetime&end_datetime&budget: {budget: the total the ad will spend
     * (or the daily amount when it has no end), currency}.
     */
    private Response budget(Request req) {
        Store.Account a = store.requireAccount(req);
        int daily = (int) Store.number(req.param("budget"), 0);
        if (daily < 1) throw ApiError.badRequest("Set a daily budget.");
        long start = Store.number(req.param("start_datetime"), 0);
        long end = Store.number(req.param("end_datetime"), -1);
        String currency = a.detail("currency").isEmpty() ? "HKD" : a.detail("currency");
        String text;
        if (end == -1) {
            text = String.format(Locale.ROOT, "%s %.2f / day", currency, (double) daily);
        } else {
            long days = Math.max(1, (end - start + 86_399_999L) / 86_400_000L);
            text = String.format(Locale.ROOT, "%s %.2f (%d days)", currency, (double) daily * days, days);
        }
        return Response.ok().put("budget", text).put("currency", currency);
    }

    /** POST export and export/item_metrics/{adKey}: the report is e-mailed to the store; {email}. */
    private Response export(Request req) {
        // Nothing is mailed here: the request is only appended to the account's "exports" list,
        // and the store's e-mail is sent back.
        Store.Account a = store.requireAccount(req);
        String adKey = req.pathParam("adKey");
        if (adKey != null) findAd(a, adKey);
        JsonObject g = google(a);
        if (!g.has("exports")) g.add("exports", new JsonArray());
        JsonObject record = new JsonObject();
        record.addProperty("ad_key", adKey == null ? "" : adKey);
        record.addProperty("email", a.email);
        record.addProperty("time", System.currentTimeMillis());
        g.getAsJsonArray("exports").add(record);
        return Response.ok().put("email", a.email);
    }

}
