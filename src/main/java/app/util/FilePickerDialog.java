/*
 * Shows a multi-choice dialog that browses File folders, starting from the storage roots, or a
 * DocumentFile tree. Entry points build a PickerModel and pass it to applyState, which lists and
 * sorts the folder on a worker thread, preselects media rows, then opens the dialog on the UI
 * thread. Checking a row that opens as a folder, or row 0 for the parent, starts the next load.
 * While any load runs, busyCount makes the navigate methods return early and keeps a waiting toast
 * repeating. The Handler gets message 1 with the chosen Uris, or message 2 when navigation yields
 * no model.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.net.Uri;
import android.os.Handler;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import resources.StringIds;

public abstract class FilePickerDialog {
	/**
	 * Number of loads running on worker threads; openEntry and loadSelectionAsync raise it around
	 * their work, the navigate methods do nothing while it is above zero, and the toast timer
	 * keeps running until it drops back to zero.
	 */
	private static final AtomicInteger busyCount = new AtomicInteger();
	/**
	 * The single repeating timer for the waiting toast; it is created in showBusyToast and cleared
	 * by its own task, both under the class lock.
	 */
	private static Timer toastTimer;
	/**
	 * Uri of the DocumentFile the document picker was opened on; every document model built
	 * afterwards carries it as the top of the tree, above which parentDocument does not climb.
	 */
	private static Uri pendingUri;
	
    /**
     * Last File folder shown; showFilePicker reopens it if it still exists, and applyState clears
     * it when navigation yields no model.
     */
    private static File currentDir;
	/**
	 * Last DocumentFile folder shown; set by applyState and cleared together with currentDir.
	 */
	private static DocumentFile pendingDocument;
    
    /**
     * Builds a folder label as the folder prefix, the name and the child count in brackets, e.g.
     * "Music" with 12 children gives the prefix followed by "Music (12)". The sorting and
     * default-selection code test for this same leading prefix to tell folders from files.
     */
    private static String formatFolderCount(String folderName, int count) {
        return "\uD83D\uDCC1   " + folderName + " (" + count + ")";
    }

/**
 * One folder listing, backed by a File folder, a DocumentFile folder, or a fixed list of root
 * Files with neither set. Listings load lazily in loadNames. For File and DocumentFile folders the
 * labels gain a current-folder row at index 0, so UI row r maps to entry r - 1; the root list has
 * no such row.
 */
public static class PickerModel {
		final 	DocumentFile 		document;
		final 	Uri 			 		uri;
		String 	cachedPath;
		final 	Context 				context;
		/**
		 * Sorted pairs of (DocumentFile, label) for a document folder; the label of a folder
		 * already carries the folder prefix.
		 */
		Pair[] 	documentPairs;
				/**
				 * Set from the listing result; withSuffix adds the title suffix only when this is
				 * true, and only document listings can make it true.
				 */
				boolean 				slowLoad;
		/**
		 * Root paths from StorageRoots; parentDirectory uses them to stop climbing at a root.
		 */
		String[] nameList;		
		final 	File 					directory;
		/**
		 * Row count of labelList and entry count of the listing; -1 means not loaded yet. Their
		 * difference is the number of leading rows that are not entries.
		 */
		public int						itemCount = -1;
		public int						entryCount = -1;
		File[] 	fileList;
		String[] labelList;

		/**
		 * Root-list constructor. ofFiles passes the root paths as the second argument and the
		 * display labels as the third, so nameList holds paths and labelList holds labels. Both
		 * counts are set here, so loadNames returns labelList without reading storage.
		 */
		private PickerModel(File[] fileArray, String[] folderNames, String[] fullNames, Context ctx) {
			context = ctx;
			fileList = fileArray;
			labelList = fullNames;
			directory = null;
			document = null;
			uri = null;
			entryCount = fileArray.length;
			itemCount = fullNames.length;
			nameList = folderNames;
		}

		/**
		 * Returns null unless files and labels are present and equal in length, so every label has
		 * its File.
		 */
		public static PickerModel ofFiles(File[] fileArray, String[] folderNames, Context ctx) {
    	    return (fileArray == null || folderNames == null || fileArray.length != folderNames.length) ? null : 
        	       new PickerModel(fileArray, StorageRoots.getRootPaths(ctx), folderNames, ctx);
		}

			private PickerModel(DocumentFile doc, Uri u, Context ctx) {
				context = ctx;
				directory = null;
				document = doc;
				uri = u;
			}
			
