package fragments;

import android.view.View;
import android.view.ViewGroup;

/**
 * Lets a list restyle a row after the adapter has bound it.
 */
public interface ItemViewDecorator {
    /**
     * itemView is the bound row; position, contentView (the recycled view) and parent are those
     * given to the adapter's getView. The result takes the place of the row.
     */
    View getDecoratedView(View itemView, int position, View contentView, ViewGroup parent);
}
