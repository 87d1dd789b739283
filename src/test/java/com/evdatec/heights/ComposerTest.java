/*
 * Drives Composer, the screen for new threads and replies, against the backend: text posts, photos
 * from MediaGalleryPicker or the camera, title suggestions, location tags, anonymous posting, and
 * what is shown when a post fails. Each test opens Composer from Main as a user would and keeps
 * the started intent in request, so open(request) can build a fresh Composer for a second post.
 * sendAndReturn hands Composer's result back to Main so that the feed can be checked. Pictures are
 * real files written with ImageIO and listed through MediaStoreProvider, and a shadowed Geocoder
 * returns whatever addresses a test sets. Robolectric's native graphics mode gives real bitmap
 * decoding and scaling for those pictures.
 */
package com.evdatec.heights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdatec.heights.db.dto.HeightsObj;
import com.evdatec.heights.ui.HeightsViewHolder;
import com.evdatec.heights.util.Constants;
import com.evdatec.heights.util.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposerTest extends WithBackend {

    private Activity main;
    private ListView feed;
    private Intent request;
    /**
     * Kept with composer so the camera test can recreate the same activity and get the new
     * instance.
     */
    private ActivityController<Composer> controller;
    private Composer composer;

    private void launchMain() throws Exception {
        main = Host.launch();
        feed = main.findViewById(android.R.id.list);
    }

    /** Opens Composer from the feed's "new" item. */
    private void openNew() throws Exception {
        launchMain();
        // The feed's "new" menu item makes Main start Composer, and that intent becomes request.
        shadowOf(main).clickMenuItem(R.id.menu_new_heights);
        open(shadowOf(main).getNextStartedActivity());
    }

    private void open(Intent intent) {
        request = intent;
        // setup() runs create, start and resume, so Composer is ready for clicks.
        controller = Robolectric.buildActivity(Composer.class, intent).setup();
        composer = controller.get();
    }

    private EditText title() {
        return composer.findViewById(R.id.composer_title);
    }

    private EditText content() {
        return composer.findViewById(R.id.composer_content);
    }

    private Button send() {
        return composer.findViewById(R.id.btn_send);
    }

    /** Sends and waits until Composer closes with its result, then hands that to Main. */
    private void sendAndReturn() {
        ShadowToast.reset();
        // The "Uploaded" toast comes once the post succeeds; idleFor then runs main-looper tasks
        // posted with delays of up to 2 s of simulated time, after which Composer must have
        // finished.
        send().performClick();
        assertTrue(Host.waitUntil(() -> "Uploaded".equals(ShadowToast.getTextOfLatestToast())));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(composer.isFinishing());
        Intent result = shadowOf(composer).getResultIntent();
        assertEquals("POST_OK", result.getStringExtra("returnStatus"));
        // Main gets Composer's code and intent as the answer to its own start for a result; tests
        // then expect the feed to show the post.
        shadowOf(main).receiveResult(request, shadowOf(composer).getResultCode(), result);
    }

    private HeightsObj feedItem(int position) {
        // Feed items are HeightsViewHolder objects whose heightsObj holds the post's data.
        return ((HeightsViewHolder) feed.getAdapter().getItem(position)).heightsObj;
    }

    @Test
    public void postANewThreadWithText() throws Exception {
        Host.signIn("ann@demo.example", "Ann");
        openNew();
        assertEquals("New", composer.getTitle().toString());
        // Send starts disabled; once title and content are filled it is enabled.
        assertFalse(send().isEnabled());
        title().setText("Peak");
        content().setText("What a view");
        assertTrue(send().isEnabled());
        sendAndReturn();
        assertTrue(Host.waitUntil(() -> feed.getAdapter().getCount() == 1));
        assertEquals("Peak", feedItem(0).getTitle());
        assertEquals("What a view", feedItem(0).getContent());
        assertEquals("ann@demo.example", feedItem(0).getOwnerid());
        assertEquals("Ann", feedItem(0).getOwnername());
    }

    /** Writes a picture of the given size into the app's files and lists it in the media store. */
    private static String picture(String name, int width, int height) throws Exception {
        // The file goes into the app's files directory, and its path is added to
        // MediaStoreProvider.PATHS so that the gallery grid lists it; the path is returned for
        // later checks.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // The extension selects the ImageIO format, so small.png really is PNG data, which the
        // upload check reads back.
        ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", file);
        MediaStoreProvider.PATHS.add(file.getPath());
        return file.getPath();
    }

    private AlertDialog pickPhotoDialog() {
        shadowOf(composer).clickMenuItem(R.id.menu_pick_photo);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the pictures at the given places of the gallery grid, as a user does. */
    private void pickFromGallery(int... positions) {
        // Item 0 of the pick dialog is "Select photo", which starts MediaGalleryPicker for a
        // result.
        shadowOf(pickPhotoDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(composer).getNextStartedActivityForResult();
        assertEquals(MediaGalleryPicker.class.getName(), pick.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(MediaGalleryPicker.class, pick.intent).setup().get();
        GridView grid = picker.findViewById(R.id.media_gallery_picker_gridview);
        for (int position : positions) {
            // Each click toggles a check, so a repeated position unchecks that picture:
            // pickFromGallery(0, 1, 0) leaves one picture picked.
            grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
        }
        picker.findViewById(R.id.save).performClick();
        // The picker's result is fed back with the same intent the picker was started with, so
        // Composer can match it to its request.
        shadowOf(composer).receiveResult(pick.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
    }

    private String attachments() {
        Button count = composer.findViewById(R.id.btn_manage_attachments);
        // An invisible button is reported as "", a visible one by its "(n)" count text.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    @Test
    public void postWithPhotosSendsThemResizedInOneRequest() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        String wide = picture("wide.jpg", 2000, 1000);
        picture("small.png", 100, 50);
        Host.signIn("ann@demo.example", "Ann");
        openNew();
        pickFromGallery(0, 1);
        assertEquals("(2)", attachments());
        title().setText("Photos");
        sendAndReturn();
        assertTrue(Host.waitUntil(() -> feed.getAdapter().getCount() == 1));
        // The 2000x1000 picture comes back as 1280x640, both sides scaled by 0.64 so the long side
        // is 1280, while 100x50 keeps its size.
        assertEquals("1280x640,100x50", feedItem(0).getMediainfo());
        String[] names = feedItem(0).getImages().split(",");
        assertEquals(2, names.length);
        byte[] png = new byte[4];
        // The second uploaded name is fetched from the server's upload folder; bytes 1 to 3 of a
        // PNG file read "PNG", so the small picture was sent in its own format.
        try (InputStream in = new URL(Constants.SYS_URL + "/upload/heights/" + names[1]).openStream()) {
            assertEquals(4, in.read(png));
        }
        assertEquals("PNG", new String(png, 1, 3, "ISO-8859-1"));
        // Resizing leaves the original wide picture on disk.
        assertTrue(new File(wide).exists());
    }

    @Test
    public void replyKeepsTheThreadAsAChipAndGrowsItsFloors() throws Exception {
        Host.signIn("ann@demo.example", "Ann");
        Host.post("/heightsTxtPost", "ownerid", "bob@demo.example", "ownername", "bob", "os", "droid",
                "title", "Peak", "content", "");
        launchMain();
        assertTrue(Host.waitUntil(() -> feed.getAdapter().getCount() == 1));
        // getView's tag is the row's HeightsViewHolder; clicking its floors view opens Composer to
        // reply to that thread.
        HeightsViewHolder row = (HeightsViewHolder) feed.getAdapter().getView(0, null, feed).getTag();
        row.heights_item_floors.performClick();
        open(shadowOf(main).getNextStartedActivity());
        assertEquals("Add floor", composer.getTitle().toString());
        assertEquals("Peak", title().getText().toString());
        // In reply mode the title holds the thread's title as one ImageSpan chip over its four
        // characters and cannot be edited.
        assertFalse(title().isEnabled());
        assertEquals(1, title().getText().getSpans(0, 4, ImageSpan.class).length);
        content().setText("me too");
        sendAndReturn();
        // The reply adds a floor to the thread instead of a feed item: there is still one item,
        // now with heights 1.
        assertTrue(Host.waitUntil(() -> feed.getAdapter().getCount() == 1 && feedItem(0).getHeights() == 1));

        // Deleting the whole chip detaches the thread: the post starts a new one.
        open(request);
        title().setText("");
        title().setText("Valley");
        content().setText("new");
        sendAndReturn();
        assertTrue(Host.waitUntil(() -> feed.getAdapter().getCount() == 2));
        assertEquals("Valley", feedItem(0).getTitle());
    }

    @Test
    public void titleSuggestionsStartNewPickAThreadOrOpenItReadOnly() throws Exception {
        Host.post("/heightsTxtPost", "ownerid", "bob@demo.example", "ownername", "bob", "os", "droid",
                "title", "Alps peak", "content", "");
        openNew();
        // Typing shows the suggestion list: row 0 offers a new thread and later rows list matching
        // threads, here "Alps peak" for "peak".
        ListView suggestions = composer.findViewById(R.id.suggList);
        title().setText("peak");
        assertTrue(Host.waitUntil(() -> suggestions.getVisibility() == View.VISIBLE));
        assertEquals(2, suggestions.getAdapter().getCount());
        View first = suggestions.getAdapter().getView(0, null, suggestions);
        assertEquals("Start a new thread",
                ((TextView) first.findViewById(R.id.heights_item_title1)).getText().toString());
        // Picking the new-thread row hides the list and keeps the typed title as plain text.
        suggestions.performItemClick(first, 0, 0);
        assertEquals(View.GONE, suggestions.getVisibility());
        assertEquals("peak", title().getText().toString());

        title().setText("Alps");
        assertTrue(Host.waitUntil(() -> suggestions.getVisibility() == View.VISIBLE));
        View thread = suggestions.getAdapter().getView(1, null, suggestions);
        assertEquals("Alps peak", ((TextView) thread.findViewById(R.id.heights_item_title2)).getText().toString());
        // View id 1 inside a thread row opens that thread in HeightsSurfDetail with readonly 1
        // without picking it.
        thread.findViewById(1).performClick();
        Intent readOnly = shadowOf(composer).getNextStartedActivity();
        assertEquals(HeightsSurfDetail.class.getName(), readOnly.getComponent().getClassName());
        assertEquals(1, readOnly.getIntExtra("readonly", 0));

        // Picking the thread row puts its title in as one chip over all nine characters of "Alps
        // peak", which makes the post a reply.
        suggestions.performItemClick(thread, 1, 1);
        assertEquals("Alps peak", title().getText().toString());
        assertEquals(1, title().getText().getSpans(0, 9, ImageSpan.class).length);
        // Now signed in, a fresh Composer from the same intent picks the thread by position 1 with
        // no view given, and the reply is found in thread 1 through /heights.
        Host.signIn("ann@demo.example", "Ann");
        open(request);
        title().setText("peak");
        assertTrue(Host.waitUntil(() -> suggestions(composer).getVisibility() == View.VISIBLE));
        suggestions(composer).performItemClick(null, 1, 1);
        content().setText("reply");
        // Send is clicked directly instead of through sendAndReturn, so Main never gets the
        // result, and the reply is checked on the backend instead.
        send().performClick();
        assertTrue(Host.waitUntil(() -> "Uploaded".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Host.post("/heights", "threadid", "1").contains("\"content\":\"reply\""));
    }

    private static ListView suggestions(Activity composer) {
        return composer.findViewById(R.id.suggList);
    }

    @Test
    public void galleryPickerChecksAndUnchecksAndReturnsTheCheckedPaths() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        String a = picture("a.jpg", 10, 10);
        String b = picture("b.jpg", 10, 10);
        openNew();
        AlertDialog dialog = pickPhotoDialog();
        assertEquals("Select photo", dialog.getListView().getAdapter().getItem(0));
        assertEquals("Take photo", dialog.getListView().getAdapter().getItem(1));
        pickFromGallery(0, 1, 0);
        assertEquals("(1)", attachments());

        // With single_photo_pick set, the same dialog item starts the system ACTION_PICK under
        // request code 1000 instead of the gallery picker, and one content URI in its result adds
        // one attachment.
        PrefUtils.putBoolean("single_photo_pick", true);
        shadowOf(pickPhotoDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(composer).getNextStartedActivityForResult();
        assertEquals(1000, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(composer).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertEquals("(2)", attachments());

        composer.findViewById(R.id.btn_manage_attachments).performClick();
        ShadowActivity.IntentForResult manage = shadowOf(composer).getNextStartedActivityForResult();
        // The attachment button opens Photo under request code 11 with both paths; deleting the
        // shown picture and going back leaves one attachment.
        assertEquals(11, manage.requestCode);
        assertArrayEquals(new String[]{b, a}, manage.intent.getStringArrayExtra("photos"));
        Activity photo = Robolectric.buildActivity(Photo.class, manage.intent).setup().get();
        photo.findViewById(R.id.deleteBtn).performClick();
        photo.findViewById(R.id.back).performClick();
        shadowOf(composer).receiveResult(manage.intent, shadowOf(photo).getResultCode(),
                shadowOf(photo).getResultIntent());
        assertEquals("(1)", attachments());
    }

    @Test
    public void takenPhotoPathSurvivesTheActivityBeingRecreated() throws Exception {
        openNew();
        shadowOf(pickPhotoDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult camera = shadowOf(composer).getNextStartedActivityForResult();
        assertEquals(1100, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // EXTRA_OUTPUT names the file the camera is to write; this path must survive the recreate.
        String path = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();

        // recreate() destroys and rebuilds Composer; the camera result then goes to the new
        // instance, which must still know the path.
        composer = controller.recreate().get();
        shadowOf(composer).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertEquals("(1)", attachments());
        composer.findViewById(R.id.btn_manage_attachments).performClick();
        // The manage button's intent carries exactly that one path.
        assertArrayEquals(new String[]{path},
                shadowOf(composer).getNextStartedActivity().getStringArrayExtra("photos"));
    }

    /** Plays the device's geocoder: it knows the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static so the test can set it before each lookup, since Robolectric creates shadow
         * instances itself.
         */
        static List<Address> addresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Returns the same list for any coordinates and ignores max.
            return addresses;
        }
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void placeIsAddedFromOneFixAndItsTwoMostSpecificPartsAndRemovedAgain() throws Exception {
        Host.signIn("ann@demo.example", "Ann");
        openNew();
        LocationManager locations = (LocationManager) composer.getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network providers off, adding a location only shows a toast.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(composer).clickMenuItem(R.id.menu_add_location);
        assertEquals("Please turn on location", ShadowToast.getTextOfLatestToast());

        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        // A network location at 35.66, 139.7, stamped with the current time.
        fix.setLatitude(35.66);
        fix.setLongitude(139.7);
        fix.setTime(System.currentTimeMillis());
        // A fix the geocoder finds no address for leaves no place on, so the next tap looks again.
        DeviceGeocoder.addresses = Collections.emptyList();
        shadowOf(composer).clickMenuItem(R.id.menu_add_location);
        shadowOf(locations).simulateLocation(fix);
        View loading = composer.findViewById(R.id.geotag_loading);
        // Loading ends with no address found; the test waits for that before giving the geocoder
        // an address.
        assertTrue(Host.waitUntil(() -> loading.getVisibility() == View.GONE));

        Address address = new Address(Locale.JAPAN);
        address.setCountryName("Japan");
        address.setCountryCode("JP");
        address.setAdminArea("Tokyo");
        address.setLocality("Shibuya");
        address.setThoroughfare("Dogenzaka");
        address.setAddressLine(0, "Dogenzaka, Shibuya, Tokyo, Japan");
        DeviceGeocoder.addresses = Collections.singletonList(address);

        shadowOf(composer).clickMenuItem(R.id.menu_add_location);
        shadowOf(locations).simulateLocation(fix);
        TextView place = composer.findViewById(R.id.geotag_text);
        assertTrue(Host.waitUntil(() -> place.getVisibility() == View.VISIBLE));
        // From country, admin area, locality and thoroughfare, the two most specific parts,
        // locality and thoroughfare, are joined with ", ".
        assertEquals("Shibuya, Dogenzaka", place.getText().toString());

        title().setText("Crossing");
        content().setText("busy");
        sendAndReturn();
        assertTrue(Host.waitUntil(() -> feed.getAdapter().getCount() == 1));
        // The post keeps the address's country code and the location's latitude, compared to
        // within 0.001.
        assertEquals("JP", feedItem(0).getCountry());
        assertEquals(35.66, feedItem(0).getLatitude(), 0.001);

        open(request);
        // A fresh Composer adds the place on the first tap; a second tap while the place is shown
        // removes it, leaving geotag_text INVISIBLE rather than GONE.
        shadowOf(composer).clickMenuItem(R.id.menu_add_location);
        shadowOf(locations).simulateLocation(fix);
        TextView again = composer.findViewById(R.id.geotag_text);
        assertTrue(Host.waitUntil(() -> again.getVisibility() == View.VISIBLE));
        shadowOf(composer).clickMenuItem(R.id.menu_add_location);
        shadowOf(locations).simulateLocation(fix);
        assertTrue(Host.waitUntil(() -> again.getVisibility() == View.INVISIBLE));
    }

    @Test
    public void signedOutPostGoesOutAnonymouslyUnderAKeptName() throws Exception {
        openNew();
        title().setText("Hello");
        content().setText("anon");
        send().performClick();
        assertTrue(Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Signed out, sending asks for a name in a dialog whose EditText holds a generated name,
        // already stored under fakeName and starting with the device's country code and a dot.
        String made = PrefUtils.getString("fakeName", null);
        assertTrue(made.startsWith(Locale.getDefault().getCountry() + "."));
        EditText name = (EditText) shadowOf(dialog).getView();
        assertEquals(made, name.getText().toString());
        name.setText("Hiker");
        // The positive button sends under the typed name, which replaces fakeName, and the post
        // goes out under the anonymous owner id.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitUntil(() -> "Uploaded".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("Hiker", PrefUtils.getString("fakeName", null));
        String feedJson = Host.post("/heights", "t", "0");
        assertTrue(feedJson.contains("\"ownerid\":\"anonymous@demo.example\",\"ownername\":\"Hiker\""));

        open(request);
        title().setText("Again");
        content().setText("anon");
        ShadowAlertDialog.reset();
        send().performClick();
        assertTrue(Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The next anonymous post offers the kept name "Hiker" instead of generating a new one.
        assertEquals("Hiker", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView())
                .getText().toString());
    }

    @Test
    public void checksStopAPostAndFailuresAreShown() throws Exception {
        Host.signIn("ann@demo.example", "Ann");
        openNew();
        // postOnClick is called directly because send is disabled while the fields are empty; the
        // required-fields check answers with a toast.
        composer.postOnClick(send());
        assertTrue(Host.waitUntil(() -> "Please fill in the required fields".equals(ShadowToast.getTextOfLatestToast())));
        title().setText("Empty");
        // A title without content or photo is refused with its own toast.
        send().performClick();
        assertTrue(Host.waitUntil(() -> "Please add some content or a photo".equals(ShadowToast.getTextOfLatestToast())));

        ConnectivityManager network = (ConnectivityManager) composer.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be restored after the no-network alert, letting
        // the following steps reach the backend.
        NetworkInfo active = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        content().setText("text");
        send().performClick();
        assertEquals("No network", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(network).setActiveNetworkInfo(active);

        HeightsObj gone = new HeightsObj();
        // A reply to thread 99, never created here, is answered as busy: a toast shows and the
        // send button turns into "Try again".
        gone.setId(99);
        gone.setTitle("Gone");
        open(new Intent(main, Composer.class).putExtra("heightsObj", gone));
        content().setText("text");
        send().performClick();
        assertTrue(Host.waitUntil(() -> "Try again".equals(send().getText().toString())));
        assertEquals("The system is busy, please try later", ShadowToast.getTextOfLatestToast());

        // With the backend stopped the request cannot connect, so a different toast appears and
        // Composer stays open.
        backend.stop();
        send().performClick();
        assertTrue(Host.waitUntil(() -> "A connection error occurred".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(composer.isFinishing());

        // A bare server on a free local port answers every path with the 11 bytes of SYSTEM_BUSY;
        // pointing Constants.SYS_URL at it shows a new post getting the same busy handling as the
        // reply to the missing thread.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 11);
            exchange.getResponseBody().write("SYSTEM_BUSY".getBytes("UTF-8"));
            exchange.close();
        });
        busy.start();
        Constants.SYS_URL = "http://127.0.0.1:" + busy.getAddress().getPort() + "/twnm";
        open(request);
        title().setText("Busy");
        content().setText("text");
        send().performClick();
        assertTrue(Host.waitUntil(() -> "Try again".equals(send().getText().toString())));
        assertEquals("The system is busy, please try later", ShadowToast.getTextOfLatestToast());
        busy.stop(0);
    }
}
