/*
 * Drives the sign-up, sign-in, edit-profile and log-out flows of AddAccount end to end against the
 * backend reached through Host.post, checking the stored "login" preference, dialogs, toasts,
 * results and broadcasts. Most tests reach AddAccount the way a user does: Main's second tab while
 * signed out starts Welcome, and a Welcome button starts AddAccount, whose intent is kept in
 * request. The stored login is a comma-joined email, MD5 of the password and display name, so
 * expected values are built with MD5Util.encode of the typed password. Accounts are created
 * directly through the backend's /register call before the UI runs.
 */
package com.evdatec.heights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdatec.heights.util.Constants;
import com.evdatec.heights.util.MD5Util;
import com.evdatec.heights.util.PrefUtils;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

public class AccountTest extends WithBackend {

    /**
     * Shared by the helpers and assertions of one test; openFromWelcome sets all four, profileMenu
     * only main.
     */
    private Activity main;
    private Activity welcome;
    private Intent request;
    private Activity account;

    /** Main's Profile tab while signed out opens Welcome; a button of it opens AddAccount. */
    private void openFromWelcome(String button) throws Exception {
        // Child 1 of the tab bar is the Profile tab; with no login saved, clicking it makes Main
        // start Welcome, which is then built from the intent Main's shadow recorded.
        main = Host.launch();
        ((ViewGroup) main.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
        welcome = Robolectric.buildActivity(Welcome.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Host.click(welcome, button);
        // Kept so tests can check its extras and rebuild AddAccount from the same intent.
        request = shadowOf(welcome).getNextStartedActivity();
        account = Robolectric.buildActivity(AddAccount.class, request).setup().get();
    }

    private void fill(int id, String text) {
        ((EditText) account.findViewById(id)).setText(text);
    }

    private void save() {
        // Both shadows are reset before the click so alert() and getTextOfLatestToast only see
        // what this save produced, not a message left over from an earlier save in the same test.
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        account.findViewById(R.id.save).performClick();
    }

    private static String alert() {
        // Null when no dialog has been shown since the reset in save; String.valueOf turns the
        // CharSequence message into a String for equals checks.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static String login() {
        // Null default means signed out; signed in, the value is email, password hash and name
        // joined by commas.
        return PrefUtils.getString("login", null);
    }

    private static void register(String email, String password, String name) throws Exception {
        // Action "1" creates the account on the backend directly, so the UI under test starts from
        // an email that already exists.
        Host.post("/register", "action", "1", "email", email, "pass", password, "name", name);
    }

    @Test
    public void welcomeOffersSignInAndSignUpAndClosesOnceSignedIn() throws Exception {
        openFromWelcome("Create an account");
        // Sign-up is told apart from sign-in by the absent "login" extra; the sign-in button's
        // intent carries it as true.
        assertFalse(request.hasExtra("login"));
        Host.click(welcome, "Sign in");
        Intent signIn = shadowOf(welcome).getNextStartedActivity();
        assertTrue(signIn.getBooleanExtra("login", false));

        // A cancelled result keeps Welcome open; a login is stored before the RESULT_OK result,
        // and only then does Welcome finish.
        shadowOf(welcome).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertFalse(welcome.isFinishing());
        PrefUtils.putString("login", "ann@demo.example,x,Ann");
        shadowOf(welcome).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void createAnAccount() throws Exception {
        openFromWelcome("Create an account");
        // In sign-up mode both name and email are visible, unlike sign-in, where name is GONE, and
        // edit, where email is GONE.
        assertEquals(View.VISIBLE, account.findViewById(R.id.name).getVisibility());
        assertEquals(View.VISIBLE, account.findViewById(R.id.email).getVisibility());
        fill(R.id.name, "Ann");
        fill(R.id.email, "ann@demo.example");
        fill(R.id.password, "secret");
        save();
        // Saving completes asynchronously, so the test polls until AddAccount finishes instead of
        // checking at once.
        assertTrue(Host.waitUntil(account::isFinishing));
        // The saved login holds the MD5 of the typed password, not the password itself; /login
        // with that hash and a non-empty /accIconThumbShow answer confirm the backend has the new
        // account.
        assertEquals("ann@demo.example," + MD5Util.encode("secret") + ",Ann", login());
        assertTrue(Host.post("/login", "email", "ann@demo.example", "pass", MD5Util.encode("secret"))
                .startsWith("LOGIN_OK:Ann"));
        assertTrue(Host.post("/accIconThumbShow", "email", "ann@demo.example").length() > 0);
    }

    @Test
    public void signUpChecksItsFieldsAndATakenEmail() throws Exception {
        // Ann exists first so that the last save below runs into a taken email.
        register("ann@demo.example", "pw", "Ann");
        openFromWelcome("Create an account");
        fill(R.id.email, "bob@demo.example");
        fill(R.id.password, "pw");
        // The three saves pass the checks in turn: an empty name gives the required-fields alert,
        // an email without "@" the format alert, and only a well-formed but taken email reaches
        // the backend, answered by a toast rather than an alert.
        save();
        assertTrue(Host.waitUntil(() -> "Please fill in the required fields".equals(alert())));

        fill(R.id.name, "Bob");
        fill(R.id.email, "bob.demo.example");
        save();
        assertTrue(Host.waitUntil(() -> "Please enter a valid email address".equals(alert())));

        fill(R.id.email, "ann@demo.example");
        save();
        assertTrue(Host.waitUntil(() -> "This email is already registered".equals(ShadowToast.getTextOfLatestToast())));
        // A rejected sign-up stores no login and keeps the screen open for another try.
        assertNull(login());
        assertFalse(account.isFinishing());
    }

    @Test
    public void signInStoresTheLoginAndTellsTheTabsToReload() throws Exception {
        register("ann@demo.example", "secret", "Ann");
        openFromWelcome("Sign in");
        // Sign-in mode hides the name field.
        assertEquals(View.GONE, account.findViewById(R.id.name).getVisibility());
        fill(R.id.email, "ann@demo.example");
        fill(R.id.password, "wrong");
        save();
        // A wrong password gives a toast and stores nothing; the same screen is then reused with
        // the right password.
        assertTrue(Host.waitUntil(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(login());

        fill(R.id.password, "secret");
        save();
        assertTrue(Host.waitUntil(account::isFinishing));
        assertEquals("ann@demo.example," + MD5Util.encode("secret") + ",Ann", login());
        // On success AddAccount returns RESULT_OK with returnStatus "LOGIN_OK" to its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        assertEquals("LOGIN_OK", shadowOf(account).getResultIntent().getStringExtra("returnStatus"));
        // Every broadcast the application sent is collected by action; entries 1, 2 and 3 of
        // BROADCAST_ACTION are the reload signals expected after a sign-in, and entry 0 is not
        // checked.
        List<String> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(Intent::getAction).collect(Collectors.toList());
        assertTrue(sent.contains(Constants.BROADCAST_ACTION[1]));
        assertTrue(sent.contains(Constants.BROADCAST_ACTION[2]));
        assertTrue(sent.contains(Constants.BROADCAST_ACTION[3]));
    }

    /** Signs Ann in and opens the Profile tab's menu item. */
    private void profileMenu(int item) throws Exception {
        // Registers Ann and stores her login directly, so Main starts signed in without
        // AddAccount; tab 1 is selected so that the Profile tab's menu items are the ones clicked.
        register("ann@demo.example", "secret", "Ann");
        PrefUtils.putString("login", "ann@demo.example," + MD5Util.encode("secret") + ",Ann");
        main = Host.launch();
        Main.mTabHost.setCurrentTab(1);
        shadowOf(main).clickMenuItem(item);
    }

    @Test
    public void editSendsANewNameOrPasswordAndNothingWhenUnchanged() throws Exception {
        // Bob follows Ann so that her rename later shows up in Bob's action list as an action with
        // code 2.
        Host.post("/register", "action", "1", "email", "bob@demo.example", "pass", "pw", "name", "Bob");
        Host.post("/heightsFollow", "id", "ann@demo.example", "name", "Ann",
                "ownerid", "bob@demo.example", "ownername", "Bob", "status", "1");
        profileMenu(R.id.menu_edit_profile);
        request = shadowOf(main).getNextStartedActivity();
        // Edit mode is marked by the "edit" extra; AddAccount then hides email and shows the
        // stored name.
        assertTrue(request.getBooleanExtra("edit", false));
        account = Robolectric.buildActivity(AddAccount.class, request).setup().get();
        assertEquals(View.GONE, account.findViewById(R.id.email).getVisibility());
        assertEquals("Ann", ((TextView) account.findViewById(R.id.name)).getText().toString());

        // An unchanged save is expected to send nothing and keep the screen open; with no event to
        // wait for, the test waits a fixed 500 ms and only then checks that AddAccount has not
        // finished.
        save();
        long settle = System.currentTimeMillis() + 500;
        Host.waitUntil(() -> System.currentTimeMillis() > settle);
        assertFalse(account.isFinishing());

        fill(R.id.name, "Annie");
        save();
        assertTrue(Host.waitUntil(account::isFinishing));
        assertEquals("ann@demo.example," + MD5Util.encode("secret") + ",Annie", login());
        assertTrue(Host.post("/login", "email", "ann@demo.example", "pass", MD5Util.encode("secret"))
                .startsWith("LOGIN_OK:Annie"));
        assertTrue(Host.post("/heightsActionList", "ownerid", "bob@demo.example").contains("\"action\":2"));

        // The first AddAccount has finished, so a new one is built from the same edit intent; this
        // time only the password changes and the stored name stays Annie.
        account = Robolectric.buildActivity(AddAccount.class, request).setup().get();
        fill(R.id.password, "better");
        save();
        assertTrue(Host.waitUntil(account::isFinishing));
        assertEquals("ann@demo.example," + MD5Util.encode("better") + ",Annie", login());
        assertTrue(Host.post("/login", "email", "ann@demo.example", "pass", MD5Util.encode("better"))
                .startsWith("LOGIN_OK"));
    }

    @Test
    public void logOutClearsTheLoginAndRegistersThePushIdWithoutOwner() throws Exception {
        // Registering with GCM first gives the device a registration id, which log-out is expected
        // to send to the backend again with no owner.
        GCMRegistrar.register(RuntimeEnvironment.getApplication(), Constants.GCM_ID);
        profileMenu(R.id.menu_logout_profile);
        assertNull(login());
        // Log-out returns Main to tab 0, hides the notification badge and empties the notification
        // list.
        assertEquals(0, Main.mTabHost.getCurrentTab());
        assertFalse(Main.notificationsBadge.isShown());
        ListView notifications = main.findViewById(R.id.action_list);
        assertTrue(Host.waitUntil(() -> notifications.getAdapter().getCount() == 0));
        String regId = GCMRegistrar.getRegistrationId(main);
        // Each pushIds entry is an array of owner and registration id; the test waits for one
        // whose owner is null and whose id is this device's.
        assertTrue(Host.waitUntil(() -> backend.pushIds.stream()
                .anyMatch(p -> p[0] == null && regId.equals(p[1]))));
    }

    @Test
    public void noNetworkShowsTheAlertAndSendsNothing() throws Exception {
        register("ann@demo.example", "secret", "Ann");
        openFromWelcome("Sign in");
        // With no active network the alert is there right after the click, and the fixed 500 ms
        // wait afterwards gives any request that was started time to store a login before checking
        // that none was stored.
        ConnectivityManager network = (ConnectivityManager) account.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        fill(R.id.email, "ann@demo.example");
        fill(R.id.password, "secret");
        save();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No network", shadowOf(alert).getTitle().toString());
        long settle = System.currentTimeMillis() + 500;
        Host.waitUntil(() -> System.currentTimeMillis() > settle);
        assertNull(login());
    }
}
