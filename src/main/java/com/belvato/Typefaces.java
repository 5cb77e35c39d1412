package com.belvato;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Loads each font from the assets folder once and hands out the cached Typeface afterwards.
 */
public class Typefaces {
	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

	public static Typeface get(AssetManager assetManager, String path) {
		// containsKey and put are one step under this lock, so each path is loaded once even when
		// threads race. A failed load stores nothing.
		synchronized (cache) {
			// Hashtable rejects null keys, so a null path throws here.
			if (!cache.containsKey(path)) {
				cache.put(path, Typeface.createFromAsset(assetManager, path));
			}
			return cache.get(path);
		}
	}
}
