package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Start, log in, sign up, sign out, password reset, device token, plan and referral codes
 * (JOBS.md rows 1-3 and 30). Callers: manager/DataRepositoryForAccount.kt (sign_in, sign_up,
 * sign_out, accounts/device_token), RxServiceFactoryForAccount.kt (sign_up, facebook_sign_in),
 * DataRepository.kt (referral_codes), data/DataManager.java (forget_password),
 * HomeActivity.checkVersion (check_version), RxServiceFactoryForSubscriptions.kt (get_subscriptions).
 */
final class AccountRoutes implements Routes {
    private Store store;

    @Override
    public void register(Router r, Store store) {
        this.store = store;
        r.get("check_version", this::checkVersion);
        r.post("sign_up", this::signUp);
        r.post("sign_in", this::signIn);
        r.get("facebook_sign_in", this::facebookSignIn);
        r.get("sign_out", this::signOut);
        r.post("forget_password", this::forgetPassword);
        r.get("change_password", this::changePassword);
        r.put("accounts/device_token", this::deviceToken);
        r.get("get_subscriptions", this::getSubscriptions);
        r.get("referral_codes/{code}", this::checkReferralCode);
        r.post("referral_codes/{code}", this::useReferralCode);
    }

    /** {"minorupgrade": v, "majorupgrade": v} from the data file's app_version; none by default. */
    private Response checkVersion(Request req) {
        Response res = Response.ok();
        JsonElement v = store.platform("app_version");
        if (v != null && v.isJsonObject()) res.putAll(v.getAsJsonObject());
        return res;
    }

    /**
     * Two steps. Without reg_code: keeps the details, "e-mails" a code, answers pre_reg=true (a
     * repeat, the app's "resend", keeps the same code). With reg_code: checks it, creates the
     * account (free plan) and answers access_token + account.
     */
    private Response signUp(Request req) {
        String email = req.param("email", "").trim();
        String password = req.param("password", "");
        String code = req.param("reg_code", "");
        if (email.isEmpty() || !email.contains("@")) throw ApiError.badRequest("Please enter a valid e-mail address");
        if (store.accountByEmail(email) != null) {
            throw new ApiError(409, "This e-mail address is already registered", "email_taken");
        }
        if (code.isEmpty()) {
            if (password.isEmpty()) throw ApiError.badRequest("Please enter a password");
            Map<String, String> fields = new LinkedHashMap<>(req.bodyFields());
            Request.SERVER_PARAMS.forEach(fields::remove);
            Store.PendingSignUp p = store.startSignUp(email, fields);
            store.log("[stub-backend] verification code for " + p.email + ": " + p.code);
            return Response.ok().put("pre_reg", true);
        }
        Store.PendingSignUp p = store.pendingSignUp(email);
        if (p == null) throw ApiError.badRequest("Please sign up first: no code was sent to " + email);
        if (!p.code.equals(code.trim())) throw new ApiError(400, "The verification code is incorrect", "invalid_reg_code");
        Map<String, String> fields = new LinkedHashMap<>(p.fields);
        req.bodyFields().forEach((k, v) -> { if (v != null && !v.isEmpty()) fields.put(k, v); });
        Request.SERVER_PARAMS.forEach(fields::remove);
        fields.remove("reg_code");
        String pw = fields.remove("password");
        Store.Account a = store.createAccount(p.email, pw == null || pw.isEmpty() ? password : pw);
        String fb = fields.remove("fbAccessToken");
        if (fb != null && !fb.isEmpty()) a.facebookToken = fb;
        fields.remove("email");
        // keep what was sent (full_name, phone, language, country_code, referral_link, ...) on the account
        fields.forEach(a.details::addProperty);
        store.finishSignUp(p.email);
        String token = store.issueToken(a);
        return Response.ok().put("pre_reg", false).put("access_token", token)
                .put("account", StoreRoutes.accountJson(store, a, false));
    }

    /** Multipart email + password (the app's MD5 of it). */
    private Response signIn(Request req) {
        String email = req.param("email", "");
        Store.Account a = store.accountByEmail(email);
        if (a == null || !a.passwordMatches(req.param("password"))) {
            throw new ApiError(400, "Incorrect e-mail or password", "invalid_credentials");
        }
        String token = store.issueToken(a);
        return Response.ok().put("access_token", token).put("account", StoreRoutes.accountJson(store, a, false));
    }

    /** A known fbAccessToken logs in; an unknown one asks the app to register (go_registration=1). */
    private Response facebookSignIn(Request req) {
        String fb = req.param("fbAccessToken", "");
        if (fb.isEmpty()) throw ApiError.badRequest("Missing fbAccessToken");
        Store.Account a = store.accountByFacebookToken(fb);
        if (a == null) return Response.ok().put("go_registration", 1);
        return Response.ok().put("go_registration", 0).put("access_token", store.issueToken(a))
                .put("account", StoreRoutes.accountJson(store, a, false));
    }

    private Response signOut(Request req) {
        store.revokeToken(req.token());
        return Response.ok();
    }

    /** Form email + isotp; recorded (Store.passwordResets()). */
    private Response forgetPassword(Request req) {
        String email = req.param("email", "").trim();
        if (email.isEmpty()) throw ApiError.badRequest("Please enter your e-mail address");
        if (store.accountByEmail(email) == null) throw ApiError.notFound("No account uses " + email);
        JsonObject reset = new JsonObject();
        reset.addProperty("email", email);
        reset.addProperty("isotp", req.param("isotp", "0"));
        reset.addProperty("time", System.currentTimeMillis() / 1000);
        if ("1".equals(req.param("isotp", "0"))) {
            reset.addProperty("otp", store.newCode());
            store.log("[stub-backend] one-time password for " + email + ": " + reset.get("otp").getAsString());
        }
        store.recordPasswordReset(reset);
        store.log("[stub-backend] password reset requested for " + email);
        return Response.ok();
    }

