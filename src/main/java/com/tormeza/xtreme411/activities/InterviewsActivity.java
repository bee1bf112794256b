/*
 * Shows a paged, searchable list of interviews fetched from the web service and opens one when it
 * is tapped. loadWebserviceContent builds a request for the current page and search text and runs
 * it on an AsyncTask. The task downloads an XML envelope, reads its status and JSON response, and
 * appends the items to the adapter's list. Scrolling to the fully visible bottom increments mPage
 * and loads the next page while the last response reports one, and a search resets to page 1 with
 * a new empty list. mWebserviceResponse is cleared when a request starts and set when it ends, so
 * it also gates paging.
 */
package com.tormeza.xtreme411.activities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.tormeza.xtreme411.AnalyticsApplication;
import com.tormeza.xtreme411.ImageLoaderListener;
import com.tormeza.xtreme411.R;
import com.tormeza.xtreme411.XMLHandler;
import com.tormeza.xtreme411.models.Constants;
import com.tormeza.xtreme411.models.Interview;
import com.tormeza.xtreme411.models.WebserviceInterviewResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.eledge.urlbuilder.UrlBuilder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class InterviewsActivity extends ListActivity {

    private static final String TAG = "InterviewsActivity";
    private Tracker mTracker;
    private ProgressBar mProgressBar;
    private TextView mProgressBarText;
    private LinearLayout mProgressBarContainer;
    private EditText mSearchTextEdit;
    private ListView mListView;
    private InterviewsAdapter mAdapter;
    /**
     * Last page response, or null while a request is in flight or after a failed one; the scroll
     * listener only pages when it is non-null and reports a positive next page.
     */
    protected WebserviceInterviewResponse mWebserviceResponse;
    /**
     * 1-based page number sent as the page parameter; resetListAdapter sets it back to 1 and only
     * the scroll listener increments it.
     */
    private int mPage = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interviews);

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        mSearchTextEdit = (EditText) findViewById(R.id.searchEditText);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mListView = (ListView) findViewById(android.R.id.list);
        mProgressBarContainer = (LinearLayout) findViewById(R.id.progressBarContainer);

        mSearchTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's search action runs the same search as the Enter key below, and
                // returning true marks the action as consumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    searchClicked(mSearchTextEdit);
                    handled = true;

                }
                return handled;
            }
        });

        mSearchTextEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Perform action on key press. The key's down and up both arrive here, and
                    // only the down searches.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        searchClicked(mSearchTextEdit);
                    }
                    return true;
                }
                return false;
            }
        });

        // The adapter and the progress text must exist before the loadWebserviceContent call at
        // the end, which reads the adapter's list and sets the text in onPreExecute.
        mAdapter = new InterviewsAdapter();
        mProgressBarText = (TextView)findViewById(R.id.progressBarText);
        mListView.setAdapter(mAdapter);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // With no child rows, getChildAt(getChildCount() - 1) would have no view to read,
                // so nothing is checked until the list shows rows.
                if (mListView.getChildCount() > 0){
                    // True only when the last item is visible and its bottom edge lies inside the
                    // list; e.g. 20 items, last visible position 19 and bottom 780 within a height
                    // of 800 gives true.
                    boolean loadMore = mListView.getLastVisiblePosition() == mListView.getAdapter().getCount() - 1 &&
                            mListView.getChildAt(mListView.getChildCount() - 1).getBottom() <= mListView.getHeight();

                    // onPreExecute nulls mWebserviceResponse, so scroll events during a load don't
                    // request another page; a null result after a failure also stops paging until
                    // the next search.
                    if (loadMore && mWebserviceResponse != null && mWebserviceResponse.getNextPage() > 0)
                    {
                        // get the next page + load more data
                        mPage++;

                        loadWebserviceContent();
                    }
                }
            }
        });

        setTitle("Interviews");

        loadWebserviceContent();
    }

    public void loadWebserviceContent() {
        // Produces the page query, e.g. method=getInterviews, page=2 and, only when the box isn't
        // empty, search with the typed text.
        UrlBuilder params = new UrlBuilder(Constants.WebsiteRestUrl());
        params.addParam("method", "getInterviews");
        params.addParam("page", String.valueOf(mPage));

        if (mSearchTextEdit.getText().toString().length() > 0)
        {
            params.addParam("search", mSearchTextEdit.getText().toString());
        }

        // Captured at request time so onPostExecute can tell whether a search has swapped in a new
        // list since.
        final List<Interview> interviews = mAdapter.getInterviews();
        // get an AsyncTask instance
        AsyncTask<UrlBuilder, Long, WebserviceInterviewResponse> get = new AsyncTask<UrlBuilder, Long, WebserviceInterviewResponse>() {

            @Override
            protected WebserviceInterviewResponse doInBackground(UrlBuilder... paramsList) {

                WebserviceInterviewResponse result = null;

                // execute passes a single builder, so the loop runs once; result stays null if the
                // request, the parse or the status check fails.
                for (UrlBuilder param : paramsList) {
                    try {

                        Log.d(TAG, "GetQuery: " + param.toString());
                        final OkHttpClient httpClient = new OkHttpClient();
                        final Request request = new Request.Builder()
                                .url(param.toString())
                                .get()
                                .build();
                        Response response = httpClient.newCall(request).execute();

                        InputStream is = response.body().byteStream();

                        try {

                            SAXParserFactory spf = SAXParserFactory.newInstance();
                            SAXParser sp = spf.newSAXParser();
                            XMLReader xr = sp.getXMLReader();
                            // don't resolve external entities from the downloaded XML
                            try {
                                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            } catch (SAXException ignored) {
                                // parser doesn't support these features
                            }
                            XMLHandler handler = new XMLHandler();
                            xr.setContentHandler(handler);
                            xr.parse(new InputSource(is));

                            // The handler's data holds a status and, on success, a JSON response
                            // string that Gson maps onto WebserviceInterviewResponse; any other
                            // status leaves result null.
                            String status = handler.getData().get("status");
                            if (status != null && status.equalsIgnoreCase("success")) {
                                String response_json = handler.getData().get("response");
                                result = new Gson().fromJson(response_json, WebserviceInterviewResponse.class);
                            }
                        }
                        catch (Exception ex) {
                            Log.d(TAG, ex.getMessage(), ex);
                        }
                        // Reached after parsing whether or not it threw, since that exception is
                        // caught above.
                        response.body().close();
                    } catch (IOException e1) {
                        Log.d(TAG, e1.getMessage(), e1);
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(WebserviceInterviewResponse result) {

                // A search since the request replaced the list, and this answer belongs to the old
                // query.
                if (interviews != mAdapter.getInterviews()) {
                    return;
                }

                // Storing the result, even null, either re-enables paging for the scroll listener
                // or stops it.
                mWebserviceResponse = result;
                mProgressBarContainer.setVisibility(View.GONE);
                if (result != null) {
                    // Items are appended, so page 2 follows the rows of page 1 in the same list.
                    mAdapter.getInterviews().addAll(result.getItems());
                }
                mAdapter.notifyDataSetChanged();

                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute() {

                mWebserviceResponse = null;

                mProgressBarText.setText("Loading...");
                mProgressBarContainer.setVisibility(View.VISIBLE);

                super.onPreExecute();
            }
        };

        // execute the task
        get.execute(params);
    }

    @Override
    protected void onResume() {

        // A screen view is reported each time the activity comes to the foreground, not only on
        // creation.
        String screenName = "Interviews Listing";

        Log.i(TAG, "Setting screen name: " + screenName);
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        super.onResume();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes the adapter's current list, and the tapped Interview goes to
        // InterviewActivity as the EXTRA_INTERVIEW extra.
        Interview interview = (Interview)mAdapter.getItem(position);

        Intent i = new Intent(this, InterviewActivity.class).putExtra("EXTRA_INTERVIEW", interview);
        startActivity(i);
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Backs the list view with a List of Interview objects that the activity appends to and
     * replaces; getCount, getItem and getItemId all read whichever list is current.
     */
    private class InterviewsAdapter extends BaseAdapter {

        private List<Interview> mInterviews;
        /**
         * Holder of the row bound by the latest getView call, reassigned on every call.
         */
        private InterviewsViewHolder mHolder;
        public InterviewsAdapter() {
            super();
            mInterviews = new ArrayList<Interview>(0);
        }

        public List<Interview> getInterviews() {
            return mInterviews;
        }

        public void setInterviews(List<Interview> interviews) {
            this.mInterviews = interviews;
        }

        @Override
        public int getCount() {
            return getInterviews().size();
        }

        @Override
        public Object getItem(int p) {
            return getInterviews().get(p);
        }

        @Override
        public long getItemId(int p) {
            return Long.valueOf(getInterviews().get(p).getId());
        }

        @Override
        public View getView(int p, View v, ViewGroup parent) {

            View finalView = null;

            // A fresh row is inflated and its views looked up once into a holder kept as the
            // view's tag; recycled rows reuse that holder.
            if (v == null) {
                LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.activity_interviews_list_item, null);

                mHolder = new InterviewsViewHolder();
                mHolder.imageView = (ImageView) v.findViewById(R.id.imageView);
                mHolder.title = (TextView) v.findViewById(R.id.title);
                mHolder.description = (TextView) v.findViewById(R.id.description);

                v.setTag(mHolder);
            } else
                mHolder = (InterviewsViewHolder) v.getTag();

            Interview interview = (Interview) getItem(p);

            if (interview.getLogoResizedUrl() != null) {
                Bitmap bitmap = interview.getIconImage().get();
                if (bitmap != null)
                    mHolder.imageView.setImageBitmap(bitmap);
                else {
                    // Clearing first keeps a recycled row from showing another interview's icon
                    // until this one's arrives; the holder is the listener told when the load
                    // finishes.
                    mHolder.imageView.setImageBitmap(null);
                    interview.loadIconImage(mHolder, this);
                }
            }
            mHolder.title.setText(interview.getTitle());
            mHolder.description.setText(interview.getDescription());

            finalView = v;
            return finalView;
        }

    }

    /**
     * Row view references plus the icon-load callback, which shows the bitmap and notifies the
     * adapter so the list rebinds its rows.
     */
    private static class InterviewsViewHolder implements ImageLoaderListener {
        public ImageView imageView;
        public TextView title;
        public TextView description;

        public InterviewsViewHolder() {

        }

        @Override
        public void imageLoaded(final String source, final Bitmap bitmap,
                                final BaseAdapter adapter) {
            imageView.setImageBitmap(bitmap);
            adapter.notifyDataSetChanged();
        }


    }

    /**
     * Replacing the list with a new object, rather than clearing it, is what lets a pending
     * onPostExecute see that its captured list is stale and drop its page.
     */
    private void resetListAdapter(){
        // reset loaded pages and reloaded listview adapter
        mPage = 1;
        mAdapter.setInterviews(new ArrayList<Interview>(0));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Restarts the listing for the current search text: back to page 1 with an empty list and the
     * keyboard hidden, then loads the first page.
     */
    public void searchClicked(View v) {

        mSearchTextEdit.clearFocus();
        resetListAdapter();
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchTextEdit.getWindowToken(), 0);
        loadWebserviceContent();

    }
}
