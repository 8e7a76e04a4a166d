/*
 * Shows a set of image URLs as thumbnails, starting with a placeholder and filling in each image
 * as a background task downloads it. The task walks the shared Image array and stores each decoded
 * bitmap in its entry. It then publishes progress, which redraws the list on the UI thread.
 * getData cancels the task and hands back the array. When that array is passed to a new adapter as
 * previousData, the new task resumes with the thumbnails already loaded.
 */
package kr.co.syviro.mobi.sospecial.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import kr.co.syviro.mobi.sospecial.R;

public class LoveHotRankAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * One entry per URL; thumb stays null until a download succeeds, and the array is shared by
     * the background task and getView.
     */
    private Image[] images;
    private Context myContext;
    private LoadThumbsTask thumbnailGen;

    private class Image {
        String url;
        Bitmap thumb;
    }

    private class LoadThumbsTask extends AsyncTask<Image, Void, Void> {

        @Override
        protected Void doInBackground(Image... params) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;

            for (Image cache : params) {
                if (isCancelled()) {
                    break;
                }
                // Entries that already have a thumbnail are skipped, so a run resumed from
                // previous data fetches only the missing ones, each after a 500 ms pause.
                if (cache.thumb == null) {
                    SystemClock.sleep(500);
                    cache.thumb = loadThumb(cache.url);
                    // onProgressUpdate runs on the UI thread and calls notifyDataSetChanged, so
                    // each thumbnail appears as soon as it is stored.
                    publishProgress();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            cacheUpdated();
        }
    }

    // this will restart a new run of caching thumbs
    // previous data is used as an initial set.
    public LoveHotRankAdapter(Context context, String[] imageUrls, Object previousData) {
        myContext = context;
        mInflater = LayoutInflater.from(myContext);
        thumbnailGen = new LoadThumbsTask();
        // A non-null previousData must be the Image array returned by getData; in that case
        // imageUrls is not read.
        if (previousData == null) {
            images = new Image[imageUrls.length];
            int count = imageUrls.length;
            for (int i = 0; i < count; i++) {
                images[i] = new Image();
                images[i].url = imageUrls[i];
            }
            thumbnailGen.execute(images);
        } else {
            images = (Image[]) previousData;
            thumbnailGen.execute(images);
        }
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public Object getItem(int position) {
        return images[position].url;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // stops the thumbnail generator and returns the current data
    public Object getData() {
        // Cancels the task only while it is unfinished, then returns the array with every
        // thumbnail loaded so far.
        if (thumbnailGen != null) {
            AsyncTask.Status status = thumbnailGen.getStatus();
            if (status != AsyncTask.Status.FINISHED)
                thumbnailGen.cancel(true);
        }
        return images;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        Image cache;
        ImageView holder;
        cache = images[position];
        if (convertView == null) {
            View view = mInflater.inflate(R.layout.love_view_hot_photo, viewGroup, false);
            holder = (ImageView) view;
            holder.setBackgroundResource(R.drawable.hot_photo);
        } else {
            holder = (ImageView) convertView;
        }

        // A missing thumbnail shows the placeholder centred; a loaded one is stretched with FIT_XY
        // to fill the view.
        if (cache.thumb == null) {
            holder.setImageResource(R.drawable.hot_photo);
            holder.setScaleType(ImageView.ScaleType.CENTER);
        } else {
            holder.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.setImageBitmap(cache.thumb);
        }

        return holder;
    }

    private void cacheUpdated() {
        notifyDataSetChanged();
    }

    private Bitmap loadThumb(String imageUrl) {
        URL url;
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 decodes at a quarter of the width and height, so an 800×600 image
        // becomes 200×150.
        options.inSampleSize = 4; // to save memory

        try {
            url = new URL(imageUrl);
            URLConnection conn = url.openConnection();
            conn.connect();
            BufferedInputStream buf_stream = new BufferedInputStream(conn.getInputStream());
            bitmap = BitmapFactory.decodeStream(buf_stream, null, options);
            buf_stream.close();
        } catch (MalformedURLException e) {
            Log.e("Threads03", "malformed url: " + imageUrl);
        } catch (IOException e) {
            Log.e("Threads03", "An error has occurred downloading the image: " + imageUrl);
        }

        return bitmap;
    }
}
