/*
 * Shows an account's folders as an indented tree of check rows and lets the user turn sync on or
 * off for each folder. A CursorLoader queries the folder provider, and populateFolders turns each
 * row into a FolderItem. buildTree then links the items into FolderNode children under a synthetic
 * root, FolderSorter orders them, filterFolders applies the search text, and FolderViewAdder puts
 * one FolderCheckBox per node into the layout. A ContentObserver registered for each loaded folder
 * schedules a delayed reload, and checked states taken from the old tree before a rebuild carry
 * unsaved clicks over. save walks the tree and starts the folder service for each folder whose row
 * differs from its stored sync flag.
 */
package com.garrobex.email.account.activity.setup;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.utils.ViewUtils;
import com.garrobex.email.utils.HandlerUtils;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.provider.contract.FolderContract;
import com.garrobex.lib.emailprovider.R;
import com.garrobex.message.utils.FolderTypes;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;
import java.util.Vector;

public class AccountSettingsFolderSyncFragment extends Fragment {
    private static final String TITLE_KEY = "AccountSettingsFolderSyncSettingsFragment.title";
    private static final String INDENT = "     ";
    private static final int REFRESH_DELAY_MS = 1000;
    public static final String ACCOUNT_KEY = "AccountSettingsFolderSyncSettingsFragment.account";

    /**
     * Synthetic root built by buildTree; it stays null until the first load, which forEachNode and
     * captureCheckedStates both tolerate.
     */
    private FolderNode rootNode;
    /**
     * Checked state per folder URI, taken from the previous tree just before a rebuild;
     * createCheckBox prefers it over the stored sync flag so a reload does not undo unsaved
     * clicks.
     */
    private HashMap<Uri, Boolean> checkedStates;
    /**
     * Folder list from the last load that changed the tree; hasFolderChanges compares each new
     * load against it.
     */
    private Vector<FolderItem> folderItems;

