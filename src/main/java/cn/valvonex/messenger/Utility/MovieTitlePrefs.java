/*
 * Stores the chosen title order by enum name, next to a flag saying whether the search keys match
 * it. Changing the order clears the flag, and saveTitleSortingDone sets it again once the keys are
 * rebuilt.
 */
package cn.valvonex.messenger.Utility;

import android.content.Context;

import app.util.AppUtils;
import cn.valvonex.common.entity.SubtitleMode;

/**
 * The chosen order of the names in a movie title (SubtitleMode), which builds the movies' search
 * keys (ZSEARCHKEY), and whether the stored keys already follow it.
 */
public class MovieTitlePrefs {

    private static final String TITLE_SORTING = "movie_title_sorting";
    private static final String TITLE_SORTING_DONE = "movie_title_sorting_done";

    /**
     * The stored order, chinese_english_original while none is stored.
     */
    public static SubtitleMode getTitleSorting(Context context) {
        String name = AppUtils.getStringPref(context, TITLE_SORTING);
        // valueOf throws IllegalArgumentException for a stored name that is not a SubtitleMode
        // constant.
        return name == null ? SubtitleMode.chinese_english_original : SubtitleMode.valueOf(name);
    }

    /**
     * Stores the order. A new order marks the search keys for a rebuild at the next movie query.
     */
    public static void setTitleSorting(Context context, SubtitleMode sorting) {
        // Choosing the current order again writes nothing, so the done flag stays as it was; with
        // nothing stored, picking chinese_english_original counts as no change.
        if (sorting != getTitleSorting(context)) {
            AppUtils.setStringPref(context, TITLE_SORTING, sorting.name());
            AppUtils.setBooleanPref(context, TITLE_SORTING_DONE, false);
        }
    }

    /**
     * Whether the search keys were rebuilt for the stored order.
     */
    public static boolean isTitleSortingDone(Context context) {
        return AppUtils.getBooleanPref(context, TITLE_SORTING_DONE, false);
    }

    public static void saveTitleSortingDone(Context context) {
        AppUtils.setBooleanPref(context, TITLE_SORTING_DONE, true);
    }
}