			/**
			 * Returns null for a null or nonexistent document, or one that AppUtils.hasNoExtension
			 * rejects. childState and parentState use this null to signal that a row cannot be
			 * opened.
			 */
			public static PickerModel ofDocument(DocumentFile doc, Uri u, Context ctx) {
				return (doc == null || !doc.exists() || !AppUtils.hasNoExtension(doc, false)) ? null : 
				       new PickerModel(doc, u, ctx);
			}

			private PickerModel(File dir, String[] rootNames, Context ctx) {
				context = ctx;
				directory = dir;
				document = null;
				uri = null;
				nameList = rootNames;
    		}
    		
			/**
			 * Returns null for null, nonexistent or non-directory files, so a checked plain file
			 * yields no child state and openEntry stays in place.
			 */
			public static PickerModel ofDirectory(File root, Context ctx) {
				return (root == null || !root.exists() || !root.isDirectory()) ? null : 
				       new PickerModel(root, StorageRoots.getRootPaths(ctx), ctx);
			}
		
			// Once reading one name takes longer than 50 ms, the remaining names are read the slower-listing way
			private boolean loadDocumentEntries(DocumentFile parent) {
				List<Pair> entries = new ArrayList<>();
				boolean isSlowLoad = false;
				// The flag never resets inside the loop, and the child that first crossed 50 ms
				// was itself read the fast way; only the children after it use the slow calls.
				for (DocumentFile child : parent.listFiles()) {
					String name;
					long t0 = System.currentTimeMillis();
					name = isSlowLoad ? AppUtils.getEntryFileName(child) : child.getName();
					boolean isDir = AppUtils.hasNoExtension(child, isSlowLoad);
					// Children with no name are dropped, and so are hidden non-folders; hidden
					// folders stay.
					if (name == null || (!isDir && AppUtils.isHiddenFile(name))) continue;
					
					if (isDir) name = prefixFolder(name);
					long elapsed = System.currentTimeMillis() - t0;
						  isSlowLoad = !isSlowLoad ? 
						                   (elapsed > 50 ? true : false) : 
						                       isSlowLoad;
					entries.add(new Pair<>(child, name));
				}
				// The returned flag becomes slowLoad through loadNames.
				documentPairs = entries.toArray(new Pair[0]);
				return isSlowLoad;
			}
		
			/**
			 * Loads, counts, sorts and labels a document folder. entryCount is taken before
			 * sorting, and the labels get one extra current-folder row, so itemCount ends as
			 * entryCount + 1.
			 */
			private boolean loadSortedDocuments(DocumentFile parent) {
				boolean loaded = loadDocumentEntries(parent);
				entryCount = documentPairs.length;
				sortDocuments(documentPairs);
				String[] labels = buildDocumentNames(documentPairs, 
					context.getString(StringIds.currentFolder));
				itemCount = labels.length; 
				labelList = labels; 
				return loaded;
			}
		
			/**
			 * Title text: the document's name or the folder's absolute path, computed once and
			 * cached; null for the root list.
			 */
			private String displayPath() {
				if (cachedPath != null) return cachedPath;
            	if (document != null) cachedPath = document.getName();
            	else if (directory != null) cachedPath = directory.getAbsolutePath();
				return cachedPath;
			}
			
						/**
						 * Parent File of a folder, or null at a storage root or for a nonexistent
						 * file. The path gets a trailing slash before the lookup in nameList, so
						 * it matches root entries written in that form, e.g. "/a/b" is looked up
						 * as "/a/b/".
						 */
						private File parentDirectory(File sourceDir) {
					if (sourceDir == null || !sourceDir.exists()) return null;
					if (sourceDir.isDirectory()) {
						List<String> rootNames = java.util.Arrays.asList(nameList);
						String dirPath = sourceDir.getPath();
							   dirPath = !dirPath.endsWith("/") ? dirPath + "/" : dirPath;
						return !rootNames.contains(dirPath) ? sourceDir.getParentFile() : null;
					}
					return sourceDir.getParentFile();
				}
				
			/**
			 * Parent of a document, or null when the folder is the picker's starting Uri, which
			 * keeps navigation inside the tree that was opened.
			 */
			private DocumentFile parentDocument(DocumentFile sourceDoc) {
					if (sourceDoc == null || !sourceDoc.exists()) return null;
					if (AppUtils.hasNoExtension(sourceDoc, false)) {
						return !sourceDoc.getUri().equals(uri) ? sourceDoc.getParentFile() : null;
					}
					return sourceDoc.getParentFile();
				}
			
			/**
			 * Listing filter: folders always pass, and files pass unless AppUtils.isHiddenFile
			 * flags their name.
			 */
			private static boolean isVisibleFile(File file) { 
				return (file.isDirectory() ? 
						true : 
							!AppUtils.isHiddenFile(file.getName())); 
			}
			
