/*
 * Keeps each logged-in account's delivery and payment settings in memory and answers the app's
 * calls about them. Each handler first resolves the account with requireAccount, then checks the
 * body and refuses bad input with an ApiError, which becomes a meta error. It then writes onto the
 * account's details or into its parts, which later calls read back. Shipping options stay in one
 * flat list, and each change to that list is followed by regroup, which rebuilds the grouped view
 * from scratch so it always matches the list. The areas, states, locations, channels and FPS QR
 * image are fixed answers made here in code, not looked up from any provider.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Delivery and payment options. Everything the app sets here lands on the store details, which it
 * reads back through get_store_details (activity/store/models/Account.kt).
 *
 * Delivery callers: RxServiceFactoryForStoreKt.kt (onModifyDeliveryOptions, getAreas, setSenderInfo,
 * changeEasyParcelDeliveryType, getStateList, onRegisterShipAnyAccount), RxServiceFactoryForStore.kt
 * (Anteraja), DataRepositoryForStore.kt (setUpEasyParcelInfo, changeDeliveryType).
 * Payment callers: DataRepository.kt / DataRepositoryForStore.kt (iPay88, FPS, PayMe Business,
 * Stripe connect URL, ECPay removal), data/DataManager.java (ECPay, Stripe connect),
 * RxServiceFactoryForStore.kt (Octopus, Atome, YedPay, Xendit, Tap &amp; Go, Stripe IDR).
 *
 * Shipping options are kept as one flat list (part "shipping_options"); after each change they are
 * grouped into the store's grouped_store_shipping_options the way the app reads them: named
 * carriers under their own key, other options under "Others", one group per carrier name.
 */
final class DeliveryPaymentRoutes implements Routes {
    /** Carrier option groups of the Local Mail and Local Pickup sections (StoreShippingType identifiers). */
    private static final Map<String, String> SECTION_OF = new LinkedHashMap<>();
    static {
        for (String s : new String[]{"SF Delivery", "SF Cold Chain", "ZTO Delivery", "HK Post Delivery",
                "Local Mail: anteraja", "Local Mail"}) SECTION_OF.put(s, "Local Mail");
        for (String s : new String[]{"SF Pickup", "Alfred Locker", "LockerLife Locker", "ZTO Pickup",
                "HK Post Pickup", "Local Pickup"}) SECTION_OF.put(s, "Local Pickup");
        SECTION_OF.put("Air Mail", "Air Mail");
    }
    /** A 1x1 PNG: the FPS test QR code the app downloads. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private Store store;

    @Override
    public void register(Router r, Store store) {
        this.store = store;
        // delivery
        r.post("shipping_options", this::modifyShippingOptions);
        r.get("shipping_options/areas", req -> areas(req, "areas"));
        r.get("shipping_options/districts", req -> areas(req, "districts"));
        r.put("shipping_options/set_sender_info", this::setSenderInfo);
        r.post("shipping_options/easyParcel", this::setUpEasyParcel);
        r.post("shipping_options/easyParcel/deliveryType", this::easyParcelDeliveryType);
        r.get("easyParcel/get_malaysia_state", this::malaysiaStates);
        r.post("anteraja/enable", this::enableAnteraja);
        r.put("anteraja/update_user", this::updateAnteraja);
        r.get("anteraja/get_locations", this::anterajaLocations);
        r.post("shipany/merchant_registration", this::registerShipAny);
        // payment
        r.put("payment_methods/iPay88", this::setIPay88);
        r.put("payment_methods/hsbc_fps", this::setFps);
        r.put("payment_tests/hsbc_fps", this::testFps);
        r.get("payment_tests/hsbc_fps/{id}", req -> Response.raw(200, "image/png", PNG));
        r.put("payment_methods/payme_business", this::setPaymeBusiness);
        r.get("get_stripe_connect_url", this::stripeConnectUrl);
        r.get("stripe_connect", this::stripeConnect);
        r.get("stripe_connect_dev", this::stripeConnect);
        r.put("payment_methods/stripe/idr_config", this::stripeIdrConfig);
        r.get("users/me/payment_options/ecpay", this::getEcPay);
        r.post("users/me/payment_options/ecpay", this::addEcPay);
        r.delete("users/me/payment_options/ecpay", this::deleteEcPay);
        r.get("get_yedpay_connect_url", this::yedConnectUrl);
        r.get("poll_yedpay_user", this::pollYedUser);
        r.put("payment_methods/yedpay", this::setYedPay);
        r.put("payment_methods/atome", this::setAtome);
        r.put("payment_methods/tapngo", this::setTapNGo);
        r.delete("payment_methods/tapngo", this::deleteTapNGo);
        r.get("payment_methods/octopus", this::octopusSetting);
        r.put("payment_methods/octopus", this::linkOctopus);
        r.delete("payment_methods/octopus", this::unlinkOctopus);
        r.get("payment_methods/xendit", this::xenditStatus);
        r.post("payment_methods/xendit", this::xenditSignUp);
        r.put("payment_methods/xendit", this::updateXendit);
        r.put("payment_methods/xendit/channel", this::xenditChannel);
    }

    // ---- delivery ---------------------------------------------------------------------------

    /** {create:[option], update:[option with id], delete:[id]}; a price must be a number. */
    private Response modifyShippingOptions(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject body = req.jsonObject();
        JsonArray options = a.partArray("shipping_options");
        for (JsonElement e : array(body, "create")) {
            JsonObject o = checkedOption(e);
            o.addProperty("id", store.newId("so"));
            options.add(o);
        }
        for (JsonElement e : array(body, "update")) {
            JsonObject o = checkedOption(e);
            JsonObject old = findOption(options, Store.text(o, "id"));
            if (old == null) throw ApiError.notFound("Shipping option not found");
            o.entrySet().forEach(f -> old.add(f.getKey(), f.getValue()));
        }
        for (JsonElement e : array(body, "delete")) {
            JsonObject old = findOption(options, e.isJsonPrimitive() ? e.getAsString() : "");
            if (old != null) options.remove(old);
        }
        regroup(a);
        return Response.ok();
    }

