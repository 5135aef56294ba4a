/*
 * Forces an ImageDecoder to allocate decoded bitmaps in ordinary software memory.
 */
package app.imagedecode;

import android.graphics.ImageDecoder;

public abstract class ImageDecoders {
	
	public static void setSoftwareAllocator(ImageDecoder decoder) {
		decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
	}
}
