package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Orders and the store's reviews (JOBS.md rows 10-12): list, search, filter and export orders, an
 * order's details, its status, the bank-transfer receipt, the recipient and customer, and replies
 * to reviews. Orders and reviews are made by buyers, so they come from the data file ("orders",
 * "reviews"); what the app changes is kept in those objects. Callers: RxServiceFactoryForOrder.kt,
 * DataRepositoryForOrder.kt (OrderListFragment, SearchOrderNewActivity, OrderDetailsActivity,
 * EditReceipientInfoActivity, EditOrderDetailCustomerInfoActivity, ReviewActivity,
 * EditDescriptionActivity). Times are milliseconds since 1970, as the app reads them.
 */
final class OrderRoutes implements Routes {
    /** OrderStateType codes: PAID, Done, Failed, WaitingReceipt, ToBeVerified, WaitingPickup. */
    private static final Set<String> STATUSES = Set.of("0", "1", "2", "3", "4", "6");

    private Store store;

    @Override
    public void register(Router r, Store store) {
        this.store = store;
        r.get("get_orders", this::getOrders);
        r.get("search_orders", this::searchOrders);
        r.get("exportOrders", this::exportOrders);
        r.get("orders/{orderId}", this::getOrder);
        r.put("orders/{orderId}", this::editOrder);
        r.get("change_order_status", this::changeStatus);
        r.post("orders/bank_transfer_receipt", this::uploadReceipt);
        r.get("get_store_reviews", this::getReviews);
        r.post("review_reply", this::addReply);
        r.put("review_reply/{replyId}", this::editReply);
    }

    // ---- orders ----

    /** The account's orders, newest first. */
    private List<JsonObject> orders(Store.Account a) {
        List<JsonObject> list = new ArrayList<>(store.buyerData("orders", a));
        list.sort(Comparator.comparingLong((JsonObject o) -> Store.number(o, "time", 0)).reversed());
        return list;
    }

    private JsonObject order(Store.Account a, String id) {
        if (id == null || id.isEmpty()) throw ApiError.badRequest("order_id is required");
        for (JsonObject o : store.buyerData("orders", a)) {
            if (id.equals(Store.text(o, "id"))) return o;
        }
        throw ApiError.notFound("Order not found");
    }

    /** The customer (data file "people") an order's customerId names, or null. */
    private JsonObject customer(Store.Account a, JsonObject order) {
        String id = Store.text(order, "customerId");
        if (id.isEmpty()) return null;
        for (JsonObject p : store.buyerData("people", a)) {
            if (id.equals(Store.text(p, "id"))) return p;
        }
        return null;
    }

    /** A list row: the order with its customer, as OrderListCell shows the name and tier. */
    private JsonObject listed(Store.Account a, JsonObject order) {
        JsonObject o = order.deepCopy();
        JsonObject c = customer(a, order);
        o.add("customer", c == null ? JsonNull.INSTANCE : c.deepCopy());
        return o;
    }

    /** {"orders", "has_more", "cursor"} for one page of hits from offset; cursor "1" while more follow. */
    private Response page(Store.Account a, List<JsonObject> all, Request req) {
        int offset = (int) Store.number(req.param("offset", "0"), 0);
        int hits = (int) Store.number(req.param("hits", "20"), 0);
        if (hits <= 0) hits = 20;
        JsonArray out = new JsonArray();
        for (int i = Math.max(offset, 0); i < all.size() && out.size() < hits; i++) out.add(listed(a, all.get(i)));
        boolean more = offset + out.size() < all.size();
        return Response.ok().put("orders", out).put("has_more", more).put("cursor", more ? "1" : "");
    }

