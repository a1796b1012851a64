/*
 * Shows the messages stored by MessageHistoryProvider in a list fragment, with a filter that
 * limits the list to marked messages. HistoryFragment loads a cursor through loader 0, binds the
 * title and arrival date with FavorCursorAdapter, and decorates each row with a source icon and an
 * imported background. Context and options menus mark or delete rows, or delete all unmarked rows,
 * through the content resolver. The activity adds the fragment once and forwards its menu buttons
 * to it. When the activity is started with the get_msg_title request, both it and the fragment
 * pass the start_request_intent bundle on to the next activity and finish.
 */
package cn.valvonex.messenger;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvonex.messenger.Utility.AppUiHelper;

import fragments.FilterableListFragment;
import fragments.ItemViewDecorator;

import java.util.Date;

/**
 * 显示历史消息列表
 */
public class MessageHistoryActivity extends ProjectionBaseActivity {

	public static class HistoryFragment extends FilterableListFragment implements ItemViewDecorator {

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {

			super.onActivityCreated(savedInstanceState);
			// Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
			// fragment.
			setHasOptionsMenu(true);

			// ZDELIVERER, ZIMPORTED, ZFAVOR and _id are also read straight from the cursor in
			// getDecoratedView and onContextItemSelected.
			FavorCursorAdapter adapter = new FavorCursorAdapter(getActivity(), R.layout.list_row_message, favoriteViewId,
					null, new String[] { "ZTITLE", "ZDATEARRIVED", "ZDELIVERER", "ZFAVOR", "ZIMPORTED", "_id" }, new int[] { R.id.rowFirstLine,
							R.id.rowSecondLine }, 0, this);
			setListAdapter(adapter);
			// Kept in a field so that showResults and onLoaderReset can swap cursors, and so that
			// getDecoratedView and onContextItemSelected can read the current cursor.
			this.cursorAdapter = adapter;

			AbsListView listView = getListView();
			// 设置全角色快速滚动条。
			listView.setFastScrollEnabled(true);
			registerForContextMenu(listView);

      TextView subtitle = (TextView)getView().findViewById(R.id.textViewSubtitle);
      subtitle.setText("短讯目录");
      // Tapping the subtitle toggles the marked-only filter, the same as options item 1.
      subtitle.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          HistoryFragment.this.toggleFavoriteFilter(v);
        }
      });

      TextView textView = (TextView)getView().findViewById(R.id.textViewAppTitle);
      // The handler scrolls the list back to the first row whenever it receives any message from
      // the tap handling that AppUiHelper installs on the title.
      AppUiHelper.setTapHandlers(getActivity(), textView, null, new Handler(new Handler.Callback() {

        public boolean handleMessage(Message message) {
          if (HistoryFragment.this.getListView() != null) {
            HistoryFragment.this.getListView().smoothScrollToPosition(0);
          }
          return true;
        }
      }));

      setEmptyText(R.string.no_message_history);
      // Starts loader 0 with this fragment as its callbacks; onCreateLoader builds the query.
      getLoaderManager().initLoader(0, null, this);
		}

		@Override
		public void showResults(Loader<Cursor> loader, Cursor cursor) {

			// The new cursor replaces the old one in the adapter. swapCursor does not close the
			// old cursor; the loader remains responsible for it.
			this.cursorAdapter.swapCursor(cursor);
			super.showResults(loader, cursor);

			getListView().requestFocus();
		}

		/**
		 * The view argument is not read; callers pass either null or the clicked view.
		 */
		public void toggleFavoriteFilter(View view) {

			String hint;
      TextView subtitle = (TextView)getView().findViewById(R.id.textViewSubtitle);

			// Filtering makes onCreateLoader query CONTENT_URI + "/_favor_". Loader 0 is reloaded so the
			// list follows the new mode.
			if (filtering) {
				filtering = false;
				filterText = null;
        subtitle.setTextColor(getResources().getColor(R.color.page_title_normal));
				hint = "显示所有短讯";
			} else {
				filtering = true;
				filterText = "_favor_";
        subtitle.setTextColor(getResources().getColor(R.color.page_title_highlight));
				hint = "显示被标记的短讯";
			}

			getLoaderManager().restartLoader(0, null, this);
			Toast.makeText(getActivity(), hint, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {

			// Drops the cursor when the loader resets, so the adapter holds no cursor that the
			// loader is about to close.
			cursorAdapter.swapCursor(null);
		}

		/**
		 * 按消息来源设置行图标和背景，并显示到达日期。
		 */
		@Override
		public View getDecoratedView(View itemView, int position, View contentView, ViewGroup parent) {

			if (itemView != null) {

				// Columns are read from the adapter's cursor at whatever row it is currently on.
				// This method does not move the cursor, so the caller must already have positioned
				// it at this row.
				final Cursor cursor = cursorAdapter.getCursor();
				ImageView rowIcon = (ImageView) itemView.findViewById(R.id.rowIcon);

				if (rowIcon != null) {

					// -1 marks an unknown source. Values other than 1, 2 or 3 leave the icon the
					// row already had, which on a recycled row is the previous row's icon.
					int delivererIcon = -1;
					switch (cursor.getInt(cursor.getColumnIndex("ZDELIVERER"))) {

					case 1:
						delivererIcon = R.drawable.btn_wechat;
						break;

					case 2:
						delivererIcon = R.drawable.ic_subscription;
						break;

          case 3:
            delivererIcon = R.drawable.ic_updates;
            break;
					}

					if (delivererIcon >= 0) {
						rowIcon.setImageResource(delivererIcon);
					}
					// Imported rows (ZIMPORTED not 0) get an opaque dark grey background; all
					// other rows get 0, which is a fully transparent colour.
					itemView.setBackgroundColor(cursor.getInt(cursor.getColumnIndex("ZIMPORTED")) == 0 ? 0 : 0xff444444);
				}

				TextView rowSecondLine = (TextView) itemView.findViewById(R.id.rowSecondLine);
				// ZDATEARRIVED is read as milliseconds since the epoch and shown in the device
				// locale.
				Date date = new Date(cursor.getLong(cursor.getColumnIndex("ZDATEARRIVED")));
				rowSecondLine.setText(date.toLocaleString());
			}

			return itemView;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

			showResults(loader, data);
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// info.id is the row id reported by the adapter. Case 1 deletes by this id, while case
			// 0 moves the cursor and reads _id from it.
			long historyItemId = info.id;

			switch (item.getItemId()) {

			case 0: {
				Cursor cursor = cursorAdapter.getCursor();
				cursor.moveToPosition(info.position);
				// Toggles the mark: a row with ZFAVOR 1 gets 0, and any other value, including 0,
				// gets 1.
				boolean flagOn = cursor.getInt(cursor.getColumnIndex("ZFAVOR")) != 1;
				long recordId = cursor.getLong(cursor.getColumnIndex("_id"));

				ContentValues values = new ContentValues();
				values.put("ZFAVOR", flagOn ? 1 : 0);

				getActivity().getContentResolver().update(MessageHistoryProvider.CONTENT_URI, values, "_id=?", new String[] { String.valueOf(recordId) });
				break;
			}

			case 1: {
				getActivity().getContentResolver().delete(MessageHistoryProvider.CONTENT_URI, "_id=?", new String[] { String.valueOf(historyItemId) });
				break;
			}

			}

			// The superclass result is returned even for the two items handled above.
			return super.onContextItemSelected(item);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {

			super.onCreateLoader(id, args);

			Uri baseUri = MessageHistoryProvider.CONTENT_URI;
			// With filtering on, filterText is added as a path segment, giving
			// CONTENT_URI/_favor_; the provider decides which rows that path returns.
			if (filtering) {
				baseUri = Uri.withAppendedPath(baseUri, filterText);
			}
			AsyncTaskLoader<Cursor> loader = new CursorLoader(getActivity(), baseUri, null, null, null, null);
			// After each load finishes, the next reload waits at least 100 ms, so bursts of change
			// notifications trigger fewer queries.
			loader.setUpdateThrottle(100L);

			return loader;
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

			// Ids 1 and 2 match the cases handled in onOptionsItemSelected.
			menu.add(0, 1, 1, R.string.marksSwitch);
			menu.add(0, 2, 2, R.string.app_delete_all_unmarked);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

			super.onCreateContextMenu(menu, view, menuInfo);
			// Context menu ids 0 (mark) and 1 (delete) match the cases in onContextItemSelected.
			// They are separate from the options menu ids 1 and 2.
			menu.add(0, 0, 1, R.string.app_mark);
			menu.add(0, 1, 2, R.string.app_delete);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View view = inflater.inflate(R.layout.message_history, container, false);

			// The button that switches to the movie list is shown only for the get_msg_title
			// request. onCreate sets fromMovieList before onCreateView runs.
			view.findViewById(R.id.buttonSwitchToMovieList).setVisibility(fromMovieList ? View.VISIBLE : View.GONE);

			// 隐藏菜单布局
			view.findViewById(R.id.layout_menu).setVisibility(View.GONE);

			return view;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			switch (item.getItemId()) {

			case 1:
				toggleFavoriteFilter(null);
				break;

			case 2:
				onClickCleanUpItems(null);
				break;

			default:
				break;
			}

			// Returns true for every item id, whether it was handled or not.
			return true;
		}

		@Override
		public void onListItemClick(ListView listView, View listItem, int position, long messageId) {

			Intent intent = new Intent(getActivity(), ShowFromWXActivity.class);
			intent.setAction("cn.valvonex.messenger.REVIEW_MESSAGE");
			intent.setData(Uri.withAppendedPath(MessageHistoryProvider.CONTENT_URI, String.valueOf(messageId)));

			// When the fragment was opened from the movie list, the request and its bundle are
			// passed on to ShowFromWXActivity and this activity finishes, so pressing back does
			// not return here.
			if (fromMovieList) {

				intent.putExtra("start_request", "get_msg_title");
				intent.putExtra("start_request_intent", getActivity().getIntent().getBundleExtra("start_request_intent"));
				startActivity(intent);
				getActivity().finish();

			} else {
				startActivity(intent);
			}
		}

		public void onClickCleanUpItems(View view) {

			// Deletes every row whose ZFAVOR is 0, whatever the current filter is. The toast
			// appears even when no rows were deleted.
			getActivity().getContentResolver().delete(MessageHistoryProvider.CONTENT_URI, "ZFAVOR=0", null);
			Toast.makeText(getActivity(), "已清除所有无标记的短讯", Toast.LENGTH_LONG).show();
		}

    @Override
    public void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);
      // True only when the launching intent carries the get_msg_title request.
      fromMovieList = "get_msg_title".equals(getActivity().getIntent().getStringExtra("start_request"));
    }

		private SimpleCursorAdapter cursorAdapter;
		private boolean fromMovieList = false;

		public HistoryFragment() {

			// Adds the MESSAGE prefix to the inherited default key names, giving this list its own
			// keys for the saved position, top offset, filter text and filter state.
			listPosKey = "MESSAGE" + listPosKey;
			listTopKey = "MESSAGE" + listTopKey;
			filterTextKey = "MESSAGE" + filterTextKey;
			filteringKey = "MESSAGE" + filteringKey;

			emptyTextId = R.id.textViewEmptyMessage;
			progressBarId = R.id.progressBarMessageLoading;

			favoriteViewId = R.id.rowMark;
		}
	}

	/**
	 * Set in onCreate to either the new fragment or the restored one. The button handlers check it
	 * for null before use.
	 */
	private HistoryFragment historyFragment;

	public void switchToMovieList(View v) {

		Intent intent = new Intent(this, MoviesActivity.class);
		intent.putExtra("start_request", "get_msg_title");
		intent.putExtra("start_request_intent", getIntent().getBundleExtra("start_request_intent"));
		startActivity(intent);
		finish();
	}

	public void onClickCleanUpItems(View v) {

		// Closes the menu before the action runs.
		hideMenu();

		if (historyFragment != null) {
			historyFragment.onClickCleanUpItems(v);
		}
	}

	public void onClickSwitchMarksForHistoryItems(View v) {

		hideMenu();

		if (historyFragment != null) {
			historyFragment.toggleFavoriteFilter(v);
		}
	}

	@Override
	public void onBackPressed() {

		// Back first closes an open menu; only when no menu was open does it perform the normal
		// back action.
		if (!closeMenuIfOpen()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		FragmentManager fm = getSupportFragmentManager();
		// The fragment is added only if the container is empty, so recreation does not stack a
		// second one. After recreation historyFragment is the restored one.
		if (fm.findFragmentById(android.R.id.content) == null) {
			historyFragment = new HistoryFragment();
			fm.beginTransaction().add(android.R.id.content, historyFragment).commit();
		} else {
			historyFragment = (HistoryFragment) fm.findFragmentById(android.R.id.content);
		}
	}
}
