/*
 * Robolectric tests that follow the app from launcher to sermon list. Records are added through
 * AppTestBase.addRecord before any activity is built. The launch intent must resolve to
 * SplashActivity, which starts VideoMainActivity and finishes itself. The list then holds one row
 * per added record, and each row shows a cut title, a date and a new tag only where expected.
 */
package com.lorriria.khitabejuma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensSermonListWithRowsFromDatabase() {
        AppTestBase.addRecord("Sermon on patience", "a101", 852, 1, "2026-11-20", 0);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Holds the intent the splash screen started during setup; passing it on to
        // VideoMainActivity repeats the real hand-off.
        Intent list = shadowOf(splash).getNextStartedActivity();
        assertEquals(VideoMainActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        VideoMainActivity main = Robolectric.buildActivity(VideoMainActivity.class, list).setup().get();
        ListView listView = main.findViewById(R.id.list);
        assertEquals(1, listView.getAdapter().getCount());
    }

    @Test
    public void rowsShowCutTitleDateAndNewTagOnlyWhereNew() {
        String longTitle = "The rights of neighbours in the light of the Quran and Sunnah";
        // The title is longer than 48 characters, so the test can check cutting; only this row is
        // expected to show the new tag.
        AppTestBase.addRecord(longTitle, "a101", 852, 2, "2026-12-11", 1);
        AppTestBase.addRecord("Honesty in trade", "a102", 852, 1, "2026-12-04", 0);
        VideoMainActivity main = Robolectric.buildActivity(VideoMainActivity.class).setup().get();
        ListView listView = main.findViewById(R.id.list);
        ListAdapter adapter = listView.getAdapter();

        // A null convertView makes the adapter inflate a fresh row, so each position is checked
        // without view recycling.
        View first = adapter.getView(0, null, listView);
        // The title is expected cut to exactly its first 48 characters.
        assertEquals(longTitle.substring(0, 48), ((TextView) first.findViewById(R.id.pagetitle)).getText().toString());
        assertEquals("2026-12-11", ((TextView) first.findViewById(R.id.extraText)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.new_tag).getVisibility());

        View second = adapter.getView(1, null, listView);
        assertEquals("Honesty in trade", ((TextView) second.findViewById(R.id.pagetitle)).getText().toString());
        // The tag is expected hidden with INVISIBLE, not GONE, so it keeps its space in the row.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.new_tag).getVisibility());
    }
}
