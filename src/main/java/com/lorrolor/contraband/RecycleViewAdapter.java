/*
 * Binds a JSON array of items to a RecyclerView as square artwork thumbnails, imageSize pixels per
 * side, and forwards taps to an optional ItemClickListener along with the adapter position. Each
 * bind first checks the shared FeedAccount image cache by artwork URL and otherwise starts a
 * DownloadImageTask. The ImageView tag then lets a finished download be discarded when its holder
 * has since been rebound to another item.
 */
package com.lorrolor.contraband;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorrolor.DownloadImageTask;
import com.lorrolor.music.FeedAccount;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecycleViewAdapter extends RecyclerView.Adapter<RecycleViewAdapter.ViewHolder> {
    private JSONArray itemArray;
    private LayoutInflater inflater = null;
    private ItemClickListener mClickListener;
    private int imageSize;
    private Fragment fragment;
    private Activity activity;

    // data is passed into the constructor
    public RecycleViewAdapter(Activity activity, Fragment fragment, JSONArray dataArray, int imageSize) {
        // setActivity runs first because the inflater lookup below goes through this.activity.
        setActivity(activity);
        setFragment(fragment);
        this.itemArray = dataArray;
        this.imageSize = imageSize;

        if (inflater == null) {
            inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    public Fragment getFragment() {
        return fragment;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    // total number of items
    @Override
    public int getItemCount() {
        if (itemArray != null) {
            return itemArray.length();
        } else {
            return 0;
        }
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbImageView;

        ViewHolder(View itemView) {
            super(itemView);

            thumbImageView = (ImageView) itemView.findViewById(R.id.thumbImageView);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks are dropped while no listener is set; getAdapterPosition can be NO_POSITION
            // (-1) if the item was removed before the click is handled.
            if (mClickListener != null) mClickListener.onItemClick(view, this.getAdapterPosition());
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.featured_tapes_item, parent, false);

        // The cell root is forced square, and the image gets the same size at bind time, e.g.
        // imageSize 240 gives 240 by 240.
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.height = imageSize;
        params.width = imageSize;

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // binds the artwork image to each item
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            Log.i(this.getClass().getSimpleName(), "onBindViewHolder");

            ViewGroup.LayoutParams params = holder.thumbImageView.getLayoutParams();
            params.height = imageSize;
            params.width = imageSize;

            JSONObject obj = (JSONObject) itemArray.get(position);
            final String strImage = obj.getString("artwork_url");
            Bitmap bmp = FeedAccount.getInstance().getImage(strImage);
            // The tag records which URL this holder now shows; a download for an older URL that
            // finishes after the holder is rebound fails the tag check and is only cached, not
            // displayed.
            holder.thumbImageView.setTag(strImage);

            if (bmp != null) {
                holder.thumbImageView.setImageBitmap(bmp);
            } else {
                // Clearing the old bitmap keeps a recycled holder from showing the previous item's
                // artwork while the new one loads.
                holder.thumbImageView.setImageDrawable(null);
                if (strImage != null && !strImage.equalsIgnoreCase("")) {
                    Log.i(this.getClass().getSimpleName(), "Load Image = " + strImage);

                    new DownloadImageTask(holder.thumbImageView, new DownloadImageTask.DownloadImageDelegate() {
                        @Override
                        public void imageDownloadFinished(ImageView destination, Bitmap bm) {
                            if (strImage.equals(destination.getTag())) {
                                destination.setImageBitmap(bm);
                            }
                            FeedAccount.getInstance().cacheImage(strImage, bm);
                        }
                    }).execute(strImage);
                }
            }
        } catch (Exception ex) {
            // Clearing the tag on any failure means no pending download matches this holder, so
            // none can overwrite it.
            holder.thumbImageView.setTag(null);
            holder.thumbImageView.setImageDrawable(null);
            ex.printStackTrace();
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // implemented by the listener to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