    private LinearLayout folderTreeLayout;
    public Account account;
    private ContentObserver contentObserver;
    private Handler handler;
    private RefreshRunnable refreshRunnable;
    private EditText searchFilter;
    private FolderLoaderCallbacks loaderCallbacks;
    /**
     * Arms the observer: only the first change after onResume or a refresh posts a reload, so a
     * burst of changes yields a single reload.
     */
    private boolean pendingRefresh;
    private String mimeType;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        folderItems = new Vector<>();
        checkedStates = new HashMap<>();
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // restore the saved title
            getActivity().setTitle(savedInstanceState.getString(TITLE_KEY));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the activity title so onActivityCreated can restore it after recreation.
        outState.putString(TITLE_KEY, (String) getActivity().getTitle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps this fragment object and fields such as rootNode and account across
        // activity recreation; only the views are rebuilt.
        setRetainInstance(true);
        // The host must be AccountSettingsFolderSyncActivity or the cast throws; its intent type
        // becomes the mime type argument of the loader query.
        account = ((AccountSettingsFolderSyncActivity) getActivity()).account;
        mimeType = ((AccountSettingsFolderSyncActivity) getActivity()).getIntent().getType();
        setHasOptionsMenu(true);
        handler = HandlerUtils.getHandler();
        refreshRunnable = new RefreshRunnable();
        contentObserver = new ContentObserver(HandlerUtils.getHandler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Only the first change since the flag was armed schedules a reload one second
                // later; the flag stays false until RefreshRunnable or onResume re-arms it, so
                // changes in between are dropped.
                if (pendingRefresh) {
                    pendingRefresh = false;
                    handler.postDelayed(refreshRunnable, REFRESH_DELAY_MS);
                }
            }
        };
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.emailprovider_account_settings_folder_sync_fragment, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops observing and drops any queued reload so nothing reloads while paused; onResume
        // re-arms the flag.
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // initViews restarts the loader, whose callback registers the observer again for each
        // loaded folder.
        initViews();
        pendingRefresh = true;
    }

    @Override
    public void onDestroyView() {
        // searchFilter is nulled so the next initViews sees a new field and attaches a fresh
        // watcher to it.
        searchFilter = null;
        if (folderTreeLayout != null)
            folderTreeLayout.removeAllViews();
        folderTreeLayout = null;
        loaderCallbacks = null;
        // Emptying folderItems makes the next load count as changed, e.g. an empty old set against
        // three new items differs in size, so the tree is rebuilt for the new view.
        folderItems.clear();
        checkedStates.clear();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    public void save() {
        syncDirtyFolders();
    }

    /**
     * Visits every node; the synthetic root is skipped, and a folder that never got a row is not
     * dirty, so it sends nothing.
     */
    public void syncDirtyFolders() {
        forEachNode(rootNode, new NodeVisitor() {
            @Override
            public void visit(FolderNode node) {
                if (!node.folder.isRoot && node.folder.isDirty()) {
                    startFolderSyncService(node);
                }
            }
        });
    }

    /**
     * Starts one service call per folder in another package, carrying the account id, the folder
     * URI with its mime type, and an enable or disable action chosen from the row's current
     * checked state.
     */
    private void startFolderSyncService(FolderNode node) {
        Intent folderSyncIntent = new Intent();
        folderSyncIntent.putExtra("account_id", this.account.getId());
        folderSyncIntent.setComponent(new ComponentName("com.garrobex.infrastructure",
                "com.garrobex.pim.service.PIMFolderService"));

        if (node.folder.checkBox.isChecked()) {
            folderSyncIntent.setAction("com.garrobex.intent.action.PIM_FOLDER_ACTION_ENABLE_SYNC");
        } else {
            folderSyncIntent.setAction("com.garrobex.intent.action.PIM_FOLDER_ACTION_DISABLE_SYNC");
        }

        folderSyncIntent.setDataAndType(node.folder.mUri, node.folder.mMimeType);
        getActivity().startService(folderSyncIntent);

    }

    /**
     * Does nothing while account is null. The search field and layout are looked up each time
     * because the view may have been recreated since the last call.
     */
    protected void initViews() {
        if (account != null) {
            EditText field = (EditText) ViewUtils.findView(getView(), R.id.search_filter);
            // Comparing with the previous field keeps a resume on the same view from adding a
            // second watcher, which would filter twice per keystroke.
            if (field != searchFilter)
                field.addTextChangedListener(new SearchTextWatcher());
            searchFilter = field;
            searchFilter.setImeActionLabel(
                    getActivity().getResources().getString(R.string.emailprovider_folder_sync_setting_search_label),
                    EditorInfo.IME_ACTION_SEARCH);

            folderTreeLayout = (LinearLayout) ViewUtils.findView(getView(), R.id.folder_tree_layout);

            loaderCallbacks = new FolderLoaderCallbacks();
            // Loader id 0; populateFolders destroys it after each delivery, so each call here runs
            // a new query rather than redelivering an old cursor.
            getLoaderManager().initLoader(0, null, loaderCallbacks);
        }
    }

    /**
     * Clears the layout and re-adds rows in pre-order; with only_visible true, nodes not marked
     * visible are skipped. Rows already made are reused, so their checked states survive a redraw.
     */
    protected void rebuildFolderViews(boolean only_visible) {
        if (folderTreeLayout != null) {
            folderTreeLayout.removeAllViews();
            forEachNode(rootNode, new FolderViewAdder(only_visible));
        }
    }

    /**
     * Follows parent pointers set by computeDepths up to the synthetic root, so a match deep in
     * the tree keeps its whole path shown.
     */
    protected static void markAncestorsVisible(FolderNode tree) {
        FolderNode parent = tree.parent;

        while (parent != null) {
            parent.visible = true;
            parent = parent.parent;
        }
    }

    /**
     * Works in two passes over the current tree. The first clears every visible flag. The second
     * runs only for a non-empty filter and marks each non-root folder whose display name contains
     * the filter, ignoring case, plus its ancestors. For example, "inb" marks "Inbox" and its
     * parents. With an empty filter nothing is marked, and callers then draw all nodes.
     */
    protected void filterFolders(FolderNode rootNode, final String filter) {
        forEachNode(this.rootNode, new NodeVisitor() {
            @Override
            public void visit(FolderNode node) {
                node.visible = false;
            }
        });

        if (!filter.isEmpty()) {
            forEachNode(this.rootNode, new NodeVisitor() {
                @Override
                public void visit(FolderNode node) {
                    if (!node.folder.isRoot) {
                        if (node.folder.mDisplayName.toLowerCase().indexOf(filter.toLowerCase()) != -1) {
                            node.visible = true;
                            markAncestorsVisible(node);
                        }
                    }
                }
            });
        }
    }

    /**
     * Links the flat items into a tree. For example, with A top level, B under A and C under B, B
     * is appended to A's children, C is found inside A's subtree and appended to B, and the root
     * ends up holding only A, with depths 1, 2 and 3. Nodes whose parent is not found stay at top
     * level.
     */
    protected static FolderNode buildTree(Vector<FolderItem> folderList) {
        // Wrap each folder item to a FolderNode
        Vector<FolderNode> folderNodeList = new Vector<>();

        for (FolderItem folder : folderList) {
            folderNodeList.add(new FolderNode(folder));
        }

        // Create tree hierarchy
        for (Iterator<FolderNode> iter = folderNodeList.iterator(); iter.hasNext(); ) {
            FolderNode folderNode = iter.next();

            if (!isRootFolder(folderNode.folder)) {
                // findFolderInList searches every remaining entry's subtree, so a parent that was
                // already moved under another node is still found, as is a parent listed later.
                FolderNode parentFolder = findFolderInList(folderNodeList, folderNode.folder.mParentUri);
                // Is this folder a child to another folder?
                if (parentFolder != null) {
                    parentFolder.children.add(folderNode);
                    // Remove from the parent list, since it's referenced in the parents children
                    // vector
                    iter.remove();
                }
            }
        }

        // Create root node
        FolderNode rootNode = new FolderNode(new FolderItem());

        // Attach all folder nodes to root node
        rootNode.children.addAll(folderNodeList);

        // traverse the tree and set the parent pointers appropriately
        computeDepths(rootNode);
        return rootNode;
    }

    /**
     * Wraps each item in an unlinked node, keeping list order; no parent or child links are set.
     */
    protected static Vector<FolderNode> wrapFolders(Vector<FolderItem> folderList) {
        Vector<FolderNode> resultList = new Vector<>();
        for (FolderItem folder : folderList) {
            resultList.add(new FolderNode(folder));
        }
        return resultList;
    }

    /**
     * Top level means the parent URI is null, or its string form equals ROOT_PARENT_ID written
     * with Long.toString.
     */
    protected static boolean isRootFolder(FolderItem folder) {
        return (folder.mParentUri == null ||
                (folder.mParentUri != null &&
                        folder.mParentUri.toString().equals(Long.toString(FolderTypes.ROOT_PARENT_ID))));
    }

    /**
     * Breadth-first search through each list entry's subtree in turn; returns the first node whose
     * URI equals foldeUri. Returns null when the URI is null or nothing matches, and null entries
     * are skipped.
     */
    protected static FolderNode findFolderInList(Vector<FolderNode> folderList, Uri foldeUri) {
        FolderNode result = null;

        for (FolderNode folder : folderList) {
            if (folder != null && foldeUri != null) {
                Queue<FolderNode> Q = new LinkedList<>();
                Q.offer(folder);

                while (!Q.isEmpty()) {
                    FolderNode target = Q.poll();
                    if (foldeUri.equals(target.folder.mUri)) {
                        result = target;
                        break;
                    }

                    for (FolderNode child : target.children) {
                        Q.offer(child);
                    }
                }
            }

            if (result != null) {
                break;
            }
        }

        return result;
    }

    /**
     * Same breadth-first search from a single tree, including the tree node itself; returns null
     * for a null tree or URI.
     */
    protected static FolderNode findFolder(FolderNode folderTree, Uri folderUri) {
        if (folderTree != null && folderUri != null) {
            Queue<FolderNode> Q = new LinkedList<>();
            Q.offer(folderTree);

            while (!Q.isEmpty()) {
                FolderNode target = Q.poll();
                if (folderUri.equals(target.folder.mUri)) {
                    return target;
                }

                for (FolderNode child : target.children) {
                    Q.offer(child);
                }
            }
        }
        return null;
    }

    /**
     * Must run after all linking, since parent pointers and depths are only set here;
     * markAncestorsVisible and the indentation in createCheckBox read them.
     */
    protected static void computeDepths(FolderNode rootNode) {
        // traverse the tree breadth-first (top-down) and set the depth of each child.
        Queue<FolderNode> Q = new LinkedList<>();
        Q.offer(rootNode);

        while (!Q.isEmpty()) {
            // dequeue the next node
            FolderNode target = Q.poll();
            // set /this/ nodes depth.
            if (target.parent == null) {
                // we're the root node, so our depth is obviously 0
                target.folder.depth = 0;
            } else {
                // we can go on the assumption that our parent has
                // already been depth-ified
                target.folder.depth = target.parent.folder.depth + 1;
            }
            // add all children for this node
            for (FolderNode child : target.children) {
                // while we're looping, set the parents for all our following children as well.
                child.parent = target;
                Q.offer(child);
            }
        }
    }

    /**
     * Reports a change when the old list is null or the two lists differ as sets under
     * FolderItem.equals, which compares URI, display name and parent URI. Order and duplicates are
     * ignored: [A,B] against [B,A] gives false, while a renamed folder gives true. A change only
     * in fields outside equals, such as the sync flag, does not count.
     */
    protected static boolean hasFolderChanges(Vector<FolderItem> folderList1, Vector<FolderItem> folderList2) {
        if (folderList1 == null) {
            return true;
        }
        HashSet<FolderItem> folderSet1 = new HashSet<>(folderList1);
        HashSet<FolderItem> folderSet2 = new HashSet<>(folderList2);

        return !(folderSet1.containsAll(folderSet2) && folderSet1.size() == folderSet2.size());
    }

    /**
     * Records the checked state of every node that has a row, keyed by folder URI; a null tree, as
     * on the first load, gives an empty map.
     */
    protected static HashMap<Uri, Boolean> captureCheckedStates(FolderNode rootNode) {
        final HashMap<Uri, Boolean> states = new HashMap<>();
        if (rootNode != null) {
            forEachNode(rootNode, new NodeVisitor() {
                @Override
                public void visit(FolderNode node) {
                    if (node.folder.checkBox != null) {
                        states.put(node.folder.mUri,
                                node.folder.checkBox.isChecked() ? true : false);
                    }
                }
            });
        }

        return states;
    }

    /**
     * Pre-order depth-first walk with an explicit stack. For example, a root with children [A,B],
     * where A has [A1], is visited as root, A, A1, B.
     */
    protected static void forEachNode(FolderNode rootNode, NodeVisitor visitor) {
        if (rootNode != null) {
            Stack<FolderNode> S = new Stack<>();
            if (rootNode.folder.isRoot) {
                // The artificial root node is itself part of the traversal.
                S.push(rootNode);
            } else {
                // For an actual folder only its children are traversed.
                for (FolderNode child : rootNode.children) {
                    S.push(child);
                }
            }

            while (!S.isEmpty()) {
                FolderNode target = S.pop();
                // add all our children to the list of things to do for this depth.
                // iterate in reverse so we don't have to reverse this list later.
                for (int i = target.children.size() - 1; i >= 0; --i) {
                    S.push(target.children.get(i));
                }
                // Children are pushed before the visitor runs, so a visitor that reorders
                // node.children, like FolderSorter, changes the stored order for later walks while
                // this walk still reaches each child.
                visitor.visit(target);
            }
        }
    }

    /**
     * A folder row plus view-side state. The no-argument constructor makes the synthetic root; the
     * Cursor one reads a real folder row through FolderValue.
     */
    public static class FolderItem extends FolderValue {

        /**
         * Null until createCheckBox draws the folder; once set, it is reused by later redraws and
         * read by isDirty.
         */
        public FolderCheckBox checkBox;
        /**
         * Set by computeDepths: the synthetic root is 0 and top-level folders are 1.
         */
        public int depth;
        public boolean isRoot;

        public FolderItem() {
            isRoot = true;
        }

        public FolderItem(Cursor source) {
            super(source);
            isRoot = false;
        }

        /**
         * Dirty when the row's checked state differs from mSyncEnabled == 1; an item with no row
         * is never dirty. For example, a flag of 0 with a checked row is dirty and leads to the
         * enable action.
         */
        public boolean isDirty() {
            return (checkBox != null) ? (checkBox.isChecked() != (mSyncEnabled == 1)) : false;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            FolderItem other = (FolderItem) obj;
            // Equal when URI, display name and parent URI all match, with null matching only null;
            // hashCode uses the same three fields, which the HashSets in hasFolderChanges rely on.
            return !(mUri != null ? !mUri.equals(other.mUri) : other.mUri != null)
                    && !(mDisplayName != null ? !mDisplayName.equals(other.mDisplayName) : other.mDisplayName != null) &&
                    !(mParentUri != null ? !mParentUri.equals(other.mParentUri) : other.mParentUri != null);
        }

        @Override
        public int hashCode() {
            // Combines the same three fields with the usual factor of 31, so equal items hash
            // equally.
            int result = mUri != null ? mUri.hashCode() : 0;
            result = 31 * result + (mDisplayName != null ? mDisplayName.hashCode() : 0);
            result = 31 * result + (mParentUri != null ? mParentUri.hashCode() : 0);
            return result;
        }
    }

    /**
     * Called by forEachNode once per node it reaches.
     */
    protected interface NodeVisitor {
        void visit(FolderNode node);
    }

    /**
     * The synthetic root gets sortChildren's grouping by folder type; every other node's children
     * are ordered only by name.
     */
    private class FolderSorter implements NodeVisitor {
        @Override
        public void visit(FolderNode node) {
            if (node.folder.isRoot) {
                sortChildren(node);
            } else {
                // just sort alphabetically.
                Collections.sort(node.children, new FolderNameComparator());
            }
        }
    }

    /**
     * Makes the row focusable in touch mode and applies padding from dimension resources.
     */
    private void setupCheckBoxPadding(FolderCheckBox checkBox) {
        checkBox.setFocusableInTouchMode(true);
        checkBox.setPadding(
                getActivity().getResources().getDimensionPixelSize(R.dimen.emailprovider_folder_sync_settings_checkbox_padding_left),
                getActivity().getResources().getDimensionPixelSize(R.dimen.emailprovider_folder_sync_settings_checkbox_padding_right),
                getActivity().getResources().getDimensionPixelSize(R.dimen.emailprovider_folder_sync_settings_checkbox_padding_top),
                getActivity().getResources().getDimensionPixelSize(R.dimen.emailprovider_folder_sync_settings_checkbox_padding_bottom));
    }
    /**
     * Builds a row and stores it on the node so later redraws reuse it. The text is indented depth
     * - 1 times, so a top-level folder at depth 1 has no indent and depth 3 gets two copies of
     * INDENT.
     */
    private FolderCheckBox createCheckBox(FolderNode node) {
        // Set up checkbox name and indentation

        FolderCheckBox cb = null;

        cb = new FolderCheckBox(getActivity(), null, node);
        node.folder.checkBox = cb;
        StringBuffer buf = new StringBuffer("");
        for (int i = 0; i < node.folder.depth - 1; ++i) {
            buf.append(INDENT);
        }
        buf.append(node.folder.mDisplayName);

        cb.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        cb.setText(buf);

        setupCheckBoxPadding(cb);

        // Check if this folder is a default folder
        boolean isDefique = FolderTypes.isDefaultFolder(node.folder.mType);
        // Only the lowest bit of mCapabilities counts: 0x03 gives true and 0x02 gives false.
        boolean isSyncable = (node.folder.mCapabilities & 0x01) > 0;


        if (!isDefique) {
            if (!isSyncable) {
                cb.setEnabled(false);
                cb.setChecked(false);

            } else {

                if (node.userToggled) {
                    cb.setEnabled(true);
                    cb.setSelected(node.userChecked ? true : false);

                } else {
                    Boolean saved = checkedStates.get(node.folder.mUri);
                    boolean checked = (saved != null) ? saved : node.folder.mSyncEnabled == 1;
                    cb.setEnabled(true);
                    cb.setChecked(checked);
                    cb.setFocusable(true);
                }
            }
        } else {
            cb.setEnabled(false);
            if (isSyncable) {
                cb.setChecked(true);
            } else {
                cb.setChecked(false);
            }
        }

        // Uses the theme's multiple-choice indicator as the check mark, so rows look like standard
        // check boxes.
        Resources.Theme theme = getActivity().getTheme();
        TypedValue outValue = new TypedValue();
        theme.resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, outValue, true);
        Drawable cb_drawable = theme.getDrawable(outValue.resourceId);
        cb.setCheckMarkDrawable(cb_drawable);

        return cb;
    }

    /**
     * Resolves the same theme indicator drawable that createCheckBox sets on each row.
     */
    private Drawable getCheckMarkDrawable() {
        Resources.Theme theme = getActivity().getTheme();
        TypedValue outValue = new TypedValue();
        theme.resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, outValue, true);
        return theme.getDrawable(outValue.resourceId);
    }

    /**
     * Applies the same enabled and checked rules as createCheckBox to a row that already exists.
     */
    private void updateCheckBoxState(FolderNode node, FolderCheckBox cb) {
        boolean isDefique = FolderTypes.isDefaultFolder(node.folder.mType);
        boolean isSyncable = (node.folder.mCapabilities & 0x01) > 0;

        if (!isDefique) {
            if (!isSyncable) {
                cb.setEnabled(false);
                cb.setChecked(false);

            } else {

                if (node.userToggled) {
                    cb.setEnabled(true);
                    cb.setSelected(node.userChecked ? true : false);

                } else {
                    Boolean saved = checkedStates.get(node.folder.mUri);
                    boolean checked = (saved != null) ? saved : node.folder.mSyncEnabled == 1;
                    cb.setEnabled(true);
                    cb.setChecked(checked);
                    cb.setFocusable(true);
                }
            }
        } else {
            cb.setEnabled(false);
            if (isSyncable) {
                cb.setChecked(true);
            } else {
                cb.setChecked(false);
            }
        }
    }

    /**
     * Reorders the root's children: first the node of type 1, held as inbox, then the node of type
     * 2, held as outbox, then nodes whose type is in DEFAULT_FOLDER_TYPES, sorted by name, then
     * the rest, sorted by name. For example, [b, d (default type), x (type 1), a] becomes x, d, a,
     * b.
     */
    private void sortChildren(FolderNode rootNode) {
        List<FolderNode> folderList = rootNode.children;

        List<FolderNode> undefFolderList = new Vector<>();
        FolderNode inbox = null;
        FolderNode outbox = null;

        // Separate the folder types
        for (int i = folderList.size() - 1; i >= 0; --i) {
            // The index runs backward so removing the current element does not shift entries still
            // to be checked.
            FolderNode node = folderList.get(i);
            if (node.folder.mType == 1) {
                inbox = node;
                folderList.remove(node);
            } else if (node.folder.mType == 2) {
                outbox = node;
                folderList.remove(node);
            } else {
                // default folder types
                int[] defaultFolders = FolderTypes.DEFAULT_FOLDER_TYPES;

                for (int j : defaultFolders) {
                    if (node.folder.mType == j) {
                        undefFolderList.add(node);
                        folderList.remove(node);
                        break;
                    }
                }
            }
        }

        // Sort the folder types
        Collections.sort(undefFolderList, new FolderNameComparator());
        // Collections.sort is stable, so folders with equal names keep the query order, newest
        // creation first.
        Collections.sort(folderList, new FolderNameComparator());

        // A fresh list replaces the old one instead of reordering it in place.
        rootNode.children = new Vector<>();

        if (inbox != null) {
            rootNode.children.add(inbox);
        }

        if (outbox != null) {
            rootNode.children.add(outbox);
        }

        rootNode.children.addAll(undefFolderList);
        rootNode.children.addAll(folderList);
    }

    /**
     * visible is set by filterFolders; userToggled and userChecked are set by FolderCheckBox when
     * the row is tapped.
     */
    protected static class FolderNode {
        public FolderItem folder;
        public List<FolderNode> children;
        public FolderNode parent;
        public boolean visible;
        public boolean userToggled;
        public boolean userChecked;

        public FolderNode(FolderItem folderValue) {
            folder = folderValue;
            children = new Vector<>();
            parent = null;
            userToggled = false;
            userChecked = false;
        }
    }

    /**
     * Compares display names after lowercasing, so "archive" sorts before "Drafts".
     */
    private class FolderNameComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            return compareFolders((FolderNode) o1, (FolderNode) o2);
        }

        public int compareFolders(FolderNode a, FolderNode b) {
            return a.folder.mDisplayName.toLowerCase().compareTo(b.folder.mDisplayName.toLowerCase());
        }
    }

    /**
     * Runs one second after a folder change and skips when the fragment is detached. It clears all
     * current registrations before initViews reloads, and the new result then registers its own
     * folders.
     */
    private class RefreshRunnable implements Runnable {
        @Override
        public void run() {
            Activity activity = getActivity();
            if (activity != null) {
                activity.getContentResolver().unregisterContentObserver(contentObserver);
                initViews();
                pendingRefresh = true;
            }
        }
    }

    /**
     * Adds one row for each non-root node, creating it on first draw; with only_visible set, it
     * skips nodes the filter left hidden.
     */
    private class FolderViewAdder implements NodeVisitor {

        private boolean only_visible;

        FolderViewAdder(boolean isit) {
            only_visible = isit;
        }

        @Override
        public void visit(FolderNode node) {
            if (!node.folder.isRoot) {

                if (only_visible && !node.visible) return;

                FolderCheckBox checkBox = node.folder.checkBox;
                if (checkBox == null) {
                    checkBox = createCheckBox(node);
                }
                if (folderTreeLayout != null) {
                    folderTreeLayout.addView(checkBox);
                }
            }
        }
    }

    /**
     * Creates the folder query, turns its result into the tree and views, and destroys the loader
     * after each delivery.
     */
    public class FolderLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        @Override
        public void onLoadFinished(Loader cursorLoader, Object cursor) {
            populateFolders(cursorLoader, (Cursor) cursor);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            // Selects this account's folders that have the intent's mime type or type 5, with the
            // newest created first.
            return new CursorLoader(getActivity(), FolderContract.FOLDER_URI,
                    FolderContract.FOLDER_PROJECTION,

                    // Get only the passed mimetype and folders of type 5
                    "account_id=? AND (mime_type=? OR type=5)",

                    new String[]{Long.toString(account.getId()), mimeType},

                    // sort by creation date (descending)
                    "creation_timestamp DESC");
        }

        /**
         * Does nothing for a null cursor. Otherwise it reads all rows, and only rebuilds when the
         * folder set differs from the last one; either way the loader is then destroyed.
         */
        public void populateFolders(Loader<Cursor> loader, Cursor cursor) {

            if (cursor != null) {
                Vector<FolderItem> folderList = new Vector<>();

                while (cursor.moveToNext()) {
                    FolderItem folderItem = new FolderItem(cursor);

                    // Observe this folder in case if gets updated later on.
                    getActivity().getContentResolver().registerContentObserver(
                            ContentUris.appendId(FolderContract.CONTENT_URI.buildUpon(), folderItem.mId).build(),
                            false,
                            contentObserver);

                    folderList.add(folderItem);
                }

                cursor.close();

                // When nothing changed, the existing tree, rows and their checked states are kept
                // as they are.
                if (hasFolderChanges(folderItems, folderList)) {

                    folderItems = folderList;

                    // Captured before rootNode is replaced, because the new items have no rows yet
                    // and would lose unsaved clicks.
                    checkedStates = captureCheckedStates(rootNode);

                    rootNode = buildTree(folderItems);

                    forEachNode(rootNode, new FolderSorter());

                    // If the account has a search filter text then build filtered tree
                    String filter = searchFilter.getText().toString();
                    // Applies the current search text to the new tree, so a reload while filtering
                    // keeps the filtered view.
                    filterFolders(rootNode, filter);

                    // Draw fragment UI
                    rebuildFolderViews(!filter.isEmpty());
                }

                // Dropping the loader here means the next initLoader starts a new query.
                getLoaderManager().destroyLoader(0);
            }

        }

        @Override
        public void onLoaderReset(Loader loader) {
            // Destroys loader 0 when its data is reset.
            getLoaderManager().destroyLoader(0);
        }
    }

    /**
     * Refilters and redraws on every keystroke; empty text draws all nodes.
     */
    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Not used
        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i2, int i3) {
            String filter = s.toString();
            filterFolders(rootNode, filter);
            rebuildFolderViews(!filter.isEmpty());
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Not used
        }
    }

    /**
     * Row that toggles itself on a short tap and records the user's choice on its node.
     */
    protected static class FolderCheckBox extends AppCompatCheckedTextView {
        private static final int CLICK_THRESHOLD_MS = 200;
        public FolderNode node;

        private long lastTouchTime;

        /**
         * Keeps the node so a tap can record the user's choice on it.
         */
        FolderCheckBox(Context context, AttributeSet attrs, FolderNode folderNode) {
            super(context, null);

            node = folderNode;
        }

        /**
         * ACTION_DOWN and ACTION_MOVE stamp the time, and ACTION_UP within 200 ms of the latest
         * stamp flips the check and sets userToggled and userChecked. For example, down at 1000
         * and up at 1150 toggles, while up at 1300 does not. MOVE refreshes the stamp, so a drag
         * that ends within 200 ms of its last move still toggles. It returns true even when
         * disabled, so the base class never handles the event.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean result = true;

            if (isEnabled()) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (Calendar.getInstance().getTimeInMillis() - lastTouchTime <= CLICK_THRESHOLD_MS) {
                        setChecked(!isChecked());
                        node.userToggled = true;
                        node.userChecked = isChecked();
                    }

                } else if (event.getAction() == MotionEvent.ACTION_MOVE ||
                        event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastTouchTime = Calendar.getInstance().getTimeInMillis();
                }
            }

            return result;
        }
    }
}
