/*
 * Serves the Facebook ad, Business Extension and Messenger bot endpoints by binding handlers to a
 * Router, and keeps all state as JSON parts of accounts in the Store. register has to run first,
 * because it sets the store field that every handler uses. Most handlers resolve the caller's
 * account from the request, then read or change that account's parts; reads of Facebook-owned data
 * fall back to the data file's top-level keys. Ad creation and extension work out the new cost and
 * reserve only its difference from the old cost before they save the ad. Creating, editing or
 * archiving bot instances recounts the active totals kept in the "messenger_bots" part.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Facebook ads, the Facebook Business Extension and the Messenger bot (JOBS.md rows 21 to 24).
 * GET ads/facebook/ad_account and GET messenger_bots are HomeRoutes'; this class keeps the parts
 * they answer from ("ads_facebook", "messenger_bots") and serves the rest.
 *
 * What Facebook itself owns comes from the data file, as an account part or else a top-level key
 * of the same name: "facebook_businesses" [{id, name, page:{id,name,access_token}, pixel:{id,name},
 * catalog:{id,name}}] (business managers and their assets), "facebook_target_audience"
 * (SettingAudienceResponse: age, interests, geo_locations, locales, ...),
 * "facebook_easy_settings_target_audience" (same shape; default: the former), "facebook_page"
 * ({id,name,access_token}: the page a Messenger bot connects to; default: the first business's
 * page), "facebook_posts" / "facebook_live_videos" (MediaSourcePostModel / MediaSourceLiveModel).
 *
 * What the app sends is kept in the account's parts: "facebook_saved_audiences",
 * "facebook_drafts", "facebook_ads", "fbe", "messenger_bot_instances", plus the two above.
 * Spending needs credit: creating or extending an ad needs daily budget x days (a day when no end
 * is set) of the account part "credit".usable_amount, which is moved to reserved_amount; short of
 * it the answer is code 402. Times are milliseconds.
 * Callers: RxServiceFactoryForFacebookAd.kt, FacebookAdPerformanceRepository.kt,
 * SettingFBERepository.kt, RxServiceFactoryForFacebookMessenger.kt.
 */
final class FacebookRoutes implements Routes {
    private static final long DAY = 24L * 3600 * 1000;
    private static final String[] AD_TYPES = {"carousel", "dynamic", "dynamic_retarget", "easy_settings"};

    private Store store;

    @Override
    public void register(Router r, Store store) {
        this.store = store;
        // ad account (GET is HomeRoutes')
        r.post("ads/facebook/ad_account", this::createAdAccount);
        r.put("ads/facebook/ad_account", this::reconnectAdAccount);
        r.get("ads/facebook/ad_account/business", this::businesses);
        r.get("ads/facebook/ad_account/business/{business_id}", this::businessAssets);
        // audiences
        r.get("ads/facebook/target_audience", req -> targetingOptions(req, "facebook_target_audience"));
        r.get("ads/facebook/easy_settings_target_audience", req -> targetingOptions(req, "facebook_easy_settings_target_audience"));
        r.get("ads/facebook/target_audience/search", this::searchTargeting);
        r.get("ads/facebook/target_audience/saved", this::savedAudiences);
        r.post("ads/facebook/target_audience/saved", this::createAudience);
        r.put("ads/facebook/target_audience/saved/{targetAudienceKey}", this::editAudience);
        // drafts, texts, budget
        r.get("ads/facebook/default_content", this::defaultContent);
        r.get("ads/facebook/drafts", this::drafts);
        r.post("ads/facebook/drafts", this::saveDraft);
        r.delete("ads/facebook/drafts/{draftKey}", this::deleteDraft);
        r.get("ads/facebook/budget", this::budget);
        // creating, previewing (POST {createAdUrl}[/{adKey}], {createAdUrl}/preview)
        for (String type : AD_TYPES) {
            r.post("ads/facebook/" + type, req -> createAd(req, type, null));
            r.post("ads/facebook/" + type + "/{adKey}", req -> createAd(req, type, req.pathParam("adKey")));
            r.post("ads/facebook/" + type + "/preview", this::preview);
        }
        r.get("webviews/facebook_ad_preview/{previewId}", this::previewPage);
        r.get("webviews/facebook_ad/{adKey}", this::adPage);
        // performance
        r.get("ads/facebook", this::ads);
        r.get("ads/facebook/ad/{adKey}", this::ad);
        r.post("ads/facebook/ad/{adKey}/stop", this::stopAd);
        r.delete("ads/facebook/ad/{adKey}", this::deleteAd);
        r.get("ads/facebook/ad/{adKey}/products", this::adProducts);
        r.post("ads/facebook/ad/{adKey}/extension", this::extendAd);
        r.post("ads/facebook/export", this::export);
        // Facebook Business Extension
        r.get("fbe2", this::fbe);
        r.delete("fbe2", this::removeFbe);
        r.put("fbe2/catalog", this::reimportCatalog);
        r.get("webviews/fbe/{page}", this::fbePage);
        // Messenger bot (GET messenger_bots is HomeRoutes')
        r.post("messenger_bots", req -> connectBot(req, false));
        r.put("messenger_bots", req -> connectBot(req, true));
        r.delete("messenger_bots", this::disconnectBot);
        r.get("messenger_bots/posts", req -> mediaSources(req, "facebook_posts", "posts"));
        r.get("messenger_bots/live_videos", req -> mediaSources(req, "facebook_live_videos", "live_videos"));
        r.get("messenger_bots/instances", this::instances);
        r.post("messenger_bots/instances", this::createInstance);
        r.get("messenger_bots/instances/{instanceKey}", this::instance);
        r.put("messenger_bots/instances/{instanceKey}", this::editInstance);
    }

