package stubserver;

/**
 * One part of the app's backend. Each part has its own class (AccountRoutes, StoreRoutes, ...)
 * and is listed once in BackendServer.ROUTES; register() adds its endpoints to the router and
 * keeps the Store it is given for its handlers.
 */
public interface Routes {
    void register(Router router, Store store);
}
