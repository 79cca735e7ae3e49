/*
 * Keeps Bitmaps by String key in an LRU cache whose budget is half the app's memory class in
 * megabytes. Example: a memory class of 64 gives 1024*1024*64/2 = 33,554,432 bytes.
 */
package co.fensanor.mg.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

public class BitmapCache {

	android.support.v4.util.LruCache cache;
	
	public BitmapCache(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = am.getMemoryClass();

		final int cacheSize = 1024 * 1024 * memoryClass / 2;

		cache = new BitmapLruCache(this, cacheSize);
	}
	
	public Bitmap getBitmap(String key) {
		return (Bitmap) cache.get(key);
	}
	
	public void clear() {
		cache.evictAll();
	}
	
	public void putBitmap(String key, Bitmap bmp) {
		cache.put(key, bmp);
	}
	
}
