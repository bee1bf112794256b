/*
 * Starts the launcher activity under Robolectric and taps each main-menu label in turn. For each
 * tap it checks which screen the started intent targets and which EXTRA_TYPE string it carries.
 * findWithText is the shared view-tree search that the other test classes call to tap buttons by
 * their visible text.
 */
package com.tormeza.xtreme411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormeza.xtreme411.activities.CareersActivity;
import com.tormeza.xtreme411.activities.ClubsStoresActivity;
import com.tormeza.xtreme411.activities.DealsActivity;
import com.tormeza.xtreme411.activities.EventsActivity;
import com.tormeza.xtreme411.activities.InterviewsActivity;
import com.tormeza.xtreme411.activities.MainActivity;
import com.tormeza.xtreme411.activities.NewsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainMenuButtonsOpenTheirScreens() {
        // Fails early if the running application object is not an AnalyticsApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AnalyticsApplication);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

        // Each row holds the label, the expected activity class name and the expected EXTRA_TYPE.
        // A null third column means the intent must carry no such extra, since getStringExtra then
        // returns null.
        String[][] expected = {
                {"Preferred", ClubsStoresActivity.class.getName(), "TYPE_PREFERRED"},
                {"Clubs", ClubsStoresActivity.class.getName(), "TYPE_CLUBS"},
                {"Adult Stores", ClubsStoresActivity.class.getName(), "TYPE_ADULT_STORES"},
                {"Events", EventsActivity.class.getName(), null},
                {"Deals", DealsActivity.class.getName(), null},
                {"Careers", CareersActivity.class.getName(), null},
                {"News", NewsActivity.class.getName(), null},
                {"Interviews", InterviewsActivity.class.getName(), null},
        };
        for (String[] button : expected) {
            findWithText(main.getWindow().getDecorView(), button[0]).performClick();
            // getNextStartedActivity takes the intent off Robolectric's queue, so each click is
            // checked only against the intent that click started.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(button[0], button[1], started.getComponent().getClassName());
            assertEquals(button[0], button[2], started.getStringExtra("EXTRA_TYPE"));
        }
    }

    /** The shown view whose text is the given one (a label, a button), or null. */
    static View findWithText(View view, String text) {
        // isShown keeps hidden views with the same text from matching. The search is depth first
        // and returns the first match in child order, so a visible duplicate label deeper in the
        // tree is never reached.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
