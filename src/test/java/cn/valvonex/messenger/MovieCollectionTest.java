/*
 * Drives MoviesActivity under Robolectric against movie rows inserted straight into
 * VideoDataProvider, and checks what its GridView shows: the order, tap-to-open, text search, the
 * marked and cached filters, the per-row context menu, state kept across recreation, and posters
 * in reused cells. Every test calls start first, inserts its rows, and only then builds the
 * activity. The grid loads its cursor asynchronously, so each check polls with TestHost.waitFor
 * until a count or title condition holds, and asserts that it did.
 */
package cn.valvonex.messenger;

import android.view.View;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.app.AlertDialog;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import app.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** J7: the movie collection grid over VideoDataProvider, its search, filters and context menu. */
@RunWith(RobolectricTestRunner.class)
public class MovieCollectionTest {

    /** A user who has already chosen the card for the video cache (else the card dialog comes first). */
    private static Application start() throws Exception {
        Application app = TestHost.loopbackWifi();
        AppUtils.setVideoCachePath(app, app.getExternalFilesDir(null).getPath());
        return app;
    }

    /**
     * Short form for rows with no ZAKAZHS and ZVIDEOFLAG 0, so only the guid, the title and the
     * favor flag vary.
     */
    private static void addMovie(Application app, String guid, String title, int favor) {
        addMovie(app, guid, title, null, favor, 0);
    }

    /**
     * Inserts one movie row through the provider's public URI, so the grid sees it exactly as it
     * sees rows the app writes; every row gets the same country.
     */
    private static void addMovie(Application app, String guid, String title, String akaZhs, int favor, int videoFlag) {
        ContentValues v = new ContentValues();
        v.put("ZMOVIEGUID", guid);
        v.put("ZTITLE", title);
        v.put("ZAKAZHS", akaZhs);
        v.put("ZCOUNTRY", "美国");
        v.put("ZFAVOR", favor);
        v.put("ZVIDEOFLAG", videoFlag);
        // Non-zero on purpose, so the context-menu test can see it drop to 0 when the visited date
        // is cleared.
        v.put("ZDATEVISITED", 1700000000000L);
        app.getContentResolver().insert(VideoDataProvider.MOVIE_URI, v);
    }

    /**
     * Reads ZSEARCHKEY, the text the title-order choice rebuilds, from the adapter's cursor moved
     * to position i; the cursor belongs to the adapter, so it is not closed here.
     */
    private static String shown(GridView grid, int i) {
        android.database.Cursor c = (android.database.Cursor) grid.getItemAtPosition(i);
        return c.getString(c.getColumnIndex("ZSEARCHKEY"));
    }

