/*
 * Lets the signed-in user choose a new account icon from the gallery and upload it. pickOnClick
 * opens the picture picker. onActivityResult decodes the picked file, scales it with 256 as the
 * size into icon and shows it. saveOnClick does nothing until icon is set; once it is, it encodes
 * icon as JPEG and posts it with the stored email and password on a new thread. An answer starting
 * with UPDATE_OK broadcasts Constants.BROADCAST_ACTION[3] and closes the screen; any other answer,
 * or a failed request, shows a busy message.
 */
package com.evdatec.heights;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.evdatec.heights.util.Constants;
import com.evdatec.heights.util.MediaUtils;
import com.evdatec.heights.util.PrefUtils;
import com.evdatec.heights.util.Utils;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;

/**
 * Sets the signed-in user's icon: a picture picked from the gallery, shown, then saved as the
 * account's icon; the profile is told to reload.
 */
public class ProfileIcon extends BaseActivity {

    /**
     * The scaled picture waiting to be uploaded; null until a picture has been picked and decoded.
     */
    private Bitmap icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageview_layout);
    }

    public void pickOnClick(View view) {
        MediaUtils.launchPictureLibrary(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, a cancelled pick or missing data all leave the current icon as it
        // is.
        if (requestCode == MediaUtils.RESULT_PICTURE_LIBRARY && resultCode == RESULT_OK && data != null) {
            Bitmap picture = BitmapFactory.decodeFile(MediaUtils.getRealPathFromURI(this, data.getData()));
            // decodeFile gives null for a file that can't be read as an image, and then nothing
            // changes.
            if (picture != null) {
                icon = Utils.resizeImageView(picture, 256);
                ((ImageView) findViewById(R.id.imageview)).setImageBitmap(icon);
            }
        }
    }

    public void saveOnClick(View view) {
        if (icon == null) {
            return;
        }
        // The login preference is comma-separated, with the email first and the password second.
        // With fewer fields, reading login[1] inside the thread throws, and the catch turns that
        // into the busy message.
        final String[] login = PrefUtils.getString("login", "").split(",");
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The JPEG is encoded at quality 90 on the main thread before the worker starts, so the
        // worker only reads finished bytes.
        icon.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        new Thread() {
            @Override
            public void run() {
                // The answer starts empty rather than null, so startsWith below still works when
                // the request throws.
                String answer = "";
                try {
                    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    entity.addPart("action", new StringBody("3"));
                    entity.addPart("email", new StringBody(login[0]));
                    entity.addPart("pass", new StringBody(login[1]));
                    entity.addPart("image", new ByteArrayBody(jpeg.toByteArray(), "image.jpg"));
                    HttpPost post = new HttpPost(Constants.SYS_URL + "/register");
                    post.setEntity(entity);
                    answer = EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean saved = answer.startsWith("UPDATE_OK");
                // The toast, the broadcast and finish run back on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (saved) {
                            sendBroadcast(new Intent(Constants.BROADCAST_ACTION[3]));
                            finish();
                        } else {
                            Toast.makeText(ProfileIcon.this, R.string.system_busy, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }.start();
    }
}
