/*
 * Serves files from the application's cache directory through content URIs. openFile maps a URI's
 * last path segment to a file in the cache and opens it read-only. getType answers image/jpeg for
 * every URI, and query, insert, delete and update change nothing, answering null or zero.
 */
package jp.valdavel.absolutesocks.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the picture that AndroidPictureSharer writes to the cache directory to other applications,
 * read-only.
 */
public class PictureProvider extends ContentProvider
{
	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException
	{
		// Only the last path segment is used, so any earlier segments of the URI are ignored; if
		// the file is not in the cache, opening it throws FileNotFoundException.
		final File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
		// The requested mode is ignored, so callers always get a read-only descriptor.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(final Uri uri)
	{
		return "image/jpeg";
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
						final String sortOrder)
	{
		return null;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs)
	{
		return 0;
	}
}
