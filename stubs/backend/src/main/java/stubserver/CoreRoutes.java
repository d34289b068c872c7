package stubserver;

import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The shared screens' own call: get_youtube_info (VideoEditActivity, a product's video). The
 * shop's server looks the video up; here the thumbnail is the video's standard image address,
 * worked out from its id, and a URL that names no YouTube video is refused.
 */
final class CoreRoutes implements Routes {
    private static final Pattern VIDEO_ID = Pattern.compile(
            "^(?:https?://)?(?:www\\.|m\\.)?(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|shorts/)|youtu\\.be/)([A-Za-z0-9_-]{11})(?:[?&#/].*)?$");

    private Store store;

    @Override
    public void register(Router r, Store store) {
        this.store = store;
        r.post("get_youtube_info", this::youtubeInfo);
    }

    /** {"thumbnail": {"url": ...}}; a URL without a video id gives meta.code 400. */
    private Response youtubeInfo(Request req) {
        store.requireAccount(req);
        String url = req.param("url", "").trim();
        Matcher m = VIDEO_ID.matcher(url);
        if (!m.matches()) {
            throw ApiError.badRequest("Invalid YouTube URL");
        }
        JsonObject thumbnail = new JsonObject();
        thumbnail.addProperty("url", "https://img.youtube.com/vi/" + m.group(1) + "/hqdefault.jpg");
        return Response.ok().put("video_id", m.group(1)).put("thumbnail", thumbnail);
    }
}
