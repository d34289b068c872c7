package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * What a route answers. ok() starts {"meta":{"code":200}}; put(...) adds top-level members.
 * raw(...) answers anything else (an uploaded image, a web page).
 */
public final class Response {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    final int status;
    final String contentType;
    final JsonObject json;
    final byte[] bytes;

    private Response(int status, String contentType, JsonObject json, byte[] bytes) {
        this.status = status;
        this.contentType = contentType;
        this.json = json;
        this.bytes = bytes;
    }

    public static Response ok() {
        JsonObject o = new JsonObject();
        JsonObject meta = new JsonObject();
        meta.addProperty("code", 200);
        o.add("meta", meta);
        return new Response(200, "application/json; charset=utf-8", o, null);
    }

    /**
     * One page of list from the request's cursor (an offset): {key: [...], "cursor" (the next
     * offset, "" at the end), "has_more"}; hits, when absent or not above 0, is defaultHits.
     */
    static Response page(String key, List<? extends JsonElement> list, Request req, int defaultHits) {
        int from = Math.max((int) Store.number(req.param("cursor", "0"), 0), 0);
        int hits = (int) Store.number(req.param("hits", String.valueOf(defaultHits)), 0);
        if (hits <= 0) hits = defaultHits;
        JsonArray out = new JsonArray();
        for (int i = from; i < list.size() && out.size() < hits; i++) out.add(list.get(i));
        boolean more = from + out.size() < list.size();
        return ok().put(key, out).put("cursor", more ? String.valueOf(from + out.size()) : "").put("has_more", more);
    }

    public static Response error(int code, String message, String type) {
        JsonObject o = new JsonObject();
        JsonObject meta = new JsonObject();
        meta.addProperty("code", code);
        meta.addProperty("error_message", message == null ? "" : message);
        meta.addProperty("error_type", type == null ? "" : type);
        o.add("meta", meta);
        return new Response(200, "application/json; charset=utf-8", o, null);
    }

    public static Response raw(int status, String contentType, byte[] bytes) {
        return new Response(status, contentType, null, bytes);
    }

    /** Adds a member; value may be a JsonElement, a String, Number, Boolean, null, or anything Gson maps. */
    public Response put(String key, Object value) {
        if (json == null) throw new IllegalStateException("not a JSON response");
        json.add(key, toJson(value));
        return this;
    }

    /** Copies every member of o (except meta) to the top level. */
    public Response putAll(JsonObject o) {
        o.entrySet().forEach(e -> { if (!e.getKey().equals("meta")) json.add(e.getKey(), e.getValue()); });
        return this;
    }

    public JsonObject json() { return json; }

    byte[] body() {
        return json != null ? GSON.toJson(json).getBytes(StandardCharsets.UTF_8) : bytes;
    }

    static JsonElement toJson(Object value) {
        return value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value);
    }
}
