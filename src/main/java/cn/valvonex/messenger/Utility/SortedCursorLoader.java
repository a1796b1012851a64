package cn.valvonex.messenger.Utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Wraps the cursor from super.F() in a SortedCursor. No sort order is passed to super, so
 * sortColumns alone decides the row order.
 */
public class SortedCursorLoader extends m.b_2 {
	private String[] sortColumns;
	
	public SortedCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String[] sortColumns) {
		super(context, uri, projection, selection, selectionArgs, null);
		this.sortColumns = sortColumns;
	}
	
	@Override
	public Cursor F() {
		Cursor cursor = super.F();
		SortedCursor sortedCursor = new SortedCursor(cursor, sortColumns);
		return sortedCursor;
	}
}