    // ---- data-file helpers ----

    /** The account's part, else the data file's top-level key of that name, else null. */
    private JsonElement facebookData(Store.Account a, String key) {
        JsonElement e = a.part(key);
        return e != null && !e.isJsonNull() ? e : store.platform(key);
    }

    private JsonArray facebookArray(Store.Account a, String key) {
        JsonElement e = facebookData(a, key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static JsonObject find(JsonArray list, String member, String value) {
        for (JsonElement e : list) {
            if (e.isJsonObject() && Store.text(e.getAsJsonObject(), member).equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private static int indexOf(JsonArray list, String member, String value) {
        for (int i = 0; i < list.size(); i++) {
            JsonElement e = list.get(i);
            if (e.isJsonObject() && Store.text(e.getAsJsonObject(), member).equals(value)) return i;
        }
        return -1;
    }

    private static JsonObject object(JsonElement e) {
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static String required(Request req, String name, String message) {
        String v = req.param(name);
        if (v == null || v.trim().isEmpty()) throw ApiError.badRequest(message);
        return v;
    }

    private static Response page(String title, String body) {
        String html = "<html><body><h1>" + title + "</h1>" + body + "</body></html>";
        return Response.raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- ad account ----

    /** POST {facebook_access_token, page_access_token, facebook_user_id, fb_pixel, catalog_id, ...}: AdAccountModel. */
    private Response createAdAccount(Request req) {
        Store.Account a = store.requireAccount(req);
        String token = required(req, "facebook_access_token", "Please log in with Facebook first");
        required(req, "regular_business_manager_id", "Please choose a business manager");
        required(req, "primary_page_id", "Please choose a Facebook page");
        JsonObject account = new JsonObject();
        for (String k : new String[]{"regular_business_manager_id", "primary_page_id", "fb_pixel", "catalog_id",
                "page_name", "pixel_name", "catalog_name"}) {
            account.addProperty(k, req.param(k, ""));
        }
        JsonObject old = object(a.partObject("ads_facebook").get("ad_account"));
        account.addProperty("optimization_fee_percent", old == null ? 0 : Store.number(old, "optimization_fee_percent", 0));
        account.addProperty("needs_reauthorize", false);
        a.partObject("ads_facebook").add("ad_account", account);
        JsonObject login = a.partObject("facebook_login");
        login.addProperty("facebook_access_token", token);
        login.addProperty("facebook_user_id", req.param("facebook_user_id", ""));
        login.addProperty("page_access_token", req.param("page_access_token", ""));
        return Response.ok().putAll(account);
    }

    /** PUT {facebook_access_token}: the linked ad account with a fresh token. */
    private Response reconnectAdAccount(Request req) {
        Store.Account a = store.requireAccount(req);
        String token = required(req, "facebook_access_token", "Please log in with Facebook first");
        JsonObject account = object(a.partObject("ads_facebook").get("ad_account"));
        if (account == null) throw ApiError.notFound("No Facebook ad account is linked");
        account.addProperty("needs_reauthorize", false);
        a.partObject("facebook_login").addProperty("facebook_access_token", token);
        return Response.ok().putAll(account);
    }

    /** {"businesses": [{id, name}]}: the business managers the Facebook user can use. */
    private Response businesses(Request req) {
        Store.Account a = store.requireAccount(req);
        required(req, "facebook_access_token", "Please log in with Facebook first");
        JsonArray out = new JsonArray();
        for (JsonElement e : facebookArray(a, "facebook_businesses")) {
            JsonObject b = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("id", Store.text(b, "id"));
            o.addProperty("name", Store.text(b, "name"));
            out.add(o);
        }
        return Response.ok().put("businesses", out);
    }

    /** FacebookSettingAccountResponse {catalog, pixel, page} of one business manager. */
    private Response businessAssets(Request req) {
        Store.Account a = store.requireAccount(req);
        required(req, "facebook_access_token", "Please log in with Facebook first");
        JsonObject b = find(facebookArray(a, "facebook_businesses"), "id", req.pathParam("business_id"));
        if (b == null) throw ApiError.notFound("Business manager not found");
        Response r = Response.ok();
        for (String k : new String[]{"catalog", "pixel", "page"}) r.put(k, b.has(k) ? b.get(k) : JsonNull.INSTANCE);
        return r;
    }

    // ---- audiences ----

    private static final String[] TARGETING_LISTS = {"interests", "behaviors", "custom_audiences", "excluded_custom_audiences",
            "income", "life_events", "industries", "product_audiences", "family_statuses", "locales", "geo_locations",
            "employers", "job_titles", "schools", "majors"};

    /** The targeting options (SettingAudienceResponse), from the data file; empty lists otherwise. */
    private JsonObject targeting(Store.Account a, String key) {
        JsonObject out = new JsonObject();
        JsonObject age = new JsonObject();
        age.addProperty("min", 18);
        age.addProperty("max", 65);
        out.add("age", age);
        for (String k : TARGETING_LISTS) out.add(k, new JsonArray());
        JsonObject data = object(facebookData(a, key));
        if (data == null && !key.equals("facebook_target_audience")) data = object(facebookData(a, "facebook_target_audience"));
        if (data != null) data.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
        return out;
    }

    private Response targetingOptions(Request req, String key) {
        return Response.ok().putAll(targeting(store.requireAccount(req), key));
    }

    /** GET ?query&type: the options of that type (e.g. geo_locations, job_titles) whose name holds the query. */
    private Response searchTargeting(Request req) {
        Store.Account a = store.requireAccount(req);
        String query = req.param("query", "").toLowerCase(Locale.ROOT);
        JsonElement list = targeting(a, "facebook_target_audience").get(req.param("type", ""));
        JsonArray out = new JsonArray();
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                if (Store.text(e.getAsJsonObject(), "name").toLowerCase(Locale.ROOT).contains(query)) out.add(e);
            }
        }
        return Response.ok().put("results", out);
    }

    /** A saved audience as kept: the app's target_audience, with its key (and jobTitles, as the model reads it). */
    private JsonObject keepAudience(Store.Account a, JsonObject sent, String key) {
        JsonObject audience = sent.deepCopy();
        audience.addProperty("key", key);
        if (audience.has("job_titles")) audience.add("jobTitles", audience.get("job_titles"));
        JsonArray saved = a.partArray("facebook_saved_audiences");
        int i = indexOf(saved, "key", key);
        if (i >= 0) saved.set(i, audience); else saved.add(audience);
        return audience;
    }

    private static JsonObject sentAudience(Request req) {
        JsonObject audience = object(req.jsonObject().get("target_audience"));
        if (audience == null) throw ApiError.badRequest("target_audience is required");
        return audience;
    }

    /** {"audiences": [...]}: the audiences the merchant saved (not the hidden ones made for a single ad). */
    private Response savedAudiences(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonArray out = new JsonArray();
        for (JsonElement e : a.partArray("facebook_saved_audiences")) {
            JsonElement hidden = e.getAsJsonObject().get("is_hidden");
            if (hidden == null || hidden.isJsonNull() || !hidden.getAsBoolean()) out.add(e);
        }
        return Response.ok().put("audiences", out).put("has_more", false).put("cursor", "");
    }

    /** POST {target_audience: {...}}: {"key"}. */
    private Response createAudience(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject audience = sentAudience(req);
        String key = Store.text(audience, "key");
        if (key.isEmpty() || indexOf(a.partArray("facebook_saved_audiences"), "key", key) < 0) key = store.newId("aud-");
        return Response.ok().put("key", keepAudience(a, audience, key).get("key"));
    }

    /** PUT saved/{key} {target_audience: {...}}: {"key"}. */
    private Response editAudience(Request req) {
        Store.Account a = store.requireAccount(req);
        String key = req.pathParam("targetAudienceKey");
        if (indexOf(a.partArray("facebook_saved_audiences"), "key", key) < 0) throw ApiError.notFound("Audience not found");
        return Response.ok().put("key", keepAudience(a, sentAudience(req), key).get("key"));
    }

    // ---- texts, drafts, budget ----

    /** FacebookAdInfoTemplateModel {easy: {names, description}, advanced: {...}}: suggested ad texts. */
    private Response defaultContent(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject data = object(facebookData(a, "facebook_default_content"));
        if (data != null) return Response.ok().putAll(data);
        String shop = a.detail("store_full_name").isEmpty() ? a.detail("store_username") : a.detail("store_full_name");
        JsonObject easy = new JsonObject();
        JsonArray names = new JsonArray();
        names.add(shop);
        names.add("Shop " + shop + " online");
        easy.add("names", names);
        easy.addProperty("description", "New arrivals at " + shop);
        JsonObject advanced = new JsonObject();
        JsonArray one = new JsonArray();
        one.add(shop);
        advanced.add("names", one);
        advanced.addProperty("description", "New arrivals at " + shop);
        return Response.ok().put("easy", easy).put("advanced", advanced);
    }

    /** {"drafts": [{key, name, mtime, data}], has_more, cursor}: newest first. */
    private Response drafts(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonArray out = new JsonArray();
        JsonArray drafts = a.partArray("facebook_drafts");
        for (int i = drafts.size() - 1; i >= 0; i--) out.add(drafts.get(i));
        return Response.ok().put("drafts", out).put("has_more", false).put("cursor", "");
    }

    /** POST {draft: {data: {... ad fields, draftType}, name}}. */
    private Response saveDraft(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject draft = object(req.jsonObject().get("draft"));
        if (draft == null || object(draft.get("data")) == null) throw ApiError.badRequest("draft is required");
        String name = Store.text(draft, "name").trim();
        if (name.isEmpty()) throw ApiError.badRequest("Please give the draft a name");
        JsonObject kept = new JsonObject();
        kept.addProperty("key", store.newId("draft-"));
        kept.addProperty("name", name);
        kept.addProperty("mtime", System.currentTimeMillis());
        kept.add("data", draft.get("data"));
        a.partArray("facebook_drafts").add(kept);
        return Response.ok().put("draft", kept);
    }

    private Response deleteDraft(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonArray drafts = a.partArray("facebook_drafts");
        int i = indexOf(drafts, "key", req.pathParam("draftKey"));
        if (i < 0) throw ApiError.notFound("Draft not found");
        drafts.remove(i);
        return Response.ok();
    }

    /** Days an ad runs: from start to end, at least one; one when no end is set. */
    private static long days(long start, long end) {
        if (end <= 0 || end <= start) return 1;
        return Math.max(1, (end - start + DAY - 1) / DAY);
    }

    private String currency(Store.Account a) {
        String c = a.detail("currency");
        return c.isEmpty() ? "HKD" : c;
    }

    /** GET ?start_datetime&end_datetime&budget: {"budget": what the ad costs, "currency": the remark}. */
    private Response budget(Request req) {
        Store.Account a = store.requireAccount(req);
        long daily = Store.number(req.param("budget"), 0);
        if (daily <= 0) throw ApiError.badRequest("The daily budget must be more than 0");
        long start = Store.number(req.param("start_datetime"), 0);
        long end = Store.number(req.param("end_datetime"), -1);
        String cur = currency(a);
        String shown = end > 0 ? cur + " " + daily * days(start, end) + " (" + cur + " " + daily + " x " + days(start, end) + " days)"
                : cur + " " + daily + " per day";
        return Response.ok().put("budget", shown).put("currency", cur);
    }

    // ---- credit ----

    /** Moves amount from usable to reserved credit, or answers 402 when the usable credit is short. */
    private void reserveCredit(Store.Account a, long amount) {
        if (amount <= 0) return;
        JsonObject credit = a.partObject("credit");
        double usable = credit.has("usable_amount") ? credit.get("usable_amount").getAsDouble() : 0;
        if (usable < amount) {
            throw new ApiError(402, "Your ad credit is not enough for this budget. Please top up first.", "insufficient_credit");
        }
        double reserved = credit.has("reserved_amount") ? credit.get("reserved_amount").getAsDouble() : 0;
        credit.addProperty("usable_amount", usable - amount);
        credit.addProperty("reserved_amount", reserved + amount);
        if (!credit.has("amount")) credit.addProperty("amount", usable);
    }

    private static long cost(JsonObject ad) {
        return Store.number(object(ad.get("campaign")), "daily_budget", 0) * days(Store.number(ad, "start_time", 0), Store.number(ad, "end_time", -1));
    }

    // ---- ads ----

    private static String timeType(JsonObject ad, long now) {
        if ("PAUSED".equals(Store.text(object(ad.get("ad")), "status"))) return "finished";
        long start = Store.number(ad, "start_time", 0), end = Store.number(ad, "end_time", -1);
        if (now < start) return "scheduled";
        if (end > 0 && now > end) return "finished";
        return "ongoing";
    }

    /** The ad with its time type and status as of now. */
    private static JsonObject current(JsonObject ad) {
        String type = timeType(ad, System.currentTimeMillis());
        ad.addProperty("ad_time_type", type);
        boolean stopped = "PAUSED".equals(Store.text(object(ad.get("ad")), "status"));
        JsonObject status = new JsonObject();
        status.addProperty("color", type.equals("ongoing") ? "#4CAF50" : type.equals("scheduled") ? "#2196F3" : "#9E9E9E");
        status.addProperty("text", stopped ? "Stopped" : type.equals("ongoing") ? "Running" : type.equals("scheduled") ? "Scheduled" : "Finished");
        status.addProperty("long_text", "");
        ad.add("displayed_status", status);
        // the note over the ad's card (the app parses its colours, so they are always given)
        JsonObject message = new JsonObject();
        message.addProperty("text", stopped ? "This ad has been stopped." : "");
        message.addProperty("color", "#333333");
        message.addProperty("background_color", "#FFFFFF");
        message.addProperty("icon_url", "");
        ad.add("message", message);
        ad.addProperty("is_editable_by_user", !type.equals("finished"));
        return ad;
    }

    private JsonObject requireAd(Store.Account a, String key) {
        JsonObject ad = find(a.partArray("facebook_ads"), "key", key);
        if (ad == null) throw ApiError.notFound("Ad not found");
        return ad;
    }

    /** POST {createAdUrl}[/{adKey}]: a new ad (or an edit of adKey) from the ad form, paid from the ad credit. */
    private Response createAd(Request req, String type, String adKey) {
        Store.Account a = store.requireAccount(req);
        if (object(a.partObject("ads_facebook").get("ad_account")) == null) {
            throw ApiError.badRequest("Please link a Facebook ad account first");
        }
        JsonObject body = req.jsonObject();
        String name;
        if (body.has("names") && body.get("names").isJsonArray()) {
            StringBuilder sb = new StringBuilder();
            for (JsonElement e : body.getAsJsonArray("names")) sb.append(sb.length() == 0 ? "" : "\n").append(e.getAsString());
            name = sb.toString();
        } else {
            name = Store.text(body, "name");
        }
        if (name.trim().isEmpty()) throw ApiError.badRequest("Please enter the ad name");
        long daily = Store.number(body, "budget", 0);
        if (daily <= 0) throw ApiError.badRequest("Please set the budget");
        JsonArray products = body.has("products") && body.get("products").isJsonArray() ? body.getAsJsonArray("products") : new JsonArray();
        if (products.size() == 0) throw ApiError.badRequest("Please choose the products of the ad");

        JsonObject ad = adKey == null ? new JsonObject() : requireAd(a, adKey).deepCopy();
        long before = adKey == null ? 0 : cost(ad);
        long now = System.currentTimeMillis();
        ad.addProperty("key", adKey == null ? store.newId("fbad-") : adKey);
        ad.addProperty("name", name);
        ad.addProperty("start_time", Store.number(body, "start_datetime", now));
        ad.addProperty("end_time", Store.number(body, "end_datetime", -1));
        ad.addProperty("ad_type", type.equals("easy_settings") ? "dynamic_easySetting" : type);
        JsonObject campaign = new JsonObject();
        campaign.addProperty("daily_budget", daily);
        ad.add("campaign", campaign);
        JsonObject creative = new JsonObject();
        creative.add("items", products);
        creative.addProperty("description", Store.text(body, "description"));
        ad.add("creative", creative);
        JsonObject adSet = new JsonObject();
        JsonObject audience = object(body.get("target_audience"));
        String audienceKey = Store.text(body, "target_audience_key");
        if (audience == null && !audienceKey.isEmpty()) audience = find(a.partArray("facebook_saved_audiences"), "key", audienceKey);
        adSet.add("target_audience", audience == null ? JsonNull.INSTANCE : audience);
        adSet.addProperty("product_audience_days", Store.number(body, "product_audience_days", -1));
        ad.add("ad_set", adSet);
        if (!ad.has("ad")) {
            JsonObject inner = new JsonObject();
            inner.addProperty("status", "ACTIVE");
            inner.addProperty("effective_status", "ACTIVE");
            inner.addProperty("ad_review_feedback", "");
            JsonObject insight = new JsonObject();
            for (String k : new String[]{"impressions", "purchase_roas", "conversions", "conversion_values", "frequency", "click",
                    "unique_clicks", "full_view_impressions", "cost_per_conversion", "inline_link_clicks", "cpm", "cpp", "cpc", "unique_ctr", "spend"}) {
                insight.addProperty(k, 0);
            }
            inner.add("insight", insight);
            inner.addProperty("preview_shareable_link", store.baseUrl() + "/webviews/facebook_ad/" + Store.text(ad, "key"));
            ad.add("ad", inner);
            ad.addProperty("unread", true);
        }
        reserveCredit(a, cost(ad) - before);
        JsonArray ads = a.partArray("facebook_ads");
        if (adKey == null) ads.add(ad); else ads.set(indexOf(ads, "key", adKey), ad);
        String draftKey = Store.text(body, "draft_key");
        if (!draftKey.isEmpty()) {
            int i = indexOf(a.partArray("facebook_drafts"), "key", draftKey);
            if (i >= 0) a.partArray("facebook_drafts").remove(i);
        }
        return Response.ok().put("ad_model", current(ad));
    }

    /** POST {createAdUrl}/preview {products, description}: {"preview": the URL of a page showing the ad}. */
    private Response preview(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject previews = a.partObject("facebook_ad_previews");
        String id = store.newId("preview-");
        previews.add(id, req.jsonObject().deepCopy());
        return Response.ok().put("preview", store.baseUrl() + "/webviews/facebook_ad_preview/" + id + "?access_token=" + req.token());
    }

    private static String adHtml(String description, JsonArray products) {
        StringBuilder sb = new StringBuilder("<p>" + esc(description) + "</p><ul>");
        for (JsonElement e : products) {
            JsonObject p = e.getAsJsonObject();
            sb.append("<li>").append(esc(Store.text(p, "name"))).append(": ").append(esc(Store.text(p, "description"))).append("</li>");
        }
        return sb.append("</ul>").toString();
    }

    private Response previewPage(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject p = object(a.partObject("facebook_ad_previews").get(req.pathParam("previewId")));
        if (p == null) return page("Ad preview", "<p>This preview is no longer available.</p>");
        JsonArray products = p.has("products") && p.get("products").isJsonArray() ? p.getAsJsonArray("products") : new JsonArray();
        return page("Ad preview", adHtml(Store.text(p, "description"), products));
    }

    /** The ad's preview_shareable_link: the page is shown to whoever has the link. */
    private Response adPage(Request req) {
        for (Store.Account a : store.accounts()) {
            JsonObject ad = find(a.partArray("facebook_ads"), "key", req.pathParam("adKey"));
            if (ad != null) {
                JsonObject creative = object(ad.get("creative"));
                return page(esc(Store.text(ad, "name")), adHtml(Store.text(creative, "description"),
                        creative != null && creative.has("items") ? creative.getAsJsonArray("items") : new JsonArray()));
            }
        }
        return page("Ad", "<p>This ad no longer exists.</p>");
    }

    /** GET ads/facebook/?filter=ongoing|scheduled|finished&hits&cursor: FacebookAdPerformanceModel. */
    private Response ads(Request req) {
        Store.Account a = store.requireAccount(req);
        String filter = req.param("filter", "");
        List<JsonElement> matching = new ArrayList<>();
        JsonArray all = a.partArray("facebook_ads");
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject ad = current(all.get(i).getAsJsonObject());
            if (filter.isEmpty() || filter.equals(Store.text(ad, "ad_time_type"))) matching.add(ad);
        }
        return Response.page("ad_models", matching, req, matching.size());
    }

    /** {"ad_model": FacebookAdCampaignModel}; reading it marks it read. */
    private Response ad(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject ad = requireAd(a, req.pathParam("adKey"));
        JsonObject out = current(ad).deepCopy();
        ad.addProperty("unread", false);
        return Response.ok().put("ad_model", out);
    }

    private Response stopAd(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject ad = requireAd(a, req.pathParam("adKey"));
        JsonObject inner = ad.getAsJsonObject("ad");
        inner.addProperty("status", "PAUSED");
        inner.addProperty("effective_status", "PAUSED");
        current(ad);
        return Response.ok().put("key", Store.text(ad, "key"));
    }

    private Response deleteAd(Request req) {
        Store.Account a = store.requireAccount(req);
        String key = req.pathParam("adKey");
        requireAd(a, key);
        JsonArray ads = a.partArray("facebook_ads");
        ads.remove(indexOf(ads, "key", key));
        return Response.ok().put("key", key);
    }

    /** {"ad_model": {"creative": {"items": [...]}}}: the products of the ad. */
    private Response adProducts(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject ad = requireAd(a, req.pathParam("adKey"));
        JsonObject creative = object(ad.get("creative"));
        JsonObject out = new JsonObject();
        JsonObject c = new JsonObject();
        c.add("items", creative != null && creative.has("items") ? creative.get("items") : new JsonArray());
        out.add("creative", c);
        return Response.ok().put("ad_model", out);
    }

    /** POST {budget, end_datetime?}: a new daily budget and end; the extra cost is paid from the ad credit. */
    private Response extendAd(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject ad = requireAd(a, req.pathParam("adKey"));
        JsonObject body = req.jsonObject();
        long daily = Store.number(body, "budget", 0);
        if (daily <= 0) throw ApiError.badRequest("Please set the budget");
        long before = cost(ad);
        JsonObject changed = ad.deepCopy();
        changed.getAsJsonObject("campaign").addProperty("daily_budget", daily);
        changed.addProperty("end_time", Store.number(body, "end_datetime", -1));
        reserveCredit(a, cost(changed) - before);
        ad.getAsJsonObject("campaign").addProperty("daily_budget", daily);
        ad.addProperty("end_time", Store.number(body, "end_datetime", -1));
        return Response.ok().put("ad_model", current(ad));
    }

    /** {"email"}: the report goes to the account's e-mail. */
    private Response export(Request req) {
        Store.Account a = store.requireAccount(req);
        return Response.ok().put("email", a.email);
    }

    // ---- Facebook Business Extension ----

    private String fbeLink(String page, Request req) {
        return store.baseUrl() + "/webviews/fbe/" + page + "?access_token=" + req.token();
    }

    /** FBEInfoModel: the account's "fbe" part over "not set up" (no fbeToken) with the setup links. */
    private Response fbe(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject out = new JsonObject();
        out.addProperty("fbeVersion", "");
        out.addProperty("fbeToken", "");
        out.addProperty("fbeTokenExpired", false);
        out.addProperty("loginURL", fbeLink("connect", req));
        out.addProperty("manageURL", fbeLink("manage", req));
        out.addProperty("learnMoreURL", store.baseUrl() + "/webviews/fbe/learn_more");
        out.addProperty("numProduct", 0);
        JsonObject fbe = object(a.part("fbe"));
        if (fbe != null) fbe.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
        return Response.ok().putAll(out);
    }

    private Response removeFbe(Request req) {
        Store.Account a = store.requireAccount(req);
        a.parts.remove("fbe");
        a.details.addProperty("fbeToken", "");
        a.details.addProperty("fbeVersion", "");
        a.details.addProperty("fbePageId", "");
        return Response.ok();
    }

    /** PUT fbe2/catalog: sends the shop's products to the Facebook catalog again. */
    private Response reimportCatalog(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject fbe = object(a.part("fbe"));
        if (fbe == null || Store.text(fbe, "fbeToken").isEmpty()) throw ApiError.badRequest("Please set up Facebook Business Extension first");
        fbe.addProperty("numProduct", a.partArray("products").size());
        return Response.ok();
    }

    /** Stand-in for Facebook's FBE pages: "connect" sets the extension up with the first business's page and pixel. */
    private Response fbePage(Request req) {
        String name = req.pathParam("page");
        if (name.equals("connect")) {
            Store.Account a = store.requireAccount(req);
            JsonObject fbe = a.partObject("fbe");
            JsonObject business = facebookArray(a, "facebook_businesses").size() > 0
                    ? facebookArray(a, "facebook_businesses").get(0).getAsJsonObject() : new JsonObject();
            JsonObject pageModel = object(business.get("page"));
            JsonObject pixel = object(business.get("pixel"));
            fbe.addProperty("fbeVersion", "2");
            fbe.addProperty("fbeToken", "fbe-" + store.randomHex(8));
            fbe.addProperty("fbeTokenExpired", false);
            fbe.addProperty("fbePageId", Store.text(pageModel, "id"));
            fbe.addProperty("fbePageName", Store.text(pageModel, "name"));
            fbe.addProperty("fb_pixel", Store.text(pixel, "id"));
            fbe.addProperty("fbeUserEmail", a.email);
            fbe.addProperty("numProduct", a.partArray("products").size());
            // the account (get_store_details) carries the extension's state too (AdManager reads it)
            a.details.addProperty("fbeToken", Store.text(fbe, "fbeToken"));
            a.details.addProperty("fbeVersion", "2");
            a.details.addProperty("fbeTokenExpired", "0");
            a.details.addProperty("fbePageId", Store.text(fbe, "fbePageId"));
            return page("Facebook Business Extension", "<p>Your shop is connected to Facebook.</p>");
        }
        if (name.equals("manage")) return page("Facebook Business Extension", "<p>Manage your Facebook settings.</p>");
        return page("Facebook Business Extension", "<p>Sell on Facebook and Instagram with your shop's catalog.</p>");
    }

    // ---- Messenger bot ----

    private JsonObject botState(Store.Account a) {
        return a.partObject("messenger_bots");
    }

    private JsonObject requireBot(Store.Account a) {
        JsonObject bot = object(botState(a).get("messenger_bot"));
        if (bot == null) throw ApiError.badRequest("Please connect your Facebook page first");
        return bot;
    }

    /** POST (connect) / PUT (authorise again) {facebook_access_token}: MessengerBotResponse. */
    private Response connectBot(Request req, boolean again) {
        Store.Account a = store.requireAccount(req);
        String token = required(req, "facebook_access_token", "Please log in with Facebook first");
        JsonObject bot = object(botState(a).get("messenger_bot"));
        if (again && bot == null) throw ApiError.notFound("No Messenger bot is connected");
        if (bot == null) {
            JsonObject pageModel = object(facebookData(a, "facebook_page"));
            if (pageModel == null) {
                JsonArray businesses = facebookArray(a, "facebook_businesses");
                pageModel = businesses.size() > 0 ? object(businesses.get(0).getAsJsonObject().get("page")) : null;
            }
            if (pageModel == null) {
                pageModel = new JsonObject();
                pageModel.addProperty("id", "page-" + a.id);
                pageModel.addProperty("name", a.detail("store_full_name").isEmpty() ? a.detail("store_username") : a.detail("store_full_name"));
            } else {
                pageModel = pageModel.deepCopy();
            }
            pageModel.addProperty("access_token", token);
            bot = new JsonObject();
            bot.add("page", pageModel);
            botState(a).add("messenger_bot", bot);
        } else {
            object(bot.get("page")).addProperty("access_token", token);
        }
        bot.addProperty("status", "active");
        recount(a);
        return Response.ok().putAll(HomeRoutes.messengerBotResponse(a));
    }

    private Response disconnectBot(Request req) {
        Store.Account a = store.requireAccount(req);
        requireBot(a);
        botState(a).add("messenger_bot", JsonNull.INSTANCE);
        for (JsonElement e : a.partArray("messenger_bot_instances")) e.getAsJsonObject().addProperty("status", "archived");
        recount(a);
        return Response.ok();
    }

    /** The page's posts or live videos (data file), {"posts"|"live_videos": [...], "cursor": ""}. */
    private Response mediaSources(Request req, String key, String member) {
        Store.Account a = store.requireAccount(req);
        requireBot(a);
        return Response.ok().put(member, facebookArray(a, key)).put("cursor", "");
    }

    /** Active counts shown on the menu: instances, and those on posts and on live videos. */
    private void recount(Store.Account a) {
        int active = 0, posts = 0, lives = 0;
        for (JsonElement e : a.partArray("messenger_bot_instances")) {
            JsonObject i = e.getAsJsonObject();
            if (!Store.text(i, "status").equals("active")) continue;
            active++;
            if (Store.text(i, "object_type").equals("live_video")) lives++; else posts++;
        }
        JsonObject s = botState(a);
        s.addProperty("num_active", active);
        s.addProperty("num_active_posts", posts);
        s.addProperty("num_active_live_videos", lives);
    }

    private static JsonObject sentInstance(Request req) {
        JsonObject i = object(req.jsonObject().get("messenger_bot_instance"));
        if (i == null) throw ApiError.badRequest("messenger_bot_instance is required");
        return i;
    }

    /** Copies what the app sends (object_type, object_ids, descriptions, image urls, replies, status). */
    private static void apply(JsonObject instance, JsonObject sent) {
        for (String k : new String[]{"object_type", "object_ids", "object_descriptions", "object_image_urls", "replies", "status"}) {
            if (sent.has(k) && !sent.get(k).isJsonNull()) instance.add(k, sent.get(k).deepCopy());
        }
    }

    /** POST {messenger_bot_instance: {...}}: a new active auto-reply. */
    private Response createInstance(Request req) {
        Store.Account a = store.requireAccount(req);
        requireBot(a);
        JsonObject sent = sentInstance(req);
        String type = Store.text(sent, "object_type");
        if (!type.equals("post") && !type.equals("live_video")) throw ApiError.badRequest("object_type must be post or live_video");
        JsonElement replies = sent.get("replies");
        if (replies == null || !replies.isJsonArray() || replies.getAsJsonArray().size() == 0) {
            throw ApiError.badRequest("Please set up at least one reply");
        }
        JsonObject instance = new JsonObject();
        instance.addProperty("key", store.newId("bot-"));
        instance.addProperty("status", "active");
        instance.add("object_ids", new JsonArray());
        instance.add("object_descriptions", new JsonArray());
        instance.add("object_image_urls", new JsonArray());
        instance.addProperty("engagements", 0);
        apply(instance, sent);
        a.partArray("messenger_bot_instances").add(instance);
        recount(a);
        return Response.ok().put("messenger_bot_instance", instance);
    }

    /** GET ?object_type&status&hits&cursor: InstanceResponse. */
    private Response instances(Request req) {
        Store.Account a = store.requireAccount(req);
        String type = req.param("object_type", ""), status = req.param("status", "");
        List<JsonElement> matching = new ArrayList<>();
        JsonArray all = a.partArray("messenger_bot_instances");
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject inst = all.get(i).getAsJsonObject();
            if ((type.isEmpty() || type.equals(Store.text(inst, "object_type")))
                    && (status.isEmpty() || status.equals(Store.text(inst, "status")))) {
                matching.add(inst);
            }
        }
        return Response.page("messenger_bot_instances", matching, req, matching.size());
    }

    private JsonObject requireInstance(Store.Account a, String key) {
        JsonObject i = find(a.partArray("messenger_bot_instances"), "key", key);
        if (i == null) throw ApiError.notFound("Auto-reply not found");
        return i;
    }

    private Response instance(Request req) {
        Store.Account a = store.requireAccount(req);
        return Response.ok().put("messenger_bot_instance", requireInstance(a, req.pathParam("instanceKey")));
    }

    /** PUT {messenger_bot_instance: {..., status}}: the edited auto-reply. */
    private Response editInstance(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject instance = requireInstance(a, req.pathParam("instanceKey"));
        JsonObject sent = sentInstance(req);
        JsonElement replies = sent.get("replies");
        if (replies != null && replies.isJsonArray() && replies.getAsJsonArray().size() == 0) {
            throw ApiError.badRequest("Please set up at least one reply");
        }
        String status = Store.text(sent, "status");
        if (!status.isEmpty() && !status.equals("active") && !status.equals("inactive") && !status.equals("archived")) {
            throw ApiError.badRequest("Unknown status");
        }
        apply(instance, sent);
        recount(a);
        return Response.ok().put("messenger_bot_instance", instance);
    }
}
