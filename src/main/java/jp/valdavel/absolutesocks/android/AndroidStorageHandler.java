package jp.valdavel.absolutesocks.android;

import android.content.Context;

import java.io.File;

import jp.valdavel.absolutesocks.platform.StorageHandler;

/**
 * Storage cache management.
 */
public class AndroidStorageHandler implements StorageHandler
{
	private final Context mContext;
	
	/**
	 * Constructor.
	 * @param context An Android context.
	 */
	public AndroidStorageHandler(Context context)
	{
		mContext = context;
	}
	
	/**
	 * Recursively delete a file or directory and all of its contents.
	 * @param directory The directory to delete.
	 * @return True on success. 
	 */
	private static boolean deleteDirectory(File directory)
	{
		boolean result = false;
		if ((directory != null) && (directory.isDirectory()))
		{
			for (final String child: directory.list())
			{
				result = deleteDirectory(new File(directory, child));
				if (result == false)
				{
					return result;
				}
			}
		}
		return directory.delete();
	}
	
	/**
	 * Deletes everything found in the application data directory, except for the
	 * library directory.
	 * @see jp.valdavel.absolutesocks.platform.StorageHandler#deleteCachedData()
	 */
	@Override
	public void deleteCachedData()
	{
		final File cacheDirectory = mContext.getCacheDir();
		final File applicationDirectory = new File(cacheDirectory.getParent());
		if (applicationDirectory.exists())
		{
			for (final String fileName: applicationDirectory.list())
			{
				if ("lib".equals(fileName) == false)
				{
					deleteDirectory(new File(applicationDirectory, fileName));
				}
			}
		}
	}
}
