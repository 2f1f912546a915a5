/*
 * Converts a Pixmap of packed 3-byte RGB pixels into an Android ARGB bitmap through the native
 * BitmapUtils routine, saves it as a JPEG in the app cache and offers it through a share chooser.
 * Each call overwrites the same cache file, and failures are only logged.
 */
package jp.valdavel.absolutesocks.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import jp.valdavel.absolutesocks.Localisation;
import jp.valdavel.absolutesocks.platform.PictureSharer;

/**
 * Implementation of a picture sharer.
 */
public class AndroidPictureSharer implements PictureSharer
{
	private static final String TAG = AndroidPictureSharer.class.getSimpleName();
	private final Context mContext;

	/**
	 * Constructor.
	 */
	public AndroidPictureSharer(Context context)
	{
		mContext = context;
	}
	
	/* (non-Javadoc)
	 * @see jp.valdavel.absolutesocks.platform.PictureSharer#share(com.badlogic.gdx.graphics.Pixmap)
	 */
	@Override
	@SuppressWarnings("all")
	public void share(Pixmap image)
	{
		final ByteBuffer inputBuffer = image.getPixels();
		final int imageWidth = image.getWidth();
		final int imageHeight = image.getHeight();
		final int pixelCount = imageWidth * imageHeight;

		// A direct buffer, so native code can address its memory; a 640x480 image needs 640*480*4
		// = 1,228,800 bytes, with strides of 1920 input and 2560 output bytes per row.
		final ByteBuffer outputBuffer = ByteBuffer.allocateDirect(pixelCount * 4);
		final Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		final int inputStride = imageWidth * 3;
		final int outputStride = imageWidth * 4;

		try
		{
			BitmapUtils.convertToAndroidARGB(
				imageWidth, imageHeight, inputBuffer, inputStride, outputBuffer, outputStride);
			bitmap.copyPixelsFromBuffer(outputBuffer);
			final File shareFile = new File(mContext.getCacheDir(), "AbsoluteSocks.jpg");
			if (shareFile.exists())
			{
				if (shareFile.isFile() == false)
				{
					// A directory in the file's place aborts sharing through the catch below.
					throw new IOException("Not a file?");
				}
				shareFile.delete();
			}
			final FileOutputStream output = new FileOutputStream(shareFile);
			final boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 75, output);
			// Closed before sharing, so the whole JPEG is written
			output.close();
			if (compressed)
			{
				final Intent share = new Intent();
				share.setAction(Intent.ACTION_SEND);
				
				// The URI carries only the file name under a fixed authority, not the cache
				// directory path.
				final Uri photoUri = Uri.parse(String.format("content://%s/%s",
					"jp.valdavel.absolutesocks.android.provider",
					shareFile.getName()));
				share.putExtra(Intent.EXTRA_STREAM, photoUri);

				share.setType("image/jpeg");
				final String localisedHeader = Localisation.getInstance().getString(
					mContext.getResources().getConfiguration().locale, "share_header");
				final Intent chooser = Intent.createChooser(share, localisedHeader);
				// Required when starting an activity from a context that is not an Activity.
				chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(chooser);
			}
		}
		catch (final IOException exception)
		{
			Gdx.app.error(TAG, "Unable to share picture", exception);
		}
		finally
		{
			// Runs on every path, freeing the bitmap's pixel memory whether the JPEG was written
			// or sharing failed.
			bitmap.recycle();
		}
	}
}
