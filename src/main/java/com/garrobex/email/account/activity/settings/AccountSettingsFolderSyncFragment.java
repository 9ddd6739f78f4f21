package com.garrobex.email.account.activity.settings;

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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckedTextView;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.utils.Utility;
import com.garrobex.folder.service.FolderValue;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import folder.util.FolderUtils;
import app.galsarel.provider.FolderContract;
import resources.Dimens;
import resources.Ids;
import resources.Layouts;
import resources.Strings;
import app.account.setup.ViewUtils;

public class AccountSettingsFolderSyncFragment extends Fragment {
/**
 * Display a list of checkboxes, one per folder. Each checkbox represents
 * the folder's sync settings. Checking a checkbox enables
 * synchronization for the folder.
 */

    private FolderLoaderCallbacks loaderCallbacks;
    private ContentObserver folderObserver;
    public Account account;
    private String mimeType;

    private Vector<FolderEntry> folderValues;
    private HashMap<Uri, Boolean> checkedStates;
    private FolderNode folderTree;

    private EditText searchField;
    private LinearLayout folderContainer;

    private Handler handler;
    private RefreshTask refreshRunnable;
    private boolean refreshPending;

    /**
     * Data model for a folder entry.
     */
    public static class FolderEntry extends FolderValue {
        public FolderCheckBox checkBox;
        public boolean isRoot;
        public int depth;

        public FolderEntry(Cursor c) {
            super(c);
            isRoot = false;
        }

        /**
         * The synthetic root built by buildTree uses this constructor.
         */
        public FolderEntry() {
            super();
            isRoot = true;
        }

        /**
         * @return true if the check box state differs from the stored
         * sync state
         */
        public boolean hasPendingChange() {
            // A folder that was never given a check box, for example one never rendered, has no
            // pending change and is not synced.
            if (checkBox == null) return false;

            // Pending means the shown check differs from the stored value, where only syncEnabled
            // == 1 counts as enabled.
            return (checkBox.isChecked() != (syncEnabled == 1 ? true : false));
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            FolderValue that = (FolderEntry)obj;
            // Only entityUri, name and parentEntityUri decide equality; sync state and
            // capabilities are ignored.
            if (entityUri != null ? !entityUri.equals(that.entityUri) : that.entityUri != null)
                return false;
            if (name != null ? !name.equals(that.name) : that.name != null) return false;
            if (parentEntityUri != null ? !parentEntityUri.equals(that.parentEntityUri) :
                that.parentEntityUri != null) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, keeping HashSet lookups
            // consistent with equals.
            int result = entityUri != null ? entityUri.hashCode() : 0;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + (parentEntityUri != null ? parentEntityUri.hashCode() : 0);
            return result;
        }
    }

    /**
     * Data model for a tree of the folders.
     */
    protected static class FolderNode {
        public FolderEntry folder;
        public List<FolderNode> children;
        public FolderNode parent;
        public boolean visible;
        public boolean userToggled;
        public boolean userChecked;

        public FolderNode(FolderEntry folder) {
            this.folder = folder;
            this.children = new Vector<FolderNode>();
            this.parent = null;
            this.userToggled = false;
            this.userChecked = false;
        }
    }

    /**
     * Check box class that retains a pointer to its folder node.
     * While the check box is inactive (i.e. "grayed out"), touch
     * events are consumed without changing its state.
     */
    protected static class FolderCheckBox extends AppCompatCheckedTextView {
        // track the last down time to determine if it's a
        // short touch; long touches are ignored
        private long lastDownTime;
        // Node associated with this checkbox
        public FolderNode node;

        FolderCheckBox(Context context, AttributeSet attrs, FolderNode node) {
            super(context, attrs);
            this.node = node;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!this.isEnabled())   // consume the event if not enabled
                return true;

            // only allow checking of active indexes
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Measured from the most recent DOWN or MOVE event. A stationary hold longer than
                // 200 ms is ignored on release.
                if (Calendar.getInstance().getTimeInMillis() - lastDownTime > 200) {
                    return true; // touch held too long
                }

