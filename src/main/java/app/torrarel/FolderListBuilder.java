/*
 * Gathers an account's folder lists into a SparseArray, with the unsynced folders reordered so
 * each parent comes before its children. partitionFolders moves top-level folders out of the
 * fetched vector first, then matchFolders pulls each next level of children by matching
 * parentRemoteId to the previous level's remoteId. The fetched vector is emptied as folders move
 * into the result.
 */
package app.torrarel;

import android.content.Context;
import android.util.SparseArray;

import com.garrobex.folder.service.FolderValue;

import folder.util.FolderUtils;

import java.util.Vector;

public final class FolderListBuilder {

	/**
	 * Key 0 holds the parent-ordered folders not yet on the server, key 1 the deleted folders and
	 * key 2 the locally modified ones.
	 */
	public static SparseArray<Vector<FolderValue>> getFoldersByType(final Context context, final long accountId) {
		final SparseArray<Vector<FolderValue>> typedFlds = new SparseArray<>();
		typedFlds.put(0, loadFolders(context, accountId));
		typedFlds.put(1, FolderUtils.getDeletedFolders(context, accountId));
		typedFlds.put(2, FolderUtils.getDirtyFolders(context, accountId));
		return typedFlds;
	}
	
	private static Vector<FolderValue> loadFolders(final Context context, final long accountId) {
		final Vector<FolderValue> folders = new Vector<>();
		final Vector<FolderValue> allFolders = FolderUtils.getUnsyncedFolders(context, accountId);
		if (allFolders.size() > 0) {
			partitionFolders(allFolders, folders);
		}
		return folders;
	}
	
	/**
	 * Works one tree level per call. Folders matching no parent of the current level are appended
	 * unordered once a level finds no children, which also ends the recursion.
	 */
	private static void matchFolders(final Vector<FolderValue> parents, final Vector<FolderValue> folders, final Vector<FolderValue> matchedFoldersList) {
		if (parents.size() == 0 && folders.size() > 0) {
			matchedFoldersList.addAll(folders);
			folders.clear();
		}
		final Vector<FolderValue> nextFolders = new Vector<>();
		final int size = parents.size();
		for (int i = 0; i < size; i++) {
			final FolderValue parent = parents.get(i);
			for (int j = folders.size() - 1; j >= 0; j--) {
				final FolderValue fld = folders.get(j);
				// parentRemoteId is never null here, since partitionFolders took every null-parent
				// folder as top level.
				if (fld.parentRemoteId.equals(parent.remoteId)) {
					nextFolders.add(fld);
					folders.remove(j);
					matchedFoldersList.add(fld);
				}
			}
		}
		if (folders.size() == 0) {
			return;
		}
		matchFolders(nextFolders, folders, matchedFoldersList);
	}


	/*
	 * Order the flat list of folders so that each parent comes before its children
	 */
	private static void partitionFolders(final Vector<FolderValue> folders, final Vector<FolderValue> matchedFoldersList) {
		int size = folders.size();
		final Vector<FolderValue> parents = new Vector<>();
		if (size > 0) {
			// Scanning from the end lets remove(i) run without skipping elements; top-level
			// folders land in reverse of their fetched order.
			for (int i = size - 1; i >= 0; i--) {
				final FolderValue folder = folders.get(i);
				// top level: no parent remote id, or the server id of a synced parent
				if (folder.parentRemoteId == null
						|| !(folder.parentRemoteId.isEmpty() || folder.parentRemoteId.equals("-1"))) {
					parents.add(folder);
					folders.remove(i);
					matchedFoldersList.add(folder);
				}
			}
		}
		if (folders.size() > 0) {
			matchFolders(parents, folders, matchedFoldersList);
		}
	}


	private FolderListBuilder(){}
	
}
