/*
 * Tests for the news and interviews lists and their detail screens, driven through the stubbed web
 * service. Each list loads page 1, loads the next page when its last row is selected, and starts
 * again at page 1 when a search is made. Tapping a row opens the detail screen through a parcelled
 * intent. Tapping an image there opens the image flipper with the item's image URLs, or starts
 * nothing for an item without an image. The Enter-key and overlapping-search helpers from
 * EventsTest are reused at the end of each test.
 */
package com.tormeza.xtreme411;

import static com.tormeza.xtreme411.EventsTest.param;
import static com.tormeza.xtreme411.EventsTest.parcelled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormeza.xtreme411.activities.ImageFlipperActivity;
import com.tormeza.xtreme411.activities.InterviewActivity;
import com.tormeza.xtreme411.activities.InterviewsActivity;
import com.tormeza.xtreme411.activities.NewsActivity;
import com.tormeza.xtreme411.activities.NewsItemActivity;
import com.tormeza.xtreme411.models.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NewsInterviewsTest extends StubServiceTest {

    private void search(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.searchEditText)).setText(text);
        AppStartTest.findWithText(activity.getWindow().getDecorView(), "Search").performClick();
    }

    private static void waitForImage(final ImageView image) throws Exception {
        // Images load asynchronously, so this polls until the view has a drawable.
        waitFor("an image", () -> image.getDrawable() != null);
    }

    /** Taps the list row at position and starts the screen it asks for. */
    private static <T extends Activity> T open(ListView list, int position, Class<T> screen) {
        // The list is scrolled and idled so the row exists as a child. ListView holds only visible
        // children, so the child index is the position minus the first visible position: position
        // 5 with row 3 first visible is child 2.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getAdapter().getItemId(position));
        Intent intent = parcelled(shadowOf((Activity) list.getContext()).getNextStartedActivity());
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Intent tapImage(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Returns null when the tap starts no screen.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void newsListPagesSearchesAndOpensItemWithImages() throws Exception {
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class)).setup().get();
        ListView list = activity.getListView();
        assertEquals("1", param(load(activity, "getNews"), "page"));
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Club Neon wins Best Club", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        waitForImage((ImageView) list.getChildAt(0).findViewById(R.id.imageView));

        // Selecting row 4, the last of 5, asks for page 2; that page adds 2 rows for 7.
        list.setSelection(4);
        assertEquals("2", param(load(activity, "getNews"), "page"));
        assertEquals(7, list.getAdapter().getCount());

        // Position 5 is the first row of page 2, an item without an image, so tapping its image
        // view starts nothing.
        NewsItemActivity plain = open(list, 5, NewsItemActivity.class);
        assertEquals("Reno nightlife guide", plain.getTitle().toString());
        assertNull(tapImage(plain, R.id.image));

        search(activity, "neon");
        String search = load(activity, "getNews");
        assertEquals("neon", param(search, "search"));
        assertEquals("1", param(search, "page"));
        assertEquals(1, list.getAdapter().getCount());

        // After the search, position 0 is the only row.
        NewsItemActivity item = open(list, 0, NewsItemActivity.class);
        assertEquals("Club Neon wins Best Club", item.getTitle().toString());
        assertEquals("Readers voted Club Neon the best club in Florida.",
                ((TextView) item.findViewById(R.id.text)).getText().toString());
        waitForImage((ImageView) item.findViewById(R.id.image));
        Intent flipper = tapImage(item, R.id.image);
        assertEquals(ImageFlipperActivity.class.getName(), flipper.getComponent().getClassName());
        assertEquals(Arrays.asList(Constants.WebsiteUrl() + "/images/news1.png"),
                flipper.getStringArrayListExtra(ImageFlipperActivity.EXTRA_IMAGES));
        assertEquals(1, EventsTest.searchOverPendingSearch(activity, "", "neon"));
    }

    @Test
    public void interviewsListSearchesAndOpensInterviewWithImages() throws Exception {
        InterviewsActivity activity = Robolectric.buildActivity(InterviewsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InterviewsActivity.class)).setup().get();
        ListView list = activity.getListView();
        assertEquals("1", param(load(activity, "getInterviews"), "page"));
        assertEquals(5, list.getAdapter().getCount());
        waitForImage((ImageView) list.getChildAt(0).findViewById(R.id.imageView));
        // Page 2 adds one interview, for 6 rows; selecting row 5 then reaches the end of the list.
        list.setSelection(4);
        assertEquals("2", param(load(activity, "getInterviews"), "page"));
        assertEquals(6, list.getAdapter().getCount());
        list.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();

        // The last page asks for no other: the next request, queued behind any such, is the search.
        search(activity, "dj");
        String search = load(activity, "getInterviews");
        assertEquals("dj", param(search, "search"));
        assertEquals("1", param(search, "page"));
        assertEquals(1, list.getAdapter().getCount());

        InterviewActivity interview = open(list, 0, InterviewActivity.class);
        assertEquals("A night with the Desert Rose DJ", interview.getTitle().toString());
        assertEquals("Behind the decks on the Strip.", ((TextView) interview.findViewById(R.id.textView)).getText().toString());
        waitForImage((ImageView) interview.findViewById(R.id.imageView));
        Intent flipper = tapImage(interview, R.id.imageView);
        assertNotNull(flipper);
        assertEquals(ImageFlipperActivity.class.getName(), flipper.getComponent().getClassName());
        assertEquals(Arrays.asList(Constants.WebsiteUrl() + "/images/interview1.png", Constants.WebsiteUrl() + "/images/club1.png"),
                flipper.getStringArrayListExtra(ImageFlipperActivity.EXTRA_IMAGES));
        // Enter sends exactly one getInterviews request, and "" followed by "dj" ends with only
        // the dj row listed.
        assertEquals(1, EventsTest.pressEnter(activity, "getInterviews"));
        assertEquals(1, EventsTest.searchOverPendingSearch(activity, "", "dj"));
    }
}
