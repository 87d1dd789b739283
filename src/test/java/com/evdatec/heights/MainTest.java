/*
 * Checks the main screen's four tabs, its unread-notifications badge and its cloud-messaging
 * registration against the shared test backend. Each test prepares sign-in state or backend data
 * through Host calls, launches the activity, then asserts on views reached through it or through
 * Main's static mTabHost and notificationsBadge. Asynchronous results are awaited with
 * Host.waitUntil, which returns whether the condition came true, so every wait is wrapped in
 * assertTrue.
 */
package com.evdatec.heights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.evdatec.heights.util.Constants;
import com.evdatec.heights.util.MD5Util;

import org.junit.Test;

public class MainTest extends WithBackend {

    @Test
    public void startsWithFourTabsEachShowingItsFragment() throws Exception {
        Activity main = Host.launch();
        TabWidget tabs = main.findViewById(android.R.id.tabs);
        // Expected labels in tab order; entry i must match the label view of tab i in the widget.
        String[] labels = {"Heights", "Profile", "Notifications", "More"};
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            TextView label = tabs.getChildTabViewAt(i).findViewById(R.id.textView);
            assertEquals(labels[i], label.getText().toString());
        }
        int[] contents = {R.id.heights_surf_tab, R.id.profile_tab, R.id.actions_tab, R.id.settings_tab};
        // Tab 1 is skipped because nobody is signed in here, and the next test shows that
        // selecting Profile then opens Welcome and leaves tab 0 current.
        for (int i : new int[]{0, 2, 3}) {
            Main.mTabHost.setCurrentTab(i);
            for (int j = 0; j < 4; j++) {
                // Exactly one content view shows per selected tab; for i = 2, actions_tab must be
                // VISIBLE and heights_surf_tab, profile_tab and settings_tab GONE.
                assertEquals(i == j ? View.VISIBLE : View.GONE,
                        main.findViewById(contents[j]).getVisibility());
            }
        }
        assertNotNull(main.getFragmentManager().findFragmentById(R.id.settings_tab));
    }

    @Test
    public void profileTabWhileSignedOutOpensWelcome() throws Exception {
        Activity main = Host.launch();
        TabWidget tabs = main.findViewById(android.R.id.tabs);
        // Clicks the tab's own view, as a user tap would, rather than calling setCurrentTab.
        tabs.getChildTabViewAt(1).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), started.getComponent().getClassName());
        assertEquals(0, Main.mTabHost.getCurrentTab());
    }

    @Test
    public void badgeShowsTheUnreadNotificationsOfTheSignedInAccount() throws Exception {
        Host.signIn("ann@demo.example", "Ann");
        Host.post("/register", "action", "1", "email", "bob@demo.example", "pass", "pw", "name", "Bob");
        Host.post("/heightsFollow", "id", "ann@demo.example", "name", "Ann",
                "ownerid", "bob@demo.example", "ownername", "Bob", "status", "1");
        Host.post("/heightsFollow", "id", "bob@demo.example", "name", "Bob",
                "ownerid", "ann@demo.example", "ownername", "Ann", "status", "1");
        // Action 2 updates Bob's account, sending the password already MD5-encoded and the old
        // name beside the new one; after these events the badge is expected to read 2 for Ann.
        Host.post("/register", "action", "2", "email", "bob@demo.example", "pass", MD5Util.encode("pw"),
                "name", "Bobby", "oldname", "Bob");

        Host.launch();
        assertTrue(Host.waitUntil(() -> Main.notificationsBadge.isShown()));
        assertEquals("2", Main.notificationsBadge.getText().toString());
        // Waits until no thread whose class is nested in Main is still alive, so the hidden badge
        // checked next follows from the broadcast and not from a late background result.
        assertTrue(Host.waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(Main.class.getName() + "$"))));

        // Broadcast action 2 with a notifications count of 0 must hide the badge.
        Main.notificationsBadge.getContext().sendBroadcast(
                new Intent(Constants.BROADCAST_ACTION[2]).putExtra("notifications", 0));
        assertTrue(Host.waitUntil(() -> !Main.notificationsBadge.isShown()));
    }

    @Test
    public void pushIdReachesTheBackendWithTheOwner() throws Exception {
        Host.signIn("ann@demo.example", "Ann");
        Activity main = Host.launch();
        // Registering twice must still leave Ann's id paired with this device's registration id in
        // the backend's push-id list, where each entry holds the owner at index 0 and the id at
        // index 1.
        Main.registerForCloudMessaging(main);
        Main.registerForCloudMessaging(main);
        String regId = GCMRegistrar.getRegistrationId(main);
        assertTrue(Host.waitUntil(() -> backend.pushIds.stream()
                .anyMatch(p -> "ann@demo.example".equals(p[0]) && regId.equals(p[1]))));
    }
}