    /**
     * The movies fragment sits in android.R.id.content, so it is found there; the tests call its
     * onOptionsItemSelected directly instead of inflating a real menu.
     */
    private static MoviesActivity.MoviesFragment fragment(MoviesActivity a) {
        return (MoviesActivity.MoviesFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Same cursor lookup as shown, but for ZTITLE.
     */
    private static String titleAt(GridView grid, int i) {
        android.database.Cursor c = (android.database.Cursor) grid.getItemAtPosition(i);
        return c.getString(c.getColumnIndex("ZTITLE"));
    }

    @Test
    public void gridListsMoviesAndTapOpensMovie() throws Exception {
        Application app = start();
        addMovie(app, "m1", "Zulu", 0);
        addMovie(app, "m2", "Alpha", 1);
        ActivityController<MoviesActivity> ctl = Robolectric.buildActivity(MoviesActivity.class).setup();
        MoviesActivity activity = ctl.get();
        GridView grid = activity.findViewById(R.id.gridViewMovies);
        // Two rows were inserted before setup, and the grid is polled until both have loaded.
        assertTrue(TestHost.waitFor(() -> grid.getCount() == 2));
        // Alpha comes first although it was inserted second, so grid position 0 is movie m2.
        assertEquals("Alpha", titleAt(grid, 0));
        grid.performItemClick(null, 0, grid.getItemIdAtPosition(0));
        // The tap starts REVIEW_MOVIE with the row's guid in the movieid extra;
        // getNextStartedActivity also removes that intent from the shadow's queue.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("cn.valvonex.messenger.REVIEW_MOVIE", next.getAction());
        assertEquals("m2", next.getStringExtra("movieid"));
    }

    @Test
    public void searchWithNoMatchShowsEmptyText() throws Exception {
        Application app = start();
        addMovie(app, "m1", "Zulu", 0);
        MoviesActivity activity = Robolectric.buildActivity(MoviesActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridViewMovies);
        assertTrue(TestHost.waitFor(() -> grid.getCount() == 1));
        // The search box is reached by tapping the search icon first; text typed into it then
        // filters the grid without any submit step.
        activity.findViewById(R.id.imageViewSearch).performClick();
        EditText box = activity.findViewById(R.id.search_text_box);
        box.setText("nothing");
        TextView empty = activity.findViewById(android.R.id.empty);
        // No title contains "nothing", so the grid empties and the empty view shows the
        // no_movies_found string.
        assertTrue(TestHost.waitFor(() -> grid.getCount() == 0));
        assertEquals(app.getString(R.string.no_movies_found), empty.getText().toString());
    }

    @Test
    public void titleOrderChoiceRebuildsTheShownTitles() throws Exception {
        Application app = start();
        // Each movie also gets a ZAKAZHS alias, so the title display choice has a second title to
        // work with.
        addMovie(app, "m1", "Zorro", "阿佐罗", 0, 0);
        addMovie(app, "m2", "Batman", "蝙蝠侠", 0, 0);
        MoviesActivity activity = Robolectric.buildActivity(MoviesActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridViewMovies);
        assertTrue(TestHost.waitFor(() -> grid.getCount() == 2));
        // Menu item id 5 opens the title display dialog, which is then found by its title text.
        fragment(activity).onOptionsItemSelected(new RoboMenuItem(5));
        AlertDialog d = (AlertDialog) TestHost.dialogTitled("选择影片片名显示方式");
        // Picks list position 1 and confirms; afterwards each row's ZSEARCHKEY starts with its
        // ZTITLE, and Batman sorts ahead of Zorro.
        d.getListView().performItemClick(null, 1, 1);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.waitFor(() -> shown(grid, 0).startsWith("Batman")));
        assertTrue(shown(grid, 1).startsWith("Zorro"));
    }

    @Test
    public void markedAndCachedFiltersShowOnlyTheirMovies() throws Exception {
        Application app = start();
        // The three rows differ in one column each: m2 has ZFAVOR 1, m3 has ZVIDEOFLAG 1, and m1
        // has neither.
        addMovie(app, "m1", "Plain", null, 0, 0);
        addMovie(app, "m2", "Marked", null, 1, 0);
        addMovie(app, "m3", "Cached", null, 0, 1);
        MoviesActivity activity = Robolectric.buildActivity(MoviesActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridViewMovies);
        assertTrue(TestHost.waitFor(() -> grid.getCount() == 3));
        // Tapping the subtitle turns on the marked filter, which leaves only the ZFAVOR=1 row.
        activity.findViewById(R.id.textViewSubtitle).performClick();
        assertTrue(TestHost.waitFor(() -> grid.getCount() == 1));
        assertEquals("Marked", titleAt(grid, 0));
        // Menu item id 1 switches to the cached filter; the grid then holds only Cached rather
        // than nothing, so this filter replaces the marked one instead of narrowing it.
        fragment(activity).onOptionsItemSelected(new RoboMenuItem(1));
        assertTrue(TestHost.waitFor(() -> grid.getCount() == 1 && "Cached".equals(titleAt(grid, 0))));
    }

    @Test
    public void contextMenuMarksClearsVisitedAndDeletes() throws Exception {
        Application app = start();
        addMovie(app, "m1", "Only", null, 0, 0);
        MoviesActivity activity = Robolectric.buildActivity(MoviesActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridViewMovies);
        assertTrue(TestHost.waitFor(() -> grid.getCount() == 1));
        // The adapter's row id is what the context-menu info carries, so it is read once before
        // any item changes the row.
        long id = grid.getItemIdAtPosition(0);
        // Item 0 marks the movie and is checked at once, while item 1 (clear visited) and item 2
        // (delete) are polled, as their effects land later.
        contextItem(activity, 0, id);
        assertEquals(1, column(app, "ZFAVOR"));
        contextItem(activity, 1, id);
        assertTrue(TestHost.waitFor(() -> column(app, "ZDATEVISITED") == 0));
        contextItem(activity, 2, id);
        assertTrue(TestHost.waitFor(() -> grid.getCount() == 0));
    }

    /**
     * Builds a menu item whose getMenuInfo carries rowId, as a long-press on a grid cell would,
     * with a null view and position 0, and sends it through the activity's context-menu path.
     */
    private static void contextItem(MoviesActivity activity, int itemId, long rowId) {
        RoboMenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
            }
        };
        activity.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, item);
    }

    /**
     * Reads a column of the first row in the whole movie table; the test that calls it holds
     * exactly one movie, so that row is the one being changed.
     */
    private static long column(Application app, String name) {
        android.database.Cursor c = app.getContentResolver().query(VideoDataProvider.MOVIE_URI, null, null, null, null);
        c.moveToFirst();
        long v = c.getLong(c.getColumnIndex(name));
        c.close();
        return v;
    }

    @Test
    public void recreatedScreenKeepsTheFavorFilterAndTheTextSearch() throws Exception {
        Application app = start();
        addMovie(app, "m1", "Plain", null, 0, 0);
        addMovie(app, "m2", "Marked", null, 1, 0);
        ActivityController<MoviesActivity> ctl = Robolectric.buildActivity(MoviesActivity.class).setup();
        GridView grid = ctl.get().findViewById(R.id.gridViewMovies);
        assertTrue(TestHost.waitFor(() -> grid.getCount() == 2));
        // Turns on the marked filter before the first recreation.
        ctl.get().findViewById(R.id.textViewSubtitle).performClick();
        assertTrue(TestHost.waitFor(() -> grid.getCount() == 1));

        // The rebuilt activity's grid still holds only Marked, so the filter came back from the
        // saved Bundle.
        ctl = recreate(ctl);
        GridView favorGrid = ctl.get().findViewById(R.id.gridViewMovies);
        assertTrue(TestHost.waitFor(() -> favorGrid.getCount() == 1 && "Marked".equals(titleAt(favorGrid, 0))));

        // A text search for Plain, a movie that is not marked, shows it, so the search is not
        // narrowed by the marked filter that was on.
        ctl.get().findViewById(R.id.imageViewSearch).performClick();
        ((EditText) ctl.get().findViewById(R.id.search_text_box)).setText("Plain");
        assertTrue(TestHost.waitFor(() -> favorGrid.getCount() == 1 && "Plain".equals(titleAt(favorGrid, 0))));
        // A second recreation keeps the typed search, so Plain is still the only row.
        ctl = recreate(ctl);
        GridView searchGrid = ctl.get().findViewById(R.id.gridViewMovies);
        assertTrue(TestHost.waitFor(() -> searchGrid.getCount() == 1 && "Plain".equals(titleAt(searchGrid, 0))));
    }

    /**
     * Saves state, takes the old activity down to destroyed, and builds a fresh one from the
     * Bundle, as the platform does on recreation; callers must switch to the returned controller.
     */
    private static ActivityController<MoviesActivity> recreate(ActivityController<MoviesActivity> ctl) {
        android.os.Bundle saved = new android.os.Bundle();
        ctl.saveInstanceState(saved).pause().stop().destroy();
        return Robolectric.buildActivity(MoviesActivity.class).setup(saved);
    }

    @Test
    public void cellOfAMovieWithoutPosterDropsThePreviousPoster() throws Exception {
        Application app = start();
        addMovie(app, "m1", "Alpha", 0);
        addMovie(app, "m2", "Beta", 0);
        // Only m1 gets ZIMAGEURL, a file URL to a drawable in the source tree, so the poster loads
        // without the network; the path is relative to the directory the tests run in.
        ContentValues poster = new ContentValues();
        poster.put("ZIMAGEURL", "file://" + new java.io.File("src/main/res/drawable/ic_poster.png").getAbsolutePath());
        app.getContentResolver().update(VideoDataProvider.MOVIE_URI, poster, "ZMOVIEGUID=?", new String[] {"m1"});
        MoviesActivity activity = Robolectric.buildActivity(MoviesActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridViewMovies);
        // Waits until both cells exist as child views, not only in the adapter count, so child 0
        // can be read.
        assertTrue(TestHost.waitFor(() -> grid.getCount() == 2 && grid.getChildCount() == 2));
        assertEquals("Alpha", titleAt(grid, 0));
        android.widget.ImageView alphaPoster = grid.getChildAt(0).findViewById(R.id.imageViewMoviesMoviePoster);
        // Alpha's poster loads asynchronously; waiting for it makes sure the cell holds an image
        // before it is reused.
        assertTrue(TestHost.waitFor(() -> alphaPoster.getDrawable() != null));

        // Scrolled on: the cell that showed Alpha is bound to Beta, which has no poster.
        View cell = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
        // Passing child 0 as the convertView rebinds Alpha's cell to Beta, which has no ZIMAGEURL,
        // so the cell must come back with no drawable instead of Alpha's.
        assertEquals(null, ((android.widget.ImageView) cell.findViewById(R.id.imageViewMoviesMoviePoster)).getDrawable());
    }
}
