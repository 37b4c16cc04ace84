/*
 * Binds each Song to a reused or newly inflated row, filling in the title and artist and taking
 * the image from a per-adapter MemoryCache, or fetching it on a new thread when it is missing. The
 * URL is stored as the ImageView's tag, so a download that finishes after the row was recycled for
 * another song is dropped rather than shown.
 */
package com.melnetor.mfd3cdf582;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * One row per song of the history: title, artist and, when the song has one, its image, loaded
 * off the main thread once and then kept.
 */
public class SongHistoryListAdapter extends ArrayAdapter<Song> {

	private final MemoryCache cache = new MemoryCache();

	public SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
		super(context, 0, songs);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.song_history_row, parent, false);
		}
		Song song = getItem(position);
		((TextView) convertView.findViewById(R.id.songTitle)).setText(song.title);
		((TextView) convertView.findViewById(R.id.songArtist)).setText(song.artist);
		ImageView image = convertView.findViewById(R.id.songImage);
		// Cleared first, so a recycled row does not show the previous song's picture while it
		// waits.
		image.setImageDrawable(null);
		image.setTag(song.imageUrl);
		Bitmap cached = cache.get(song.imageUrl);
		if (cached != null) {
			image.setImageBitmap(cached);
		} else if (song.imageUrl != null && !song.imageUrl.isEmpty()) {
			loadImage(image, song.imageUrl);
		}
		return convertView;
	}

	private void loadImage(final ImageView image, final String imageUrl) {
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream input = new URL(imageUrl).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(input);
					input.close();
					cache.put(imageUrl, bitmap);
					// Views may only be touched on the main thread, so the bitmap is set through
					// the view's own queue.
					image.post(new Runnable() {
						@Override
						public void run() {
							// A recycled row may show another song by now.
							if (imageUrl.equals(image.getTag())) {
								image.setImageBitmap(bitmap);
							}
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
