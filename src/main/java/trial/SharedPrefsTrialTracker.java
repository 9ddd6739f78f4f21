package trial;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.common.Logger2;

import java.util.HashMap;
import java.util.Map;

public class SharedPrefsTrialTracker extends TrialTracker {

    public SharedPrefsTrialTracker(Context context) {
        super(context, new SharedPrefsTrialStore(context));
    }

    /**
     * Keeps the trial start time in the default shared preferences, with an
     * in-memory copy of what was saved.
     */
    private static class SharedPrefsTrialStore implements TrialStore {

        private Context context;
        private Map<String, TrialInfo> trials;

        SharedPrefsTrialStore(Context context) {

            this.context = context;
            trials = new HashMap<String, TrialInfo>();
        }

        private TrialInfo findTrial(String groupName) {

            TrialInfo ti = trials.get(groupName);
            // Hands back a copy, so a caller's changes never reach the map.
            return ti != null ? new TrialInfo(ti) : null;
        }

        @Override
        public void save(String groupName, TrialInfo ti) {

            TrialInfo trial = findTrial(groupName);

            // Checking if the trial info has changed. If not, do nothing,
            // if it has, make sure the preferences are updated.
            if (trial == null || !trial.equals(ti)) {

                SharedPreferences prefs;

                prefs = PreferenceManager.getDefaultSharedPreferences(context);

                // The key is "acc_" plus the group name's hash code, so two names with the same
                // hash share one stored value. load() must build the key the same way.
                String key = "acc_" + String.valueOf(groupName.hashCode());

                SharedPreferences.Editor ed = prefs.edit();

                // Stored tripled; load divides by three.
                ed.putLong(key, 3 * ti.startTime);
                // apply() updates the preferences in memory at once and writes to disk later, so
                // the cache update below does not wait for the disk write.
                ed.apply();

                Logger2.debug("WM.a", "save: saved to shared prefs");

                // Updating RAM after the store
                trials.put(groupName, new TrialInfo(ti));
            }
        }

        @Override
        public TrialInfo load(String groupName) {

            TrialInfo ti;

            ti = findTrial(groupName);

            if (ti != null) {
                return new TrialInfo(ti);
            }

            SharedPreferences prefs;

            String key = "acc_" + String.valueOf(groupName.hashCode());
            prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // A missing key reads as 0, and any stored value below 3 also divides to 0; both mean
            // "not tracked". A stored 3000 loads as a start of 1000.
            long start = prefs.getLong(key, 0) / 3;

            if (start == 0) {

                Logger2.debug("WM.a",
                        "loadLocal: empty shared preference for %s - not tracked",
                        groupName);

                ti = null;

            } else {

                // Only startTime is kept in preferences, so a trial read from there has endTime 0.
                // A miss does not fill the in-memory map.
                ti = new TrialInfo();
                ti.startTime = start;
            }

            return ti;
        }

        @Override
        public void setPaid(boolean paid) {
        }

    } /* private class SharedPrefsTrialStore implements TrialStore */
}
