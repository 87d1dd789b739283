package com.evdatec.heights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.evdatec.heights.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Before
    public void pointAtThisMachine() {
        Constants.SYS_URL = "http://127.0.0.1:9/twnm";
    }

    private Activity startLauncher() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.evdatec.heights");
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    @Test
    public void startsWithFourTabsEachShowingItsFragment() throws Exception {
        Activity main = startLauncher();
        TabWidget tabs = main.findViewById(android.R.id.tabs);
        String[] labels = {"Heights", "Profile", "Notifications", "More"};
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            TextView label = tabs.getChildTabViewAt(i).findViewById(R.id.textView);
            assertEquals(labels[i], label.getText().toString());
        }
        int[] contents = {R.id.heights_surf_tab, R.id.profile_tab, R.id.actions_tab, R.id.settings_tab};
        for (int i : new int[]{0, 2, 3}) {
            Main.mTabHost.setCurrentTab(i);
            for (int j = 0; j < 4; j++) {
                assertEquals(i == j ? View.VISIBLE : View.GONE,
                        main.findViewById(contents[j]).getVisibility());
            }
        }
        assertNotNull(main.getFragmentManager().findFragmentById(R.id.settings_tab));
    }

    @Test
    public void profileTabWhileSignedOutOpensWelcome() throws Exception {
        Activity main = startLauncher();
        TabWidget tabs = main.findViewById(android.R.id.tabs);
        tabs.getChildTabViewAt(1).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), started.getComponent().getClassName());
        assertEquals(0, Main.mTabHost.getCurrentTab());
    }
}
