/*
 * Builds every panel URL from the panel base address and the login saved in PreferenceHelper. It
 * downloads a response into a string and turns the live-stream list into LiveStream objects. load
 * is how the fragments run this network work: in the background, with the result handed back on
 * the UI thread.
 */
package com.evralio.play.helper;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import com.evralio.play.LtvApp;
import com.evralio.play.R;
import com.evralio.play.models.LiveStream;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/** Requests to the IPTV panel: the API at getPanelBaseUrl(), streams and guide at its origin. */
public final class PanelApi {

    private PanelApi() {}

    /**
     * The base address is used as it stands, with the query appended. User, password and action
     * are URI-encoded, so characters such as & or spaces cannot break the query.
     */
    public static String apiUrl(PreferenceHelper prefs, String action) {
        return LtvApp.getPanelBaseUrl() + "?username=" + Uri.encode(prefs.getUsername())
                + "&password=" + Uri.encode(prefs.getPassword()) + "&action=" + Uri.encode(action);
    }

    private static String origin() {
        Uri base = Uri.parse(LtvApp.getPanelBaseUrl());
        return base.getScheme() + "://" + base.getEncodedAuthority();
    }

    public static String streamUrl(PreferenceHelper prefs, int streamId) {
        return origin() + "/live/" + Uri.encode(prefs.getUsername()) + "/"
                + Uri.encode(prefs.getPassword()) + "/" + streamId + ".ts";
    }

    public static String xmltvUrl(PreferenceHelper prefs) {
        return origin() + "/xmltv.php?username=" + Uri.encode(prefs.getUsername())
                + "&password=" + Uri.encode(prefs.getPassword());
    }

    public static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 fails the whole request. Its message carries the code,
            // which is how a refused login reaches the user as "HTTP 401 …" through load.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode() + " " + url);
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // read returns -1 at the end of the stream and never 0 for a non-empty buffer, so
                // the loop ends only when the body has been fully read.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                return out.toString("UTF-8");
            }
        } finally {
            // Runs after success, an HTTP error or a read failure alike, so no connection is left
            // open.
            c.disconnect();
        }
    }

    public static List<LiveStream> liveStreams(PreferenceHelper prefs) throws Exception {
        // The response must be a top-level JSON array of objects. Anything else throws, and load
        // reports it as a failure.
        JSONArray a = new JSONArray(get(apiUrl(prefs, "get_live_streams")));
        List<LiveStream> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(new LiveStream(a.getJSONObject(i)));
        return list;
    }

    /** Runs job off the UI thread, then hands its result to done on it; a failure shows a message. */
    public static <T> void load(Activity activity, Callable<T> job, Consumer<T> done) {
        // Each call starts its own thread, and nothing cancels it.
        new Thread(() -> {
            try {
                T result = job.call();
                // The result is delivered through runOnUiThread, so done can touch views.
                activity.runOnUiThread(() -> done.accept(result));
            } catch (Exception e) {
                // The exception text is placed into the load_failed message. A job that throws
                // never reaches done.
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        activity.getString(R.string.load_failed, e.getMessage()), Toast.LENGTH_LONG).show());
            }
        }).start();
    }
}
