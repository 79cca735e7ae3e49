/*
 * LruCache subclass that charges each entry its Bitmap's getByteCount, making the capacity a byte
 * budget; raw keys and values are cast to String and Bitmap.
 */
package co.fensanor.mg.ui;

import android.graphics.Bitmap;

class BitmapLruCache extends android.support.v4.util.LruCache {

	final BitmapCache owner;

	BitmapLruCache(BitmapCache owner, int capacity) {
		super(capacity);

		this.owner = owner;
	}

	protected int byteCountOf(String key, Bitmap value) {
		return value.getByteCount();
	}

	// Entry size for the cache, measured in bytes
	@Override
	protected int sizeOf(Object key, Object value) {
		return byteCountOf((String) key, (Bitmap) value);
	}

}
