/*
 * Shows one downloaded logo per entry in a grid, while the adapter's items are the link strings.
 * getView reuses an ImageView, stores the logo URL in its tag and starts a LogoTask only when the
 * tag differs. The task fetches and decodes the image off the main thread, and onPostExecute sets
 * it only if the view still carries the same URL. logoUrls must have an entry for every position
 * in links, since both lists are read by the same index.
 */
package com.example.om.callrecordingapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class AppGridAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> links;
    private final List<String> logoUrls;

    public AppGridAdapter(Context context, List<String> links, List<String> logoUrls) {
        this.context = context;
        this.links = links;
        this.logoUrls = logoUrls;
    }

    @Override
    public int getCount() {
        return links.size();
    }

    @Override
    public Object getItem(int position) {
        return links.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any recycled view that is an ImageView is reused; otherwise a new one is made, and its
        // null tag means the check below always loads a logo into it.
        ImageView logo = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        String url = logoUrls.get(position);
        // Skipping an equal tag avoids restarting the download when the same position is bound
        // again. Clearing the drawable first keeps a recycled view from showing the previous
        // position's logo while the new one loads.
        if (!url.equals(logo.getTag())) {
            logo.setTag(url);
            logo.setImageDrawable(null);
            // The thread pool executor lets several logos download at once instead of one after
            // another.
            new LogoTask(logo, url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return logo;
    }

    private static class LogoTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageView view;
        private final String url;

        LogoTask(ImageView view, String url) {
            this.view = view;
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                InputStream in = new URL(url).openStream();
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Log.e(AppGridAdapter.class.getSimpleName(), "Logo " + url + " not loaded", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A recycled view may have moved on. If a task for position 0 finishes after the view
            // was bound to position 5, the tag holds position 5's URL and the stale bitmap is
            // dropped. A failed download or undecodable data gives null and leaves the view empty.
            if (bitmap != null && url.equals(view.getTag())) {
                view.setImageBitmap(bitmap);
            }
        }
    }
}
