package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * The home dashboard and the calls the app makes at start-up (JOBS.md rows 1 and 4): ad credit,
 * the Facebook/Google ad accounts, the Messenger bot, Instagram, tips, feature flags and promotion
 * cards. Each answer is the account's part of that name (from the data file or later calls)
 * merged over an "empty, nothing linked" default. Callers: App.onUpdateAdInfo /
 * onUpdateAccountCredit / getFacebookMessengerBotInfo / updateInstagramInfo, HomePageViewModel.
 */
final class HomeRoutes implements Routes {
    private Store store;

    @Override
    public void register(Router r, Store store) {
        this.store = store;
        r.get("credit", this::credit);
        r.get("ads/facebook/ad_account", this::facebookAdAccount);
        r.get("ads/google/ad_account", this::googleAdAccount);
        r.get("messenger_bots", this::messengerBots);
        r.get("instagram/oauth", this::instagram);
        r.get("get_tips", this::tips);
        r.get("feature_flag", this::featureFlags);
        r.get("promotion/promotion_card", this::promotionCards);
    }

    /** defaults, overwritten member by member by the account's part. */
    private static JsonObject merged(Store.Account a, String part, JsonObject defaults) {
        JsonElement p = a.part(part);
        if (p != null && p.isJsonObject()) p.getAsJsonObject().entrySet().forEach(e -> defaults.add(e.getKey(), e.getValue()));
        return defaults;
    }

    /** AccountCreditHistoryResponse: {credit:{amount, reserved_amount, usable_amount}, changes, has_more, cursor}. */
    private Response credit(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject credit = new JsonObject();
        credit.addProperty("amount", 0.0);
        credit.addProperty("reserved_amount", 0.0);
        credit.addProperty("usable_amount", 0.0);
        merged(a, "credit", credit);
        // the history page of the query's category and time range (AccountPartRoutes)
        return Response.ok().put("credit", credit).putAll(AccountPartRoutes.creditPage(a, req));
    }

    /** AdAccountInfoResponse; no ad_account until one is linked. */
    private Response facebookAdAccount(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject d = new JsonObject();
        d.addProperty("scope", "");
        d.addProperty("num_unpaid_ads", 0);
        d.addProperty("num_paused_ads", 0);
        d.addProperty("top_up_reminder", "");
        d.addProperty("account_error", "");
        return Response.ok().putAll(merged(a, "ads_facebook", d));
    }

    /** GoogleAdAccountResponse; no ad_account until one is linked. */
    private Response googleAdAccount(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject d = new JsonObject();
        d.addProperty("num_paused_ads", 0);
        d.addProperty("num_unpaid_ads", 0);
        return Response.ok().putAll(merged(a, "ads_google", d));
    }

    private Response messengerBots(Request req) {
        return Response.ok().putAll(messengerBotResponse(store.requireAccount(req)));
    }

    /** MessengerBotResponse (every member present: the model has no no-arg constructor); FacebookRoutes answers it after a change too. */
    static JsonObject messengerBotResponse(Store.Account a) {
        JsonObject d = new JsonObject();
        d.add("messenger_bot", JsonNull.INSTANCE);
        d.addProperty("num_active", 0);
        d.addProperty("num_active_posts", 0);
        d.addProperty("num_active_live_videos", 0);
        d.addProperty("scope", "");
        return merged(a, "messenger_bots", d);
    }

    /** {"result": InstagramInfoModel}; no username until Instagram is connected. */
    private Response instagram(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject d = new JsonObject();
        d.addProperty("username", "");
        d.addProperty("token_expired", false);
        d.addProperty("url", "");
        d.addProperty("redirect_uri", "");
        return Response.ok().put("result", merged(a, "instagram", d));
    }

    /** {"tips": [...]} from the data file. */
    private Response tips(Request req) {
        store.requireAccount(req);
        return Response.ok().put("tips", store.platformArray("tips"));
    }

    /** {"feature_flags": [{name, is_enabled}]}: the data file's, then the account's own (same name wins). */
    private Response featureFlags(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject byName = new JsonObject();
        for (JsonElement e : store.platformArray("feature_flags")) byName.add(Store.text(e.getAsJsonObject(), "name"), e);
        JsonElement own = a.part("feature_flags");
        if (own != null && own.isJsonArray()) {
            for (JsonElement e : own.getAsJsonArray()) byName.add(Store.text(e.getAsJsonObject(), "name"), e);
        }
        JsonArray out = new JsonArray();
        byName.entrySet().forEach(e -> out.add(e.getValue()));
        return Response.ok().put("feature_flags", out);
    }

    /**
     * {"cards": [...], "has_more"}: the data file's promotion_cards, a card's optional "plans",
     * "currencies" and "keywords" lists limiting it to those; hits and offset page them.
     */
    private Response promotionCards(Request req) {
        store.requireAccount(req);
        JsonArray matching = new JsonArray();
        for (JsonElement e : store.platformArray("promotion_cards")) {
            JsonObject card = e.getAsJsonObject();
            if (allows(card, "plans", List.of(req.param("plan", "")))
                    && allows(card, "currencies", List.of(req.param("currency", "")))
                    && allows(card, "keywords", req.queryAll("keyword"))) {
                matching.add(card);
            }
        }
        int offset = (int) Store.number(req.param("offset"), 0);
        int hits = (int) Store.number(req.param("hits"), matching.size());
        JsonArray page = new JsonArray();
        for (int i = offset; i < matching.size() && page.size() < hits; i++) page.add(matching.get(i));
        return Response.ok().put("cards", page).put("has_more", offset + page.size() < matching.size())
                .put("cursor", String.valueOf(offset + page.size()));
    }

    private static boolean allows(JsonObject card, String key, List<String> values) {
        JsonElement list = card.get(key);
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().size() == 0) return true;
        for (JsonElement e : list.getAsJsonArray()) if (values.contains(e.getAsString())) return true;
        return false;
    }

}
