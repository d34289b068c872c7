package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Store details, store set-up, the country list and uploaded files (the store's categories are
 * ProductRoutes'); the store settings: visibility, banner, chat widget contacts, return-policy
 * templates, membership tiers (store_customization.customer_tiers) and the Firework link
 * (fireworktv_user), all kept on the store details that get_store_details answers.
 * Callers: RxServiceFactoryForStoreKt.kt (getStoreDetail), RxServiceFactoryForStore.kt
 * (onEditStoreInfo, onHideStore, getKeyReply, getReturnPolicyTemplate, the Firework calls),
 * DataRepositoryForStore.kt (tiers, uploadStoreBanner, setStoreKeyReply), data/DataManager.java
 * (get_cover_image_options), StoreBannerActivity (set_store_image), StoreSetupNewActivity,
 * LandingNewActivity, App.updateProfile.
 * Data file: "cover_images" [{imageId, imageUrl, orderno}], "return_policy_templates" {type: text},
 * and an account part "firework" {channels: [{channel_username, displayName}], layouts: [{path, displayName}]}.
 */
final class StoreRoutes implements Routes {
    /** set_store_details fields the app sends under another name than get_store_details answers. */
    private static final Map<String, String> ALIASES = Map.of("return_policy", "store_return_policy");

    private Store store;

    @Override
    public void register(Router r, Store store) {
        this.store = store;
        r.get("get_store_details", this::getStoreDetails);
        r.post("set_store_details", this::setStoreDetails);
        r.get("get_country_list", this::getCountryList);
        r.get("uploads/{id}", this::getUpload);
        // store settings (JOBS.md rows 14, 17, 26)
        r.get("hide_store", this::hideStore);
        r.post("set_store_image", this::setStoreImage);
        r.get("get_cover_image_options", this::coverImageOptions);
        r.get("users/me/keyreply", this::getKeyReply);
        r.post("users/me/keyreply", this::setKeyReply);
        r.get("templates", this::returnPolicyTemplate);
        r.put("customer_tiers", this::setTiers);
        r.post("customer_tiers/levels", this::addTierLevel);
        r.delete("customer_tiers/levels/{level_id}", this::removeTierLevel);
        r.get("get_fireworktv_connect_url", this::fireworkConnectUrl);
        r.get("get_fireworktv_business_setup_url", this::fireworkBusinessSetupUrl);
        r.get("fireworktv/get_setting_page_details", this::fireworkSettings);
        r.get("fireworktv/get_auto_login_portal_url", this::fireworkPortalUrl);
        r.put("fireworktv/user", this::fireworkChange);
        r.delete("fireworktv/user", this::fireworkUnlink);
        r.get("webviews/fireworktv/{page}", this::fireworkPage);
    }

    /**
     * The "account" object the app parses (activity/store/models/Account.kt): the store details as
     * kept, plus is_paid_user from the plan and, when asked, last_7_days_performance.
     */
    static JsonObject accountJson(Store store, Store.Account a, boolean withPerformance) {
        JsonObject o = a.details.deepCopy();
        o.addProperty("account_id", a.id);
        o.addProperty("id", a.id);
        o.addProperty("email", a.email);
        o.addProperty("is_paid_user", a.isPaid());
        // the product screens may add and edit products unless the data file says otherwise
        if (!o.has("can_upload_item")) o.addProperty("can_upload_item", "1");
        if (!o.has("can_edit_item")) o.addProperty("can_edit_item", "1");
        if (!o.has("haspassword")) o.addProperty("haspassword", a.password == null || a.password.isEmpty() ? "0" : "1");
        String username = a.detail("store_username");
        if (!username.isEmpty() && a.detail("store_url").isEmpty()) o.addProperty("store_url", store.baseUrl() + "/" + username);
        if (withPerformance) o.add("last_7_days_performance", performance(store, a));
        return o;
    }

    /** The home dashboard's last 7 days, counted from the buyers' data (times in milliseconds, as the app reads them). */
    static JsonObject performance(Store store, Store.Account a) {
        long end = System.currentTimeMillis();
        long start = end - 7L * 24 * 3600 * 1000;
        JsonObject p = new JsonObject();
        JsonObject range = new JsonObject();
        range.addProperty("date_range_start", start);
        range.addProperty("date_range_end", end);
        p.add("summary", range);

        double sales = 0;
        for (JsonObject order : store.buyerData("orders", a)) {
            long t = Store.number(order, "time", 0);
            // status "2" is OrderStateType.Failed
            if (t >= start && t <= end && !Store.text(order, "status").equals("2")) sales += Store.decimal(Store.text(order, "total"));
        }
        JsonObject salesJson = new JsonObject();
        salesJson.addProperty("index", 0);
        salesJson.addProperty("total_sales", sales);
        salesJson.addProperty("pending_carts", store.buyerData("carts", a).size());
        p.add("sales", salesJson);

        JsonObject visitors = new JsonObject();
        visitors.addProperty("index", 1);
        JsonElement v = a.part("visitors");   // optional {total_visitors, top_product} in the data file
        if (v != null && v.isJsonObject()) v.getAsJsonObject().entrySet().forEach(e -> visitors.add(e.getKey(), e.getValue()));
        if (!visitors.has("total_visitors")) visitors.addProperty("total_visitors", 0);
        p.add("visitors", visitors);

        JsonObject sources = new JsonObject();
        sources.addProperty("index", 2);
        JsonElement s = a.part("sources");    // optional [{key, percentage}]
        sources.add("list", s != null && s.isJsonArray() ? s : new JsonArray());
        sources.addProperty("learn_more_url", "");
        p.add("sources", sources);

        List<JsonObject> people = store.buyerData("people", a);
        int newMembers = 0;
        for (JsonObject person : people) {
            long since = Store.number(person, "member_since", 0);
            if (since >= start && since <= end) newMembers++;
        }
        JsonObject members = new JsonObject();
        members.addProperty("index", 3);
        members.addProperty("total_members", people.size());
        members.addProperty("new_members", newMembers);
        p.add("members", members);

        // Ad sections only once an ad account is linked (the app reads google_ads' presence as
        // "Google onboarding finished").
        addAdSection(p, a, "ads_facebook", "facebook_ads", 4);
        addAdSection(p, a, "ads_google", "google_ads", 5);
        return p;
    }

    private static void addAdSection(JsonObject p, Store.Account a, String part, String key, int index) {
        JsonElement ads = a.part(part);
        if (ads == null || !ads.isJsonObject() || !ads.getAsJsonObject().has("ad_account")
                || ads.getAsJsonObject().get("ad_account").isJsonNull()) return;
        JsonObject section = new JsonObject();
        section.addProperty("index", index);
        section.addProperty("num_ongoing_ads", (int) Store.number(ads.getAsJsonObject(), "num_ongoing_ads", 0));
        section.addProperty("overall_roi", Store.text(ads.getAsJsonObject(), "overall_roi"));
        p.add(key, section);
    }

    /** hide_last_7_days_performance=0 adds the dashboard numbers. */
    private Response getStoreDetails(Request req) {
        Store.Account a = store.requireAccount(req);
        boolean withPerformance = "0".equals(req.param("hide_last_7_days_performance"));
        return Response.ok().put("account", accountJson(store, a, withPerformance));
    }

    /**
     * Multipart (or form): every field sent is kept on the store details (server params aside);
     * files are kept and their URL stored. store_username must be free, and gives the store_url.
     */
    private Response setStoreDetails(Request req) {
        Store.Account a = store.requireAccount(req);
        Map<String, String> fields = req.bodyFields();
        Request.SERVER_PARAMS.forEach(fields::remove);
        String username = fields.get("store_username");
        if (username != null) {
            username = username.trim();
            if (username.isEmpty()) throw ApiError.badRequest("Please enter the store link");
            if (!username.matches("[A-Za-z0-9_.-]+")) {
                throw ApiError.badRequest("The store link may use only letters, digits, '.', '_' and '-'");
            }
            for (Store.Account other : store.accounts()) {
                if (other != a && other.detail("store_username").equalsIgnoreCase(username)) {
                    throw new ApiError(409, "The store link " + username + " is already taken", "store_username_taken");
                }
            }
            fields.put("store_username", username);
            a.details.addProperty("store_url", store.baseUrl() + "/" + username);
        }
        for (Map.Entry<String, String> f : fields.entrySet()) {
            setDetail(a, f.getKey(), f.getValue());
            String alias = ALIASES.get(f.getKey());
            if (alias != null) setDetail(a, alias, f.getValue());
        }
        for (Request.Upload file : req.files.values()) {
            String url = store.saveUpload(file);
            a.details.addProperty(file.name, url);
            if (file.name.equals("store_image")) a.details.addProperty("store_image_url", url);
        }
        return Response.ok().put("account", accountJson(store, a, false));
    }

    /** Keeps the JSON type of a detail that is already a number or a boolean. */
    private static void setDetail(Store.Account a, String key, String value) {
        JsonElement old = a.details.get(key);
        if (value == null) {
            a.details.add(key, com.google.gson.JsonNull.INSTANCE);
        } else if (old != null && old.isJsonPrimitive() && old.getAsJsonPrimitive().isBoolean()) {
            a.details.addProperty(key, value.equals("1") || value.equalsIgnoreCase("true"));
        } else if (old != null && old.isJsonPrimitive() && old.getAsJsonPrimitive().isNumber() && value.matches("-?\\d+(\\.\\d+)?")) {
            a.details.add(key, new JsonPrimitive(new java.math.BigDecimal(value)));
        } else {
            a.details.addProperty(key, value);
        }
    }

    /** {"results": [{countryShortName, countryFullName}]}: the data file's countries, else the ISO list. */
    private Response getCountryList(Request req) {
        JsonArray given = store.platformArray("countries");
        if (given.size() > 0) return Response.ok().put("results", given);
        List<JsonObject> list = new ArrayList<>();
        for (String cc : Locale.getISOCountries()) {
            JsonObject c = new JsonObject();
            c.addProperty("countryShortName", cc);
            c.addProperty("countryFullName", new Locale("", cc).getDisplayCountry(Locale.ENGLISH).toUpperCase(Locale.ROOT));
            list.add(c);
        }
        list.sort((x, y) -> Store.text(x, "countryFullName").compareTo(Store.text(y, "countryFullName")));
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return Response.ok().put("results", out);
    }

    /** An uploaded file, as it was sent. */
    private Response getUpload(Request req) {
        Request.Upload u = store.upload(req.pathParam("id"));
        if (u == null) return Response.raw(404, "text/plain", "not found".getBytes());
        return Response.raw(200, u.contentType, u.bytes);
    }
    // ---- store settings ----

    /** GET hide_store?userid&action: "hide" unpublishes the store (store_status "0"), "un_hide" publishes it. */
    private Response hideStore(Request req) {
        Store.Account a = store.requireAccount(req);
        String action = req.param("action", "");
        if (action.equals("hide")) a.details.addProperty("store_status", "0");
        else if (action.equals("un_hide")) a.details.addProperty("store_status", "1");
        else throw ApiError.badRequest("Unknown action " + action);
        return Response.ok().put("account", accountJson(store, a, false));
    }

    /**
     * POST set_store_image: a new banner file ("store_cover_image", from the phone) or one of the
     * ready-made banners ("cover_imageId", from get_cover_image_options). Answers the banner's URL
     * as accounts[0].coverServingUrl.
     */
    private Response setStoreImage(Request req) {
        Store.Account a = store.requireAccount(req);
        Request.Upload file = req.files.get("store_cover_image");
        String url;
        String imageId;
        if (file != null) {
            url = store.saveUpload(file);
            imageId = "";
        } else {
            imageId = req.param("cover_imageId", "");
            url = null;
            for (JsonElement e : store.platformArray("cover_images")) {
                if (Store.text(e.getAsJsonObject(), "imageId").equals(imageId)) url = Store.text(e.getAsJsonObject(), "imageUrl");
            }
            if (url == null) throw ApiError.notFound("No such banner: " + imageId);
        }
        a.details.addProperty("coverImageId", imageId);
        a.details.addProperty("coverServingUrl", url);
        JsonObject cover = new JsonObject();
        cover.addProperty("coverServingUrl", url);
        JsonArray accounts = new JsonArray();
        accounts.add(cover);
        return Response.ok().put("accounts", accounts);
    }

    /** {"options": [{imageId, imageUrl, orderno}]}: the data file's cover_images. */
    private Response coverImageOptions(Request req) {
        store.requireAccount(req);
        return Response.ok().put("options", store.platformArray("cover_images"));
    }

    private static final List<String> KEY_REPLY_FIELDS = List.of("line_qrcode_url", "phone", "wechat_qrcode_url",
            "line_id", "facebook_id", "wechat_id", "whatsapp_phone", "telegram_id", "signal_phone");

    /** The chat widget's contacts (MessengerWidgetModel), kept as the account's keyreply_jsondata. */
    private static JsonObject keyReply(Store.Account a) {
        JsonObject o = new JsonObject();
        for (String f : KEY_REPLY_FIELDS) o.addProperty(f, "");
        String kept = a.detail("keyreply_jsondata");
        if (!kept.isEmpty()) {
            com.google.gson.JsonParser.parseString(kept).getAsJsonObject().entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        }
        return o;
    }

    private Response getKeyReply(Request req) {
        return Response.ok().putAll(keyReply(store.requireAccount(req)));
    }

    /** Multipart: the contact fields sent replace the kept ones; QR code images are kept as uploads. */
    private Response setKeyReply(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject o = keyReply(a);
        Map<String, String> fields = req.bodyFields();
        for (String f : KEY_REPLY_FIELDS) if (fields.containsKey(f)) o.addProperty(f, fields.get(f));
        for (Request.Upload file : req.files.values()) {
            if (KEY_REPLY_FIELDS.contains(file.name)) o.addProperty(file.name, store.saveUpload(file));
        }
        a.details.addProperty("keyreply_jsondata", o.toString());
        return Response.ok().putAll(o);
    }

    /** GET templates?type: {"template"} from the data file's return_policy_templates {type: text}. */
    private Response returnPolicyTemplate(Request req) {
        store.requireAccount(req);
        String type = req.param("type", "");
        JsonElement all = store.platform("return_policy_templates");
        if (all == null || !all.isJsonObject() || !all.getAsJsonObject().has(type)) {
            throw ApiError.notFound("No return policy template " + type);
        }
        return Response.ok().put("template", all.getAsJsonObject().get(type).getAsString());
    }

    // ---- membership tiers: store details store_customization.customer_tiers ----

    /** The account's customer_tiers object (made, inactive, when missing). */
    private static JsonObject tiers(Store.Account a) {
        if (!a.details.has("store_customization") || !a.details.get("store_customization").isJsonObject()) {
            a.details.add("store_customization", new JsonObject());
        }
        JsonObject sc = a.details.getAsJsonObject("store_customization");
        if (!sc.has("customer_tiers") || !sc.get("customer_tiers").isJsonObject()) {
            JsonObject t = new JsonObject();
            t.addProperty("is_activated", false);
            t.addProperty("mode", "single_purchase");
            t.addProperty("activation_time", 0);
            t.add("levels", new JsonArray());
            sc.add("customer_tiers", t);
        }
        return sc.getAsJsonObject("customer_tiers");
    }

    /** A level as kept: {id, display_name, required_spending_amount, count}; a name and a spending above 0 are required. */
    private JsonObject level(JsonObject sent, String id) {
        String name = Store.text(sent, "display_name").trim();
        if (name.isEmpty()) throw ApiError.badRequest("Please enter the tier name");
        double spending = Store.decimal(Store.text(sent, "required_spending_amount"));
        if (spending <= 0) throw ApiError.badRequest("Please enter the spending of " + name);
        JsonObject l = new JsonObject();
        l.addProperty("id", id.isEmpty() ? store.newId("tier") : id);
        l.addProperty("display_name", name);
        l.addProperty("required_spending_amount", String.valueOf(spending));
        l.addProperty("count", 0);
        return l;
    }

    /**
     * PUT customer_tiers/ {levels: [{id, display_name, required_spending_amount}], mode}: the
     * store's levels as sent (a level without id is new); the first call activates the tiers.
     */
    private Response setTiers(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject body = req.jsonObject();
        JsonElement sent = body.get("levels");
        if (sent == null || !sent.isJsonArray() || sent.getAsJsonArray().size() == 0) throw ApiError.badRequest("No tiers");
        JsonArray levels = new JsonArray();
        for (JsonElement e : sent.getAsJsonArray()) levels.add(level(e.getAsJsonObject(), Store.text(e.getAsJsonObject(), "id")));
        JsonObject t = tiers(a);
        if (!t.get("is_activated").getAsBoolean()) {
            t.addProperty("is_activated", true);
            t.addProperty("activation_time", System.currentTimeMillis() / 1000);
        }
        t.addProperty("mode", Store.text(body, "mode").isEmpty() ? "single_purchase" : Store.text(body, "mode"));
        t.add("levels", levels);
        return Response.ok();
    }

    /** POST customer_tiers/levels {display_name, required_spending_amount}: one more level. */
    private Response addTierLevel(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject t = tiers(a);
        if (!t.get("is_activated").getAsBoolean()) throw ApiError.badRequest("Membership tiers are not set up");
        t.getAsJsonArray("levels").add(level(req.jsonObject(), ""));
        return Response.ok();
    }

    private Response removeTierLevel(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonArray levels = tiers(a).getAsJsonArray("levels");
        String id = req.pathParam("level_id");
        for (int i = 0; i < levels.size(); i++) {
            if (Store.text(levels.get(i).getAsJsonObject(), "id").equals(id)) {
                levels.remove(i);
                return Response.ok();
            }
        }
        throw ApiError.notFound("Tier not found");
    }

    // ---- Firework shoppable video ----
    // The connect and set-up pages stand in for the Firework portal: opening the connect page
    // links the account (fireworktv_user on the store details), and each page links on to the
    // redirect URL that the app watches for.

    private String page(String name, Request req) {
        return store.baseUrl() + "/webviews/fireworktv/" + name + "?access_token=" + req.token();
    }

    private Response fireworkConnectUrl(Request req) {
        store.requireAccount(req);
        return Response.ok().put("url", page("connect", req)).put("redirect_url", store.baseUrl() + "/webviews/fireworktv/connected");
    }

    private Response fireworkBusinessSetupUrl(Request req) {
        fireworkUser(store.requireAccount(req));
        return Response.ok().put("url", page("business_setup", req)).put("redirect_url", store.baseUrl() + "/webviews/fireworktv/business_done");
    }

    /** The linked user; code 440 (which the app answers with "connect first") when there is none. */
    private static JsonObject fireworkUser(Store.Account a) {
        JsonElement u = a.details.get("fireworktv_user");
        if (u == null || !u.isJsonObject()) throw new ApiError(440, "Please connect your Firework account first", "fireworktv_not_connected");
        return u.getAsJsonObject();
    }

    /** FireworkSettingDetailModel: {channels, fireworktv_user, layouts}; channels and layouts from the data file's "firework" part. */
    private Response fireworkSettings(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject user = fireworkUser(a);
        JsonObject firework = a.partObject("firework");
        return Response.ok()
                .put("channels", firework.has("channels") ? firework.get("channels") : new JsonArray())
                .put("fireworktv_user", user)
                .put("layouts", firework.has("layouts") ? firework.get("layouts") : new JsonArray());
    }

    private Response fireworkPortalUrl(Request req) {
        fireworkUser(store.requireAccount(req));
        return Response.ok().put("url", page("portal", req));
    }

    /** PUT fireworktv/user {active, layout, channel_username}. */
    private Response fireworkChange(Request req) {
        JsonObject user = fireworkUser(store.requireAccount(req));
        JsonObject body = req.jsonObject();
        if (body.has("active")) user.addProperty("status", body.get("active").getAsBoolean() ? "active" : "inactive");
        if (body.has("layout") && !body.get("layout").isJsonNull()) user.addProperty("layout", body.get("layout").getAsString());
        if (body.has("channel_username") && !body.get("channel_username").isJsonNull()) {
            user.addProperty("channel_username", body.get("channel_username").getAsString());
        }
        return Response.ok();
    }

    private Response fireworkUnlink(Request req) {
        Store.Account a = store.requireAccount(req);
        fireworkUser(a);
        a.details.add("fireworktv_user", com.google.gson.JsonNull.INSTANCE);
        return Response.ok();
    }

    /** The stand-in portal pages. Opening "connect" links the account. */
    private Response fireworkPage(Request req) {
        String name = req.pathParam("page");
        String next;
        switch (name) {
            case "connect": {
                Store.Account a = store.requireAccount(req);
                JsonElement u = a.details.get("fireworktv_user");
                if (u == null || !u.isJsonObject()) {
                    JsonObject user = new JsonObject();
                    user.addProperty("status", "active");
                    user.addProperty("layout", "");
                    user.addProperty("business_id", "fw-" + a.id);
                    user.addProperty("channel_username", "");
                    user.addProperty("email", a.email);
                    a.details.add("fireworktv_user", user);
                }
                next = store.baseUrl() + "/webviews/fireworktv/connected";
                break;
            }
            case "business_setup": next = store.baseUrl() + "/webviews/fireworktv/business_done"; break;
            default: next = null;
        }
        String html = "<html><body><h1>Firework</h1>"
                + (next == null ? "<p>Done.</p>" : "<a href=\"" + next + "\">Continue</a>") + "</body></html>";
        return Response.raw(200, "text/html; charset=utf-8", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
