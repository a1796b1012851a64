package cn.valvonex.messenger;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

	/**
	 * Lists messages from MessageHistoryProvider, with a marked-only filter and mark and delete
	 * actions.
	 */
	public static class HistoryFragment extends FilterableListFragment implements ItemViewDecorator {

		@Override
		public void Z(Bundle savedInstanceState) {

			super.Z(savedInstanceState);
			i1(true);

			// ZDELIVERER, ZIMPORTED, ZFAVOR and _id are also read straight from the cursor in
			// getDecoratedView and e0.
			FavoriteCursorAdapter adapter = new FavoriteCursorAdapter(m(), R.layout.list_row_message,
					null, new String[] { "ZTITLE", "ZDATEARRIVED", "ZDELIVERER", "ZFAVOR", "ZIMPORTED", "_id" }, new int[] { R.id.rowFirstLine,
							R.id.rowSecondLine }, 0, this);
			setListAdapter(adapter);
			this.cursorAdapter = adapter;

			AbsListView listView = getListView();
			// 设置全角色快速滚动条。
			listView.setFastScrollEnabled(true);
			b1(listView);

      TextView subte = (TextView)L().findViewById(R.id.textViewSubtitle);
      subte.setText("短讯目录");
      subte.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          HistoryFragment.this.toggleFavoriteFilter(v);
        }
      });

      TextView textView = (TextView)L().findViewById(R.id.textViewAppTitle);
      AppUiHelper.setTapHandlers(m(), textView, null, new Handler(new Handler.Callback() {

        public boolean handleMessage(Message message) {
          if (HistoryFragment.this.getListView() != null) {
            HistoryFragment.this.getListView().smoothScrollToPosition(0);
          }
          return true;
        }
      }));

      setEmptyText(R.string.no_message_history);
      A().c(0, null, this);
		}

		@Override
		public void showResults(m.c_2 loader, Cursor cursor) {

			this.cursorAdapter.j(cursor);
			super.showResults(loader, cursor);

			getListView().requestFocus();
		}

		public void toggleFavoriteFilter(View view) {

			String hint;
      TextView subte = (TextView)L().findViewById(R.id.textViewSubtitle);

			// Filtering makes f query CONTENT_URI + "/_favor_". Loader 0 is reloaded so the list
			// follows the new mode.
			if (filtering) {
				filtering = false;
				filterText = null;
        subte.setTextColor(F().getColor(R.color.page_title_normal));
				hint = "显示所有短讯";
			} else {
				filtering = true;
				filterText = "_favor_";
        subte.setTextColor(F().getColor(R.color.page_title_highlight));
				hint = "显示被标记的短讯";
			}

			A().e(0, null, this);
			Toast.makeText(m(), hint, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void b(m.c_2 loader) {

			cursorAdapter.j(null);
		}

		/**
		 * 按消息来源设置行图标和背景，并显示到达日期。
		 */
		@Override
		public View getDecoratedView(View itemView, int position, View contentView, ViewGroup parent) {

			if (itemView != null) {

				// The adapter's cursor must already be on the row being decorated.
				final Cursor cursor = cursorAdapter.b();
				ImageView rowIcon = (ImageView) itemView.findViewById(R.id.rowIcon);

				if (rowIcon != null) {

					int delivererIcon = -1;
					// Deliverers 1 to 3 pick an icon. Any other value leaves the icon unchanged.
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
					// Imported rows get dark grey 0xff444444, and others are reset to 0, so a
					// reused row never keeps the grey.
					itemView.setBackgroundColor(cursor.getInt(cursor.getColumnIndex("ZIMPORTED")) == 0 ? 0 : 0xff444444);
				}

				TextView rowSecondLine = (TextView) itemView.findViewById(R.id.rowSecondLine);
				// The stored value is taken as milliseconds since the epoch.
				Date date = new Date(cursor.getLong(cursor.getColumnIndex("ZDATEARRIVED")));
				rowSecondLine.setText(date.toLocaleString());
			}

			return itemView;
		}

		@Override
		public void e(m.c_2 loader, Object data) {

			showResults(loader, (Cursor) data);
		}

		@Override
		public boolean e0(MenuItem item) {

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			long historyItemId = info.id;

			switch (item.getItemId()) {

			case 0: {
				Cursor cursor = cursorAdapter.b();
				// A flag of 1 becomes 0; any other value becomes 1.
				boolean flagOn = cursor.getInt(cursor.getColumnIndex("ZFAVOR")) != 1;
				long recordId = cursor.getLong(cursor.getColumnIndex("_id"));

				ContentValues values = new ContentValues();
				values.put("ZFAVOR", flagOn ? 1 : 0);

				m().getContentResolver().update(MessageHistoryProvider.CONTENT_URI, values, "_id=?", new String[] { String.valueOf(recordId) });
				break;
			}

			case 1: {
				// Deletes by the id from the context menu info.
				m().getContentResolver().delete(MessageHistoryProvider.CONTENT_URI, "_id=?", new String[] { String.valueOf(historyItemId) });
				break;
			}

			}

			return super.e0(item);
		}

		@Override
		public m.c_2 f(int id, Bundle args) {

			super.f(id, args);

			Uri baseUri = MessageHistoryProvider.CONTENT_URI;
			if (filtering) {
				baseUri = Uri.withAppendedPath(baseUri, filterText);
			}
			m.a_2 loader = new m.b_2(m(), baseUri, null, null, null, null);
			loader.I(100L);

			return loader;
		}

		@Override
		public void i0(Menu menu, MenuInflater inflater) {

			// Ids 1 and 2 match the cases handled in t0.
			menu.add(0, 1, 1, R.string.marksSwitch);
			menu.add(0, 2, 2, R.string.app_delete_all_unmarked);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

			super.onCreateContextMenu(menu, view, menuInfo);
			menu.add(0, 0, 1, R.string.app_mark);
			menu.add(0, 1, 2, R.string.app_delete);
		}

		@Override
		public View j0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View view = inflater.inflate(R.layout.message_history, container, false);

			// The movie-list button shows only in pick mode.
			view.findViewById(R.id.buttonSwitchToMovieList).setVisibility(fromMovieList ? View.VISIBLE : View.GONE);

			// 隐藏菜单布局
			view.findViewById(R.id.layout_menu).setVisibility(View.GONE);

			return view;
		}

		@Override
		public boolean t0(MenuItem item) {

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

			return true;
		}

		@Override
		public void onListItemClick(ListView listView, View listItem, int position, long messageId) {

			Intent intent = new Intent(m(), ShowFromWXActivity.class);
			intent.setAction("cn.valvonex.messenger.REVIEW_MESSAGE");
			intent.setData(Uri.withAppendedPath(MessageHistoryProvider.CONTENT_URI, String.valueOf(messageId)));

			// In pick mode the original request bundle is forwarded and this screen closes.
			if (fromMovieList) {

				intent.putExtra("start_request", "get_msg_title");
				intent.putExtra("start_request_intent", m().getIntent().getBundleExtra("start_request_intent"));
				r1(intent);
				m().finish();

			} else {
				r1(intent);
			}
		}

		public void onClickCleanUpItems(View view) {

			// Removes every unmarked row; rows with ZFAVOR=1 stay.
			m().getContentResolver().delete(MessageHistoryProvider.CONTENT_URI, "ZFAVOR=0", null);
			Toast.makeText(m(), "已清除所有无标记的短讯", Toast.LENGTH_LONG).show();
		}

    @Override
    public void f0(Bundle savedInstanceState) {

      super.f0(savedInstanceState);
      // Pick mode is on only when start_request is "get_msg_title".
      fromMovieList = "get_msg_title".equals(m().getIntent().getStringExtra("start_request"));
    }

		private h.d_2 cursorAdapter;
		private boolean fromMovieList = false;

		public HistoryFragment() {

			// The "MESSAGE" prefix keeps this list's saved position and filter apart from other
			// FilterableListFragment lists.
			listPosKey = "MESSAGE" + listPosKey;
			listTopKey = "MESSAGE" + listTopKey;
			filterTextKey = "MESSAGE" + filterTextKey;
			filteringKey = "MESSAGE" + filteringKey;

			emptyTextId = R.id.textViewEmptyMessage;
			progressBarId = R.id.progressBarMessageLoading;

			favoriteViewId = R.id.rowMark;
		}
	}

	private HistoryFragment historyFragment;

	/**
	 * Hands the same request and bundle to MoviesActivity, then closes this screen.
	 */
	public void switchToMovieList(View v) {

		Intent intent = new Intent(this, MoviesActivity.class);
		intent.putExtra("start_request", "get_msg_title");
		intent.putExtra("start_request_intent", getIntent().getBundleExtra("start_request_intent"));
		startActivity(intent);
		finish();
	}

	public void onClickCleanUpItems(View v) {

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

		// Back first closes an open menu and leaves only when none is open.
		if (!closeMenuIfOpen()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must run before any content view is set, or requestWindowFeature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		l.h_2 fm = e();
		// The fragment is added only if the container is empty, so recreation does not stack a
		// second one. After recreation historyFragment stays null, and the click handlers skip it.
		if (fm.c(android.R.id.content) == null) {
			historyFragment = new HistoryFragment();
			fm.a().b(android.R.id.content, historyFragment).e();
		}
	}
}