    /**
     * GET otp/oldpasssword/newpassword (the app's spelling). With otp: the one-time password of a
     * reset requested less than five minutes ago sets the new password; the app's DataManager reads
     * only the HTTP status there, so a wrong code answers HTTP 400. Without otp: the logged-in
     * account's old password must match.
     */
    private Response changePassword(Request req) {
        String otp = req.param("otp", "");
        String newPassword = req.param("newpassword", "");
        if (!otp.isEmpty()) {
            long now = System.currentTimeMillis() / 1000;
            for (JsonObject reset : store.passwordResets()) {
                if (reset.has("otp") && reset.get("otp").getAsString().equals(otp) && now - reset.get("time").getAsLong() < 300
                        && !newPassword.isEmpty()) {
                    store.accountByEmail(reset.get("email").getAsString()).password = newPassword;
                    return Response.ok();
                }
            }
            return Response.raw(400, "text/plain", "invalid one-time password".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        Store.Account a = store.requireAccount(req);
        if (!a.passwordMatches(req.param("oldpasssword", ""))) throw ApiError.badRequest("Incorrect password");
        if (newPassword.isEmpty()) throw ApiError.badRequest("Please enter a new password");
        a.password = newPassword;
        return Response.ok();
    }

    /** JSON {device_token, device_code, ...server params}; kept as the account's device_tokens part. */
    private Response deviceToken(Request req) {
        Store.Account a = store.requireAccount(req);
        String deviceToken = req.param("device_token", "");
        String deviceCode = req.param("device_code", "");
        JsonObject tokens = a.partObject("device_tokens");   // device_code -> device_token
        tokens.addProperty(deviceCode, deviceToken);
        return Response.ok();
    }

    /** The account's plan (free unless the data file or a referral code says otherwise). */
    private Response getSubscriptions(Request req) {
        Store.Account a = store.requireAccount(req);
        Response res = Response.ok().put("subscription", a.subscription);
        if (a.nextSubscription != null) res.put("next_subscription", a.nextSubscription);
        return res;
    }

    private JsonObject findReferralCode(String code) {
        for (JsonElement e : store.platformArray("referral_codes")) {
            JsonObject o = e.getAsJsonObject();
            if (Store.text(o, "code").equalsIgnoreCase(code)) return o;
        }
        throw ApiError.notFound("The promo code " + code + " is not valid");
    }

    private static boolean usedBy(Store.Account a, String code) {
        JsonElement used = a == null ? null : a.part("used_referral_codes");
        if (used == null || !used.isJsonArray()) return false;
        for (JsonElement e : used.getAsJsonArray()) if (e.getAsString().equalsIgnoreCase(code)) return true;
        return false;
    }

    /** {"referral_code": {id, can_use, action, plan}, "plan_features": [...]} from the data file. */
    private Response checkReferralCode(Request req) {
        String code = req.pathParam("code");
        JsonObject c = findReferralCode(code);
        Store.Account a = store.accountForToken(req.token());
        boolean canUse = (!c.has("can_use") || c.get("can_use").getAsBoolean()) && !usedBy(a, code);
        JsonObject out = new JsonObject();
        out.addProperty("id", Store.text(c, "code"));
        out.addProperty("can_use", canUse);
        out.addProperty("action", Store.text(c, "action"));
        JsonObject plan = c.has("plan") && c.get("plan").isJsonObject() ? c.getAsJsonObject("plan").deepCopy() : new JsonObject();
        if (!plan.has("name")) plan.addProperty("name", "free");
        out.add("plan", plan);
        return Response.ok().put("referral_code", out)
                .put("plan_features", c.has("plan_features") ? c.get("plan_features") : new JsonArray());
    }

    /** Uses the code: the account moves to the code's plan for plan.cycles months. */
    private Response useReferralCode(Request req) {
        Store.Account a = store.requireAccount(req);
        String code = req.pathParam("code");
        JsonObject c = findReferralCode(code);
        if ((c.has("can_use") && !c.get("can_use").getAsBoolean()) || usedBy(a, code)) {
            throw new ApiError(400, "This promo code can no longer be used", "referral_code_used");
        }
        a.partArray("used_referral_codes").add(Store.text(c, "code"));
        JsonObject plan = c.has("plan") && c.get("plan").isJsonObject() ? c.getAsJsonObject("plan") : new JsonObject();
        String planName = Store.text(plan, "name");
        if (!planName.isEmpty()) {
            JsonObject record = Store.subscriptionRecord(planName);
            JsonObject p = record.getAsJsonObject("plan");
            if (plan.has("display_name")) p.add("display_name", plan.get("display_name"));
            if (plan.has("price")) p.add("fee", plan.get("price"));
            int cycles = plan.has("cycles") ? plan.get("cycles").getAsInt() : 1;
            long now = System.currentTimeMillis();
            long end = now + cycles * 30L * 24 * 3600 * 1000;
            record.addProperty("expiry_date", end);
            record.addProperty("next_due", end);
            a.subscription = record;
        }
        return Response.ok().put("subscription", a.subscription);
    }
}