			/**
			 * Lists a File folder. A null first listing leaves empty arrays and both counts at 0,
			 * so the dialog shows no rows, not even the current-folder row. Otherwise the folder
			 * is listed again through the visibility filter, sorted, and labelled with an extra
			 * row 0. It always returns false, so File listings never set slowLoad.
			 */
			private boolean loadFileEntries(File directory) {
				File[] children = directory.listFiles();
				if (children == null) {
					entryCount = 0;
					itemCount = 0;
					fileList = new File[0];
					labelList = new String[0];
					return false;
				}
				File[] items = directory.listFiles(PickerModel::isVisibleFile);
				items = java.util.Objects.requireNonNull(items);
				entryCount = items.length;
				sortFiles(items);
				fileList = items;
				String[] allLabels = buildFileNames(items, context.getString(StringIds.currentFolder));
				itemCount = allLabels.length; 
				labelList = allLabels; 
				return false;
			}
			
			/**
			 * The folder behind this model, or null for the root list; the dialog leaves out its
			 * match buttons when this is null.
			 */
			public Object getSource() {
				return document != null ? (Object) document : (Object) directory;
			}
			
			/**
			 * Dialog title: the path, with the suffix appended only after a slow document listing.
			 */
			public String withSuffix(String suffix)
			{
				String path = displayPath();
				return (path == null || suffix == null
						|| !slowLoad) ? path : path + suffix;
			}
			
			// Labels carry extra leading rows (the current-folder row) before the entries
			public int toListIndex(int uiIndex)
			{
				// E.g. a folder with 10 entries has 11 labels, so UI row 3 maps to entry 2; in the
				// root list the counts are equal and rows map unchanged.
				return uiIndex - (itemCount - entryCount);
			}
			
			/**
			 * Takes an entry index, not a UI row. Document entries return their label, so folder
			 * names include the folder prefix, while File entries return the bare name.
			 */
			public String getEntryName(int index)
			{
				if (documentPairs != null) return (String) documentPairs[index].second;
				if (fileList != null) return fileList[index].getName();
				return null;
			}
			
			/**
			 * Turns checked UI rows into entry names by stepping past the current-folder row and
			 * drops hidden names; returns null when nothing is loaded.
			 */
			public List selectedNames(List selectedItems)
			{
				if (documentPairs != null || fileList != null) {
					List names = new ArrayList<>(selectedItems.size());
					for (Integer idx : (List<Integer>) selectedItems) {
						int entryIdx = idx - 1;
						if (!AppUtils.isHiddenFile(getEntryName(entryIdx))) {
							names.add(getEntryName(entryIdx)); 
						}
					}
					return names;
				}
				return null;
			}
			/**
			 * Model for the parent folder, or null at the top of the tree or for the root list.
			 */
			public PickerModel parentState() {
				if (document != null) return ofDocument(parentDocument(document), uri, context);
				if (directory != null) return ofDirectory(parentDirectory(directory), context);
				return null;
			}
			/**
			 * Drops the loaded listing so the next loadNames reads storage again; the counts stay
			 * until that reload overwrites them. Returns false for the root list, which has no
			 * source to reload from.
			 */
			public boolean release() {
				if (document != null || directory != null) {
					documentPairs = null;
					fileList = null;
					labelList = null;
					return true;
				}
				return false;
			}
			
			/**
			 * Model for the entry at listIndex, or null when that entry cannot be opened as a
			 * folder.
			 */
			public PickerModel childState(int listIndex) {
				if (documentPairs != null)
					return ofDocument((DocumentFile) (documentPairs[listIndex].first), uri, context);
				if (fileList != null) return ofDirectory(fileList[listIndex], context);
				return null;
			}
		
			/**
			 * Reads storage on the first call or after release. loadSelectionAsync makes that call
			 * on a worker thread, so the later call in showDialog only returns the cached labels.
			 */
			public String[] loadNames() {
				if (labelList == null) {
					if (document != null) { 
						slowLoad = loadSortedDocuments(document);
					} else if (directory != null) { 
						slowLoad = loadFileEntries(directory);
					}
				}
				return labelList;
			}

			public String getLabel(int index) {
				return labelList != null ? labelList[index] : null;
			}
		
			/**
			 * Uris of the checked rows for delivery: document Uris for document folders and file
			 * Uris for File folders.
			 */
			public List getSelectedItems(boolean[] checked) {
				if (documentPairs != null) return selectedDocuments(checked, documentPairs);
				if (fileList != null) return selectedUris(checked, fileList);
				return null;
			}
		
