/*
 * Holds an image's name, size, dimensions, raw bytes and local path, with no parsing.
 */
package shopowner.taobao.com.entity;

import android.graphics.Bitmap;

import java.io.Serializable;

public class Photo extends BaseEntity implements Serializable {

	public String Name;
	public long Size;
	/**
	 * Marked transient, so Java serialization skips it and deserialized copies have Thumb null.
	 */
	public transient Bitmap Thumb;
	public int Width;
	public int Height;
	public byte[] BitmapData;
	public String LocalPath = null;
}
