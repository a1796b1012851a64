/*
 * Extends the selection dialog for multi-choice lists. Titles set by setPreferredTitles are moved
 * to the top of the list, and titles set by setSelectedTitles, together with their flags, decide
 * which entries start checked. Both setters must be called before the base class asks for items
 * and indices for them to take effect.
 */
package cn.valvonex.player2;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import player.MediaPlayer;

import ui.DialogExtras;

import dialog.SelectionDialog;

import app.util.AppUtils;

class MultiChoiceDialog extends SelectionDialog {
    String[] preferredTitles;
    String[] selectedTitles;
    boolean[] selectedFlags;

    public static class Builder extends SelectionDialog.DialogBuilder {
        public MultiChoiceDialog build() {
            int flags = this.extraFlags;
            // The extra setup runs only when flags were set, and always before the dialog is
            // constructed.
            if (flags != 0) {
                DialogExtras.apply(this.context, this.title, flags, this.extraData, this.extraOption);
            }
            Context context = this.context;
            // No item listener is passed, so the dialog is built with a null item listener.
            return new MultiChoiceDialog(context, this.title, this.type, this.selectionListener, null, this.dismissListener, this.layoutRes, this.itemLayoutRes, this.textRes, this.checkRes, this.positiveRes, this.negativeRes, this.neutralRes, this.themeRes, this.tag);
        }

        public Builder(Context context, int type, String title) {
            super(context, type, title);
        }
    }

    public void setPreferredTitles(String[] titles) {
        this.preferredTitles = titles;
    }

    public void setSelectedTitles(String[] titles, boolean[] flags) {
        this.selectedTitles = titles;
        this.selectedFlags = flags;
    }

    // Keeps the flagged titles and those already selected, at most three.
    @Override
    protected int[] getSelectedIndices(List list, MediaPlayer mediaPlayer) {
        int[] selected = super.getSelectedIndices(list, mediaPlayer);
        String[] titles = this.selectedTitles;
        if (titles == null) {
            return selected;
        }
        ArrayList indices = new ArrayList(titles.length);
        // A title counts as selected when its flag is true or when it equals an entry the base
        // class already selected. selectedFlags must be at least as long as selectedTitles.
        for (int i = 0; i < this.selectedTitles.length; i++) {
            String title = this.selectedTitles[i];
            boolean isSelected = this.selectedFlags[i];
            if (!isSelected) {
                int j = 0;
                while (true) {
                    if (j >= selected.length) {
                        break;
                    } else if (title.equals(list.get(selected[j]))) {
                        isSelected = true;
                        break;
                    } else {
                        j++;
                    }
                }
            }
            if (isSelected) {
                // Titles that are not in the list are dropped, and indices follow the order of
                // selectedTitles, not the order of the list.
                int indexOf = list.indexOf(title);
                if (indexOf >= 0) {
                    indices.add(Integer.valueOf(indexOf));
                }
            }
        }
        int[] intArray = AppUtils.toIntArray(indices);
        // Only the first three survive. For example, with titles A, B, C, D flagged true, false,
        // true, true and B already selected, all four match and A, B, C are kept.
        return intArray.length > 3 ? Arrays.copyOf(intArray, 3) : intArray;
    }

    // Moves the preferred titles to the front.
    @Override
    protected List getItems(MediaPlayer mediaPlayer) {
        List items = super.getItems(mediaPlayer);
        if (this.preferredTitles == null) {
            return items;
        }
        // Preferred titles found in the list go first in preferred order and are removed from the
        // list the base class returned. The rest keep their order, so items x, y, z with preferred
        // z, q, x give z, x, y.
        ArrayList ordered = new ArrayList(items.size());
        int i = 0;
        while (true) {
            String[] titles = this.preferredTitles;
            if (i >= titles.length) {
                break;
            }
            String title = titles[i];
            if (items.contains(title)) {
                ordered.add(title);
                items.remove(title);
            }
            i++;
        }
        ordered.addAll(items);
        return ordered;
    }

    protected MultiChoiceDialog(Context context, String title, int type, SelectionDialog.SelectionListener selectionListener, SelectionDialog.ItemListener itemListener, SelectionDialog.DismissListener dismissListener, int layoutRes, int itemLayoutRes, int textRes, int checkRes, int positiveRes, int negativeRes, int neutralRes, int themeRes, String tag) {
        super(context, title, type, selectionListener, itemListener, dismissListener, layoutRes, itemLayoutRes, textRes, checkRes, positiveRes, negativeRes, neutralRes, themeRes, tag);
    }
}
