package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Products, their options and photos, categories, parent-store (group) import, Instagram import and
 * popular products (JOBS.md rows 5-9). Callers: DataRepositoryForProduct.kt, RxServiceFactoryForProduct.kt,
 * RxServiceFactoryForItem.kt, RxServiceFactoryForCategory.kt, RxServiceFactoryForInstagram.kt,
 * DataRepository.getPopularProducts(Filter), data/DataManager.uploadProductPhoto.
 *
 * What the merchant makes is kept per account: "products" (ProductModel JSON: item_id, item_title,
 * status "1" published / "-1" not, item_options, item_photos, category_ids, fab1..fab5 ...),
 * "product_categories" (a CategoryModel list: id, name, is_visible, children) and "instagram"
 * (InstagramInfoModel plus "media": [{display_src, caption, id}], the connected account's posts,
 * which only Instagram makes, so they come from the data file; "oauth_username" names the account
 * an OAuth connection gives). Category counts are counted from the products.
 *
 * Made elsewhere, so read from the data file: "groups" (platform) = {groupName: {categories:
 * [{key, name, num_products}], price_range_filters: [{min, max, name}], products: [ProductModel]}}
 * (the parent brand's catalogue), and the account part "popular_products" ([SSMProduct]: buyers'
 * views and check-outs).
 */
final class ProductRoutes implements Routes {
    static final String ALL_CATS = "all_cats";

    private Store store;

    @Override
    public void register(Router r, Store store) {
        this.store = store;
        // product list, search, filters, ranks, publish, delete
        r.get("get_account_items", this::getAccountItems);
        r.get("search_items", this::searchItems);
        r.get("items/filters", this::getFilters);
        r.get("get_simple_account_items", this::getSimpleAccountItems);
        r.get("get_store_cat_items", this::getStoreCatItems);
        r.put("items/ranks", this::updateRanks);
        r.get("selling_items_publishment", this::publishment);
        r.post("selling_items_publishment", this::publishment);
        r.get("delete_selling_item", this::deleteItems);
        r.post("delete_selling_item", this::deleteItems);
        r.get("items/{itemId}", this::getItem);
        // create and edit
        r.post("add_selling_item", this::addItem);
        r.post("edit_selling_item", this::editItem);
        r.post("edit_selling_item_options", this::editItemOptions);
        r.get("items/{itemId}/item_options", this::getItemOptions);
        r.post("items/{itemId}/item_options", this::modifyItemOptions);
        r.post("add_selling_item_photo", this::addPhoto);
        // categories
        r.get("product_categories", this::getCategories);
        r.post("product_categories", this::createCategory);
        r.put("product_categories/assign_products", this::assignProducts);
        r.put("product_categories/remove_products", this::removeProducts);
        r.put("product_categories/{categoryId}", this::modifyCategory);
        r.delete("product_categories/{categoryId}", this::deleteCategory);
        r.put("product_categories/{categoryId}/reorder", this::reorderCategories);
        r.post("set_store_cats", this::setStoreCats);
        // parent store (group)
        r.get("groups/{groupName}/categories", this::groupCategories);
        r.get("groups/{groupName}/products", this::groupProducts);
        r.post("add_items_from_group", this::addItemsFromGroup);
        // Instagram (GET instagram/oauth is HomeRoutes')
        r.post("instagram/oauth", this::instagramConnect);
        r.delete("instagram/oauth", this::instagramDisconnect);
        r.get("instagram/media", this::instagramMedia);
        r.post("add_photo", this::addIgPhoto);
        r.post("instagram/add_to_item", this::addIgPhotosToItem);
        r.post("instagram/import", this::importIgProducts);
        r.get("instagram/get_instagram_url", this::instagramUrl);
        r.post("instagram/updateFollowerCount", req -> { store.requireAccount(req); return Response.ok(); });
        // popular products
        r.get("analytics/product", this::popularProducts);
        r.get("analytics/product/filter", this::popularProductsFilter);
    }

    // ---- products ----

    private static JsonArray products(Store.Account a) {
        return a.partArray("products");
    }

    private static JsonObject product(Store.Account a, String id) {
        if (id == null || id.isEmpty()) throw ApiError.badRequest("item_id is required");
        for (JsonElement e : products(a)) {
            if (id.equals(Store.text(e.getAsJsonObject(), "item_id"))) return e.getAsJsonObject();
        }
        throw ApiError.notFound("Product not found");
    }

    private static boolean published(JsonObject p) {
        return "1".equals(Store.text(p, "status"));
    }

