/*
 * Robolectric tests that build the home activity, check its list, follow the first entry's store
 * link and open the about screen from the menu. storeLink builds a fresh activity on every call,
 * so device settings changed between calls show up in the link it returns. Its assertions run
 * inside each test that calls it.
 */
package com.velvinix.mp3bad.newmusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void homeListsScreensAndStartsTheApplication() {
        AndromoDashboardActivity home = Robolectric.buildActivity(AndromoDashboardActivity.class).setup().get();
        ListView list = home.findViewById(R.id.dashboard_list);
        // Position 0 is the store entry that storeLink clicks, and the list holds nine entries in
        // all.
        assertEquals("Rate this app", list.getAdapter().getItem(0));
        assertEquals(9, list.getCount());
        assertNotNull(AndromoApplication.getAppContext());
    }

    @Test
    public void storeEntryOpensMarketLink() {
        assertEquals("market://details?id=com.velvinix.mp3bad.newmusic", storeLink());
    }

    /** Taps the home screen's store entry; returns the link it opens. */
    private static String storeLink() {
        AndromoDashboardActivity home = Robolectric.buildActivity(AndromoDashboardActivity.class).setup().get();
        ListView list = home.findViewById(R.id.dashboard_list);
        // Robolectric records the started intent instead of launching it, so
        // getNextStartedActivity can read back what the click asked for.
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void storeEntryOnASamsungPhoneOpensTheStoreThatInstalledTheApp() {
        // Setting the manufacturer alone leaves the plain market link. The scheme changes only
        // after Samsung's store is recorded as the installer, so both conditions are needed.
        ShadowBuild.setManufacturer("samsung");
        assertEquals("market://details?id=com.velvinix.mp3bad.newmusic", storeLink());
        RuntimeEnvironment.getApplication().getPackageManager()
                .setInstallerPackageName("com.velvinix.mp3bad.newmusic", "com.sec.android.app.samsungapps");
        assertEquals("samsungapps://ProductDetail/com.velvinix.mp3bad.newmusic", storeLink());
    }

    @Test
    public void aboutOpensFromMenuWithVersionAndCopyright() {
        AndromoDashboardActivity home = Robolectric.buildActivity(AndromoDashboardActivity.class).setup().get();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The about activity is built from the intent the menu actually started, so any extras it
        // carries reach the screen as they would in a real launch.
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        assertEquals("About New Music", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Build 5.1.2/476", ((TextView) about.findViewById(R.id.build_version)).getText().toString());
        assertEquals("Copyright © 2019", ((TextView) about.findViewById(R.id.copyright)).getText().toString());
    }
}
