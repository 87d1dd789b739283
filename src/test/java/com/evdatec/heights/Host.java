package com.evdatec.heights;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.evdatec.heights.util.Constants;
import com.evdatec.heights.util.MD5Util;
import com.evdatec.heights.util.PrefUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import backend.Backend;

/**
 * What the device and the tests do around the app: the backend replacement it talks to, the
 * launcher start, waiting for its background work, and requests of other users.
 */
public final class Host {

    /**
     * Only static helpers; this class is never instantiated.
     */
    private Host() {
    }

    /** Starts an empty backend on a free local port and points the app at it. */
    public static Backend startBackend() throws Exception {
        // Port 0 lets the system pick a free port. Requests are built from SYS_URL, so start the
        // backend before any is made.
        Backend backend = Backend.start(0);
        Constants.SYS_URL = backend.url();
        return backend;
    }

    /** Makes an account with the password "pw" and stores it as the signed-in login. */
    public static void signIn(String email, String name) {
        post("/register", "action", "1", "email", email, "pass", "pw", "name", name);
        // The stored login is the email, the MD5 of the password and the name, joined by commas.
        PrefUtils.putString("login", email + "," + MD5Util.encode("pw") + "," + name);
    }

    /** Starts the manifest's launcher activity as the device would. */
    public static Activity launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.evdatec.heights");
        // The launcher class is read from the manifest's launch intent, so a change of launcher
        // needs no change here.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() carries the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Taps the first view of the activity's window that shows text. */
    public static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Throws when no view shows the text.
        found.get(0).performClick();
    }

    /** Runs the main looper until condition holds; false when ten seconds pass first. */
    public static boolean waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        // The cast only holds in Robolectric's paused looper mode.
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            // Polls at most 50 ms, and never past the deadline, for messages posted from
            // background threads. It then runs everything now due on the main thread.
            looper.poll(Math.min(left, 50));
            looper.idle();
        }
        return true;
    }

    /** Posts a thread head (or a reply, with threadid) with photos of the given sizes, as "WxH". */
    public static String postPhotos(String ownerid, String title, String threadid, String... sizes)
            throws Exception {
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        entity.addPart("ownerid", new StringBody(ownerid));
        entity.addPart("ownername", new StringBody(ownerid.split("@")[0]));
        entity.addPart("os", new StringBody("droid"));
        entity.addPart("title", new StringBody(title));
        entity.addPart("content", new StringBody(""));
        if (threadid != null) {
            entity.addPart("threadid", new StringBody(threadid));
        }
        for (int i = 0; i < sizes.length; i++) {
            String[] wh = sizes[i].split("x");
            BufferedImage image = new BufferedImage(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]),
                    BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            // Each photo part is named after its index, "_0_p0.jpg" and so on, and the index is
            // repeated in the file name.
            entity.addPart("_" + i + "_p" + i + ".jpg", new ByteArrayBody(jpeg.toByteArray(), "image" + i + ".jpg"));
        }
        HttpPost post = new HttpPost(Constants.SYS_URL + "/heightsMediaPost");
        post.setEntity(entity);
        return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
    }

    /** Posts a form to the backend as another user's device would, and returns the answer. */
    public static String post(String path, String... pairs) {
        try {
            StringBuilder form = new StringBuilder();
            // pairs alternate key and value and must be even in number. Only the values are
            // URL-encoded.
            for (int i = 0; i < pairs.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(pairs[i]).append('=')
                        .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(Constants.SYS_URL + path).openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // read returns -1 at the end of the answer, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            // Checked failures, including the IOException that getInputStream throws for an error
            // status, are rethrown unchecked so tests and lambdas can call this freely.
            throw new IllegalStateException(e);
        }
    }
}
