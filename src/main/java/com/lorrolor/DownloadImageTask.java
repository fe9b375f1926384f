package com.lorrolor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image URL in the background and decodes it. On the UI thread it puts the bitmap
 * on the ImageView (when there is one and the download worked), hides the R.id.progressBar that
 * sits beside the ImageView in its parent, then hands view and bitmap (null on failure) to the
 * delegate, when there is one.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	public interface DownloadImageDelegate {
		public void imageDownloadFinished(ImageView imageView, Bitmap bitmap);
	}

	private static final int TIMEOUT_MS = 15000;
	private static final int MAX_REDIRECTS = 5;

	private ImageView imageView;
	private DownloadImageDelegate delegate;

	public DownloadImageTask(ImageView imageView) {
		this(imageView, null);
	}

	public DownloadImageTask(ImageView imageView, DownloadImageDelegate delegate) {
		this.imageView = imageView;
		this.delegate = delegate;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		if (urls == null || urls.length == 0 || urls[0] == null || urls[0].trim().equals("")) {
			return null;
		}
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			URL url = new URL(urls[0].trim());
			// HttpURLConnection does not follow a redirect that changes the scheme (http to
			// https), so redirects are followed here.
			for (int i = 0; i <= MAX_REDIRECTS; i++) {
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				connection.setInstanceFollowRedirects(false);
				int code = connection.getResponseCode();
				if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
					url = new URL(url, connection.getHeaderField("Location"));
					connection.disconnect();
					continue;
				}
				if (code != HttpURLConnection.HTTP_OK) {
					Log.w(getClass().getSimpleName(), "Image not loaded (" + code + "): " + url);
					return null;
				}
				in = connection.getInputStream();
				return BitmapFactory.decodeStream(in);
			}
		} catch (Exception e) {
			Log.w(getClass().getSimpleName(), "Image not loaded: " + urls[0] + " (" + e + ")");
		} catch (OutOfMemoryError e) {
			Log.w(getClass().getSimpleName(), "Image too large: " + urls[0]);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (imageView != null) {
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
			ViewParent parent = imageView.getParent();
			if (parent instanceof View) {
				View spinner = ((View) parent).findViewById(R.id.progressBar);
				if (spinner != null) {
					spinner.setVisibility(View.GONE);
				}
			}
		}
		if (delegate != null) {
			delegate.imageDownloadFinished(imageView, bitmap);
		}
	}
}