                this.setChecked(!this.isChecked());

                // set user preference
                this.node.userToggled = true;
                this.node.userChecked = this.isChecked();

            } else if ((event.getAction() == MotionEvent.ACTION_MOVE) ||
                       (event.getAction() == MotionEvent.ACTION_DOWN)) {
                // remember this time when touching down
                lastDownTime = Calendar.getInstance().getTimeInMillis();
            }

            // Every event is consumed, so the superclass click handling never runs and toggling
            // happens only here.
            return true;
        }
    }

    /**
     * Callback invoked for each node visited in a tree traversal.
     */
    protected interface NodeVisitor {
        void visit(FolderNode node);
    }

    /**
     * Traverse through a tree of nodes using a stack and invoke the
     * nodeVisitor functor on each node. An explicit stack is used
     * instead of recursion.
     *
     * @param root          node with children to crawl.
     * @param nodeVisitor  functor implementing NodeVisitor's visit method.
     */
    protected static void forEachNode(FolderNode root, NodeVisitor nodeVisitor) {
        if (root == null || nodeVisitor == null) return;

        Stack<FolderNode> s = new Stack<FolderNode>();
        // Only the synthetic root, made by the no-argument FolderEntry constructor, is itself
        // visited. For any other start node the walk covers its descendants but not the node.
        // root.folder must not be null.
        if (root.folder.isRoot) {
            // If this is the root, then simply push the root;
            // it is visited as well.
            s.push(root);
        }
        else {
            // Do *not* push the node itself; only its
            // descendants are visited.
            for (FolderNode node : root.children) {
                s.push(node);
            }
        }

        while (!s.isEmpty()) {
            FolderNode node = s.pop();

            // push children onto the stack
            for (int i = node.children.size()-1; i >= 0; --i) {
                s.push(node.children.get(i));
            }

            nodeVisitor.visit(node);
        }
    }


    /**
     * Mark all ancestors of this node as visible. A node is marked
     * visible implies that the node will be rendered on the window.
     *
     * @param node an instance of FolderNode.
     */
    protected static void markAncestorsVisible(FolderNode node) {
        FolderNode parent = node.parent;
        while (parent != null) {
            parent.visible = true;
            parent = parent.parent;
        }
    }

    /**
     * Create a map of folders and a boolean indicating whether
     * the checkbox associated with the folder is checked. If a
     * checkbox is checked, the boolean will be set to true.
     *
     * @param node  tree of folders.
     * @return      map associating folder to checked state.
     */
    protected static HashMap<Uri, Boolean> collectCheckedStates(final FolderNode node) {
        final HashMap<Uri, Boolean> result = new HashMap<Uri, Boolean>();

        if (node == null) return result;

        forEachNode(node, new NodeVisitor() {
            @Override
            public void visit(FolderNode folder) {
                FolderEntry folderEntry = folder.folder;
                CheckedTextView v = folderEntry.checkBox;
                if (v != null) {
                    // Only nodes with a check box are recorded. A node never rendered has no entry
                    // and falls back to its stored sync state.
                    result.put(folderEntry.entityUri, v.isChecked() ? true : false);
                }
            }
        });

        return result;
    }

    /**
     * Helper object to unregister the content observer and
     * invoke a refresh on the current content in the window.
     */
    private class RefreshTask implements Runnable {
        @Override
        public void run() {
            Context c = getActivity();
            if (c != null) {
                // Unregister before reloading because onLoadFinished registers the observer again
                // for every loaded folder. Setting refreshPending re-arms the observer so the next
                // change schedules one more refresh.
                c.getContentResolver().unregisterContentObserver(folderObserver);
                startLoader();
                refreshPending = true;
            }
        }
    }

    /**
     * Enable or disable sync for the provided folder. This action triggers
     * immediate service invocation. If the checkbox for the provided folder
     * is checked, it will be enabled. Otherwise sync will be disabled for
     * the provided folder.
     *
     * @param node node that contains the check box.
     */
    private void startSyncService(FolderNode node) {
        final Intent i = new Intent();
        i.putExtra("account_id", account.getId());
        i.setComponent(new ComponentName("com.garrobex.infrastructure",
                "com.garrobex.pim.service.PIMFolderIntentService"));

        // The action follows the current check state rather than toggling the stored value.
        if (node.folder.checkBox.isChecked()) {
            i.setAction("com.garrobex.intent.action.PIM_FOLDER_ACTION_ENABLE_SYNC");
        } else {
            i.setAction("com.garrobex.intent.action.PIM_FOLDER_ACTION_DISABLE_SYNC");
        }

        i.setDataAndType(node.folder.entityUri, node.folder.mimeType);
        this.getActivity().startService(i);
    }

    /**
     * Set the check box resource state based on folder properties
     * and flags.
     *
     * @param node      instance of FolderNode that contains the folder data.
     * @param checkBox  instance of a check box to be configured.
     */
    private void bindCheckBox(FolderNode node, FolderCheckBox checkBox) {
        // Folders of a selectable type are shown disabled and cannot be changed by the user. They
        // are checked exactly when the lowest capability bit is set.
        boolean selectable = FolderUtils.isSelectableType(node.folder.type);
        // The lowest bit of capabilities marks the folder as active. Only active folders of the
        // other types can be toggled.
        boolean isActive = ((node.folder.capabilities & 1) > 0);

        // set the appearance of this checkbox based on some properties
        if (selectable) {
            // this folder is not checkable or changeable
            checkBox.setEnabled(false);
            if (isActive) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        } else {
            // 1. sync is not enabled, folder should be disabled (grayed-out)
            // 2. user has not changed the state of this checkbox yet
            if (!isActive) {
                checkBox.setEnabled(false);
                checkBox.setChecked(false);
            } else {
                // active folder, and can be selected by end user
                // to toggle sync state
                checkBox.setEnabled(true);

                if (node.userToggled) {
                    // user overrides
                    checkBox.setSelected(node.userChecked);
                } else {
                    // set if user has selected *or* set initial condition
                    // given the current state of the model (service)
                    Boolean isChecked = checkedStates.get(node.folder.entityUri);
                    checkBox.setChecked(isChecked != null ? isChecked :
                        (node.folder.syncEnabled == 1 ? true : false));

                    checkBox.setFocusable(true);
                }
            }
        }
    }

    /**
     * Apply padding to the check box resource.
     *
     * @param checkBox instance of a check box to be configured.
     */
    private void applyPadding(FolderCheckBox checkBox) {
        checkBox.setFocusableInTouchMode(true);
        checkBox.setPadding(
                        getActivity().getResources().getDimensionPixelSize(
                                Dimens.folderPaddingLeft),
                        getActivity().getResources().getDimensionPixelSize(
                                Dimens.folderPaddingTop),
                        getActivity().getResources().getDimensionPixelSize(
                                Dimens.folderPaddingRight),
                        getActivity().getResources().getDimensionPixelSize(
                                Dimens.folderPaddingBottom)
        );
    }

    /* Compare folder nodes by their case-insensitive folder name.
     */
    private class FolderNameComparator implements Comparator<FolderNode> {
        @Override
        public int compare(final FolderNode node1, final FolderNode node2) {
            // Names are lowercased in the default locale before comparing.
            return (node1.folder.name.toLowerCase().compareTo(node2.folder.name.toLowerCase()));
        }
    }

    /**
     * Reorganize children nodes of a folder. This is invoked on the root
     * node only. The inbox comes first, then the outbox, then the core
     * mail folders in alphabetical order, then all other folders in
     * alphabetical order.
     *
     * @param parent    parent node, contains list of children.
     */
    private void partitionChildren(FolderNode parent) {
        List<FolderNode> children = parent.children;
        Vector<FolderNode> servers = new Vector<FolderNode>();
        FolderNode inbox = null;
        FolderNode outbox = null;

        // note that the childen are traversed in reverse
        // order so that removing a child does not disturb
        // the remaining indexes
        for (int i = children.size()-1; i >= 0; --i) {
            FolderNode child = children.get(i);

            // move the inbox to the top of the list;
            // the outbox follows the inbox.
            if (child.folder.type == 1) {
                // inbox to top of tree
                children.remove(child);
                inbox = child;
            } else if (child.folder.type == 2) {
                children.remove(child);
                outbox = child;
            } else {
                // collect the core mail folders separately
                for (int type : FolderUtils.CORE_MAIL_TYPES) {
                    if (child.folder.type == type) {
                        servers.add(child);
                        children.remove(child);
                        break;
                    }
                }
            }
        }

        // sort both groups by name
        Collections.sort(servers, new FolderNameComparator());
        Collections.sort(children, new FolderNameComparator());

        List<FolderNode> ordered = parent.children = new Vector<FolderNode>();
        if (inbox != null)
            ordered.add(inbox);
        if (outbox != null)
            ordered.add(outbox);
        ordered.addAll(servers);
        ordered.addAll(children);
    }

    /**
     * Update the depth, which is used for indentation purposes.
     * This function updates both the depth component and the
     * parent reference in the FolderNode.
     *
     * @param root the top level node in the tree.
     */
    protected static void updateDepths(FolderNode root) {
        if (root == null) return;

        LinkedList<FolderNode> list = new LinkedList<FolderNode>();
        list.offer(root);

        while (!list.isEmpty()) {
            FolderNode p = list.poll();

            // Breadth-first order means a parent's depth is set before its children are polled.
            // The parent links are rewritten here as well, so they are valid only once this pass
            // has run.
            if (p.parent == null) {
                // The root gets depth 0, so top-level folders get depth 1 and no indentation.
                p.folder.depth = 0;
            } else {
                p.folder.depth = p.parent.folder.depth+1;
            }

            for (FolderNode node: p.children) {
                node.parent = p;
                list.offer(node);
            }
        }
    }

    /**
     * The top level folder has a parent of NO_ID or null.
     * @param folder  instance of the folder to test.
     * @return        true if top-level, false otherwise.
     */
    protected static boolean isTopLevel(FolderEntry folder) {
        Uri uri = folder.parentEntityUri;
        // A parent Uri whose text equals the decimal form of FolderUtils.NO_ID also counts as
        // having no parent.
        return ((uri == null) ||
                ((uri != null) && uri.toString().equals(Long.toString(FolderUtils.NO_ID.longValue()))));
    }


    /**
     * Create a tree from the folder data. This tree is used
     * to maintain parent-child hierarchy as well as to eventually
     * traverse this tree when new data is loaded or when the
     * list is rebuilt.
     *
     * @param v     instance of a list of folders.
     * @return      root FolderNode; parent of all top level nodes.
     */
    protected static FolderNode buildTree(Vector<FolderEntry> v) {
        // fill the children of the directory array;
        // an iterator is used since removal will be required
        Vector<FolderNode> tree = wrapNodes(v);

        for (Iterator<FolderNode> it = tree.iterator(); it.hasNext(); ) {
            FolderNode node = it.next();
            // create subnode links, if applicable
            if (!isTopLevel(node.folder)) {
                // Whole subtrees are searched, not just the list, because nodes already moved
                // under a parent are no longer in tree. A parent that appears later in the list is
                // still found, since it is still in tree at that point.
                FolderNode parentFolder = findNodeInList(tree, node.folder.parentEntityUri);

                // parent folder may not have been requested
                if (parentFolder != null) {
                    // parent folder exists; add subfolder to parent
                    parentFolder.children.add(node);

                    // remove the node from the top-level "root" list
                    // it's now accessible via the parent folder
                    it.remove();
                }
            }
        }

        // add the top level folders to this empty node
        FolderNode root = new FolderNode(new FolderEntry());
        root.children.addAll(tree);

        // ensure the depths are properly initialized
        updateDepths(root);
        return root;
    }

    /**
     * Generate a flat list of nodes from a list of DB folder entries.
     * This method represents the starting state of the tree.
     *
     * @param v     list of data model domain objects
     * @return      list of nodes derived from the model.
     */
    protected static Vector<FolderNode> wrapNodes(Vector<FolderEntry> v) {
        Vector<FolderNode> children = new Vector<FolderNode>();
        for (FolderEntry folder : v) {
            children.add(new FolderNode(folder));
        }
        return children;
    }

    /**
     * Create a check box from the FolderValue data and Uri.
     * The folder name is indented based on the containing depth.
     *
     * @param node  instance of folder node for which a
     *              check box should be created.
     * @return      instance of a FolderCheckBox.
     */
    private FolderCheckBox createCheckBox(final FolderNode node) {
        FolderCheckBox cb = new FolderCheckBox(getActivity(), null, node);
        node.folder.checkBox = cb;
        StringBuffer folderName = new StringBuffer("");
        // Indent by depth minus one blocks of five spaces. Depth 1 gets none, and depth 3 gets ten
        // spaces.
        for (int i = 0; i < (node.folder.depth-1); ++i) {
            folderName.append ("     ");
        }

        folderName.append(node.folder.name);
        cb.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        cb.setText(folderName);
        applyPadding(cb);

        // NOTE: this function is invoked *after* the top
        // level root node is completely loaded. The
        // node children will be traversed and the
        // appropriate check box set.
        bindCheckBox(node, cb);
        cb.setCheckMarkDrawable(getCheckMarkDrawable());
        return cb;
    }

    /**
     * Search the node tree for the node with specified Uri.
     * The provided node and its descendants are searched
     * breadth-first.
     *
     * @param node  root of the nodes to be searched.
     * @param uri   uri to match
     * @return      instance of a node that contains the Uri.
     */
    protected static FolderNode findNodeByUri(FolderNode node, Uri uri) {
        if (node == null || uri == null) return null;

        LinkedList<FolderNode> list = new LinkedList<FolderNode>();
        list.offer(node);

        while (!list.isEmpty()) {
            FolderNode p = list.poll();

            if (uri.equals(p.folder.entityUri)) {
                return p;
            }

            for (FolderNode child: p.children) {
                list.offer(child);
            }
        }

        return null;
    }

    /**
     * Search the entire collection of nodes to locate the node
     * containing the folder with the matching Uri. Visit each
     * node in the vector and invoke the findNodeByUri method;
     * the first matching node is returned.
     *
     * @param v     vector of nodes to be searched.
     * @param uri   uri to match.
     * @return      instance of FolderNode with the matching Uri.
     */
    protected static FolderNode findNodeInList(Vector<FolderNode> v, Uri uri) {
        for (FolderNode node : v) {
            FolderNode item = findNodeByUri(node, uri);
            if (item != null) {
                return item;
            }
        }

        return null;
    }

    /**
     * Resolve the theme's multiple-choice check mark drawable
     * that is drawn for each check box.
     *
     * @return instance of a drawable to be set for each check box.
     */
    private Drawable getCheckMarkDrawable() {
        Resources.Theme  theme = getActivity().getTheme();
        TypedValue resourceId = new TypedValue();
        theme.resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, resourceId, true);
        return theme.getDrawable(resourceId.resourceId);
    }

    /**
     * Compare the contents of a list of stored entities with the latest
     * copy received from the cursor.
     *
     * @param oldList   currently buffered values
     * @param newList   latest values received from cursor
     * @return          true if there have been changes, false otherwise
     */
    protected static boolean folderListChanged(Vector<FolderEntry> oldList, Vector<FolderEntry> newList) {
        if ((oldList == null) && (newList == null)) {
            return false;
        } else if (((oldList == null) && (newList != null)) ||
                   ((oldList != null) && (newList == null))) {
            return true;
        }

        HashSet<FolderEntry> a = new HashSet<>(oldList);
        HashSet<FolderEntry> b = new HashSet<>(newList);
        // Set comparison ignores order and duplicates. For example, with old {A, B} and new {A}, a
        // contains all of b, but the sizes 2 and 1 differ, so the list counts as changed.
        return (!a.containsAll(b)) || (a.size() != b.size());
    }

    /**
     * Trigger sync actions for folders whose check box state
     * changed.
     */
    public void refresh() {
        syncCheckedFolders();
    }

    /**
     * Sync the folders based on the new state of the user interface.
     * This invokes a sync server operation in the event that the
     * check box flag has changed its value. In absence of changes
     * no service invocation will be executed.
     */
    public void syncCheckedFolders() {
        forEachNode(folderTree, new NodeVisitor() {
            @Override
            public void visit(FolderNode node) {
                if (node.folder.isRoot) {
                    return; // no sync check box for root
                }

                if (node.folder.hasPendingChange()) {
                    startSyncService(node);
                }
            }
        });
    }

    /**
     * For each node in the tree, add the check box view to the
     * parent view. When only matches are shown, a node is added
     * only if it is visible. The check box is created if needed
     * and added to the container.
     */
    private class ViewAddingVisitor implements NodeVisitor {
        private boolean matchedOnly;
        ViewAddingVisitor(boolean state) {
            matchedOnly = state;
        }
        @Override
        public void visit(FolderNode node) {
            if (node.folder.isRoot) return;
            if (matchedOnly && !node.visible) return;
            FolderCheckBox cb = node.folder.checkBox;
            // Check boxes are created lazily and then kept on the FolderEntry. A rebuilt tree
            // holds new entries, so it gets new check boxes.
            if (cb == null) {
                cb = createCheckBox(node);
            }
            if (folderContainer != null)
                folderContainer.addView(cb);
        }
    }

    /**
     * Rebuild the list from the node tree, an optional flag is
     * provided in order to show only the matching folders.
     */
    protected void rebuildList(boolean filterEnabled) {
        if (folderContainer == null)
            return;

        // Views must be removed first. Check boxes are reused across rebuilds, and a view that
        // still has a parent cannot be added to another.
        folderContainer.removeAllViews();

        forEachNode(folderTree, new ViewAddingVisitor(filterEnabled));
    }

    /**
     * Starts a LoaderCallback that retrieves and lists the folders
     * of the account.
     */
    protected void startLoader() {
        if (account == null) return;

        EditText field = (EditText)ViewUtils.findViewInView(getView(), Ids.folderSearchField);
        if (field != searchField)
            field.addTextChangedListener(new SearchTextWatcher());
        searchField = field;
        String label = getActivity().getResources().getString(Strings.searchActionLabel);
        searchField.setImeActionLabel(label, EditorInfo.IME_ACTION_SEARCH);

        folderContainer = (LinearLayout) ViewUtils.findViewInView(getView(), Ids.folderList);
        loaderCallbacks = new FolderLoaderCallbacks();
        getLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    /**
     * Sort the children of each node by name; the children of
     * the root are partitioned instead.
     */
    private class NodeSortVisitor implements NodeVisitor {
        @Override
        public void visit(FolderNode node) {
            if (node.folder.isRoot) {
                // The root's children are partitioned instead of plainly sorted. Each partition is
                // still sorted by name.
                partitionChildren(node);
            } else {
                Collections.sort(node.children, new FolderNameComparator());
            }
        }
    }

    /**
     * Mark the folders whose name contains the query as visible,
     * along with their ancestors.
     *
     * @param root      root node containing child nodes to be searched.
     * @param matchStr  string to match in the name of the folder.
     */
    protected void filterByQuery(FolderNode root, final String matchStr) {
            // Set all folders to invisible by default
            //
            forEachNode(folderTree, new NodeVisitor() {
                @Override
                public void visit(FolderNode node) {
                    node.visible = false;
                }
            });

            // An empty query leaves every node hidden. Callers then rebuild with filtering off, so
            // the full list is shown.
            if (matchStr.isEmpty()) {
                // Each of the folders is already set to hidden (false)
                //
                return;
            }

            // Set all folders matching query to visible; as required, set
            // ancestors to visible accordingly
            //
            forEachNode(folderTree, new NodeVisitor() {
                @Override
                public void visit(FolderNode node) {
                    if (node.folder.isRoot) return; // skip marking the root

                    // Matching is a case-insensitive substring test on the folder name.
                    if (-1 == node.folder.name.toLowerCase().indexOf(matchStr.toLowerCase()))
                        return;

                        node.visible = true;
                        markAncestorsVisible(node);
                }
            });
        }

    /**
     * Loads the folders of the account and rebuilds the list when
     * they have changed.
     */
    public class FolderLoaderCallbacks
            implements LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * Create a cursor loader for the folders using the mimeType
         * identifier passed to this fragment.
         *
         * @param id a loader supplied implementation specific ID.
         * @param args optional parameters to pass to the loader.
         * @return instance of a Loader.
         */
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Rows of type 5 are loaded whatever their mime type. The creation-time order is
            // replaced by the sorting done after the tree is built.
            return new CursorLoader(getActivity(),
                                    FolderContract.FolderColumns.folderNotifyUri,
                                    FolderContract.FolderColumns.fullFolderProjection,
                                    "account_id=? AND (mime_type=? OR type=5)", new
                                    String[]{Long.toString(account.getId()), mimeType},
                                    "creation_timestamp DESC");
        }

        /**
         * If the data loaded is not null, extract the newly queried list of
         * folders. Compare it to the version maintained internally. If the
         * internal copy does not match, then propagate the change into the
         * view.
         *
         * @param loader an instance of the Loader that loaded the cursor.
         * @param data a valid instance of a Cursor that references the query.
         */
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (null != data) {
                Vector<FolderEntry> accountFolders = new Vector<FolderEntry>();
                while (data.moveToNext()) {

                    // Read one instance of Folders record
                    FolderEntry r = new FolderEntry(data);

                    // Observe the notify Uri of each loaded folder, so the
                    // check boxes are refreshed when its sync state changes.
                    Uri notifyUri = ContentUris.appendId(
                            FolderContract.FolderColumns.notifierFolderUri.buildUpon(),
                            r.id.longValue()).build();
                    // Each folder's notify Uri is observed separately. RefreshTask and onPause
                    // unregister the observer from all of them at once.
                    getActivity().getContentResolver()
                            .registerContentObserver(notifyUri, false, folderObserver);
                    accountFolders.add(r);
                }

                data.close();

                // A reload that changes nothing but the sync or capability fields counts as
                // unchanged, so the tree and check boxes stay as they are.
                if (folderListChanged(folderValues, accountFolders)) {
                    // store away the new list, easy access
                    folderValues = accountFolders;

                    // need to recreate the folder tree to match
                    // the new list
                    checkedStates = collectCheckedStates(folderTree);
                    folderTree = buildTree(folderValues);

                    // sort the children of every node; the children
                    // of the root are partitioned
                    forEachNode(folderTree, new NodeSortVisitor());

                    // save the text currently entered in the search field
                    String searchQuery = searchField.getText().toString();

                    // force the filter to process the search
                    filterByQuery(folderTree, searchQuery);

                    // rebuild the view based on the search
                    rebuildList(!searchQuery.isEmpty() ? true : false);
                }

                // The loader is destroyed after each load so the next initLoader call in
                // startLoader creates a new loader and queries again, instead of reusing the
                // finished one.
                getLoaderManager().destroyLoader(0);
            }
        }

        /**
         * Destroy the loader when it is reset.
         *
         * @param loader an instance of the Loader that reset the cursor.
         */
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            getLoaderManager().destroyLoader(0);
        }
    }

    /**
     * Fields have changed; perform and apply a filter on the
     * list of items.
     */
    private class SearchTextWatcher implements TextWatcher {
        /**
         * Called to notify you that the characters within start to start
         * + before are about to be replaced with new text.
         *
         * @param sequence a character string.
         * @param start start index of the text being modified.
         * @param before length of text being modified.
         * @param after length of the new text.
         */
        @Override
        public void beforeTextChanged(CharSequence sequence,
                                      int start, int before, int after) {}

        /**
         * Called to notify you that somewhere within start and start + count
         * in sequence, the text has been replaced.
         *
         * @param sequence updated character string
         * @param start start index of modified text.
         * @param before number of characters replaced.
         * @param after number of characters added.
         */
        @Override
        public void onTextChanged(CharSequence sequence,
                                  int start, int before, int after) {
            // User is searching for a folder; work on the folder tree (contains everything)
            //
                String query = sequence.toString();

                // Select all the folders that match, save the selection
                filterByQuery(folderTree, query);

                rebuildList(!query.isEmpty() ? true : false);
        }

        /**
         * This method is called to notify you that, within sequence, the
         * text has been changed.
         *
         * @param edit  text newly updated.
         */
        @Override
        public void afterTextChanged(Editable edit) {}
    }

    /**
     * Set up the account, mime type and the content observer that
     * schedules a delayed reload when folder data changes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance survives configuration changes, so onCreate and the observer setup run only
        // once. View-bound fields are cleared in onDestroyView and looked up again in startLoader.
        setRetainInstance(true);

        AccountSettingsFolderSyncActivity parentActivity =
                ((AccountSettingsFolderSyncActivity)getActivity());

        // Get the account and set it up.
        account = parentActivity.account;
        Intent intent = parentActivity.getIntent();
        mimeType = intent.getType();

        setHasOptionsMenu(true);

        handler = Utility.getMainHandler();
        refreshRunnable = new RefreshTask();

        folderObserver = new ContentObserver(Utility.getMainHandler()) {
            @Override
            public void onChange(final boolean selfChange, Uri changedUri) {
                // NOTE: reusing refreshPending as a guard to eliminate false positives
                if (refreshPending) {
                    refreshPending = false;

                    // Delay the refresh operation by a timeout; the DB update occurs
                    // asynchronously, a delay is required to read the value
                    handler.postDelayed(refreshRunnable, 1000);
                }
            }
        };
    }

    /**
     * Inflate the presentation layer view with the folder sync
     * fragment layout.
     *
     * @param inflater the inflater instance to use.
     * @param container the view group to which this fragment is attached.
     * @param savedInstanceState managed settings.
     * @return the inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(Layouts.folderSyncFragment, container, false);
    }

    /**
     * Initialize state and restore the title.
     * @param b saved state.
     */
    @Override
    public void onActivityCreated(Bundle b) {
        // initialize state
        folderValues = new Vector<FolderEntry>();
        // The collections are recreated here and cleared in onDestroyView. Each new view therefore
        // starts empty, and a first load with any folders counts as changed.
        checkedStates = new HashMap<Uri, Boolean>();

        super.onActivityCreated(b);

        // recovery of view level data
        if (b != null) {
            getActivity().setTitle(
                    b.getString("AccountSettingsFolderSyncSettingsFragment.title"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Release all resources associated with this view; immediately invalidate
     * the views as well as the entire set of collections. Data will be
     * reloaded when this view is revived.
     */
    @Override
    public void onDestroyView() {
        // Clear any search queries
        searchField = null;

        // Clear any views that may have been rendered
        if (folderContainer != null)
            folderContainer.removeAllViews();
        folderContainer = null;

        loaderCallbacks = null;

        // Explicitly clear any vectors and maps
        folderValues.clear();
        checkedStates.clear();

        super.onDestroyView();
    }

    /**
     * When this fragment is paused, remove any pending
     * callbacks, and unregister any content observers.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Stops reloads while paused. onResume restarts the loader and arms refreshPending again.
        getActivity().getContentResolver().unregisterContentObserver(folderObserver);
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Restart the loader in order to populate the view with
     * the latest information from the folders.
     */
    @Override
    public void onResume() {
        super.onResume();

        startLoader();

        // Armed after startLoader, so the first change notification after resuming schedules a
        // refresh.
        refreshPending = true;
    }

    /**
     * Capture any instance level state in order to restore it
     * upon a configuration change.
     *
     * @param b modified state.
     */
    @Override
    public void onSaveInstanceState(Bundle b) {
        // save title of view for recovery
        String title = (String)(getActivity().getTitle());
        // The key must match the one read in onActivityCreated.
        b.putString("AccountSettingsFolderSyncSettingsFragment.title", title);
    }
}
