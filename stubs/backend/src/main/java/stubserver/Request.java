package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One parsed request, as the app sent it. It is also the entry of the request log that tests read
 * (BackendServer.requests() / lastRequest(path)).
 *
 * path is the request path relative to the API base: no leading or trailing "/", and a leading
 * "apis/" is dropped, so "/apis/product_categories/" and "/product_categories" both give
 * "product_categories". pattern is the route that matched (e.g. "referral_codes/{code}"), or null.
 */
public final class Request {
    /** The query parameters every app call carries (App.serverParams()). */
    public static final List<String> SERVER_PARAMS = List.of("sw_version", "os_version", "device_model", "os",
            "api_version", "lang", "device_code", "access_token", "device_token");

    public final String method;
    public final String path;
    public final String rawPath;
    public final Map<String, List<String>> query;
    public final Map<String, String> headers;           // lower-case names
    public final Map<String, String> form;              // application/x-www-form-urlencoded
    public final Map<String, String> multipart;         // text parts of multipart/form-data
    public final Map<String, Upload> files;             // file parts (a part with a filename)
    public final JsonElement json;                      // JSON body, or null
    public final byte[] body;
    public final long time = System.currentTimeMillis();
    String pattern;
    final Map<String, String> pathParams = new LinkedHashMap<>();

    /** A file part of a multipart body. */
    public static final class Upload {
        public final String name, filename, contentType;
        public final byte[] bytes;

        Upload(String name, String filename, String contentType, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        @Override public String toString() {
            return filename + " (" + contentType + ", " + bytes.length + " bytes)";
        }
    }

    Request(String method, String rawPath, String rawQuery, Map<String, String> headers, byte[] body) {
        this.method = method.toUpperCase(Locale.ROOT);
        this.rawPath = rawPath;
        this.path = normalise(rawPath);
        this.headers = headers;
        this.body = body;
        this.query = parseQuery(rawQuery);
        Map<String, String> form = new LinkedHashMap<>();
        Map<String, String> multipart = new LinkedHashMap<>();
        Map<String, Upload> files = new LinkedHashMap<>();
        JsonElement json = null;
        String type = header("content-type");
        String lowerType = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (lowerType.startsWith("multipart/")) {
            parseMultipart(type, body, multipart, files);
        } else if (lowerType.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(body, StandardCharsets.UTF_8)).forEach((k, v) -> form.put(k, v.get(v.size() - 1)));
        } else if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{") || text.startsWith("[")) {
                try {
                    json = JsonParser.parseString(text);
                } catch (RuntimeException ignored) {
                    // not JSON after all; the raw body stays readable
                }
            }
        }
        this.form = Collections.unmodifiableMap(form);
        this.multipart = Collections.unmodifiableMap(multipart);
        this.files = Collections.unmodifiableMap(files);
        this.json = json;
    }

    /** "/apis/a/b/" -> "a/b". */
    public static String normalise(String p) {
        String s = p == null ? "" : p;
        while (s.startsWith("/")) s = s.substring(1);
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        if (s.equals("apis")) return "";
        if (s.startsWith("apis/")) s = s.substring(5);
        return s;
    }

    public String pattern() { return pattern; }

    public String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }

    /** A {name} segment of the matched route. */
    public String pathParam(String name) { return pathParams.get(name); }

    public Map<String, String> pathParams() { return Collections.unmodifiableMap(pathParams); }

    /** The last value of a query parameter, or null. */
    public String query(String name) {
        List<String> v = query.get(name);
        return v == null || v.isEmpty() ? null : v.get(v.size() - 1);
    }

    /** Every value of a repeated query parameter (e.g. group=a&group=b). */
    public List<String> queryAll(String name) { return query.getOrDefault(name, List.of()); }

    /** The JSON body as an object, or an empty object. */
    public JsonObject jsonObject() {
        return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    /**
     * A parameter wherever the app put it: path, JSON body, multipart, form, then query. Null when
     * absent.
     */
    public String param(String name) {
        if (pathParams.containsKey(name)) return pathParams.get(name);
        JsonObject o = jsonObject();
        if (o.has(name) && !o.get(name).isJsonNull()) {
            JsonElement e = o.get(name);
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
        if (multipart.containsKey(name)) return multipart.get(name);
        if (form.containsKey(name)) return form.get(name);
        return query(name);
    }

    public String param(String name, String fallback) {
        String v = param(name);
        return v == null ? fallback : v;
    }

    /** Every body field (multipart text parts, form fields, or JSON object members as text). */
    public Map<String, String> bodyFields() {
        Map<String, String> all = new LinkedHashMap<>();
        jsonObject().entrySet().forEach(e -> all.put(e.getKey(),
                e.getValue().isJsonNull() ? null
                        : e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
        all.putAll(form);
        all.putAll(multipart);
        return all;
    }

    /** The access token: the X-Boutir-Access-Token header, else an access_token parameter. */
    public String token() {
        String t = header("X-Boutir-Access-Token");
        if (t == null || t.isEmpty()) t = param("access_token");
        return t == null || t.isEmpty() ? null : t;
    }

    @Override public String toString() {
        return method + " " + path + " query=" + query + (form.isEmpty() ? "" : " form=" + form)
                + (multipart.isEmpty() ? "" : " multipart=" + multipart) + (files.isEmpty() ? "" : " files=" + files)
                + (json == null ? "" : " json=" + json);
    }

    // ---- parsing ----

    private static Map<String, List<String>> parseQuery(String q) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (q == null || q.isEmpty()) return Collections.unmodifiableMap(out);
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return Collections.unmodifiableMap(out);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // a stray '%' that the app did not encode (encoded=true fields)
        }
    }

    /** Splits a multipart/form-data body; text parts go to fields, parts with a filename to files. */
    private static void parseMultipart(String contentType, byte[] body, Map<String, String> fields, Map<String, Upload> files) {
        String boundary = null;
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = piece.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) return;
        // ISO-8859-1 maps each byte to one char, so offsets in the string are offsets in the bytes.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = all.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (all.startsWith("--", start)) break; // closing delimiter
            int next = all.indexOf("\r\n" + delimiter, start);
            if (next < 0) break;
            String part = all.substring(start, next);
            if (part.startsWith("\r\n")) part = part.substring(2);
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0) {
                String head = part.substring(0, headerEnd);
                byte[] content = part.substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
                String name = null, filename = null, type = "text/plain";
                for (String line : head.split("\r\n")) {
                    String lower = line.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("content-disposition:")) {
                        name = dispositionParam(line, "name");
                        filename = dispositionParam(line, "filename");
                    } else if (lower.startsWith("content-type:")) {
                        type = line.substring(13).trim();
                    }
                }
                if (name != null) {
                    if (filename != null) files.put(name, new Upload(name, filename, type, content));
                    else fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next + 2;
        }
    }

    private static String dispositionParam(String line, String key) {
        // name="x"; filename="y" -- find key=" not preceded by a letter (so "name" skips "filename")
        String lower = line.toLowerCase(Locale.ROOT);
        int from = 0;
        while (true) {
            int i = lower.indexOf(key + "=\"", from);
            if (i < 0) return null;
            if (i == 0 || !Character.isLetter(lower.charAt(i - 1))) {
                int s = i + key.length() + 2;
                int e = line.indexOf('"', s);
                return e < 0 ? line.substring(s) : line.substring(s, e);
            }
            from = i + 1;
        }
    }
}
