package stubserver;

/**
 * Thrown by a route to answer an error meta: {"meta":{"code":code,"error_message":...,"error_type":...}}.
 * The HTTP status stays 200: the app decides success by meta.code (DataRepository.call,
 * RxServiceFactory.convertObjectsStream / onResponseHandel, RSServerTaskListener), and a few callers
 * (DataManager.getStoreDetails) read only the success body.
 */
public final class ApiError extends RuntimeException {
    public final int code;
    public final String type;

    public ApiError(int code, String message, String type) {
        super(message);
        this.code = code;
        this.type = type;
    }

    /** 401: the app's "not logged in" code (HomePageViewModel, SubscriptionWebActivity log out on it). */
    public static ApiError notLoggedIn() {
        return new ApiError(401, "Please log in again", "invalid_access_token");
    }

    public static ApiError badRequest(String message) {
        return new ApiError(400, message, "invalid_parameter");
    }

    public static ApiError notFound(String message) {
        return new ApiError(404, message, "not_found");
    }
}
