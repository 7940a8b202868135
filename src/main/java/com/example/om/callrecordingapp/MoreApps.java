/*
 * Shows a grid of other apps' links read from a JSON feed, and exits or returns to the splash
 * screen from its two buttons. LoadAppsTask fetches the feed on a background thread and fills the
 * static appLinks together with AppState.logoUrls, keeping the two lists index-aligned. It then
 * hides the progress bar and gives both lists to AppGridAdapter on the main thread.
 * AppState.needsReload decides whether onCreate fetches again or reuses the lists it already has.
 * A tap on a grid cell opens the link at that position.
 */
package com.example.om.callrecordingapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.kmstudio.call.recorder.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreApps extends Activity implements View.OnClickListener {

	/**
	 * Feed address that LoadAppsTask requests with ServiceHandler.GET.
	 */
	private static String jsonUrl = "http://moreapps.example/ApplockMoreapps/json.php?categoryName=Sample%20Studio";
	JSONArray frontLinks = null;

	/**
	 * Static, so a later instance of this screen can show the list without fetching again; entry i
	 * belongs with AppState.logoUrls entry i.
	 */
	static ArrayList<String> appLinks;

	ImageView noButton, yesButton;
	GridView appGrid;

	AppGridAdapter adapter;
	ProgressBar progressBar;

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// True only when an active network exists and is connected or connecting; no active
		// network gives null here and so false.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	public void showApps() {
		try {
			// The adapter is set only when at least one link was loaded; any exception is
			// swallowed and the grid stays empty.
			if (appLinks.size() > 0) {
				adapter = new AppGridAdapter(MoreApps.this, appLinks, AppState.logoUrls);
				appGrid.setAdapter(adapter);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		// No goes back to SplashActivity and closes this screen; Yes only closes it.
		if (v.getId() == R.id.iv_no) {

			startActivity(new Intent(getApplicationContext(), SplashActivity.class));
			finish();
		}
		if (v.getId() == R.id.iv_yes) {

			finish();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.moreapps);

		noButton = findViewById(R.id.iv_no);
		yesButton = findViewById(R.id.iv_yes);

		noButton.setOnClickListener(this);
		yesButton.setOnClickListener(this);

		progressBar = findViewById(R.id.app_progress);
		appGrid = findViewById(R.id.app_grid);

		if(AppState.needsReload) {
			if(isNetworkAvailable()) {
				// The flag is cleared before the task starts so another onCreate does not start a
				// second fetch; the task sets it back on failure.
				AppState.needsReload = false;
				new LoadAppsTask().execute();
			}
		} else {
			// Reuses the lists from an earlier fetch.
			progressBar.setVisibility(View.INVISIBLE);
			if (!isNetworkAvailable() && appLinks.size() != 0) {
				adapter = new AppGridAdapter(MoreApps.this, appLinks, AppState.logoUrls);
				appGrid.setAdapter(adapter);
			} else if (AppState.needsReload) {
				try {
					AppState.needsReload = false;
					new LoadAppsTask().execute();
				} catch (Exception e) {
				}
			} else {
				try {
					if (appLinks.size() != 0) {
						adapter = new AppGridAdapter(MoreApps.this, appLinks, AppState.logoUrls);
						appGrid.setAdapter(adapter);
					}
				} catch (Exception e) {
				}
			}
		}

		appGrid.setOnItemClickListener((parent, view, position, id) -> {
            // The position indexes appLinks, which matches the adapter's order because both were
            // filled together.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLinks.get(position)));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component and selector means the intent is resolved only by its action,
            // category and data.
            intent.setComponent(null);
            intent.setSelector(null);
            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                Log.e("MoreApps", "No browsable handler for link");
            }
        });
	}

	private class LoadAppsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Creating service handler class instance
			ServiceHandler sh = new ServiceHandler();
			String jsonStr = sh.makeServiceCall(jsonUrl, ServiceHandler.GET);
			Log.d("Response: ", "> " + jsonStr);
			// Both lists are replaced before parsing, so a failed fetch leaves them empty and
			// showApps shows nothing.
			appLinks = new ArrayList<String>();
			AppState.logoUrls = new ArrayList<String>();
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					// Getting JSON Array node
					frontLinks = jsonObj.getJSONArray("frontlink");

					for (int i = 0; i < frontLinks.length(); i++) {
						JSONObject c = frontLinks.getJSONObject(i);
						String applink = c.getString("link_path");
						String name = c.getString("logo");
						Log.e("hello", applink + "name=" + name);

						// Entries whose logo name contains the fixed name are skipped; the link
						// and the logo address are added together, so indices stay aligned.
						if (name.indexOf("Sample%20Studio.png") == -1) {
							appLinks.add(applink);
							AppState.logoUrls.add("http://moreapps.example/ApplockMoreapps/" + name);
						} else {
							Log.e("ellssss", "esllllllllll");
						}
					}

				} catch (JSONException e) {
					// A parse error sets the reload flag so the next visit tries again; entries
					// parsed before the error are kept.
					AppState.needsReload = true;
					e.printStackTrace();
				}

			} else {
				AppState.needsReload = true;
				Log.e("ServiceHandler", "Couldn't get any data from the url");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread once doInBackground is done, so the views can be touched
			// safely here.
			super.onPostExecute(result);
			// Hide the progress bar
			progressBar.setVisibility(View.GONE);
			showApps();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}
	}

}
