package com.melnetor.mfd3cdf582;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps by URL, shared with the poller thread. Only the most recently used images are kept.
 */
public class MemoryCache {

	private static final int MAX_ENTRIES = 20;

	private final Map<String, Bitmap> cache = Collections.synchronizedMap(
			new LinkedHashMap<String, Bitmap>(MAX_ENTRIES, 0.75f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
					return size() > MAX_ENTRIES;
				}
			});

	public Bitmap get(String id) {
		return cache.get(id);
	}

	public void put(String id, Bitmap bitmap) {
		cache.put(id, bitmap);
	}
}
