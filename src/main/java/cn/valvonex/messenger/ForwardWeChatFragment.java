/*
 * Shows the video records held in ShowFromWXActivity.sharedState.movieParts as a list inside the
 * MovieDetailFragment page. A long-press context menu hands the chosen record to the host
 * ShowFromWXActivity. The list is built when the view is created and refilled from the same shared
 * state whenever loadPage runs, so that state must be set before either call for rows to appear.
 */
package cn.valvonex.messenger;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.valvonex.common.entity.VideoRecord;
import cn.valvonex.messenger.Utility.PlayerLauncher;
import android.support.v4.app.FragmentActivity;

public class ForwardWeChatFragment extends MovieDetailFragment {

    /**
     * Returns a fresh mutable copy of the shared parts array, or an empty list when the shared
     * state or its array is null. The copy matters because the adapter later calls clear and
     * addAll, and a fixed-size Arrays.asList view would reject those with
     * UnsupportedOperationException.
     */
    private List getVideoList() {
        AppState session = ShowFromWXActivity.sharedState;
        VideoRecord[] movieList = session != null ? session.movieParts : null;

        if (movieList != null)
            return new ArrayList<>(Arrays.asList(movieList));
        return new ArrayList<>();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is kept in the inherited listAdapter field so loadPage can refill it, and
        // passing this as the decorator lets the fragment style every row.
        setListAdapter(listAdapter = new VideoListAdapter(getActivity(), R.layout.list_row_video,
                R.id.textViewVideoTitle, getVideoList(), this));
        registerForContextMenu(getListView());
    }

    @Override
    void bindExtraViews(View view) {
        ShowFromWXActivity.sharedState.updateDetailTitleColor(view);
    }

    @Override
    public void loadPage() {
        // Refills after the parent's loading so the list mirrors the current shared state;
        // clearing first keeps the old rows from being repeated.
        super.loadPage();
        VideoListAdapter adapter = (VideoListAdapter) listAdapter;
        adapter.clear();
        adapter.addAll(getVideoList());
    }

    @Override
    public void onPageSelected(int pageIndex) {
        // Re-applies the title color from the shared state whenever this page becomes the selected
        // one.
        bindExtraViews(getView());
    }

    public ForwardWeChatFragment() {
        this.storyShown = true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu aMenu, View aV, ContextMenu.ContextMenuInfo aMenuInfo) {
        super.onCreateContextMenu(aMenu, aV, aMenuInfo);
        // All items share the group R.id.fragment_message, and their item ids 1 to 6 are the cases
        // handled in onContextItemSelected.
        aMenu.add(R.id.fragment_message, 1, 0, R.string.open_source_page);
        aMenu.add(R.id.fragment_message, 2, 1, R.string.share_it);
        aMenu.add(R.id.fragment_message, 3, 2, R.string.cache___);
        aMenu.add(R.id.fragment_message, 4, 3, R.string.play_live_video);
        aMenu.add(R.id.fragment_message, 5, 4, R.string.copy_video_title);
        aMenu.add(R.id.fragment_message, 6, 5, R.string.like_it);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Android offers a chosen context item to every fragment in turn, so items from other
        // groups are declined with false and left for another handler.
        if (item.getGroupId() != R.id.fragment_message)
            return false;

        AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        VideoRecord record = (VideoRecord) getListView().
                getItemAtPosition(aInfo.position);
        switch (item.getItemId()) {
            case 1:
                if (record != null) {
                    ((ShowFromWXActivity) getActivity()).dispatchMessageToFragments(record.videoId, true);
                    new OpenSourceTask().execute(record);
                }
                break;
            case 2: {
                FragmentActivity aActivity = getActivity();
                if (aActivity instanceof  ShowFromWXActivity) {
                    ((ShowFromWXActivity) aActivity).chooseVideos(new String[]{record.title},
                            new boolean[]{true}, new VideoRecord[]{record}, true);
                }
                break;
            }
            case 3:
                ((ShowFromWXActivity) getActivity()).showCacheDialog(record);
                break;
            case 4:
                PlayerLauncher.playVideoItem(getActivity(), record,
                        ((ShowFromWXActivity) getActivity()).getHandler(), false, true);
                break;
            case 5:
                app.util.AppUtils.copyToClipboard(getActivity(), record.title, null);
                break;
            case 6: {
                // Reuses the row's own like button view, so the action behaves as if that button
                // had been tapped; a row without the button does nothing.
                View likeButton = aInfo.targetView.findViewById(R.id.imageButtonLike);
                if (likeButton != null)
                    ((ShowFromWXActivity) getActivity()).onClickLike(likeButton);
                break;
            }
        }
        return true;
    }

    @Override
    public String getBringBackText() {
        return "转发本消息到微信";
    }

    @Override
    void onSubtitleClick(View v) {
        // Toggles the favorite first, then recolors the title so it shows the new state.
        ShowFromWXActivity.sharedState.toggleDetailFavorite(getActivity());
        ShowFromWXActivity.sharedState.updateDetailTitleColor(getView());
    }

    /**
     * ArrayAdapter that builds each row through the default text binding, then passes it to the
     * RowViewDecorator for extra styling.
     */
    static class VideoListAdapter extends ArrayAdapter {
        private RowViewDecorator decorator;
        public VideoListAdapter(Context context, int resource, int textViewResourceId,
                List objects, RowViewDecorator aDeco) {
            super(context, resource, textViewResourceId, objects);
            decorator = aDeco;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = super.getView(position, convertView, parent);
            return decorator.decorateRowView(rowView, position, convertView, parent, null);
        }
    }
}