    /**
     * GET get_orders: hits, offset and the filters OrderListViewModel sends, each a comma list:
     * status, payment_types, shipment_types (names the shipping option contains), item_ids. The
     * answer carries the plan ("subscription") for the transaction summary.
     */
    private Response getOrders(Request req) {
        Store.Account a = store.requireAccount(req);
        Set<String> statuses = list(req.param("status"));
        Set<String> payments = list(req.param("payment_types"));
        Set<String> shipments = list(req.param("shipment_types"));
        Set<String> items = list(req.param("item_ids"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : orders(a)) {
            if (!statuses.isEmpty() && !statuses.contains(Store.text(o, "status"))) continue;
            if (!payments.isEmpty() && !payments.contains(Store.text(o, "payment_type"))) continue;
            if (!shipments.isEmpty()) {
                String option = o.has("item_shipping_option") && o.get("item_shipping_option").isJsonObject()
                        ? Store.text(o.getAsJsonObject("item_shipping_option"), "shipping_option") : "";
                if (shipments.stream().noneMatch(option::contains)) continue;
            }
            if (!items.isEmpty() && itemIds(o).stream().noneMatch(items::contains)) continue;
            found.add(o);
        }
        return page(a, found, req).put("subscription", a.subscription);
    }

    /** GET search_orders: query matched against the order id, names, e-mail, phone and item titles. */
    private Response searchOrders(Request req) {
        Store.Account a = store.requireAccount(req);
        String q = req.param("query", "").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        if (!q.isEmpty()) {
            for (JsonObject o : orders(a)) {
                if (searchText(a, o).contains(q)) found.add(o);
            }
        }
        return page(a, found, req);
    }

    private String searchText(Store.Account a, JsonObject o) {
        StringBuilder sb = new StringBuilder(Store.text(o, "id"));
        for (String part : List.of("receipient", "receiver")) {
            JsonObject p = o.has(part) && o.get(part).isJsonObject() ? o.getAsJsonObject(part) : null;
            for (String k : List.of("first_name", "last_name", "email", "phone")) sb.append(' ').append(Store.text(p, k));
        }
        JsonObject c = customer(a, o);
        if (c != null) sb.append(' ').append(Store.text(c, "name"));
        if (o.has("items") && o.get("items").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("items")) sb.append(' ').append(Store.text(e.getAsJsonObject(), "item_title"));
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * GET exportOrders: the export is e-mailed (sendemail=1); kept as the account's part
     * "order_exports". Exporting needs a paid plan.
     */
    private Response exportOrders(Request req) {
        Store.Account a = store.requireAccount(req);
        if (!a.isPaid()) throw new ApiError(403, "Upgrade your plan to export orders", "plan_required");
        JsonObject export = new JsonObject();
        for (String k : List.of("sendemail", "status", "payment_types", "shipment_types", "item_ids")) {
            String v = req.param(k);
            if (v != null) export.addProperty(k, v);
        }
        export.addProperty("email", a.email);
        export.addProperty("time", System.currentTimeMillis());
        a.partArray("order_exports").add(export);
        store.log("export of orders e-mailed to " + a.email);
        return Response.ok();
    }

    /** GET orders/{orderId}: {"order", "customer"}. */
    private Response getOrder(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject o = order(a, req.pathParam("orderId"));
        JsonObject c = customer(a, o);
        return Response.ok().put("order", o).put("customer", c == null ? JsonNull.INSTANCE : c);
    }

    /**
     * PUT orders/{orderId} (JSON): "receiver" (customer's name and phone), "recipient" (address;
     * kept under the order's "receipient", with district and sub_district on the order itself),
     * "sellernote".
     */
    private Response editOrder(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject o = order(a, req.pathParam("orderId"));
        JsonObject body = req.jsonObject();
        if (body.has("receiver") && body.get("receiver").isJsonObject()) {
            JsonObject receiver = object(o, "receiver");
            for (var e : body.getAsJsonObject("receiver").entrySet()) receiver.add(e.getKey(), e.getValue());
        }
        if (body.has("recipient") && body.get("recipient").isJsonObject()) {
            JsonObject recipient = object(o, "receipient");
            for (var e : body.getAsJsonObject("recipient").entrySet()) {
                if (e.getKey().equals("district") || e.getKey().equals("sub_district")) o.add(e.getKey(), e.getValue());
                else recipient.add(e.getKey(), e.getValue());
            }
        }
        if (body.has("sellernote")) o.add("sellernote", body.get("sellernote"));
        return Response.ok();
    }

    /**
     * GET change_order_status: order_id, status, and reason (the tracking number when shipped, the
     * reason when declined), kept as the seller's remark. A confirmed payment sets confirmTime.
     */
    private Response changeStatus(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject o = order(a, req.param("order_id"));
        String status = req.param("status", "");
        if (!STATUSES.contains(status)) throw ApiError.badRequest("Unknown order status: " + status);
        String reason = req.param("reason");
        if (reason != null) o.addProperty("sellerremark", reason);
        if (status.equals("0") && Store.text(o, "confirmTime").isEmpty()) {
            o.addProperty("confirmTime", String.valueOf(System.currentTimeMillis()));
        }
        o.addProperty("status", status);
        return Response.ok().put("order", o);
    }

    /**
     * POST orders/bank_transfer_receipt (multipart): order_id and the image bank_transfer_receipt.
     * The image is kept (servingUrl) and the order waits for the payment to be verified.
     */
    private Response uploadReceipt(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject o = order(a, req.param("order_id"));
        Request.Upload file = req.files.get("bank_transfer_receipt");
        if (file == null || file.bytes.length == 0) throw ApiError.badRequest("No receipt image");
        o.addProperty("servingUrl", store.saveUpload(file));
        o.addProperty("status", "4");
        return Response.ok().put("order", o);
    }

    // ---- reviews ----

    /** GET get_store_reviews: optional itemid, offset, hits; newest first; cursor "1" while more follow. */
    private Response getReviews(Request req) {
        Store.Account a = store.requireAccount(req);
        String itemId = req.param("itemid", "");
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject r : store.buyerData("reviews", a)) {
            if (itemId.isEmpty() || itemId.equals(Store.text(r, "itemid"))) all.add(r);
        }
        all.sort(Comparator.comparingLong((JsonObject r) -> Store.number(r, "publishtime", 0)).reversed());
        int offset = (int) Store.number(req.param("offset", "0"), 0);
        int hits = (int) Store.number(req.param("hits", "20"), 0);
        if (hits <= 0) hits = 20;
        JsonArray out = new JsonArray();
        for (int i = Math.max(offset, 0); i < all.size() && out.size() < hits; i++) out.add(all.get(i));
        boolean more = offset + out.size() < all.size();
        return Response.ok().put("reviews", out).put("has_more", more).put("cursor", more ? "1" : "");
    }

    /** POST review_reply/ (JSON): review_id, comment. {"review_reply": ReplyModel}. */
    private Response addReply(Request req) {
        Store.Account a = store.requireAccount(req);
        String reviewId = req.param("review_id", "");
        String comment = req.param("comment", "").trim();
        if (comment.isEmpty()) throw ApiError.badRequest("The reply is empty");
        JsonObject review = null;
        for (JsonObject r : store.buyerData("reviews", a)) {
            if (reviewId.equals(Store.text(r, "id"))) review = r;
        }
        if (review == null) throw ApiError.notFound("Review not found");
        JsonObject reply = new JsonObject();
        reply.addProperty("id", store.newId("reply"));
        reply.addProperty("comment", comment);
        reply.addProperty("mtime", System.currentTimeMillis());
        reply.addProperty("isExpand", false);
        review.add("reply", reply);
        return Response.ok().put("review_reply", reply);
    }

    /** PUT review_reply/{replyId} (JSON): comment. */
    private Response editReply(Request req) {
        Store.Account a = store.requireAccount(req);
        String replyId = req.pathParam("replyId");
        String comment = req.param("comment", "").trim();
        if (comment.isEmpty()) throw ApiError.badRequest("The reply is empty");
        for (JsonObject r : store.buyerData("reviews", a)) {
            if (r.has("reply") && r.get("reply").isJsonObject() && replyId.equals(Store.text(r.getAsJsonObject("reply"), "id"))) {
                JsonObject reply = r.getAsJsonObject("reply");
                reply.addProperty("comment", comment);
                reply.addProperty("mtime", System.currentTimeMillis());
                return Response.ok().put("review_reply", reply);
            }
        }
        throw ApiError.notFound("Reply not found");
    }

    // ---- helpers ----

    private static List<String> itemIds(JsonObject order) {
        List<String> ids = new ArrayList<>();
        if (order.has("items") && order.get("items").isJsonArray()) {
            for (JsonElement e : order.getAsJsonArray("items")) ids.add(Store.text(e.getAsJsonObject(), "item_id"));
        }
        return ids;
    }

    /** The member of o named key as an object, created empty when absent. */
    private static JsonObject object(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonObject()) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    /** "6, 1" -> {"6", "1"}; null or blank -> empty. */
    static Set<String> list(String csv) {
        if (csv == null || csv.trim().isEmpty()) return Set.of();
        return Arrays.stream(csv.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }

}
