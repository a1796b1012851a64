/*
 * List adapter that binds rows like SimpleCursorAdapter and then shows or hides a favorite marker
 * in each row from the cursor's "ZFAVOR" column. The marker's view id comes from the constructor;
 * rows without that view are left unchanged. When an ItemViewDecorator is given, it gets the
 * finished row and its return value becomes the row.
 */
package cn.valvonex.messenger;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import fragments.ItemViewDecorator;

import android.support.v4.widget.SimpleCursorAdapter;

/**
 * This adapter is used to attach favor symbols to movie items.
 *
 */

public class FavorCursorAdapter extends SimpleCursorAdapter {
    /**
     * Looked up inside each row view; rows without a view with this id keep no marker.
     */
    private int favorViewId;
    private ItemViewDecorator extraDecorator;

    public FavorCursorAdapter(Context context, int layout, int favorId, Cursor cursor, String[] from, int[] to, int flags, ItemViewDecorator extraDecorator) {
        super(context, layout, cursor, from, to, flags);
        favorViewId = favorId;
        this.extraDecorator = extraDecorator;
    }
    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        if (null != view) {
            // attach like
            View favorView = view.findViewById(favorViewId);
            if (null != favorView) {
                Cursor cursor = getCursor();
                // super.getView has moved the cursor to this position, so the column is read for
                // this row; only a value of 1 shows the marker, anything else hides it.
                int favored = cursor.getInt(cursor.getColumnIndex("ZFAVOR"));
                favorView.setVisibility(1 == favored ? View.VISIBLE : View.GONE);
            }
        }

        // With no decorator the bound row itself is returned.
        return null != extraDecorator ?
                extraDecorator.getDecoratedView(view, position, convertView, parent) : view;
    }
}
