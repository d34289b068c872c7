package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Method + path routing. Paths are written as the app's Retrofit interfaces name them, relative
 * to the API base, e.g. router.get("referral_codes/{code}", h). Leading/trailing "/" don't matter
 * ("product_categories/" and "product_categories" are one route), and a request under "/apis/"
 * matches the same routes. A literal segment beats a {param} ("people/search" before "people/{id}").
 */
public final class Router {
    @FunctionalInterface
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private static final class Route {
        final String method, pattern;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.segments = pattern.isEmpty() ? new String[0] : pattern.split("/");
            this.handler = handler;
        }

        int literals() {
            int n = 0;
            for (String s : segments) if (!isParam(s)) n++;
            return n;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    public Router get(String path, Handler h) { return add("GET", path, h); }
    public Router post(String path, Handler h) { return add("POST", path, h); }
    public Router put(String path, Handler h) { return add("PUT", path, h); }
    public Router delete(String path, Handler h) { return add("DELETE", path, h); }

    public synchronized Router add(String method, String path, Handler h) {
        String m = method.toUpperCase(Locale.ROOT);
        String p = Request.normalise(path);
        for (Route r : routes) {
            if (r.method.equals(m) && r.pattern.equals(p)) {
                throw new IllegalStateException("route registered twice: " + m + " " + p);
            }
        }
        routes.add(new Route(m, p, h));
        return this;
    }

    /** Every route as "METHOD path", in registration order. */
    public synchronized List<String> list() {
        List<String> out = new ArrayList<>();
        for (Route r : routes) out.add(r.method + " " + r.pattern);
        return out;
    }

    /** Finds the route, fills the request's path params and pattern; null if none matches. */
    synchronized Handler match(Request req) {
        String[] parts = req.path.isEmpty() ? new String[0] : req.path.split("/");
        Route best = null;
        for (Route r : routes) {
            if (!r.method.equals(req.method) || r.segments.length != parts.length) continue;
            boolean ok = true;
            for (int i = 0; i < parts.length && ok; i++) {
                ok = isParam(r.segments[i]) || r.segments[i].equals(parts[i]);
            }
            if (ok && (best == null || r.literals() > best.literals())) best = r;
        }
        if (best == null) return null;
        req.pattern = best.pattern;
        for (int i = 0; i < parts.length; i++) {
            if (isParam(best.segments[i])) {
                String name = best.segments[i].substring(1, best.segments[i].length() - 1);
                req.pathParams.put(name, java.net.URLDecoder.decode(parts[i].replace("+", "%2B"), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return best.handler;
    }

    private static boolean isParam(String segment) {
        return segment.startsWith("{") && segment.endsWith("}");
    }
}
