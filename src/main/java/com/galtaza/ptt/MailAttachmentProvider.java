package com.galtaza.ptt;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the report files that SendMailActivity writes to the cache directory, read-only, as
 * content://com.galtaza.ptt.mailattachment.provider/<file name>. The provider is not exported:
 * the mail app reads the file through the read grant that ACTION_SEND gives its EXTRA_STREAM.
 */
public class MailAttachmentProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		String name = uri.getLastPathSegment();
		if (name.endsWith(".xls")) {
			return "application/vnd.ms-excel";
		} else if (name.endsWith(".csv")) {
			return "text/csv";
		} else if (name.endsWith(".xml")) {
			return "text/xml";
		}
		return "text/html";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