    private static JsonObject checkedOption(JsonElement e) {
        if (e == null || !e.isJsonObject()) throw ApiError.badRequest("Invalid shipping option");
        JsonObject o = e.getAsJsonObject().deepCopy();
        if (!SECTION_OF.containsKey(Store.text(o, "shipping_option"))) throw ApiError.badRequest("Unknown shipping option");
        String price = Store.text(o, "option_price").trim();
        if (!price.isEmpty()) {
            try {
                if (Double.parseDouble(price) < 0) throw ApiError.badRequest("The price can't be negative");
            } catch (NumberFormatException ex) {
                throw ApiError.badRequest("The price must be a number");
            }
        }
        return o;
    }

    private static JsonObject findOption(JsonArray options, String id) {
        for (JsonElement e : options) if (e.isJsonObject() && Store.text(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    /** Rebuilds grouped_store_shipping_options from the flat list. */
    private static void regroup(Store.Account a) {
        JsonObject grouped = new JsonObject();
        for (String section : new String[]{"Local Mail", "Local Pickup", "Air Mail"}) {
            JsonObject s = new JsonObject();
            s.add("Others", new JsonObject());
            grouped.add(section, s);
        }
        for (JsonElement e : a.partArray("shipping_options")) {
            JsonObject o = e.getAsJsonObject();
            String type = Store.text(o, "shipping_option");
            JsonObject section = grouped.getAsJsonObject(SECTION_OF.get(type));
            JsonArray list;
            if (type.equals("Local Mail") || type.equals("Local Pickup") || type.equals("Air Mail")) {
                JsonObject others = section.getAsJsonObject("Others");
                String key = Store.text(o, "courier_name");
                if (key.isEmpty()) key = Store.text(o, "id");
                if (!others.has(key)) others.add(key, new JsonArray());
                list = others.getAsJsonArray(key);
            } else {
                if (!section.has(type)) section.add(type, new JsonArray());
                list = section.getAsJsonArray(type);
            }
            list.add(o);
        }
        a.details.add("grouped_store_shipping_options", grouped);
    }

    /** The data file may give "delivery_areas" / "delivery_districts" as [{English name: Chinese name}] (the app shows the key, or the value in Chinese). */
    private Response areas(Request req, String kind) {
        store.requireAccount(req);
        return Response.ok().put(kind, areaList(kind));
    }

    private JsonArray areaList(String kind) {
        JsonElement fromData = store.platform("delivery_" + kind);
        if (fromData != null && fromData.isJsonArray()) return fromData.getAsJsonArray();
        String[][] pairs = kind.equals("areas")
                ? new String[][]{{"Hong Kong Island", "香港島"}, {"Kowloon", "九龍"}, {"New Territories", "新界"}}
                : new String[][]{{"Central and Western", "中西區"}, {"Wan Chai", "灣仔區"},
                {"Yau Tsim Mong", "油尖旺區"}, {"Sha Tin", "沙田區"}};
        JsonArray list = new JsonArray();
        for (String[] p : pairs) {
            JsonObject o = new JsonObject();
            o.addProperty(p[0], p[1]);
            list.add(o);
        }
        return list;
    }

    /** Name and phone are required; area and district are kept as {key: name}, as the app reads them. */
    private Response setSenderInfo(Request req) {
        Store.Account a = store.requireAccount(req);
        String name = req.param("delivery_sender_name", "").trim();
        String phone = req.param("delivery_sender_phone", "").trim();
        if (name.isEmpty()) throw ApiError.badRequest("Please enter the sender name");
        if (phone.isEmpty()) throw ApiError.badRequest("Please enter the sender phone");
        a.details.addProperty("delivery_sender_name", name);
        a.details.addProperty("delivery_sender_phone", phone);
        a.details.addProperty("pickup_address", req.param("pickup_address", ""));
        a.details.addProperty("delivery_sender_pickup_area", areaJson("areas", req.param("delivery_sender_pickup_area", "")));
        a.details.addProperty("delivery_sender_pickup_district", areaJson("districts", req.param("delivery_sender_pickup_district", "")));
        return Response.ok();
    }

    private String areaJson(String kind, String key) {
        if (key.isEmpty()) return "";
        for (JsonElement e : areaList(kind)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key)) {
                JsonObject one = new JsonObject();
                one.add(key, o.get(key));
                return one.toString();
            }
        }
        throw ApiError.badRequest("Unknown " + kind.substring(0, kind.length() - 1) + ": " + key);
    }

    /**
     * The EasyParcel account: easyParcel_api_key and the pick-up address (easyParcel_pick_*), kept
     * without the prefix as the app reads them; is_easyParcel false turns EasyParcel off.
     */
    private Response setUpEasyParcel(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject body = withoutServerParams(req.jsonObject());
        boolean on = !body.has("is_easyParcel") || body.get("is_easyParcel").getAsBoolean();
        JsonObject ep = easyParcel(a);
        if (on && Store.text(body, "easyParcel_api_key").trim().isEmpty()) throw ApiError.badRequest("Please enter the EasyParcel API key");
        body.entrySet().forEach(e -> {
            if (e.getKey().startsWith("easyParcel_")) ep.add(e.getKey().substring("easyParcel_".length()), e.getValue());
        });
        ep.addProperty("is_easyParcel", on);
        a.details.addProperty("is_easyParcel", on);
        return Response.ok();
    }

    /** {delivery_type, is_easyParcel_localDelivery | _localPickup | _internationalDelivery}. */
    private Response easyParcelDeliveryType(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject body = req.jsonObject();
        JsonObject ep = easyParcel(a);
        for (String kind : new String[]{"localDelivery", "localPickup", "internationalDelivery"}) {
            JsonElement v = body.get("is_easyParcel_" + kind);
            if (v != null && !v.isJsonNull()) ep.add("is_" + kind, v);
        }
        return Response.ok();
    }

    private static JsonObject easyParcel(Store.Account a) {
        if (!a.details.has("easyParcel_delivery") || !a.details.get("easyParcel_delivery").isJsonObject()) {
            a.details.add("easyParcel_delivery", new JsonObject());
        }
        return a.details.getAsJsonObject("easyParcel_delivery");
    }

    private Response malaysiaStates(Request req) {
        store.requireAccount(req);
        JsonArray results = new JsonArray();
        for (String[] s : new String[][]{{"jhr", "Johor"}, {"kul", "Kuala Lumpur"}, {"png", "Penang"}, {"sgr", "Selangor"}}) {
            JsonObject o = new JsonObject();
            o.addProperty("shortStateName", s[0]);
            o.addProperty("fullStateName", s[1]);
            results.add(o);
        }
        return Response.ok().put("results", results);
    }

    /** Turns Anteraja on with the account's keys: kept as anteraja_delivery, plus its mail option. */
    private Response enableAnteraja(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject body = withoutServerParams(req.jsonObject());
        if (Store.text(body, "access_key_id").trim().isEmpty() || Store.text(body, "secret_access_key").trim().isEmpty()) {
            throw ApiError.badRequest("Please enter the Anteraja access keys");
        }
        a.details.add("anteraja_delivery", body);
        JsonArray options = a.partArray("shipping_options");
        boolean has = false;
        for (JsonElement e : options) has |= Store.text(e.getAsJsonObject(), "shipping_option").equals("Local Mail: anteraja");
        if (!has) {
            JsonObject o = new JsonObject();
            o.addProperty("id", store.newId("so"));
            o.addProperty("shipping_option", "Local Mail: anteraja");
            o.addProperty("courier_name", "Anteraja");
            options.add(o);
        }
        regroup(a);
        return Response.ok();
    }

    /** Updates the Anteraja data; {active: false} turns Anteraja off. */
    private Response updateAnteraja(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject body = withoutServerParams(req.jsonObject());
        JsonElement active = body.get("active");
        if (active != null && active.isJsonPrimitive() && !active.getAsBoolean()) {
            a.details.remove("anteraja_delivery");
            JsonArray options = a.partArray("shipping_options");
            for (int i = options.size() - 1; i >= 0; i--) {
                if (Store.text(options.get(i).getAsJsonObject(), "shipping_option").equals("Local Mail: anteraja")) options.remove(i);
            }
            regroup(a);
            return Response.ok();
        }
        if (!a.details.has("anteraja_delivery") || !a.details.get("anteraja_delivery").isJsonObject()) {
            throw ApiError.badRequest("Anteraja is not enabled");
        }
        JsonObject kept = a.details.getAsJsonObject("anteraja_delivery");
        body.entrySet().forEach(e -> kept.add(e.getKey(), e.getValue()));
        return Response.ok();
    }

    /** No parameter: the provinces; province: its cities; province and city: the districts. */
    private Response anterajaLocations(Request req) {
        store.requireAccount(req);
        String province = req.param("province", "");
        String city = req.param("city", "");
        String[] names;
        if (province.isEmpty()) names = new String[]{"DKI Jakarta", "Jawa Barat", "Bali"};
        else if (city.isEmpty()) names = new String[]{province + " Kota 1", province + " Kota 2"};
        else names = new String[]{city + " Kecamatan 1", city + " Kecamatan 2"};
        JsonArray results = new JsonArray();
        for (String n : names) results.add(n);
        return Response.ok().put("results", results);
    }

    /** Company name and contact e-mail are required; the answer is the ShipAny user (all services on). */
    private Response registerShipAny(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject body = withoutServerParams(req.jsonObject());
        if (Store.text(body, "company_name").trim().isEmpty()) throw ApiError.badRequest("Please enter the company name");
        JsonObject user = new JsonObject();
        for (String s : new String[]{"SF_delivery", "SF_cold_chain", "SF_pickup", "ZTO_delivery", "ZTO_pickup"}) user.addProperty(s, true);
        user.add("registration", body);
        a.details.add("shipAny_user", user);
        return Response.ok().putAll(user);
    }

    // ---- payment ----------------------------------------------------------------------------

    private Response setIPay88(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject body = req.jsonObject();
        boolean on = body.has("iPay88") && body.get("iPay88").getAsBoolean();
        String code = Store.text(body, "iPay88_merchant_code").trim();
        String key = Store.text(body, "iPay88_merchant_key").trim();
        if (on && (code.isEmpty() || key.isEmpty())) throw ApiError.badRequest("Please enter the merchant code and key");
        a.details.addProperty("iPay88_merchant_code", code);
        a.details.addProperty("iPay88_merchant_key", key);
        a.details.addProperty("iPay88", on);
        return Response.ok().put("iPay88_merchant_code", code).put("iPay88_merchant_key", key).put("iPay88", on);
    }

    private Response setFps(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject body = req.jsonObject();
        boolean on = body.has("enabled") && body.get("enabled").getAsBoolean();
        String merId = Store.text(body, "mer_id").trim();
        if (on && merId.isEmpty()) throw ApiError.badRequest("Please enter the merchant ID");
        JsonObject fps = new JsonObject();
        fps.addProperty("mer_id", merId);
        fps.addProperty("enabled", on);
        a.details.add("hsbc_qrcode_payment", fps);
        return Response.ok();
    }

    /** A test payment for the FPS merchant id: a QR code image to pay, not paid yet. */
    private Response testFps(Request req) {
        store.requireAccount(req);
        if (Store.text(req.jsonObject(), "mer_id").trim().isEmpty()) throw ApiError.badRequest("Please enter the merchant ID");
        String id = store.newId("fpstest");
        JsonObject test = new JsonObject();
        test.addProperty("id", id);
        test.addProperty("paid", false);
        test.addProperty("qrcode_serving_url", store.baseUrl() + "/apis/payment_tests/hsbc_fps/" + id);
        return Response.ok().put("test", test);
    }

    /** payme_business_credentials is the JSON of the business keys; "" with enabled false removes them. */
    private Response setPaymeBusiness(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject body = req.jsonObject();
        boolean on = !body.has("enabled") || body.get("enabled").getAsBoolean();
        String credentials = Store.text(body, "payme_business_credentials").trim();
        if (!on || credentials.isEmpty()) {
            a.details.remove("payme_business");
            a.details.addProperty("has_payme_business", false);
            return Response.ok();
        }
        JsonObject model;
        try {
            model = JsonParser.parseString(credentials).getAsJsonObject();
        } catch (RuntimeException e) {
            throw ApiError.badRequest("Invalid PayMe Business credentials");
        }
        a.details.add("payme_business", model);
        a.details.addProperty("has_payme_business", true);
        return Response.ok();
    }

    /** The provider's sign-in page is not served; the app opens this address and goes no further. */
    private Response stripeConnectUrl(Request req) {
        Store.Account a = store.requireAccount(req);
        return Response.ok().put("url", store.baseUrl() + "/stripe/oauth/authorize?state=" + a.id);
    }

    /** The app's side of the Stripe result: the code from the provider links the account's e-mail. */
    private Response stripeConnect(Request req) {
        Store.Account a = store.requireAccount(req);
        if (req.param("code", "").isEmpty()) throw ApiError.badRequest("Stripe did not return a code");
        a.details.addProperty("stripe_email", a.email);
        return Response.ok().put("stripe_email", a.email);
    }

    private Response stripeIdrConfig(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonElement days = req.jsonObject().get("stripe_id_bank_transfer_expiry_days");
        if (days == null || !days.isJsonPrimitive() || days.getAsInt() <= 0) throw ApiError.badRequest("Please enter the expiry days");
        a.details.addProperty("stripe_id_bank_transfer_expiry_days", days.getAsInt());
        return Response.ok();
    }

    private Response getEcPay(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonElement ecpay = a.part("ecpay");
        return Response.ok().put("ecpay", ecpay != null ? ecpay : new JsonObject());
    }

    /** Form fields merchant_id, hash_key, hash_iv; also listed in the store's payment options. */
    private Response addEcPay(Request req) {
        Store.Account a = store.requireAccount(req);
        String merchantId = req.param("merchant_id", "").trim();
        if (merchantId.isEmpty()) throw ApiError.badRequest("Please enter the merchant ID");
        JsonObject ecpay = new JsonObject();
        ecpay.addProperty("merchant_id", merchantId);
        ecpay.addProperty("hash_key", req.param("hash_key", ""));
        ecpay.addProperty("hash_iv", req.param("hash_iv", ""));
        a.parts.add("ecpay", ecpay);
        setPaymentOption(a, "EcPay", merchantId);
        return Response.ok();
    }

    private Response deleteEcPay(Request req) {
        Store.Account a = store.requireAccount(req);
        a.parts.remove("ecpay");
        setPaymentOption(a, "EcPay", null);
        return Response.ok();
    }

    /** store_payment_options is a JSON string of [{payment_type, payment_account, ...}] (StorePaymentOption). */
    private static void setPaymentOption(Store.Account a, String type, String accountNumber) {
        JsonArray list = new JsonArray();
        String kept = a.detail("store_payment_options");
        if (!kept.isEmpty()) {
            try {
                JsonElement e = JsonParser.parseString(kept);
                if (e.isJsonArray()) list = e.getAsJsonArray();
            } catch (RuntimeException ignored) {
                // an unreadable list is replaced
            }
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).isJsonObject() && Store.text(list.get(i).getAsJsonObject(), "payment_type").equals(type)) list.remove(i);
        }
        if (accountNumber != null) {
            JsonObject o = new JsonObject();
            o.addProperty("payment_type", type);
            o.addProperty("payment_account", accountNumber);
            list.add(o);
        }
        a.details.addProperty("store_payment_options", list.toString());
    }

    /** The provider's site is not served; redirect_url is where it would send the merchant back. */
    private Response yedConnectUrl(Request req) {
        store.requireAccount(req);
        return Response.ok().put("url", store.baseUrl() + "/yedpay/connect")
                .put("redirect_url", store.baseUrl() + "/yedpay/connected");
    }

    /** The YedPay user once connected; until then none, and the same path to poll again. */
    private Response pollYedUser(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonElement user = a.details.get("yedpay_user");
        if (user == null || !user.isJsonObject()) {
            JsonElement pending = a.part("yedpay_pending_user");   // the data file may give one
            if (pending != null && pending.isJsonObject()) {
                a.details.add("yedpay_user", pending);
                return Response.ok().put("yedpay_user", pending);
            }
            return Response.ok().put("continue", store.baseUrl() + "/apis/poll_yedpay_user");
        }
        return Response.ok().put("yedpay_user", user);
    }

    /** {active: false} turns YedPay off; {Alipay|Alipay_HK|WeChat_Pay|UnionPay: bool} switches a method. */
    private Response setYedPay(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject body = withoutServerParams(req.jsonObject());
        JsonElement active = body.get("active");
        if (active != null && active.isJsonPrimitive() && !active.getAsBoolean()) {
            a.details.remove("yedpay_user");
            return Response.ok().put("yedpay_user", null);
        }
        JsonElement kept = a.details.get("yedpay_user");
        if (kept == null || !kept.isJsonObject()) throw ApiError.badRequest("YedPay is not connected");
        JsonObject user = kept.getAsJsonObject();
        body.entrySet().forEach(e -> user.add(e.getKey(), e.getValue()));
        return Response.ok().put("yedpay_user", user);
    }

    /** Username and password are required to turn Atome on; enabled false clears them. */
    private Response setAtome(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject body = req.jsonObject();
        boolean on = !body.has("enabled") || body.get("enabled").getAsBoolean();
        String user = on ? Store.text(body, "atome_username").trim() : "";
        String password = on ? Store.text(body, "atome_password").trim() : "";
        if (on && (user.isEmpty() || password.isEmpty())) throw ApiError.badRequest("Please enter the Atome username and password");
        a.details.addProperty("atome_username", user);
        a.details.addProperty("atome_password", password);
        return Response.ok();
    }

    /** tapngo_credentials: the JSON of the Tap &amp; Go keys (app_id, api_key, merchant_id, public_key). */
    private Response setTapNGo(Request req) {
        Store.Account a = store.requireAccount(req);
        String credentials = Store.text(req.jsonObject(), "tapngo_credentials").trim();
        JsonObject user;
        try {
            user = JsonParser.parseString(credentials).getAsJsonObject();
        } catch (RuntimeException e) {
            throw ApiError.badRequest("Invalid Tap & Go activation code");
        }
        if (Store.text(user, "app_id").isEmpty()) throw ApiError.badRequest("Invalid Tap & Go activation code");
        a.details.add("tapngo_user", user);
        return Response.ok().put("tapngo_user", user);
    }

    private Response deleteTapNGo(Request req) {
        store.requireAccount(req).details.remove("tapngo_user");
        return Response.ok();
    }

    /** Where the merchant links Octopus (the provider's page; the result comes back to the app). */
    private Response octopusSetting(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject mode = new JsonObject();
        mode.addProperty("uri", store.baseUrl() + "/octopus/link?state=" + a.id);
        JsonArray list = new JsonArray();
        list.add(mode);
        return Response.ok().put("linkageData", list);
    }

    /** The linking result: mertAccRef and a status (OctopusStatusType identifiers). */
    private Response linkOctopus(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject body = req.jsonObject();
        String ref = Store.text(body, "mertAccRef").trim();
        String status = Store.text(body, "status");
        if (ref.isEmpty() || !(status.equals("LINKAGE_ACCEPT") || status.equals("REQUEST_ALREADY_SUCCESS"))) {
            throw ApiError.badRequest("Octopus linking failed: " + status);
        }
        JsonObject merchant = new JsonObject();
        merchant.addProperty("enabled", true);
        merchant.addProperty("mer_id", ref);
        a.details.add("octopus_payment", merchant);
        return Response.ok().put("octopus_merchant_id", ref);
    }

    private Response unlinkOctopus(Request req) {
        store.requireAccount(req).details.remove("octopus_payment");
        return Response.ok();
    }

    /** The Xendit user and its payment channels, or no user when the e-mail has none. */
    private Response xenditStatus(Request req) {
        Store.Account a = store.requireAccount(req);
        String email = req.param("email", "").trim();
        JsonObject users = a.partObject("xendit_users");
        JsonElement user = users.get(email);
        if (user == null) throw ApiError.notFound("No Xendit account for " + email);
        return Response.ok().put("payment_channels", xenditChannels(a)).put("xendit_user", user);
    }

    private static JsonObject xenditChannels(Store.Account a) {
        JsonObject channels = a.partObject("xendit_channels");
        if (channels.size() == 0) {
            String[][] defaults = {{"VIRTUAL_ACCOUNT", "BCA"}, {"VIRTUAL_ACCOUNT", "MANDIRI"}, {"EWALLET", "OVO"},
                    {"EWALLET", "DANA"}, {"RETAIL_OUTLET", "ALFAMART"}};
            for (String[] d : defaults) {
                if (!channels.has(d[0])) channels.add(d[0], new JsonArray());
                JsonObject c = new JsonObject();
                c.addProperty("type", d[0]);
                c.addProperty("key", d[1]);
                c.addProperty("is_active", false);
                c.addProperty("is_xendit_enabled", true);
                channels.getAsJsonArray(d[0]).add(c);
            }
        }
        return channels;
    }

    /** A new Xendit account for the e-mail, not activated yet. */
    private Response xenditSignUp(Request req) {
        Store.Account a = store.requireAccount(req);
        String email = req.param("email", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw ApiError.badRequest("Please enter a valid e-mail");
        JsonObject users = a.partObject("xendit_users");
        if (users.has(email)) throw ApiError.badRequest("This e-mail already has a Xendit account");
        JsonObject user = new JsonObject();
        user.addProperty("xendit_email", email);
        user.addProperty("status", "inactive");
        user.addProperty("xendit_status", "pending");
        users.add(email, user);
        return Response.ok();
    }

    /** Connects (status true) or closes (status false) the store's Xendit option for xendit_email. */
    private Response updateXendit(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject body = withoutServerParams(req.jsonObject());
        String email = Store.text(body, "xendit_email").trim();
        if (email.isEmpty()) throw ApiError.badRequest("Please enter the Xendit e-mail");
        boolean on = !body.has("status") || body.get("status").getAsBoolean();
        if (!on) {
            a.details.remove("xendit_user");
            return Response.ok().put("xendit_user", null);
        }
        JsonObject users = a.partObject("xendit_users");
        JsonObject user = users.has(email) ? users.getAsJsonObject(email) : new JsonObject();
        user.addProperty("xendit_email", email);
        for (String k : new String[]{"virtual_account_expiry_days", "enabled_ewallets", "enabled_virtual_accounts", "enabled_retail_outlets"}) {
            if (body.has(k)) user.add(k, body.get(k));
        }
        user.addProperty("status", "active");
        if (!user.has("xendit_status")) user.addProperty("xendit_status", "activated");
        users.add(email, user);
        a.details.add("xendit_user", user);
        return Response.ok().put("xendit_user", user);
    }

    /** {xendit_email, type, key, is_active}: switches one payment channel. */
    private Response xenditChannel(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject body = req.jsonObject();
        String type = Store.text(body, "type");
        String key = Store.text(body, "key");
        JsonObject channels = xenditChannels(a);
        if (!channels.has(type)) throw ApiError.badRequest("Unknown channel type");
        for (JsonElement e : channels.getAsJsonArray(type)) {
            JsonObject c = e.getAsJsonObject();
            if (Store.text(c, "key").equals(key)) {
                c.add("is_active", body.get("is_active"));
                return Response.ok();
            }
        }
        throw ApiError.notFound("Unknown channel");
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static Iterable<JsonElement> array(JsonObject body, String key) {
        JsonElement e = body == null ? null : body.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** The JSON body less the app's server parameters (access_token, sw_version, ...). */
    private static JsonObject withoutServerParams(JsonObject body) {
        JsonObject o = body == null ? new JsonObject() : body.deepCopy();
        Request.SERVER_PARAMS.forEach(o::remove);
        return o;
    }
}
