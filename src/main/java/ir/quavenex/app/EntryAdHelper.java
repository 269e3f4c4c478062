/*
 * Checks for an ad to show on entry, at most once every 15 seconds. On a background thread it
 * posts to up to two endpoints built from a stored server base and parses the first reply that
 * looks like JSON. If that reply describes an enabled, non-empty ad that has not been seen, it
 * starts EntryAdActivity on the main thread and passes the ad fields as intent extras. The static
 * showing flag keeps two launches from overlapping.
 */
package ir.quavenex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class EntryAdHelper {

    /**
     * Volatile because it is read on the background thread and written on the main thread; it is
     * set just before the launch and cleared in this class only when the launch throws.
     */
    public static volatile boolean showing = false;
    private static volatile long lastCheck = 0;

    private EntryAdHelper() {}

    /**
     * Returns at once and does the network work on a new thread; for example, calls at 0 ms and
     * 10000 ms run only the first, and a call at 15000 ms proceeds.
     */
    public static void check(final Activity activity) {
        if (activity == null || showing) return;
        long now = System.currentTimeMillis();
        if (now - lastCheck < 15000) return;
        // Stamped before any request, so a failed or empty check still blocks retries for the next
        // 15 seconds.
        lastCheck = now;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    SharedPreferences prefs = activity.getSharedPreferences("na_prefs", Context.MODE_PRIVATE);
                    String base = prefs.getString("server", "https://ads-host.example/servers");
                    // A stored value shorter than 8 characters is treated as unusable and replaced
                    // with the default.
                    if (base == null || base.length() < 8) base = "https://ads-host.example/servers";
                    // Strips one trailing slash so the appended paths do not produce a double
                    // slash.
                    if (base.endsWith("/")) base = base.substring(0, base.length() - 1);

                    // The page ad endpoint is tried first and the entry ad endpoint is the
                    // fallback.
                    String[] urls = new String[] {
                        base + "/api/page_ad.php",
                        base + "/api/entry_ad.php"
                    };
                    String body = null;
                    // Try each endpoint until one returns something that looks like JSON
                    for (String urlText : urls) {
                        try {
                            URL url = new URL(urlText);
                            HttpURLConnection con = (HttpURLConnection) url.openConnection();
                            con.setConnectTimeout(10000);
                            con.setReadTimeout(10000);
                            con.setRequestMethod("POST");
                            con.setDoOutput(true);
                            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            con.getOutputStream().write("1=1".getBytes("UTF-8"));

                            // Reads the error stream for status 400 and above, so an error body
                            // can still be accepted if it contains a brace.
                            InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] buf = new byte[4096];
                            while (in != null) {
                                int n = in.read(buf);
                                if (n == -1) break;
                                out.write(buf, 0, n);
                            }
                            String candidate = out.toString("UTF-8");
                            // Any '{' anywhere counts as JSON here; real parsing happens later.
                            if (candidate != null && candidate.indexOf('{') >= 0) {
                                body = candidate;
                                break;
                            }
                        } catch (Throwable ignoreEndpoint) {}
                    }
                    if (body == null) return;
                    int at = body.indexOf('{');
                    // Drops leading text, so "ok{...}" becomes "{...}" before parsing.
                    if (at > 0) body = body.substring(at);

                    JSONObject json = new JSONObject(body);
                    JSONObject ad = json.optJSONObject("page_ad");
                    if (ad == null) ad = json.optJSONObject("entry");
                    if (ad == null) return;
                    boolean enabled = ad.optBoolean("enabled", false);
                    if (!enabled) return;
                    final String type = ad.optString("type", "image");
                    final String image = ad.optString("image", "");
                    final String video = ad.optString("video", "");
                    final String text = ad.optString("text", "");
                    // A text ad needs text, a video ad needs a video, and any other type needs an
                    // image or text.
                    if ("text".equalsIgnoreCase(type) ? text.length() == 0 : "video".equalsIgnoreCase(type) ? video.length() == 0 : (image.length() == 0 && text.length() == 0)) return;

                    final int adId = ad.optInt("id", 0);
                    final String buttonText = ad.optString("button", "مشاهده");
                    final String link = ad.optString("link", "");
                    final boolean sound = ad.optBoolean("sound", false);
                    // The seen id comes from page_ad_seen, falls back to entry_ad_seen, then 0; an
                    // ad with id 0 or less is never suppressed.
                    int seen = prefs.getInt("page_ad_seen", prefs.getInt("entry_ad_seen", 0));
                    if (adId > 0 && adId == seen) return;

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            try {
                                // Rechecked on the main thread because another check may have
                                // launched in the meantime, or the activity may be closing.
                                if (activity.isFinishing() || showing) return;
                                showing = true;
                                Intent intent = new Intent(activity, EntryAdActivity.class);
                                intent.putExtra("type", type);
                                intent.putExtra("image", image);
                                intent.putExtra("video", video);
                                intent.putExtra("text", text);
                                intent.putExtra("button", buttonText);
                                intent.putExtra("link", link);
                                intent.putExtra("sound", sound);
                                intent.putExtra("ad_id", adId);
                                activity.startActivity(intent);
                            } catch (Throwable ignore) {
                                // Reset so a later check can try again after a failed launch.
                                showing = false;
                            }
                        }
                    });
                } catch (Throwable ignore) {}
            }
        }).start();
    }
}