    /** Ids of a comma list, or of a JSON array sent as text. */
    private static List<String> ids(String value) {
        List<String> out = new ArrayList<>();
        if (value == null || value.trim().isEmpty()) return out;
        String v = value.trim();
        if (v.startsWith("[")) {
            for (JsonElement e : JsonParser.parseString(v).getAsJsonArray()) out.add(e.getAsString());
        } else {
            for (String s : v.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        }
        return out;
    }

    private static List<String> stringList(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e == null || e.isJsonNull()) return out;
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
        } else {
            out.addAll(ids(e.getAsString()));
        }
        return out;
    }

    private static JsonArray jsonArray(List<String> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }

    /** Lowest price of the product's options (0 without options). */
    private static double price(JsonObject p) {
        double min = Double.MAX_VALUE;
        for (JsonElement e : p.getAsJsonArray("item_options")) {
            min = Math.min(min, Store.decimal(Store.text(e.getAsJsonObject(), "option_price")));
        }
        return min == Double.MAX_VALUE ? 0 : min;
    }

    /** Sum of the options' stock; -1 when one is unlimited. */
    private static int stock(JsonObject p) {
        int total = 0;
        for (JsonElement e : p.getAsJsonArray("item_options")) {
            int q = (int) Store.number(e.getAsJsonObject(), "option_quantity", 0);
            if (q < 0) return -1;
            total += q;
        }
        return total;
    }

    /** The product as the app reads it: with its category tree and stock. */
    private JsonObject out(Store.Account a, JsonObject p) {
        JsonObject o = p.deepCopy();
        o.addProperty("totalStock", String.valueOf(stock(p)));
        Set<String> assigned = new LinkedHashSet<>(stringList(p.get("category_ids")));
        JsonObject treeRoot = new JsonObject();
        treeRoot.addProperty("id", ALL_CATS);
        treeRoot.addProperty("name", "");
        treeRoot.add("children", prunedTree(categories(a), assigned));
        o.add("category_ids_tree", treeRoot);
        return o;
    }

    /** The categories that hold any of the ids, with only such children. */
    private static JsonArray prunedTree(JsonArray cats, Set<String> ids) {
        JsonArray out = new JsonArray();
        for (JsonElement e : cats) {
            JsonObject c = e.getAsJsonObject();
            JsonArray kids = prunedTree(children(c), ids);
            if (ids.contains(Store.text(c, "id")) || kids.size() > 0) {
                JsonObject copy = new JsonObject();
                copy.addProperty("id", Store.text(c, "id"));
                copy.addProperty("name", Store.text(c, "name"));
                copy.add("children", kids);
                out.add(copy);
            }
        }
        return out;
    }

    /** The account's products, in rank order (highest first, then newest first). */
    private static List<JsonObject> sorted(Store.Account a) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : products(a)) list.add(e.getAsJsonObject());
        list.sort(Comparator.comparing((JsonObject p) -> Store.text(p, "rank")).reversed()
                .thenComparing(Comparator.comparingLong((JsonObject p) -> Store.number(p, "time", 0)).reversed()));
        return list;
    }

    /** The list filters the app sends (status, category_id, price_min / price_max). */
    private List<JsonObject> filtered(Store.Account a, Request req) {
        String status = req.param("status", "all");
        String category = req.param("category_id", "");
        String min = req.param("price_min", ""), max = req.param("price_max", "");
        Set<String> inCategory = category.isEmpty() || category.equals(ALL_CATS) ? null : withDescendants(a, category);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : sorted(a)) {
            if (status.equals("published") && !published(p)) continue;
            if (status.equals("unpublished") && published(p)) continue;
            if (inCategory != null && stringList(p.get("category_ids")).stream().noneMatch(inCategory::contains)) continue;
            double price = price(p);
            if (!min.isEmpty() && price < Double.parseDouble(min)) continue;
            if (!max.isEmpty() && price > Double.parseDouble(max)) continue;
            out.add(p);
        }
        return out;
    }

    /** {items, more ("1" when there is a next page), publishedCount, unpublishedCount, totalStock}. */
    private Response page(Store.Account a, Request req, List<JsonObject> list) {
        int hits = Integer.parseInt(req.param("hits", "20"));
        int offset = Integer.parseInt(req.param("offset", "0"));
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(list.size(), offset + hits); i++) items.add(out(a, list.get(i)));
        int published = 0, stock = 0;
        for (JsonObject p : list) {
            if (published(p)) published++;
            int s = stock(p);
            if (s > 0) stock += s;
        }
        return Response.ok().put("items", items)
                .put("more", offset + hits < list.size() ? "1" : "0")
                .put("publishedCount", published)
                .put("unpublishedCount", list.size() - published)
                .put("totalStock", stock);
    }

    private Response getAccountItems(Request req) {
        Store.Account a = store.requireAccount(req);
        return page(a, req, filtered(a, req));
    }

    /** Title, description or keywords containing the query (any case); the whole list, no paging. */
    private Response searchItems(Request req) {
        Store.Account a = store.requireAccount(req);
        String q = req.param("query", "").trim().toLowerCase(Locale.ROOT);
        JsonArray items = new JsonArray();
        for (JsonObject p : sorted(a)) {
            String text = (Store.text(p, "item_title") + " " + Store.text(p, "item_description") + " "
                    + Store.text(p, "meta_keywords")).toLowerCase(Locale.ROOT);
            if (!q.isEmpty() && text.contains(q)) items.add(out(a, p));
        }
        return Response.ok().put("items", items).put("more", "0");
    }

    /** ProductFilterResponse: a status filter and a price filter (its last option is a free range). */
    private Response getFilters(Request req) {
        store.requireAccount(req);
        JsonArray filters = new JsonArray();
        filters.add(filter("status", "Status", "single_list", List.of("status"),
                option("status_all", "All", "all"),
                option("status_published", "Published", "published"),
                option("status_unpublished", "Unpublished", "unpublished")));
        // with get_categories the screen shows a category row between them (it keeps the choice itself)
        if (req.param("get_categories") != null) {
            filters.add(filter("category_id", "Category", "single_list", List.of("category_id")));
        }
        filters.add(filter("price_range", "Price", "price_range", List.of("price_min", "price_max"),
                option("price_range_all", "All", "", ""),
                option("price_range_0_100", "0 - 100", "0", "100"),
                option("price_range_100_500", "100 - 500", "100", "500"),
                option("price_range_custom", "Custom range")));
        return Response.ok().put("filters", filters);
    }

    private static JsonObject filter(String id, String name, String type, List<String> keys, JsonObject... options) {
        JsonObject f = new JsonObject();
        f.addProperty("id", id);
        f.addProperty("display_name", name);
        f.addProperty("type", type);
        f.add("keys", jsonArray(keys));
        JsonArray o = new JsonArray();
        for (JsonObject x : options) o.add(x);
        f.add("options", o);
        return f;
    }

    private static JsonObject option(String id, String name, String... values) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.add("values", jsonArray(Arrays.asList(values)));
        return o;
    }

    /** {items, cursor, has_more}: the products in rank order (status=published: published only). */
    private Response getSimpleAccountItems(Request req) {
        Store.Account a = store.requireAccount(req);
        List<JsonObject> list = filtered(a, req);
        int hits = Integer.parseInt(req.param("hits", "0"));
        if (hits <= 0) hits = list.size();
        int offset = Integer.parseInt(req.param("cursor", "0").isEmpty() ? "0" : req.param("cursor", "0"));
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(list.size(), offset + hits); i++) items.add(out(a, list.get(i)));
        boolean more = offset + hits < list.size();
        return Response.ok().put("items", items).put("cursor", more ? String.valueOf(offset + hits) : "").put("has_more", more);
    }

    /** {items: [the product]}: used to re-read a product's photos. */
    private Response getStoreCatItems(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonArray items = new JsonArray();
        items.add(out(a, product(a, req.param("item_id"))));
        return Response.ok().put("items", items).put("more", "0");
    }

    private Response getItem(Request req) {
        Store.Account a = store.requireAccount(req);
        return Response.ok().put("item", out(a, product(a, req.pathParam("itemId"))));
    }

    /** JSON {ranks: [{btitem_id, rank}]}. */
    private Response updateRanks(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonElement ranks = req.jsonObject().get("ranks");
        if (ranks == null || !ranks.isJsonArray()) throw ApiError.badRequest("ranks is required");
        for (JsonElement e : ranks.getAsJsonArray()) {
            JsonObject r = e.getAsJsonObject();
            product(a, Store.text(r, "btitem_id")).addProperty("rank", Store.text(r, "rank"));
        }
        return Response.ok();
    }

    /** item_ids (comma list) and action publish / unpublish. */
    private Response publishment(Request req) {
        Store.Account a = store.requireAccount(req);
        String action = req.param("action", "");
        if (!action.equals("publish") && !action.equals("unpublish")) throw ApiError.badRequest("Unknown action " + action);
        List<String> ids = ids(req.param("item_ids"));
        if (ids.isEmpty()) throw ApiError.badRequest("No product selected");
        for (String id : ids) product(a, id).addProperty("status", action.equals("publish") ? "1" : "-1");
        return Response.ok();
    }

    /** item_ids (comma list) or item_id. */
    private Response deleteItems(Request req) {
        Store.Account a = store.requireAccount(req);
        List<String> ids = ids(req.param("item_ids"));
        if (ids.isEmpty() && req.param("item_id") != null) ids.add(req.param("item_id"));
        if (ids.isEmpty()) throw ApiError.badRequest("No product selected");
        for (String id : ids) product(a, id);
        JsonArray list = products(a);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (ids.contains(Store.text(list.get(i).getAsJsonObject(), "item_id"))) list.remove(i);
        }
        return Response.ok();
    }

    // ---- create and edit ----

    /** Fields of add_selling_item / edit_selling_item kept as they are sent. */
    private static final List<String> TEXT_FIELDS = List.of("item_title", "item_description", "item_currency",
            "youtubeUrl", "youtubeThumb", "youtubeIdx", "meta_keywords", "fab1", "fab2", "fab3", "fab4", "fab5");

    /** The new product, with the default option "<id>-default" when no option is sent. */
    private Response addItem(Request req) {
        Store.Account a = store.requireAccount(req);
        String title = req.param("item_title", "").trim();
        if (title.isEmpty()) throw ApiError.badRequest("Please enter the product name");
        String id = store.newId("item");
        JsonObject p = new JsonObject();
        p.addProperty("item_id", id);
        p.addProperty("status", "1");
        p.addProperty("item_currency", a.detail("currency").isEmpty() ? "HKD" : a.detail("currency"));
        p.addProperty("item_url", store.baseUrl() + "/" + a.detail("store_username") + "/items/" + id);
        p.addProperty("numSold", "0");
        p.addProperty("rank", "");
        p.addProperty("time", System.currentTimeMillis());
        p.add("item_photos", new JsonArray());
        p.add("category_ids", new JsonArray());
        p.add("item_options", new JsonArray());
        p.add("item_option_summary", new JsonArray());
        apply(a, p, req);
        if (p.getAsJsonArray("item_options").size() == 0) {
            JsonObject option = new JsonObject();
            option.addProperty("id", id + "-default");
            option.addProperty("option_original_price", 0.0);
            option.addProperty("option_price", 0.0);
            option.addProperty("option_quantity", -1);
            p.getAsJsonArray("item_options").add(option);
        }
        products(a).add(p);
        return Response.ok().put("item", out(a, p));
    }

    /**
     * The full edit, or one part of it: keywords, one FAB (multipart fabN), the FABs in the query
     * (fab1..fab5), or the photos left after a delete (item_photo_urls).
     */
    private Response editItem(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject p = product(a, req.param("item_id"));
        if (req.param("item_title") != null && req.param("item_title").trim().isEmpty()) {
            throw ApiError.badRequest("Please enter the product name");
        }
        apply(a, p, req);
        return Response.ok().put("item", out(a, p));
    }

    private void apply(Store.Account a, JsonObject p, Request req) {
        for (String f : TEXT_FIELDS) {
            String v = req.param(f);
            if (v != null) p.addProperty(f, v);
        }
        String status = req.param("item_status");
        if (status != null && !status.isEmpty()) p.addProperty("status", status);
        String cats = req.param("category_ids");
        if (cats != null) {
            // the app sends category ids, or (without a tree) a display text: only known ids are kept
            Set<String> known = allCategoryIds(a);
            List<String> kept = new ArrayList<>();
            for (String c : ids(cats)) if (known.contains(c) && !kept.contains(c)) kept.add(c);
            p.add("category_ids", jsonArray(kept));
        }
        String options = req.param("item_options");
        if (options != null && options.trim().startsWith("[") && JsonParser.parseString(options).getAsJsonArray().size() > 0) {
            JsonArray sent = JsonParser.parseString(options).getAsJsonArray();
            // an option sent without an id gets one: the first is the product's default option
            String itemId = Store.text(p, "item_id");
            for (JsonElement e : sent) {
                JsonObject o = e.getAsJsonObject();
                if (!Store.text(o, "id").isEmpty()) continue;
                boolean hasDefault = false;
                for (JsonElement x : sent) hasDefault |= Store.text(x.getAsJsonObject(), "id").equals(itemId + "-default");
                o.addProperty("id", hasDefault ? store.newId(itemId + "-opt") : itemId + "-default");
            }
            p.add("item_options", sent);
        }
        List<String> photos = new ArrayList<>();
        String urls = req.param("item_photo_urls");
        String photoIds = req.param("item_photo_ids");
        if (urls != null && !urls.isEmpty()) photos.addAll(ids(urls));
        if (photoIds != null && !photoIds.isEmpty()) {
            JsonObject known = a.partObject("product_photos");
            for (String id : ids(photoIds)) photos.add(known.has(id) ? known.get(id).getAsString() : id);
        }
        if (urls != null || (photoIds != null && !photoIds.isEmpty())) p.add("item_photos", jsonArray(photos));
    }

    /** item_id and options (JSON list of ItemOption). */
    private Response editItemOptions(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject p = product(a, req.param("item_id"));
        String options = req.param("options");
        if (options == null || !options.trim().startsWith("[")) throw ApiError.badRequest("options is required");
        p.add("item_options", JsonParser.parseString(options).getAsJsonArray());
        return Response.ok().put("item", out(a, p));
    }

    /** {results: [ProductOption]} of the product's options. */
    private Response getItemOptions(Request req) {
        Store.Account a = store.requireAccount(req);
        return Response.ok().put("results", productOptions(product(a, req.pathParam("itemId"))));
    }

    private static JsonArray productOptions(JsonObject p) {
        JsonArray out = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("item_options")) {
            JsonObject o = e.getAsJsonObject();
            JsonObject r = new JsonObject();
            r.addProperty("id", Store.text(o, "id"));
            r.addProperty("original_price", Store.decimal(Store.text(o, "option_original_price")));
            r.addProperty("price", Store.decimal(Store.text(o, "option_price")));
            r.addProperty("quantity", (int) Store.number(o, "option_quantity", 0));
            r.addProperty("isEnable", true);
            r.addProperty("has_member_price", o.has("has_member_price") && o.get("has_member_price").getAsBoolean());
            r.addProperty("member_price", o.has("member_price") ? Store.decimal(Store.text(o, "member_price")) : -1.0);
            r.addProperty("weight", o.has("weight") ? Store.decimal(Store.text(o, "weight")) : -1.0);
            r.addProperty("isDiscount", Store.decimal(Store.text(o, "option_original_price")) != Store.decimal(Store.text(o, "option_price")));
            r.addProperty("has_member_tier_prices", o.has("has_member_tier_prices") && o.get("has_member_tier_prices").getAsBoolean());
            r.add("member_tier_prices", o.has("member_tier_prices") ? o.get("member_tier_prices") : new JsonArray());
            JsonArray dims = new JsonArray();
            if (o.has("item_option") && o.get("item_option").isJsonObject()) {
                for (Map.Entry<String, JsonElement> d : o.getAsJsonObject("item_option").entrySet()) {
                    dims.add(jsonArray(List.of(d.getKey(), d.getValue().getAsString())));
                }
            }
            r.add("dimension_values", dims);
            out.add(r);
        }
        return out;
    }

    /**
     * JSON {deleted, inputs: [{id, price, original_price, quantity, weight, has_member_price,
     * member_price, has_member_tier_prices, member_tier_prices, dimension_values}], dimensions:
     * [{name, values}]}: the inputs become the product's options.
     */
    private Response modifyItemOptions(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject p = product(a, req.pathParam("itemId"));
        JsonObject body = req.jsonObject();
        JsonElement inputs = body.get("inputs");
        if (inputs == null || !inputs.isJsonArray() || inputs.getAsJsonArray().size() == 0) {
            throw ApiError.badRequest("Please add at least one option");
        }
        JsonArray options = new JsonArray();
        String itemId = Store.text(p, "item_id");
        for (JsonElement e : inputs.getAsJsonArray()) {
            JsonObject in = e.getAsJsonObject();
            double original = Store.decimal(Store.text(in, "original_price"));
            if (original < 0) throw ApiError.badRequest("Please enter the price of every option");
            JsonObject o = new JsonObject();
            String id = Store.text(in, "id");
            JsonArray dims = in.has("dimension_values") && in.get("dimension_values").isJsonArray()
                    ? in.getAsJsonArray("dimension_values") : new JsonArray();
            if (id.isEmpty()) id = dims.size() == 0 ? itemId + "-default" : store.newId(itemId + "-opt");
            o.addProperty("id", id);
            o.addProperty("option_original_price", original);
            o.addProperty("option_price", in.has("price") ? Store.decimal(Store.text(in, "price")) : original);
            o.addProperty("option_quantity", in.has("quantity") ? (int) Store.number(in, "quantity", 0) : -1);
            o.addProperty("weight", in.has("weight") ? Store.decimal(Store.text(in, "weight")) : -1.0);
            boolean member = in.has("has_member_price") && in.get("has_member_price").getAsBoolean();
            o.addProperty("has_member_price", member);
            if (member) o.addProperty("member_price", Store.decimal(Store.text(in, "member_price")));
            boolean tier = in.has("has_member_tier_prices") && in.get("has_member_tier_prices").getAsBoolean();
            o.addProperty("has_member_tier_prices", tier);
            if (tier) o.add("member_tier_prices", in.get("member_tier_prices"));
            JsonObject dimension = new JsonObject();
            for (JsonElement d : dims) {
                JsonArray pair = d.getAsJsonArray();
                if (pair.size() > 1) dimension.addProperty(pair.get(0).getAsString(), pair.get(1).getAsString());
            }
            o.add("item_option", dimension);
            options.add(o);
        }
        p.add("item_options", options);
        JsonElement dimensions = body.get("dimensions");
        p.add("item_option_summary", dimensions != null && dimensions.isJsonArray() ? dimensions : new JsonArray());
        return Response.ok().put("results", productOptions(p));
    }

    /**
     * Multipart item_photo, item_id in the query: {item_photo_id, servingUrl}, and the product with
     * the photo added when item_id names one.
     */
    private Response addPhoto(Request req) {
        Store.Account a = store.requireAccount(req);
        Request.Upload file = req.files.get("item_photo");
        if (file == null) throw ApiError.badRequest("item_photo is required");
        String url = store.saveUpload(file);
        String photoId = store.newId("photo");
        a.partObject("product_photos").addProperty(photoId, url);
        Response res = Response.ok().put("item_photo_id", photoId).put("servingUrl", url);
        String itemId = req.param("item_id", "");
        if (!itemId.isEmpty()) {
            JsonObject p = product(a, itemId);
            p.getAsJsonArray("item_photos").add(url);
            res.put("item", out(a, p));
        }
        return res;
    }

    // ---- categories ----

    private static JsonArray categories(Store.Account a) {
        return a.partArray("product_categories");
    }

    private static JsonArray children(JsonObject c) {
        if (!c.has("children") || !c.get("children").isJsonArray()) c.add("children", new JsonArray());
        return c.getAsJsonArray("children");
    }

    /** The category with the id, or null ("all_cats" is the root and has no object). */
    private static JsonObject findCategory(JsonArray list, String id) {
        for (JsonElement e : list) {
            JsonObject c = e.getAsJsonObject();
            if (id.equals(Store.text(c, "id"))) return c;
            JsonObject found = findCategory(children(c), id);
            if (found != null) return found;
        }
        return null;
    }

    private static JsonArray parentList(Store.Account a, String id) {
        return findParentList(categories(a), id);
    }

    private static JsonArray findParentList(JsonArray list, String id) {
        for (JsonElement e : list) {
            if (id.equals(Store.text(e.getAsJsonObject(), "id"))) return list;
            JsonArray found = findParentList(children(e.getAsJsonObject()), id);
            if (found != null) return found;
        }
        return null;
    }

    private static JsonObject requireCategory(Store.Account a, String id) {
        JsonObject c = id == null ? null : findCategory(categories(a), id);
        if (c == null) throw ApiError.notFound("Category not found");
        return c;
    }

    private static Set<String> allCategoryIds(Store.Account a) {
        Set<String> ids = new LinkedHashSet<>();
        collectIds(categories(a), ids);
        return ids;
    }

    private static void collectIds(JsonArray list, Set<String> ids) {
        for (JsonElement e : list) {
            ids.add(Store.text(e.getAsJsonObject(), "id"));
            collectIds(children(e.getAsJsonObject()), ids);
        }
    }

    private static Set<String> withDescendants(Store.Account a, String id) {
        Set<String> ids = new LinkedHashSet<>();
        ids.add(id);
        JsonObject c = findCategory(categories(a), id);
        if (c != null) collectIds(children(c), ids);
        return ids;
    }

    /** The tree as the app reads it: root "all_cats" over the categories, with product counts. */
    private JsonObject tree(Store.Account a) {
        JsonObject root = new JsonObject();
        root.addProperty("id", ALL_CATS);
        root.addProperty("name", "All");
        root.addProperty("is_visible", true);
        JsonArray kids = counted(a, categories(a));
        int published = 0, unpublished = 0;
        for (JsonElement e : products(a)) {
            if (published(e.getAsJsonObject())) published++; else unpublished++;
        }
        root.addProperty("published_count", published);
        root.addProperty("unpublished_count", unpublished);
        root.add("children", kids);
        return root;
    }

    private JsonArray counted(Store.Account a, JsonArray list) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list) {
            JsonObject c = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            String id = Store.text(c, "id");
            o.addProperty("id", id);
            o.addProperty("name", Store.text(c, "name"));
            o.addProperty("is_visible", !c.has("is_visible") || c.get("is_visible").getAsBoolean());
            Set<String> ids = withDescendants(a, id);
            int published = 0, unpublished = 0;
            for (JsonElement pe : products(a)) {
                JsonObject p = pe.getAsJsonObject();
                if (stringList(p.get("category_ids")).stream().anyMatch(ids::contains)) {
                    if (published(p)) published++; else unpublished++;
                }
            }
            o.addProperty("published_count", published);
            o.addProperty("unpublished_count", unpublished);
            o.add("children", counted(a, children(c)));
            out.add(o);
        }
        return out;
    }

    private Response treeResponse(Store.Account a) {
        return Response.ok().put("product_categories", tree(a));
    }

    private Response getCategories(Request req) {
        return treeResponse(store.requireAccount(req));
    }

    private static void checkName(JsonArray siblings, String name, String ownId) {
        if (name == null || name.trim().isEmpty()) throw ApiError.badRequest("Please enter the category name");
        if (name.contains(",")) throw ApiError.badRequest("A category name cannot contain ','");
        for (JsonElement e : siblings) {
            JsonObject c = e.getAsJsonObject();
            if (Store.text(c, "name").equals(name.trim()) && !Store.text(c, "id").equals(ownId)) {
                throw new ApiError(409, "A category named " + name.trim() + " already exists", "duplicated_name");
            }
        }
    }

    /** JSON {parent_id ("all_cats" for the top level), name}. */
    private Response createCategory(Request req) {
        Store.Account a = store.requireAccount(req);
        String parentId = req.param("parent_id", ALL_CATS);
        JsonArray siblings = parentId.equals(ALL_CATS) ? categories(a) : children(requireCategory(a, parentId));
        String name = req.param("name");
        checkName(siblings, name, "");
        JsonObject c = new JsonObject();
        c.addProperty("id", store.newId("cat"));
        c.addProperty("name", name.trim());
        c.addProperty("is_visible", true);
        c.add("children", new JsonArray());
        siblings.add(c);
        return treeResponse(a);
    }

    /** JSON {name, is_visible}. */
    private Response modifyCategory(Request req) {
        Store.Account a = store.requireAccount(req);
        String id = req.pathParam("categoryId");
        JsonObject c = requireCategory(a, id);
        String name = req.param("name");
        if (name != null) {
            checkName(parentList(a, id), name, id);
            c.addProperty("name", name.trim());
        }
        String visible = req.param("is_visible");
        if (visible != null) c.addProperty("is_visible", Boolean.parseBoolean(visible));
        return treeResponse(a);
    }

    /** Removes the category and its sub-categories, and takes them off the products. */
    private Response deleteCategory(Request req) {
        Store.Account a = store.requireAccount(req);
        String id = req.pathParam("categoryId");
        requireCategory(a, id);
        Set<String> gone = withDescendants(a, id);
        JsonArray list = parentList(a, id);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (id.equals(Store.text(list.get(i).getAsJsonObject(), "id"))) list.remove(i);
        }
        for (JsonElement e : products(a)) {
            JsonObject p = e.getAsJsonObject();
            List<String> kept = stringList(p.get("category_ids"));
            kept.removeIf(gone::contains);
            p.add("category_ids", jsonArray(kept));
        }
        return treeResponse(a);
    }

    /** JSON {category_ids_list}: the children of the category ("all_cats": the top level) in that order. */
    private Response reorderCategories(Request req) {
        Store.Account a = store.requireAccount(req);
        String id = req.pathParam("categoryId");
        JsonArray list = id.equals(ALL_CATS) ? categories(a) : children(requireCategory(a, id));
        List<String> order = stringList(req.jsonObject().get("category_ids_list"));
        List<JsonElement> items = new ArrayList<>();
        list.forEach(items::add);
        items.sort(Comparator.comparingInt((JsonElement e) -> {
            int i = order.indexOf(Store.text(e.getAsJsonObject(), "id"));
            return i < 0 ? Integer.MAX_VALUE : i;
        }));
        while (list.size() > 0) list.remove(0);
        items.forEach(list::add);
        return treeResponse(a);
    }

    /** JSON {category_ids, item_ids}: every product gets every category. */
    private Response assignProducts(Request req) {
        Store.Account a = store.requireAccount(req);
        List<String> cats = stringList(req.jsonObject().get("category_ids"));
        List<String> items = stringList(req.jsonObject().get("item_ids"));
        if (items.isEmpty()) throw ApiError.badRequest("No product selected");
        for (String c : cats) requireCategory(a, c);
        for (String id : items) {
            JsonObject p = product(a, id);
            List<String> now = stringList(p.get("category_ids"));
            for (String c : cats) if (!now.contains(c)) now.add(c);
            p.add("category_ids", jsonArray(now));
        }
        return Response.ok();
    }

    /** JSON {category_ids, item_ids}: the products leave those categories (and their sub-categories). */
    private Response removeProducts(Request req) {
        Store.Account a = store.requireAccount(req);
        List<String> items = stringList(req.jsonObject().get("item_ids"));
        if (items.isEmpty()) throw ApiError.badRequest("No product selected");
        Set<String> gone = new LinkedHashSet<>();
        for (String c : stringList(req.jsonObject().get("category_ids"))) gone.addAll(withDescendants(a, c));
        for (String id : items) {
            JsonObject p = product(a, id);
            List<String> now = stringList(p.get("category_ids"));
            now.removeIf(gone::contains);
            p.add("category_ids", jsonArray(now));
        }
        return Response.ok();
    }

    /** The older call: form "cats", category names separated by commas; new names become top-level categories. */
    private Response setStoreCats(Request req) {
        Store.Account a = store.requireAccount(req);
        for (String name : ids(req.param("cats"))) {
            boolean exists = false;
            for (JsonElement e : categories(a)) exists |= Store.text(e.getAsJsonObject(), "name").equals(name);
            if (exists) continue;
            JsonObject c = new JsonObject();
            c.addProperty("id", store.newId("cat"));
            c.addProperty("name", name);
            c.addProperty("is_visible", true);
            c.add("children", new JsonArray());
            categories(a).add(c);
        }
        return Response.ok().put("account", StoreRoutes.accountJson(store, a, false));
    }

    // ---- parent store (group) ----

    /** The group's catalogue from the data file; only a group the account belongs to. */
    private JsonObject group(Store.Account a, String name) {
        JsonElement groups = a.details.get("groups");
        boolean member = false;
        if (groups != null && groups.isJsonArray()) {
            for (JsonElement g : groups.getAsJsonArray()) member |= g.getAsString().equals(name);
        }
        if (!member) throw new ApiError(403, "This store is not in the group " + name, "not_group_member");
        JsonElement all = store.platform("groups");
        JsonElement g = all != null && all.isJsonObject() ? all.getAsJsonObject().get(name) : null;
        return g != null && g.isJsonObject() ? g.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    /** ParentAddProductFilterModel: {categories: [{key, name, num_products}], price_range_filters: [{min, max, name}]}. */
    private Response groupCategories(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject g = group(a, req.pathParam("groupName"));
        return Response.ok().put("categories", array(g, "categories")).put("price_range_filters", array(g, "price_range_filters"));
    }

    /** The group products of category_key (category_ids hold it), in the price range, containing keyword. */
    private List<JsonObject> groupMatches(JsonObject g, Request req) {
        String cat = req.param("category_key", req.param("cat", ""));
        String keyword = req.param("keyword", "").toLowerCase(Locale.ROOT);
        String min = req.param("price_range_min", ""), max = req.param("price_range_max", "");
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : array(g, "products")) {
            JsonObject p = e.getAsJsonObject();
            if (!cat.isEmpty() && !stringList(p.get("category_ids")).contains(cat)) continue;
            if (!keyword.isEmpty() && !Store.text(p, "item_title").toLowerCase(Locale.ROOT).contains(keyword)) continue;
            double price = p.has("item_options") ? price(p) : 0;
            if (!min.isEmpty() && price < Double.parseDouble(min)) continue;
            if (!max.isEmpty() && price > Double.parseDouble(max)) continue;
            out.add(p);
        }
        return out;
    }

    /** {products, cursor, has_more}; is_added marks products already imported. */
    private Response groupProducts(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject g = group(a, req.pathParam("groupName"));
        List<JsonObject> list = groupMatches(g, req);
        int hits = Integer.parseInt(req.param("hits", "20"));
        String cursor = req.param("cursor", "");
        int offset = cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
        Set<String> imported = new LinkedHashSet<>();
        for (JsonElement e : products(a)) imported.add(Store.text(e.getAsJsonObject(), "group_item_id"));
        JsonArray out = new JsonArray();
        for (int i = offset; i < Math.min(list.size(), offset + hits); i++) {
            JsonObject p = list.get(i).deepCopy();
            p.addProperty("is_added", imported.contains(Store.text(p, "item_id")));
            out.add(p);
        }
        boolean more = offset + hits < list.size();
        return Response.ok().put("products", out).put("cursor", more ? String.valueOf(offset + hits) : "").put("has_more", more);
    }

    /** Multipart group, itemids (none: every product of cat and the price range): copies into the store. */
    private Response addItemsFromGroup(Request req) {
        Store.Account a = store.requireAccount(req);
        String name = req.param("group", "");
        JsonObject g = group(a, name);
        List<String> wanted = ids(req.param("itemids"));
        List<JsonObject> source = wanted.isEmpty() ? groupMatches(g, req) : new ArrayList<>();
        if (!wanted.isEmpty()) {
            for (JsonElement e : array(g, "products")) {
                if (wanted.contains(Store.text(e.getAsJsonObject(), "item_id"))) source.add(e.getAsJsonObject());
            }
        }
        if (source.isEmpty()) throw ApiError.badRequest("No product selected");
        for (JsonObject from : source) {
            boolean already = false;
            for (JsonElement e : products(a)) already |= Store.text(e.getAsJsonObject(), "group_item_id").equals(Store.text(from, "item_id"));
            if (already) continue;
            JsonObject p = from.deepCopy();
            String id = store.newId("item");
            p.addProperty("group_item_id", Store.text(from, "item_id"));
            p.addProperty("item_id", id);
            p.addProperty("status", "1");
            p.addProperty("time", System.currentTimeMillis());
            p.add("category_ids", new JsonArray());
            if (!p.has("item_photos")) p.add("item_photos", new JsonArray());
            if (!p.has("item_options")) p.add("item_options", new JsonArray());
            products(a).add(p);
        }
        return Response.ok();
    }

    // ---- Instagram ----

    private static JsonObject instagram(Store.Account a) {
        return a.partObject("instagram");
    }

    private static JsonObject instagramInfo(JsonObject ig) {
        JsonObject d = new JsonObject();
        d.addProperty("username", Store.text(ig, "username"));
        d.addProperty("token_expired", ig.has("token_expired") && ig.get("token_expired").getAsBoolean());
        d.addProperty("url", Store.text(ig, "url"));
        d.addProperty("redirect_uri", Store.text(ig, "redirect_uri"));
        return d;
    }

    private static JsonObject connected(Store.Account a) {
        JsonObject ig = instagram(a);
        if (Store.text(ig, "username").isEmpty()) throw new ApiError(403, "Please connect your Instagram account", "instagram_not_connected");
        return ig;
    }

    /** Query code and state from the OAuth page: the account named by oauth_username is connected. */
    private Response instagramConnect(Request req) {
        Store.Account a = store.requireAccount(req);
        // Only the presence of the code is checked here: this stub never redeems it with Instagram
        // for an access token and ignores state, unlike the OAuth 2.0 authorization-code flow, in
        // which the server exchanges the code at the provider, so any non-empty code connects the
        // account named in the data file.
        if (req.param("code", "").isEmpty()) throw ApiError.badRequest("code is required");
        JsonObject ig = instagram(a);
        String user = Store.text(ig, "oauth_username");
        ig.addProperty("username", user.isEmpty() ? "instagram_user" : user);
        ig.addProperty("token_expired", false);
        return Response.ok().put("result", instagramInfo(ig));
    }

    private Response instagramDisconnect(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject ig = instagram(a);
        ig.addProperty("username", "");
        return Response.ok().put("result", instagramInfo(ig));
    }

    /** {result: {images, cursor}}: the connected account's posts, hits at a time. */
    private Response instagramMedia(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonArray media = array(connected(a), "media");
        int hits = Integer.parseInt(req.param("hits", "20"));
        String cursor = req.param("cursor", "");
        int offset = cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
        JsonArray images = new JsonArray();
        for (int i = offset; i < Math.min(media.size(), offset + hits); i++) images.add(media.get(i));
        JsonObject result = new JsonObject();
        result.add("images", images);
        result.addProperty("cursor", offset + hits < media.size() ? String.valueOf(offset + hits) : "");
        return Response.ok().put("result", result);
    }

    /** Query item_url (an Instagram image): kept as a product photo, {item_photo_id, servingUrl}. */
    private Response addIgPhoto(Request req) {
        Store.Account a = store.requireAccount(req);
        String url = req.param("item_url", "");
        if (url.isEmpty()) throw ApiError.badRequest("item_url is required");
        String photoId = store.newId("photo");
        a.partObject("product_photos").addProperty(photoId, url);
        return Response.ok().put("item_photo_id", photoId).put("servingUrl", url);
    }

    /** Query item_id and instagram_media_json ([IgItem]): the posts' images join the product's photos. */
    private Response addIgPhotosToItem(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject p = product(a, req.param("item_id"));
        for (JsonElement e : mediaJson(req)) p.getAsJsonArray("item_photos").add(Store.text(e.getAsJsonObject(), "display_src"));
        JsonObject result = new JsonObject();
        result.add("item", out(a, p));
        return Response.ok().put("result", result);
    }

    private static JsonArray mediaJson(Request req) {
        String json = req.param("instagram_media_json", "");
        if (!json.trim().startsWith("[")) throw ApiError.badRequest("Please select a post");
        JsonArray media = JsonParser.parseString(json).getAsJsonArray();
        if (media.size() == 0) throw ApiError.badRequest("Please select a post");
        return media;
    }

    /** Multipart instagram_media_json: one unpublished product per post (caption as name), {items}. */
    private Response importIgProducts(Request req) {
        Store.Account a = store.requireAccount(req);
        connected(a);
        JsonArray items = new JsonArray();
        for (JsonElement e : mediaJson(req)) {
            JsonObject m = e.getAsJsonObject();
            String id = store.newId("item");
            String caption = Store.text(m, "caption");
            JsonObject p = new JsonObject();
            p.addProperty("item_id", id);
            p.addProperty("item_title", caption.length() > 60 ? caption.substring(0, 60) : caption);
            p.addProperty("item_description", caption);
            p.addProperty("status", "-1");
            p.addProperty("item_currency", a.detail("currency").isEmpty() ? "HKD" : a.detail("currency"));
            p.addProperty("item_url", store.baseUrl() + "/" + a.detail("store_username") + "/items/" + id);
            p.addProperty("numSold", "0");
            p.addProperty("rank", "");
            p.addProperty("time", System.currentTimeMillis());
            p.add("item_photos", jsonArray(List.of(Store.text(m, "display_src"))));
            p.add("category_ids", new JsonArray());
            JsonObject option = new JsonObject();
            option.addProperty("id", id + "-default");
            option.addProperty("option_original_price", 0.0);
            option.addProperty("option_price", 0.0);
            option.addProperty("option_quantity", -1);
            JsonArray options = new JsonArray();
            options.add(option);
            p.add("item_options", options);
            p.add("item_option_summary", new JsonArray());
            products(a).add(p);
            items.add(out(a, p));
        }
        return Response.ok().put("items", items);
    }

    /** InstagramUrlResultModel: the profile page of the connected account. */
    private Response instagramUrl(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonObject result = new JsonObject();
        result.addProperty("url", "https://www.instagram.com/" + Store.text(connected(a), "username") + "/");
        result.add("instagram_headers", new JsonObject());
        return Response.ok().put("result", result);
    }

    // ---- popular products ----

    /** {results: [SSMProduct]}, most viewed first, at most num_products (index from 1). */
    private Response popularProducts(Request req) {
        Store.Account a = store.requireAccount(req);
        JsonElement given = a.part("popular_products");
        List<JsonObject> list = new ArrayList<>();
        if (given != null && given.isJsonArray()) given.getAsJsonArray().forEach(e -> list.add(e.getAsJsonObject().deepCopy()));
        list.sort(Comparator.comparingLong((JsonObject p) -> Store.number(p, "detail_views", 0)).reversed());
        int max = Integer.parseInt(req.param("num_products", "20"));
        JsonArray out = new JsonArray();
        for (int i = 0; i < Math.min(max, list.size()); i++) {
            list.get(i).addProperty("index", i + 1);
            out.add(list.get(i));
        }
        return Response.ok().put("results", out);
    }

    /** {results: [SSMProductFilter]}: the last 7, 30 and 90 days (milliseconds, as the app reads them). */
    private Response popularProductsFilter(Request req) {
        store.requireAccount(req);
        long end = System.currentTimeMillis();
        JsonArray out = new JsonArray();
        for (int days : new int[]{7, 30, 90}) {
            JsonObject f = new JsonObject();
            f.addProperty("display_name", "Last " + days + " days");
            f.addProperty("start_date", end - days * 24L * 3600 * 1000);
            f.addProperty("end_date", end);
            out.add(f);
        }
        return Response.ok().put("results", out);
    }
}