			/**
			 * checked is indexed by UI row, so row i maps to pair i - 1, past the current-folder
			 * row.
			 */
			public List selectedDocuments(boolean[] checked, Pair[] pairs) {
				List selected = new ArrayList<>();
				for (int listIdx = 0; listIdx < checked.length; listIdx++) {
					if (checked[listIdx]) {
						selected.add(((DocumentFile) pairs[listIdx - 1].first).getUri());
					}
				}
				return selected;
			}
		
			/**
			 * Uses the same row mapping as selectedDocuments and turns each File into a file Uri.
			 */
			public List selectedUris(boolean[] checked, File[] entries) {
				List selected = new ArrayList<>();
				for (int listIdx = 0; listIdx < checked.length; listIdx++) {
					if (checked[listIdx]) {
						selected.add(Uri.fromFile(entries[listIdx - 1]));
					}
				}
				return selected;
			}
	}
    
    /**
     * Builds a fresh dialog builder for one model and routes row checks to onNavigateChecked.
     */
    private static void showSelectionPicker(Activity act, PickerModel model, boolean[] selected, 
    		                                Handler resultHandler) {
        final AlertDialog.Builder builder = new Builder(act);
	    final OnMultiChoiceClickListener multiNavigateListener =
			(dialogInterface, which, isChecked) -> onNavigateChecked(act, model, resultHandler, dialogInterface, which, isChecked);
    	showDialog(act, builder, resultHandler, model, selected, multiNavigateListener);
	}

    /**
     * Toasts the checked count only when at least 3 rows are checked out of at least 6, e.g. 4 of
     * 10 rows gives a toast and 4 of 5 does not.
     */
    private static void showSelectionCount(Context ctx, boolean[] selected) {
		if (selected == null) return;
		int selectedCount = selectedIndices(selected).size();
    	if (selectedCount >= 3 && selected.length >= 6) 
    	    Toast.makeText(ctx, "\u2714 x " + selectedCount, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Reopens the remembered File folder if it still exists; otherwise it lists the storage roots
     * on a new thread.
     */
    public static void showFilePicker(final Activity act, final Handler resultHandler) {
    	if (currentDir != null && currentDir.exists()) {
    		navigateToDirectory(act, currentDir, resultHandler);
    	} else {
    		new Thread(() -> showRoots(act, resultHandler)).start();
    	}
    }
	
	/**
	 * Records the folder even while a load is running, so a later showFilePicker opens it, but
	 * starts no load in that case.
	 */
	private static void navigateToDirectory(
			final Activity act, final File dir, final Handler resultHandler) {
    	currentDir = dir;
    	if (busyCount.get() > 0) return;
    	applyState(act, PickerModel.ofDirectory(dir, act), resultHandler);
    }
    
    /**
     * Rejects a null or nonexistent document with a toast and false. Otherwise it stores the
     * document's Uri as the tree top for this session and opens it.
     */
    public static boolean showDocumentPicker(
    		final Activity act, final DocumentFile doc, final Handler resultHandler) {
    	if (doc == null || !doc.exists()) {
        	AppUtils.showToastRes(act, StringIds.may_not_be_a_folder, false);
        	return false;
        }
    	  pendingUri = doc.getUri();
		navigateToDocument(act, doc, pendingUri, resultHandler);
       	return true;
    }
    
    private static void navigateToDocument(
    		final Activity act, final DocumentFile doc, 
    		                     final Uri uri, final Handler resultHandler) {
    	if (busyCount.get() > 0) return;
    	applyState(act, PickerModel.ofDocument(doc, uri, act), resultHandler);
    }
    
    /**
     * Runs on the thread started by showFilePicker, since showRootList lists every root to count
     * its children.
     */
    private static void showRoots(
		final Activity act, final Handler resultHandler) {
    	final String[] rootNames = StorageRoots.getRootPaths(act);
    	showRootList(act, rootNames, resultHandler);
    }
    
    /**
     * Labels each root with its mark, its path and its child count, which is 0 when the root
     * cannot be listed. The model has no source and no current-folder row, so checking row i opens
     * root i.
     */
    private static void showRootList(
    		final Activity act, final String[] rootPaths, 
    		                     final Handler resultHandler) {
        File[] rootFiles = new File[rootPaths.length];
    	String[] folderNames = new String[rootPaths.length];
    	for (int i = 0; i < rootFiles.length; i++) {
    		rootFiles[i] = new File(rootPaths[i]);
    		String[] kids = rootFiles[i].list();
    		int count = kids != null ? kids.length : 0;
    		folderNames[i] = "\uD83D\uDCE6   " + rootPaths[i] + " (" + count + ")";
    	}
    	applyState(act, PickerModel.ofFiles(rootFiles, folderNames, act), resultHandler);
    }

    /**
     * Files keep their bare name; anything else is labelled as a folder with its child count,
     * which is 0 if it cannot be listed.
     */
    private static String fileLabel(File f) {
    	String label = f.getName();
    	if (!f.isFile()) {
    		String[] kids = f.list();
    		int count = kids != null ? kids.length : 0;
    		label = formatFolderCount(label, count);
    	}
    	return label;
    }
    
    private static String prefixFolder(String name) {
    	return "\uD83D\uDCC1   " + name;
    }
    
	/**
	 * Row 0 is the current-folder label, followed by one label per entry in sorted order.
	 */
	private static String[] buildFileNames(File[] entries, String currentDirLabel) {
        String[] labels = new String[entries.length + 1];
    	labels[0] = prefixFolder(currentDirLabel);
    	for (int i = 0; i < entries.length; i++) {
    		labels[i + 1] = fileLabel(entries[i]);
    	}
    	return labels;
    }
    
    private static String[] buildDocumentNames(Pair[] entries, String currentDirLabel) {
        String[] labels = new String[entries.length + 1];
    	labels[0] = prefixFolder(currentDirLabel);
    	for (int i = 0; i < entries.length; i++) {
    		labels[i + 1] = (String) entries[i].second;
    	}
    	return labels;
    }
    
    /**
     * Checked UI rows in ascending order; null only for a null array.
     */
    private static List<Integer> selectedIndices(boolean[] selected) {
    	if (selected == null) return null;
    	List<Integer> indices = new ArrayList<>();
    	for (int i = 0; i < selected.length; i++) {
    		if (selected[i]) indices.add(i);
    	}
    	return indices;
    }
    
    // Entries sharing a long enough name prefix with the given name; falls back to the same extension
    private static List<Integer> findMatches(String name, PickerModel model) {
    	List<Integer> result = new ArrayList<>();
    	// Returns entry indexes, not UI rows; nothing matches before loading, in an empty folder
    	// or for an empty name.
    	if (model.entryCount == -1 || model.entryCount == 0 || name.isEmpty()) return result;
    	
    	// When AppUtils.isMediaFile accepts the name, this pass only tries entries it also
    	// accepts; the extension fallback below has no such filter.
    	boolean isMedia = AppUtils.isMediaFile(name, null);
    	for (int i = 0; i < model.entryCount; i++) {
    		String searchName = model.getEntryName(i);
    		if (isMedia && !AppUtils.isMediaFile(searchName, null)) continue;
    		// An entry matches if the shared count equals the whole name's length, is at least 5,
    		// or is at least 2 with the entry's second character above code 255. E.g. a count of 5
    		// matches even when the name is longer, while a count of 3 needs one of the other two
    		// rules.
    		int prefixLen = AppUtils.commonPrefixLength(searchName, name);
        	boolean hasExactPrefix = prefixLen == name.length();
        	boolean hasHistoricalMatch = prefixLen >= 2 && searchName.charAt(1) > 255;
        	boolean hasRecentMatch = prefixLen >= 5;
    		if (hasExactPrefix || hasHistoricalMatch || hasRecentMatch) {
    			result.add(i);
    		}
    	}
     
    	// With at most one prefix match, every entry ending in the name's extension, compared
    	// case-insensitively, is added too. An index may then appear twice, which the caller's Set
    	// absorbs.
    	if (result.size() <= 1) {
    		String ext = AppUtils.getExtensionWithDot(name);
    		if (ext != null) {
    			ext = ext.toLowerCase();
    			for (int i = 0; i < model.entryCount; i++) {
    				if (model.getEntryName(i).toLowerCase().endsWith(ext)) {
    					result.add(i);
    				}
    			}
    		}
    	}
    	return result;
    }
    
    /**
     * Entry indexes related to the checked rows. Returns null when nothing is loaded, when the
     * array does not line up with the listing (as in the root list, whose array has entryCount
     * rows), or when nothing is checked.
     */
    private static Set matchingIndices(PickerModel model, boolean[] selected) {
    	if (model.entryCount == -1 || selected == null || model.entryCount + 1 != selected.length) {
    		return null;
    	}
    	
    	List<Integer> selectedIndices = selectedIndices(selected);
    	if (selectedIndices == null || selectedIndices.isEmpty()) return null;
    	
    	List names = model.selectedNames(selectedIndices);
        
    	// When AppUtils.findCommonPrefixEnd gives 3 or more, the first name cut to that length
    	// replaces all names as the single search term.
    	int commonLen = AppUtils.findCommonPrefixEnd(names);
    	if (commonLen >= 3) {
    		String commonPrefix = ((String) names.get(0)).substring(0, commonLen);
    		names.clear();
    		names.add(commonPrefix);
    	}
    	
    	Set matches = new HashSet();
    	for (String name : (List<String>) names) {
    		matches.addAll(findMatches(name, model));
    	}
    	return matches;
    }
		
	/**
	 * Preselects rows that are not folders, not hidden and accepted as media; row 0 carries the
	 * folder prefix, so it is never preselected.
	 */
	private static void selectDefaults(boolean[] selected, String[] names) {
		for (int i = 0; i < selected.length; i++) {
			selected[i] = !names[i].startsWith("\uD83D\uDCC1   ") 
					   && !AppUtils.isHiddenFile(names[i])
					   && AppUtils.isMediaFile(names[i], null);
		}
	}
		
    /**
     * Toggles the rows related to the selection: an unchecked match becomes checked unless it is a
     * folder or hidden, a checked match becomes unchecked, and rows that do not match keep their
     * state. With no match set, or when that result would be empty, it instead flips the media
     * rows and clears all others.
     */
    private static void selectMatching(Activity act, Builder builder, Handler resultHandler, 
    		             PickerModel model, boolean[] selected, OnMultiChoiceClickListener multiNavigateListener) {
    	int index;
    	Set matches = matchingIndices(model, selected);
        boolean[] newSelection = java.util.Arrays.copyOf(selected, selected.length);
    	if (matches == null) {
    		for (int i = 0; i < selected.length; i++) {
    			String fname = model.getLabel(i);
    			newSelection[i] = !fname.startsWith("\uD83D\uDCC1   ") 
    	                       && !AppUtils.isHiddenFile(fname)
    	                       && AppUtils.isMediaFile(fname, null)
    	                       && !selected[i];
    		}
    	} else {
    		Iterator it = matches.iterator();
    		while (it.hasNext()) {
    			index = ((Integer) it.next()).intValue() + 1;
    			String fname = model.getLabel(index);
    			newSelection[index] = !fname.startsWith("\uD83D\uDCC1   ") 
    	                           && !AppUtils.isHiddenFile(fname) && !selected[index];
    		}
    		if (selectedIndices(newSelection).isEmpty()) {
    			for (int i = 0; i < selected.length; i++) {
    				String fname = model.getLabel(i);
    				newSelection[i] = !fname.startsWith("\uD83D\uDCC1   ") 
    		                       && !AppUtils.isHiddenFile(fname)
    		                       && AppUtils.isMediaFile(fname, null)
    		                       && !selected[i];
    			}
    		}
    	}
        // Copies the result back into the same array the dialog's listener writes to, then reopens
        // the dialog with the same builder.
        System.arraycopy(newSelection, 0, selected, 0, newSelection.length);
        showDialog(act, builder, resultHandler, model, selected, multiNavigateListener);
        showSelectionCount(act, selected);
    }
    
    /**
     * Adds the related rows without clearing any; it is skipped when the array does not line up
     * with the loaded listing.
     */
    private static void selectRelated(Activity act, Builder builder, Handler resultHandler, 
    		             PickerModel model, boolean[] selected, OnMultiChoiceClickListener multiNavigateListener) {
    	if (selected.length == model.entryCount + 1) {
    		Set matches = matchingIndices(model, selected);
            if (matches != null) {
            	Iterator it = matches.iterator();
            	while (it.hasNext()) {
                	selected[((Integer) it.next()).intValue() + 1] = true;
                }
            }
    	}
        showDialog(act, builder, resultHandler, model, selected, multiNavigateListener);
        showSelectionCount(act, selected);
    }
    
    /**
     * Sends message 1 with the Uri list. It does nothing for the root list, whose array has no
     * current-folder row and so fails the length check.
     */
    private static void deliverSelection(boolean[] selected, PickerModel model, Handler resultHandler) {
	    if (selected.length != model.entryCount + 1) return;
	    resultHandler.obtainMessage(1, model.getSelectedItems(selected)).sendToTarget();
    }
    
    /**
     * Records the check in the shared array before passing it on, so the button handlers see it
     * later.
     */
    private static void setItemChecked(boolean[] selected, OnMultiChoiceClickListener multiChoiceListener, DialogInterface di, int which, boolean checked) {
		selected[which] = checked;
		multiChoiceListener.onClick(di, which, checked);
	}

	/**
	 * Only a check opens an entry; unchecking just updates the array. The open runs on a new
	 * thread because it lists storage.
	 */
	private static void onNavigateChecked(Activity act, PickerModel model, Handler resultHandler, DialogInterface dialogInterface, int which, boolean isChecked) {
		if (isChecked) {
			new Thread(() -> openEntry(act, which, model, dialogInterface, resultHandler)).start();
		}
	}

    private static void showDialog(
    		Activity act, Builder builder, 
    		              Handler resultHandler, 
    		              PickerModel model, boolean[] selected, 
                          OnMultiChoiceClickListener multiUpdateListener) {
        // D-pad left reloads the current folder, D-pad right delivers the selection
        builder.setOnKeyListener((dialogInterface, keyCode, event) -> {
			// Acts once per press and only while the list has focus, leaving other keys to the
			// dialog.
			if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
			if (((AlertDialog) dialogInterface).getListView() == null
					|| !((AlertDialog) dialogInterface).getListView().hasFocus()) return false;
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					// Reloads only models that have a source; for the root list the key is
					// consumed and nothing changes.
					if (model.release()) {
						dialogInterface.cancel();
						applyState(act, model, resultHandler);
					}
				} else {
					dialogInterface.cancel();
					deliverSelection(selected, model, resultHandler);
				}
				return true;
			}
			return false;
		});
        
        // A null title, as for the root list, falls back to the default title string.
        String title = model.withSuffix(act.getString(StringIds.slowLoadSuffix));
        AlertDialog dialog = AppUtils.showMultiChoiceDialog(
        			builder,
        			(title == null) ? act.getString(StringIds.defaultTitle) : title,
        			model.loadNames(), selected, 
        			act.getString(android.R.string.ok) + " ->",
        			(model.getSource() == null) ? null : act.getString(StringIds.selectMatching),
					(model.getSource() == null) ? null : act.getString(StringIds.selectRelated),
		(dialogInterface, which, isChecked) -> setItemChecked(selected, multiUpdateListener, dialogInterface, which, isChecked), 
		(dialogInterface, whichButton) -> handleButtonClick(selected, model, resultHandler, act, builder, multiUpdateListener, dialogInterface, whichButton),
		null);

		// Looks up the platform's dialog title view by its id name so that a tap on the title
		// reloads the folder; if the id or view is not found, the title stays inert.
		final int alertTitlePrefsId = act.getResources().getIdentifier("alertTitle", "id", "android");
		if (alertTitlePrefsId > 0) {
        	View titleView = dialog.findViewById(alertTitlePrefsId);
        	if (titleView != null) {
        		titleView.setOnClickListener((view) -> onTitleClick(model, dialog, act, resultHandler, view));
        		titleView.setClickable(true);
        	}
        }
        // Focus on the list lets the D-pad handler above act right away.
        dialog.getListView().requestFocus();
        showSelectionCount(act, selected);
    }

	private static void onTitleClick(PickerModel model, AlertDialog dialog, Activity act, Handler resultHandler, View view) {
		if (model.release()) {
			dialog.cancel();
			applyState(act, model, resultHandler);
		}
	}

	/**
	 * Positive delivers, neutral toggles the matching rows and negative adds the related rows; the
	 * last two reopen the dialog.
	 */
	private static void handleButtonClick(boolean[] selected, PickerModel model, Handler resultHandler, Activity act, Builder builder, OnMultiChoiceClickListener multiUpdateListener, DialogInterface dialogInterface, int whichButton) {
		if (whichButton == DialogInterface.BUTTON_POSITIVE) deliverSelection(selected, model, resultHandler);
		if (whichButton == DialogInterface.BUTTON_NEUTRAL) selectMatching(act, builder, resultHandler, model, selected, multiUpdateListener);
		if (whichButton == DialogInterface.BUTTON_NEGATIVE) selectRelated(act, builder, resultHandler, model, selected, multiUpdateListener);
	}

	/**
	 * Runs on a worker thread. Row 0 means the parent only when the model has the current-folder
	 * row; in the root list it opens root 0. Row 0 yielding no model still proceeds, so applyState
	 * gets null and the Handler receives message 2. Any other row that cannot be opened leaves the
	 * dialog as it is.
	 */
	private static void openEntry(Activity act, int which, PickerModel model, DialogInterface dialog, Handler resultHandler) {
    	showBusyToast(act);
    	PickerModel nextModel;
    	// Raised before navigating so the navigate entry points stay idle until this finishes.
    	busyCount.incrementAndGet();
    	if (which == 0 && model.itemCount == model.entryCount + 1) {
    		nextModel = model.parentState();
    	} else {
    		nextModel = model.childState(model.toListIndex(which));
    	}
    	if (which == 0 || nextModel != null) {
    		dialog.dismiss();
    		applyState(act, nextModel, resultHandler);
    	}
    	busyCount.decrementAndGet();
	}
    
    /**
     * A null model ends the session: the remembered folders are cleared and message 2 is sent.
     * Otherwise the model's source is remembered and its listing loads on a new thread.
     */
    private static void applyState(final Activity act, final PickerModel model, final Handler resultHandler) {
    	if (model == null) {
    		pendingDocument = null;
    		currentDir = null;
    		resultHandler.obtainMessage(2).sendToTarget();
    		return;
    	}
    	final Object src = model.getSource();
    	if (src instanceof DocumentFile) {
    		pendingDocument = (DocumentFile) src;
    	} else if (src instanceof File) {
    		currentDir = (File) src;
    	}
    	new Thread(() -> loadSelectionAsync(act, model, resultHandler)).start();
    }

	/**
	 * busyCount is lowered once the dialog is posted to the UI thread, not when the dialog
	 * appears.
	 */
	private static void loadSelectionAsync(Activity act, PickerModel model, Handler resultHandler) {
		showBusyToast(act);
		busyCount.incrementAndGet();
		final String[] entryNames = model.loadNames();
		final boolean[] selected = new boolean[entryNames.length];
		selectDefaults(selected, entryNames);
		act.runOnUiThread(() -> showSelectionDialog(act, model, selected, resultHandler));
		busyCount.decrementAndGet();
	}

	private static void showSelectionDialog(Activity act, PickerModel model, boolean[] selected, Handler resultHandler) {
		showSelectionPicker(act, model, selected, resultHandler);
	}

    /**
     * Puts folders first, ordered by the collator, then files accepted as media before other
     * files, each group by AppUtils.compareNatural; folders are recognised by their label prefix.
     */
    private static int compareEntries(java.text.Collator c, Pair<Object, String> p1, Pair<Object, String> p2) {
		String name1 = (String) p1.second;
		String name2 = (String) p2.second;
		boolean isDir1 = name1.startsWith("\uD83D\uDCC1   ");
		boolean isFile1 = !isDir1;
		boolean isDir2 = name2.startsWith("\uD83D\uDCC1   ");
		boolean isFile2 = !isDir2;
		if (isFile1 && isFile2) {
			boolean isMedia1 = AppUtils.isMediaFile(name1, null);
			if (isMedia1 == AppUtils.isMediaFile(name2, null)) {
				return AppUtils.compareNatural(name1, name2, c);
			}
			return isMedia1 ? -1 : 1;
		}
		if (isDir1 && isDir2) return c.compare(name1, name2);
		return isDir1 ? -1 : 1;
	}

    /**
     * Uses the same order for File entries, with the file system's file and directory tests in
     * place of labels.
     */
    private static int compareFiles(java.text.Collator c, File f1, File f2) {
		String name1 = f1.getName();
		String name2 = f2.getName();
		boolean isFile1 = f1.isFile();
		if (isFile1 && f2.isFile()) {
			boolean isMedia1 = AppUtils.isMediaFile(name1, null);
			if (isMedia1 == AppUtils.isMediaFile(name2, null)) {
				return AppUtils.compareNatural(name1, name2, c);
			}
			return isMedia1 ? -1 : 1;
		}
		return (f1.isDirectory() && f2.isDirectory()) ?
				c.compare(name1, name2) :
				(!f1.isDirectory() ? 1 : -1);
	}

    // Shows a waiting toast every few seconds while a storage access is running
    private static synchronized void showBusyToast(final Activity context) {
    	// Only one timer exists at a time. Its task first runs after 250 ms and then every 4 s,
    	// toasting while busyCount is above zero; otherwise it cancels and clears itself under the
    	// same class lock, so the next call starts a new timer.
    	if (toastTimer == null) {
    		toastTimer = new Timer("StorageAccessingToastTimer");
            toastTimer.schedule(new TimerTask() {
            	private final Context actContext = context;

            	@Override
            	public void run() {
            		if (busyCount.get() > 0) {
            			AppUtils.showToastAsync(actContext, "\u23f3", false);
            			return;
            		}
            		synchronized (FilePickerDialog.class) {
            			toastTimer.cancel();
            			toastTimer = null;
            		}
            	}
            }, 250, 4000);
    	}
    }
		
	 private static void sortDocuments(Pair<Object, String>[] entries) {
		java.text.Collator c = AppUtils.getPinyinCollator();
		java.util.Arrays.sort(entries, (p1, p2) -> compareEntries(c, p1, p2));
	}

	private static void sortFiles(File[] files) {
		java.text.Collator c = AppUtils.getPinyinCollator();
		java.util.Arrays.sort(files, (f1, f2) -> compareFiles(c, f1, f2));
    }
}
