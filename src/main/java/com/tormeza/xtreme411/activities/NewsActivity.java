/*
 * Shows a paged, searchable list of news items fetched from the site's web service and opens one
 * item's detail screen on tap. loadWebserviceContent builds a request from the page number and any
 * search text, and an AsyncTask fetches it with OkHttp. The task parses the XML reply with SAX
 * and, when the status is success, turns the JSON it carries into a WebserviceNewsResponse with
 * Gson, whose items are appended to the adapter's list. mPage, mWebserviceResponse and the
 * adapter's list are shared between the scroll listener, the search handlers and the task.
 * Scrolling to the end asks for the next page, and a search starts again from page 1 with an empty
 * list.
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
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.tormeza.xtreme411.AnalyticsApplication;
import com.tormeza.xtreme411.ImageLoaderListener;
import com.tormeza.xtreme411.R;
import com.tormeza.xtreme411.XMLHandler;
import com.tormeza.xtreme411.models.Constants;
import com.tormeza.xtreme411.models.News;
import com.tormeza.xtreme411.models.WebserviceNewsResponse;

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
import org.xml.sax.XMLReader;

public class NewsActivity extends ListActivity {

	/**
	 * The last reply. It is null while a request is running and after a failed one, which stops
	 * the scroll listener from loading more.
	 */
	protected WebserviceNewsResponse mWebserviceResponse;
	private ListView mListView;
	private NewsAdapter mAdapter;
	private LinearLayout mProgressBarContainer;
	private ProgressBar mProgressBar;
	private TextView mProgressBarText;
	private EditText mSearchTextEdit;
	/**
	 * Next page to request, starting at 1. It is raised before a page load and lowered again if
	 * that load fails.
	 */
	private int mPage = 1;
	private static final String TAG = "NewsActivity";
	private Tracker mTracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		
        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
		
        mSearchTextEdit = (EditText) findViewById(R.id.searchEditText);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mListView = (ListView) findViewById(android.R.id.list);
        mProgressBarContainer = (LinearLayout) findViewById(R.id.progressBarContainer);
        
        mSearchTextEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's search action runs a search, and returning true consumes the
				// action.
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchClicked(mSearchTextEdit);
					return true;
				}
				return false;
			}
		});
        
        mSearchTextEdit.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_ENTER) {
					// The key's down and up both arrive here, and only the down searches.
					if(event.getAction() == KeyEvent.ACTION_DOWN) {
						searchClicked(mSearchTextEdit);
					}
					return true;
				}
				return false;
			}
		});
        
        mAdapter = new NewsAdapter();
        mProgressBarText = (TextView) findViewById(R.id.progressBarText);
        
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Load the next page once the last item is fully visible
		        if(mListView.getChildCount() > 0 && 
		        		(mListView.getLastVisiblePosition() == mListView.getAdapter().getCount() - 1) && 
		        		(mListView.getChildAt(mListView.getChildCount() - 1).getBottom() <= mListView.getHeight())) {

		        	// Example: page 1 is shown and its reply gives a next page of 2, so mPage
		        	// becomes 2 and page=2 is requested. A reply with no next page (zero or less)
		        	// stops further loads.
		        	if(mWebserviceResponse != null && mWebserviceResponse.getNextPage() > 0) {
		        		mPage++;
		        		loadWebserviceContent();
		        	}
		        } 
			}
		});
        
		setTitle("News");
		loadWebserviceContent();
	}
	
	@Override
    protected void onResume() {
    	
    	String screenName = "News Listing";
        Log.i(TAG, "Setting screen name: " + screenName);
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        
    	super.onResume();
    }
	
	public void loadWebserviceContent() {
		// The request always names the getNews method and the current page. A search parameter is
		// added only when the text field is not empty.
		UrlBuilder params = new UrlBuilder(Constants.WebsiteRestUrl());
		params.addParam("method", new String[] { "getNews" });
		params.addParam("page", new String[] { String.valueOf(mPage) });
		
		if(mSearchTextEdit.getText().toString().length() > 0) {
			params.addParam("search", new String[] { mSearchTextEdit.getText().toString() });
		}
		
		// Keeps the list that was current when the request started, so the reply can tell whether
		// it is stale.
		final List<News> news = mAdapter.getNews();
		AsyncTask<UrlBuilder, Long, WebserviceNewsResponse> task = new AsyncTask<UrlBuilder, Long, WebserviceNewsResponse>() {
			
			@Override
			protected void onPostExecute(WebserviceNewsResponse result) {
				// A search since the request replaced the list, and this answer belongs to the old
				// query.
				if(news != mAdapter.getNews()) {
					return;
				}
				mWebserviceResponse = result;
				mProgressBarContainer.setVisibility(View.GONE);
				if(result != null) {
					mAdapter.getNews().addAll(result.getItems());
				}
				else {
					// Undoes the increment made before the request, so mPage again names the last
					// page that loaded.
					mPage--;
				}
				mAdapter.notifyDataSetChanged();
				super.onPostExecute(result);
			}
			
			@Override
			protected void onPreExecute() {
				// Clearing the reply here blocks repeat loads from onScroll until this request
				// finishes.
				mWebserviceResponse = null;
				mProgressBarText.setText("Loading...");
				mProgressBarContainer.setVisibility(View.VISIBLE);
				super.onPreExecute();
			}
			
			@Override
			protected WebserviceNewsResponse doInBackground(UrlBuilder... paramsList) {
				WebserviceNewsResponse response = null;
				
				// Only one builder is passed by execute, so this loop runs once. The result comes
				// from the last builder that parsed successfully.
				for(UrlBuilder parm : paramsList) {
					try {
						Log.d(TAG, "GetQuery: " + parm.toString());
						
						OkHttpClient client = new OkHttpClient();
						Request request = new Request.Builder()
						  .url(parm.toString())
						  .get()
						  .build();

						Response resp = client.newCall(request).execute();
						InputStream is = resp.body().byteStream();
						
						
						try {
							SAXParserFactory saxPF =  SAXParserFactory.newInstance();
							SAXParser saxP = saxPF.newSAXParser();
							XMLReader xr = saxP.getXMLReader();
							// Turns off external general and parameter entities, so the reader
							// does not load outside content named in the reply.
							xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
							xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							XMLHandler handler = new XMLHandler();
							xr.setContentHandler(handler);  
							xr.parse(new InputSource(is));
							String status = handler.getData().get("status");
							
							// Only a success status leads to reading the JSON. Any other status,
							// or a parse error, leaves the result null, which onPostExecute treats
							// as a failed page.
							if(status != null && status.equalsIgnoreCase("success")) {
								String json = handler.getData().get("response");
								Gson gson = new Gson();
								response = gson.fromJson(json, WebserviceNewsResponse.class);
								
							}
						}
						catch(Exception ex) {
							Log.d(TAG, ex.getMessage(), ex);
						}
						
						resp.body().close();
					}
					catch (IOException e) {
						Log.d(TAG, e.getMessage(), e);
					}
				}
				return response;
			}
		};
		
		task.execute(params);
	}
	
	@Override	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Passes the tapped item to the detail screen under the key that NewsItemActivity reads.
		News newsItem = (News) mAdapter.getItem(position);
		
		Intent detailsIntent = new Intent(this, NewsItemActivity.class).putExtra(NewsItemActivity.EXTRA_NEWS_ITEM, newsItem);
		startActivity(detailsIntent);
		
		super.onListItemClick(l, v, position, id);
	}
	
	private class NewsAdapter extends BaseAdapter {

		private NewsViewHolder mHolder;
		/**
		 * The list shown by the adapter. resetListAdapter replaces it with a new object rather
		 * than clearing it, and the stale-reply check depends on that.
		 */
		private List<News> mNews = new ArrayList<News>(0);
		
		public NewsAdapter() {
			
		}

		public List<News> getNews() {
			return mNews;
		}
		
		public void setNews(List<News> news) {
			mNews = news;
		}
		
		@Override
		public int getCount() {
			return getNews().size();
		}

		@Override
		public Object getItem(int position) {
			return getNews().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the item's id, turned into a long, as the row id.
			return Long.valueOf(getNews().get(position).getId());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// New rows inflate the layout and store their view holder in the tag, and recycled
			// rows take their holder back from that tag.
			if(v == null) {
				LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.activity_news_list_item, null);
				mHolder = new NewsViewHolder();
				mHolder.imageView = (ImageView) v.findViewById(R.id.imageView);
				mHolder.title = (TextView) v.findViewById(R.id.title);
				mHolder.description = (TextView) v.findViewById(R.id.description);
				v.setTag(mHolder);
			}
			else {
				mHolder = (NewsViewHolder) v.getTag();
			}
			News newsItem = (News) getItem(position);
			

			if(newsItem.getLogoResizedUrl() != null) {				
				Bitmap bitmap = newsItem.getIconImage().get();
				if(bitmap != null) {
					mHolder.imageView.setImageBitmap(bitmap);
				}
				else {
					// Clears the image first so a recycled row does not keep showing the previous
					// item's icon. The item then loads its icon and reports to this row's holder.
					mHolder.imageView.setImageBitmap(null);
					newsItem.loadIconImage(mHolder, this);
				}
			}
			mHolder.title.setText(newsItem.getTitle());
			mHolder.description.setText(newsItem.getDescription());
			
			return v;
		}
	}
	
	/**
	 * Acts as the image-load listener for one row. When the bitmap arrives, it sets the image and
	 * tells the adapter to redraw.
	 */
	private static class NewsViewHolder implements ImageLoaderListener {
		ImageView imageView;
		TextView title;
		TextView description;

		@Override
		public void imageLoaded(String url, Bitmap bitmap, BaseAdapter adapter) {
			imageView.setImageBitmap(bitmap);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns to page 1 with a new, empty list.
	 */
	private void resetListAdapter() {
		mPage = 1;
		mAdapter.setNews(new ArrayList<News>(0));
		mAdapter.notifyDataSetChanged();
		
	}
	
	public void searchClicked(View v) {
		// Clears focus and hides the keyboard, then reloads page 1 with the current search text.
		mSearchTextEdit.clearFocus();
		resetListAdapter();

		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(mSearchTextEdit.getWindowToken(), 0);

	    loadWebserviceContent();
		
	}
}
