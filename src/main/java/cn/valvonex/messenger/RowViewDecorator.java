/*
 * Declares the callback a list adapter calls to replace a bound row view, given that row's
 * VideoRecord.
 */
package cn.valvonex.messenger;

import android.view.View;
import android.view.ViewGroup;

import cn.valvonex.common.entity.VideoRecord;

interface RowViewDecorator {
    View decorateRowView(View originalView, int position,
                         View convertView, ViewGroup parent, VideoRecord video);
}
