package trial;

import android.content.Context;

import app.common.Logger2;

import app.profile.PackageUtils;

import licensing.StringDecoder;

public abstract class TrialTracker {

    /*
     * Context used to check whether a package is installed.
     */
    protected Context context;

    private TrialStore store;

    protected TrialTracker(Context context, TrialStore store) {

        this.context = context;
        this.store = store;
    }

    /**
     * Finds the trial info for a given package in the store. A trial is
     * started and saved for an installed package that has none stored yet.
     */
    public synchronized TrialInfo queryTrial(String groupName) {

        // Synchronized, so two queries on one tracker can't both find nothing stored and both save
        // a new start.
        boolean canSave = false;
        TrialInfo ti = new TrialInfo();

        Logger2.info("WM", "query: querying for package %s", groupName);

        // Trying to find a trial locally
        TrialInfo local = store.load(groupName);

        // Only a trial that isn't stored yet needs saving
        canSave = (local == null);

        // if the startTime on the local trial is older,
        // set it as ti start time.
        if (local != null && (ti.startTime == 0L || ti.startTime > local.startTime)) {

            // ti is still empty here (startTime 0), so any stored start is taken as is.
            ti.startTime = local.startTime;
        }

        // Only reached when nothing is stored. A package that isn't installed still gets a start
        // of now in the result, but it is not saved, so each later query starts over at now.
        if (canSave && !(ti.startTime != 0L)) {

            // Setting the starttime for the trial
            ti.startTime = System.currentTimeMillis();

            // Logging that we are starting a new trial for the group.
            if (PackageUtils.isPackageInstalled(context, groupName)) {

                Logger2.debug("WM", "query: starting trial for package %s", groupName);

            } else {

                Logger2.debug("WM", "query: not starting trial for %s - not installed", groupName);

                // Nothing is saved for a package that isn't installed.
                canSave = false;
            }
        }

        if (canSave) {

            store.save(groupName, ti);
        }

        // adjust() runs after the save, so its changes are never stored. endTime is recomputed on
        // every query; a 86400 s duration puts the end 86400000 ms after the start.
        StringDecoder.adjust(ti);

        // End time is the start plus the trial duration in seconds
        ti.endTime = ti.startTime + StringDecoder.getTrialSeconds(0) * 1000L;

        Logger2.debug("WM", "query: result for %s: %s", groupName, ti);

        return ti;
    }

    public synchronized void setPaid(boolean paid) {

        store.setPaid(paid);
    }

    /**
     * Storage for trial infos, keyed by group name.
     */
    protected static interface TrialStore {

        /**
         * If {@link TrialInfo} for the group does not exist or the stored one
         * is different, store the provided one.
         */
        public void save(String groupName, TrialInfo ti);

        public TrialInfo load(String groupName);

        public void setPaid(boolean paid);

    } /* protected static interface TrialStore */

}
