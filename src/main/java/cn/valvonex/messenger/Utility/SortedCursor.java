/*
 * Presents another cursor's rows in sorted order without copying them. The constructor reads up to
 * two sort columns from every row into SortEntry objects and sorts them with entryComparator,
 * which uses a Chinese-locale Collator. Each move method maps a sorted position to the underlying
 * row through the entry's index.
 */
package cn.valvonex.messenger.Utility;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class SortedCursor extends CursorWrapper {

	Cursor cursor;
	/**
	 * Sorted position: -1 before the first row and entries.size() after the last.
	 */
	int position;
	
	public class SortEntry {
		public int index; 
		public String key;
		public String secondaryKey;
	}
	
	ArrayList entries;
	private Comparator collator;
	
	/**
	 * Returns null for SQL NULL and for "0". For "0", parseLong(null) then throws and the
	 * exception is swallowed. Numbers above 9999999999 become Long.MAX_VALUE minus the value, so
	 * 1700000000000 becomes 9223370336854775807. Every 13-digit value gives 19 digits, so larger
	 * values sort earlier as text.
	 */
	private String readSortKey(Cursor cursor, final int sortIndex) {
		String key = null;
		if (!cursor.isNull(sortIndex)) {
			key = cursor.getString(sortIndex);
			if(key.equals("0")) {
				key = null; 
			}
			try {
				long time = Long.parseLong(key);
				if (time > 9999999999L) {
					key = String.valueOf(Long.MAX_VALUE - time);
				}
			} catch (NumberFormatException e) {}
		}
		return key;
	}
	
public SortedCursor(Cursor cursorIn, String[] sortColumns) {
super(cursorIn);
position = -1;
entries = new ArrayList();
collator = Collator.getInstance(Locale.CHINA);

cursor = cursorIn;
if (cursor != null && cursor.getCount() > 0) {
// Without sort columns every key is null, so the rows keep their original order.
int columnCount = sortColumns == null ? 0 : sortColumns.length;
int[] columnsIndex = new int[columnCount];
int index = 0;
for (int i = 0; i < columnCount; i++) {
// getColumnIndexOrThrow throws IllegalArgumentException for an unknown column name, so a bad
// sortColumns entry fails construction.
columnsIndex[i] = cursor.getColumnIndexOrThrow(sortColumns[i]);
}

for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext(), index++) {
SortEntry entry = new SortEntry();
entry.key = columnCount > 0 ? readSortKey(cursorIn, columnsIndex[0]) : null;
entry.secondaryKey = columnCount > 1 ? readSortKey(cursorIn, columnsIndex[1]) : null;
entry.index = index;
entries.add(entry);
}
}
// collator must be set before this line because the comparator reads it during the sort.
// Collections.sort is stable, so entries that compare equal keep their row order.
Collections.sort(entries, entryComparator);
}

	@Override
	public int getPosition() {
		return position;
	}
	
	@Override
	public boolean move(int offset) {
		return this.moveToPosition(position + offset);
	}

	@Override
	public boolean moveToFirst() {
		return this.moveToPosition(0);
	}

	@Override
	public boolean moveToLast() {
		return this.moveToPosition(getCount() - 1);
	}

	@Override
	public boolean moveToNext() {
		return this.moveToPosition(position + 1);
	}

	@Override
	public boolean moveToPosition(int position) {
		int new_position = position;
		// In range, the sorted position is stored and turned into the row index. Out of range,
		// position is pinned to -1 or entries.size() and the raw value is passed on, so the
		// underlying move returns false. Example: with 3 entries, moveToPosition(5) sets position
		// to 3 and returns false.
		if (new_position >= 0 && new_position < entries.size()) {
			this.position = new_position;
			new_position = ((SortEntry)entries.get(position)).index;
		} else {
			if (new_position < 0) {
				this.position = -1;
			}
			if (new_position >= entries.size()) {
				this.position = entries.size();
			}
		}
		
		return cursor.moveToPosition(new_position);
	}

	@Override
	public boolean moveToPrevious() {
		return this.moveToPosition(position - 1);
	}

	public Comparator entryComparator = new Comparator() {
	    public int compareEntries(SortEntry o1, SortEntry o2) {
	        // Entries with a key come first, ordered by key and then by secondary key, where a
	        // missing secondary key sorts after a present one. Next come entries with only a
	        // secondary key, ordered by it, and entries with neither key come last. Example: ("x",
	        // null) sorts after ("x", "y").
	        if (o1 == null) return 1;
	        if (o2 == null) return -1;

	        if (o1.key != null && o2.key != null) {
	            int comp = collator.compare(o1.key, o2.key);
	            if (comp != 0) return comp;
	            // compare sub-level keys if the current level keys are equal...
	            if (o1.secondaryKey == null)
	                return o2.secondaryKey == null ? 0 : 1;
	            if (o2.secondaryKey == null)
	                return -1;
	        } else { // one or both key are nulls...
	            // if both are null, compare sub-level keys...
	            if (o1.key == null && o1.secondaryKey == null)
	                return (o2.key == null && o2.secondaryKey == null) ? 0 : 1;
	            if (o2.key == null && o2.secondaryKey == null)
	                return -1;
	            // if one is null return...
	            if (o1.key != null || o2.key != null) {
	                if (o1.key == null)
	                    return 1;
	                if (o2.key == null)
	                    return -1;
	                if (o1.secondaryKey == null)
	                    return 1;
	                else
	                    return -1;
	            }
	        }
	        return collator.compare(o1.secondaryKey, o2.secondaryKey);
	    }
	    
	    @Override
	    public int compare(Object o1, Object o2) {
	        return compareEntries((SortEntry)o1, (SortEntry)o2);
	    }
	};
}
