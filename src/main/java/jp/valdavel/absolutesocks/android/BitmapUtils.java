package jp.valdavel.absolutesocks.android;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Bitmap conversion utilities.
 */
public final class BitmapUtils
{
	/**
	 * Hide the constructor.
	 */
	private BitmapUtils()
	{
	}
	
	/**
	 * Convert RGB data to Android's native ARGB format.
	 * @param width The bitmap width.
	 * @param height The bitmap height.
	 * @param sourceBuffer Source RGB image data.
	 * @param sourceStride Source stride.
	 * @param targetBuffer Target ARGB image data.
	 * @param targetStride Target stride.
	 * @throws IOException On error.
	 */
	public static native void convertToAndroidARGB(
		final int width, final int height,
		final ByteBuffer sourceBuffer, final int sourceStride,
		final ByteBuffer targetBuffer, final int targetStride) throws IOException;
}
