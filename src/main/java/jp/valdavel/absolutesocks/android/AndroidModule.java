package jp.valdavel.absolutesocks.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.audio.AudioRecorder;

import java.util.Arrays;

import javax.inject.Singleton;

import jp.valdavel.absolutesocks.platform.AbstractLicensingManager;
import jp.valdavel.absolutesocks.platform.AbstractPackManager;
import jp.valdavel.absolutesocks.platform.PictureSharer;
import jp.valdavel.absolutesocks.platform.ScreenshotTaker;
import jp.valdavel.absolutesocks.platform.StorageHandler;
import jp.valdavel.absolutesocks.renderer.AbstractMovieRenderer;
import jp.valdavel.absolutesocks.renderer.GLES11MovieRenderer;
import jp.valdavel.absolutesocks.renderer.GLES20MovieRenderer;

/**
 * Module definition for Android bindings.
 */
public class AndroidModule
{
	private static final String TAG = AndroidModule.class.getSimpleName();
	private final Context mContext;
	private final VendingServiceConnection mVendingService;
	private AudioRecorder mRecorder;

	/**
	 * Create a module.
	 * @param context An Android context.
	 * @param vending Connection to Google Play vending service.
	 */
	public AndroidModule(Context context, VendingServiceConnection vending)
	{
		mContext = context;
		mVendingService = vending;
	}

	/**
	 * Provide a picture sharer.
	 * @return Concrete picture sharer.
	 */
	@Singleton
	public PictureSharer providePictureSharer()
	{
		return new AndroidPictureSharer(mContext);
	}
	
	/**
	 * Provide a screenshot taker.
	 * @return Concrete screenshot taker.
	 */
	@Singleton
	public ScreenshotTaker provideScreenshotTaker()
	{
		return new ScreenshotTaker()
		{
			@Override
			public void takeScreenshot(String path, String baseName) {
				return;
			}
		};
	}

	/**
	 * Provide a audio recorder.
	 * @return Concrete audio recorder implementation.
	 */
	public AudioRecorder provideRecorder()
	{
		final PackageManager pm = mContext.getPackageManager();

		if (mRecorder != null)
		{
			//free the last used recorder
			mRecorder.dispose();
			mRecorder = null;
		}

		if (pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE) &&
			PackageManager.PERMISSION_GRANTED ==
			pm.checkPermission(android.Manifest.permission.RECORD_AUDIO,
							   mContext.getPackageName()))
		{
			/* Use a lower sample rate when running on goldfish hardware (the emulator). */
			final boolean isEmulator = "goldfish".equals(Build.HARDWARE);
			mRecorder = Gdx.audio.newAudioRecorder((isEmulator ? 8000 : 44100), true);
		}
		else
		{
			Gdx.app.log(TAG, "No microphone present or record audio permission granted, returning shim object");

			mRecorder = new AudioRecorder()
			{
				@Override
				public void read(short[] samples, int offset, int numSamples)
				{
					Arrays.fill(samples, offset, offset + numSamples, (short) 0);
				}

				@Override
				public void dispose()
				{
				}
			};
		}

		return mRecorder;
	}
	
	/**
	 * Provide movie renderer.
	 * @return Concrete renderer or null.
	 */
	@Singleton
	AbstractMovieRenderer provideRenderer()
	{
		AbstractMovieRenderer renderer = null;
		final Graphics graphics = Gdx.graphics;
		if (graphics.isGL20Available())
		{
			renderer = new GLES20MovieRenderer();
		}
		else if (graphics.isGL11Available())
		{
			renderer = new GLES11MovieRenderer();
		}
		else
		{
			Gdx.app.error(TAG, "No OpenGL ES Renderer available!");
		}
		return renderer;
	}

	/**
	 * Provide Android pack manager.
	 * @return Concrete pack manager.
	 */
	@Singleton
	AbstractPackManager provideAbstractPackManager()
	{
		return new AndroidPackManager(mContext, mVendingService);
	}

	/**
	 * Provide Android licensing manager.
	 * @return Concrete licensing manager.
	 */
	@Singleton
	AbstractLicensingManager provideAbstracLicensingManager()
	{
		return new AndroidLicensingManager(mContext);
	}

	/**
	 * Provide Android storage handler.
	 * @return Concrete storage handler.
	 */
	@Singleton
	StorageHandler provideStorageHandler()
	{
		return new AndroidStorageHandler(mContext);
	}
}
