package cn.valvonex.messenger.Utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

/**
 * Wraps the cursor from super.loadInBackground() in a SortedCursor. No sort order is passed to super, so
 * sortColumns alone decides the row order.
 */
public class SortedCursorLoader extends CursorLoader {
	private String[] sortColumns;
	
	public SortedCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String[] sortColumns) {
		super(context, uri, projection, selection, selectionArgs, null);
		this.sortColumns = sortColumns;
	}
	
	@Override
	public Cursor loadInBackground() {
		Cursor cursor = super.loadInBackground();
		return new SortedCursor(cursor, sortColumns);
	}
}
