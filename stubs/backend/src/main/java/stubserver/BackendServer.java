package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * Stand-in for the shop's backend: an HTTP server on 127.0.0.1 that keeps what the app sends in
 * memory (Store) and answers in the JSON shape the app parses ({"meta":{"code":200}, ...}).
 *
 * <pre>
 *   BackendServer s = BackendServer.start(0, dataJsonOrFileOrNull);   // 0 = a free port
 *   Environment.customer.setEndPoint(s.apiUrl());                    // e.g. http://127.0.0.1:12345/apis
 *   ... s.lastRequest("sign_in").multipart.get("email"), s.verificationCode("a@b.c") ...
 *   s.stop();
 * </pre>
 * Routes are served both under "/apis/" (as the real App.SERVER ends) and at the root.
 * From the command line: {@code --port N} (default 8080) and {@code --data FILE}.
 */
public final class BackendServer {
    /** Every part of the backend, one routes class each. To add a part, add one line here. */
    static final List<Supplier<Routes>> ROUTES = List.of(
            AccountRoutes::new,
            AccountPartRoutes::new,
            CoreRoutes::new,
            OrderRoutes::new,
            PeopleRoutes::new,
            StoreRoutes::new,
            DeliveryPaymentRoutes::new,
            HomeRoutes::new,
            GoogleRoutes::new,
            ProductRoutes::new,
            PromotionRoutes::new,
            FacebookRoutes::new
    );

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final Router router = new Router();
    private final List<Request> log = new ArrayList<>();
    private volatile boolean verbose;

    private BackendServer(int port, String data) throws IOException {
        store = new Store(data);
        for (Supplier<Routes> part : ROUTES) part.get().register(router, store);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        store.setBaseUrl(url());
    }

    /**
     * Starts a server on 127.0.0.1. port 0 picks a free port. data is the data file's JSON text, a
     * path to the data file, or null (no pre-made accounts or buyer data); see Store for its format.
     */
    public static BackendServer start(int port, String data) throws IOException {
        String json = data;
        if (data != null && !data.trim().isEmpty() && !data.trim().startsWith("{")) {
            json = Files.readString(Path.of(data.trim()), StandardCharsets.UTF_8);
        }
        BackendServer s = new BackendServer(port, json);
        s.http.start();
        return s;
    }

    /** The root URL, e.g. http://127.0.0.1:12345 (web pages live here: App.SERVER minus "/apis"). */
    public String url() { return "http://127.0.0.1:" + port(); }

    /** The API base to give the app as its endpoint (App.SERVER), e.g. http://127.0.0.1:12345/apis. */
    public String apiUrl() { return url() + "/apis"; }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public Store store() { return store; }

    /** Every route served, as "METHOD path". */
    public List<String> routes() { return router.list(); }

    /** Every request received so far, oldest first. */
    public List<Request> requests() {
        synchronized (log) { return new ArrayList<>(log); }
    }

    /** The requests whose path ("referral_codes/ABC") or route ("referral_codes/{code}") is the given one. */
    public List<Request> requests(String pathOrRoute) {
        String p = Request.normalise(pathOrRoute);
        List<Request> out = new ArrayList<>();
        for (Request r : requests()) if (r.path.equals(p) || p.equals(r.pattern())) out.add(r);
        return out;
    }

    /** The last request to that path or route, or null. */
    public Request lastRequest(String pathOrRoute) {
        List<Request> all = requests(pathOrRoute);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    public void clearRequests() {
        synchronized (log) { log.clear(); }
    }

    /** The code sign_up "e-mailed" to this address (pending sign-ups only), or null. */
    public String verificationCode(String email) { return store.verificationCode(email); }

    /** Logs a pre-made account in without the app: returns a fresh access token for it. */
    public String loginToken(String email) {
        Store.Account a = store.accountByEmail(email);
        if (a == null) throw new IllegalArgumentException("no account " + email);
        return store.issueToken(a);
    }

    /** Prints each request and each e-mailed code on stdout (main turns it on). */
    public void setVerbose(boolean on) {
        verbose = on;
        store.log = on ? System.out::println : s -> { };
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            Map<String, String> headers = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> { if (!v.isEmpty()) headers.put(k.toLowerCase(Locale.ROOT), v.get(0)); });
            byte[] body;
            try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
            Request req = new Request(ex.getRequestMethod(), uri.getRawPath(), uri.getRawQuery(), headers, body);
            Response res;
            synchronized (store) {
                res = dispatch(req);
                synchronized (log) { log.add(req); }
            }
            if (verbose) System.out.println(req.method + " /" + req.path + " -> " + (res.json != null ? res.json.get("meta") : res.status));
            byte[] out = res.body();
            ex.getResponseHeaders().set("Content-Type", res.contentType);
            ex.sendResponseHeaders(res.status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                try (OutputStream os = ex.getResponseBody()) { os.write(out); }
            }
        } finally {
            ex.close();
        }
    }

    private Response dispatch(Request req) {
        Router.Handler h = router.match(req);
        if (h == null) {
            System.err.println("[stub-backend] no route for " + req.method + " /" + req.path);
            return Response.error(404, "No such endpoint: " + req.method + " " + req.path, "not_found");
        }
        try {
            Response r = h.handle(req);
            return r == null ? Response.ok() : r;
        } catch (ApiError e) {
            return Response.error(e.code, e.getMessage(), e.type);
        } catch (Exception e) {
            e.printStackTrace();
            return Response.error(500, "Server error: " + e, "server_error");
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        String data = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--data": data = args[++i]; break;
                default:
                    System.err.println("usage: BackendServer [--port N] [--data FILE]");
                    System.exit(2);
            }
        }
        if (data != null && !Files.exists(Path.of(data))) {
            System.err.println("no such data file: " + data);
            System.exit(2);
        }
        BackendServer s = start(port, data);
        s.setVerbose(true);
        System.out.println("Backend replacement at " + s.url() + " (app endpoint: " + s.apiUrl() + ")");
        Thread.currentThread().join();
    }
}
