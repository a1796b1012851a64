/*
 * Holds three string resource ids for collection and subtitle-search labels. They are copied from
 * R in the static initializer, so they are not compile-time constants.
 */
package res;

import cn.valvonex.messenger.R;

/**
 * strings.xml: collection and subtitle-search labels (CollectionStore, AssrtSubtitleSearch).
 */
public abstract class Strings {

    /**
     * String resource ids read from R at class load; the values are ids, not texts.
     */
    public static final int bilingual;
    public static final int no_collections;
    public static final int choose_collection;

    static {
        bilingual = R.string.bilingual;
        no_collections = R.string.no_collections;
        choose_collection = R.string.choose_collection;
    }

}
