/*
 * Holds string resource ids for the file-picker labels and for two content-provider authorities.
 * All of them are copied from R once, when the class is first used.
 */
package resources;

import cn.valvonex.messenger.R;

/**
 * strings.xml: file-picker labels (FilePickerDialog) and the player's provider authorities.
 */
public abstract class StringIds {

    /**
     * String resource ids read from R at class load; the values are ids, not texts.
     */
    public static final int currentFolder;
    public static final int may_not_be_a_folder;
    public static final int slowLoadSuffix;
    public static final int defaultTitle;
    public static final int selectMatching;
    public static final int selectRelated;
    /**
     * The authorities are string resources, so a caller has to resolve them through a Context at
     * run time instead of using a literal.
     */
    public static final int subtitlesAuthority;
    public static final int fontsAuthority;

    static {
        currentFolder = R.string.currentFolder;
        may_not_be_a_folder = R.string.may_not_be_a_folder;
        slowLoadSuffix = R.string.slowLoadSuffix;
        defaultTitle = R.string.defaultTitle;
        selectMatching = R.string.selectMatching;
        selectRelated = R.string.selectRelated;
        subtitlesAuthority = R.string.subtitlesAuthority;
        fontsAuthority = R.string.fontsAuthority;
    }

}
