/*
 * Shows home and work buttons and, once location mode and runtime permission checks pass, returns
 * a location reminder URI in the hosting activity's result. A button tap first runs
 * checkLocationAndSend. It then either records which button is pending and requests permissions,
 * or opens LocationEditDialog when no address is known. onPermissionsGranted builds the
 * LocationReminder from the matching UnifiedPlace. Home and work state lives in parallel fields
 * (address text, place object, id string) that the load, save and delete callbacks update by
 * posting to the main looper, so a tap can see an address before its place object is set. After a
 * result is set, the result listener is notified, or the fragment removes itself when no listener
 * was given.
 */
package com.garrobex.common.reminderpicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.common.lbsinvocation.LocationReminder;
import com.garrobex.common.reminderpicker.permissions.LocationPermissionRequester;
import com.garrobex.common.utils.Logger2;
import com.garrobex.lbs.places.Place;
import com.garrobex.lbs.places.PlaceCallback;
import com.garrobex.lbs.places.PlaceError;
import com.garrobex.lbs.places.PlaceService;
import com.garrobex.lbs.places.PlaceTag;
import com.garrobex.lbs.places.UnifiedPlace;
import com.garrobex.profile.ProfileValue;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.PermissionRequestCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment that allows setting a reminder at home or work, optionally allowing new locations to be
 * created.
 */
public class LocationReminderFragment extends Fragment implements PermissionRequestCallback {
    // Set to True if a user has explicitly requested that location settings dialog not be shown
    private static boolean locationDialogSuppressed = false;

    // Label to use for home location
    private String homeLabel = "Home";

    // Label to use for work location
    private String workLabel = "Work";

    // Radius of fence to set for home location
    private float homeRadius;

    // Radius of fence to set for work location
    private float workRadius;

    // Mode to use when tracking location of home reminder.
    private int homeMode;

    // Mode to use when tracking location of work reminder.
    private int workMode;

    // True if the dialogs should use the dark theme.
    private boolean darkTheme;

    /**
     * Text shown on the home button; an empty string means no home address, which makes a tap open
     * the edit dialog instead of requesting permissions.
     */
    String homeAddress = "";

    String workAddress = "";

    // Content to be shown
    LinearLayout rootView;

    // Listener for response to sending the snooze result. The listener is called at the end of the
    // send.
    private SnoozeResultListener resultListener;

    // Id of the view whose snooze is waiting for the permission request to complete
    int pendingSnoozeContentId;

    /**
     * Set by the load and save callbacks; onPermissionsGranted builds a reminder only when the
     * matching place is non-null, otherwise the grant sends nothing.
     */
    UnifiedPlace homePlace = null;
    UnifiedPlace workPlace = null;

    /**
     * Written by the load, save and delete callbacks; applyPlaceSelection compares new selections
     * against it.
     */
    String homePlaceId = "";
    /**
     * Work counterpart of homePlaceId; an empty string means no saved work place is known.
     */
    String workPlaceId = "";

    /**
     * Inflating with a null parent means the container's layout params are not applied to the
     * root; the annotation silences the lint warning for that call.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView must be assigned before setupViews, because setupViews and every place callback
        // look up the address text views through it.
        rootView = (LinearLayout)inflater.inflate(R.layout.apilbspickers_location_layout, null);

        // Starts the asynchronous place load and fills both texts from the current, still empty,
        // addresses, so the add prompts show until the load callbacks post.
        setupViews();

        LinearLayout homeButton = (LinearLayout) rootView.findViewById(R.id.homeLocationSnoozeContent);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Called with a null URI this only checks location mode; it returns false when the
                // settings dialog was shown, so the tap stops and the user must tap again after
                // closing it.
                if (checkLocationAndSend(null)) {
                    if (hasHomeAddress()) {
                        // Remembers which button started the request, because onPermissionsGranted
                        // receives no view and picks home or work from this id.
                        pendingSnoozeContentId = R.id.homeLocationSnoozeContent;

                        // The outcome arrives later in onPermissionsGranted or in one of the
                        // denial callbacks on this fragment.
                        LocationPermissionRequester.requestPermissions(getActivity(), LocationReminderFragment.this);
                    } else {
                        // With no home address the dialog opens instead; the two flags are
                        // true,false here, false,true for work and true,true for the edit link.
                        LocationEditDialog.newInstance(homeAddress, workAddress, true, false)
                                .show(getFragmentManager(), "editLocationDialog");
                    }
                }
            }
        });

        // Same flow as the home button, using the work address, work place and work view id.
        LinearLayout workButton = (LinearLayout) rootView.findViewById(R.id.workLocationSnoozeContent);
        workButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (checkLocationAndSend(null)) {
                    if (hasWorkAddress()) {
                        pendingSnoozeContentId = R.id.workLocationSnoozeContent;

                        LocationPermissionRequester.requestPermissions(getActivity(), LocationReminderFragment.this);
                    } else {
                        LocationEditDialog.newInstance(homeAddress, workAddress, false, true)
                                .show(getFragmentManager(), "editLocationDialog");
                    }
                }
            }
        });

        // The edit link opens the dialog without any location or permission check.
        TextView editLinkView = (TextView)rootView.findViewById(R.id.editStickyLocations);
        editLinkView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                LocationEditDialog.newInstance(homeAddress, workAddress, true, true)
                        .show(getFragmentManager(), "editLocationDialog");
            }
        });
        // Keeps this fragment instance across activity recreation, so pending id, places and
        // addresses survive a configuration change.
        setRetainInstance(true);

        return rootView;
    }

    /**
     * Used only to pick the theme of the location settings dialog.
     */
    void setDarkTheme(boolean dt) {
        darkTheme = dt;
    }

    /**
     * When no listener is set, results go out in a plain Intent and the fragment removes itself
     * after sending.
     */
    public void setResultListener(SnoozeResultListener rl) {
        resultListener = rl;
    }

    /**
     * Runs from onCreateView and again after a delete, so each call restarts the place load and
     * resets radii and modes to the fixed values below.
     */
    private void setupViews() {
        loadHomeWorkPlaces();

        // Both radii are fixed here and passed unchanged into each LocationReminder built on
        // permission grant.
        homeRadius = 500.0f;
        workRadius = 500.0f;
        homeMode = 1;
        workMode = 1;

        TextView homeView = (TextView)rootView.findViewById(R.id.snoozeToHomeLocation);
        TextView workView = (TextView)rootView.findViewById(R.id.snoozeToWorkLocation);

        // The addresses may still hold values from before this call; the load callbacks refresh
        // the text again once places arrive.
        updateHomeAddressText(homeView);
        updateWorkAddressText(workView);

        //  set labels
        try {
            // If the first lookup succeeds and the second throws, homeLabel is updated while
            // workLabel keeps its default "Work".
            homeLabel = getResources().getString(R.string.apilbspickers_location_reminder_value_home_label);
            workLabel = getResources().getString(R.string.apilbspickers_location_reminder_value_work_label);
        } catch (Resources.NotFoundException e) {
            Log.w("LRF::loadHAndWPlaces()", "Failed to load a home/work label resource.");
        }
    }

    /**
     * Shows the work address when one exists, otherwise the localized add prompt, with a literal
     * two-line fallback if that string resource is missing.
     */
    final void updateWorkAddressText(TextView workTextView) {
        if (hasWorkAddress()) {
            workTextView.setText(workAddress);
        } else {
            try {
                workTextView.setText(getResources().getString(R.string.apilbspickers_location_reminder_value_add_work_address_label));
            } catch (Resources.NotFoundException e) {
                workTextView.setText("Add Work\nAddress");
                Log.w("LRF::setWorkAddress()", "Failed to load adding of work label resource.");
            }
        }
    }

    /**
     * Home counterpart of updateWorkAddressText, with the same fallback chain.
     */
    final void updateHomeAddressText(TextView homeTextView) {
        if (hasHomeAddress()) {
             homeTextView.setText(homeAddress);
        } else {
             try {
                 homeTextView.setText(getResources().getString(R.string.apilbspickers_location_reminder_value_add_home_address_label));
             } catch (Resources.NotFoundException e) {
                 homeTextView.setText("Add Home\nAddress");
                 Log.w("LRF::setHomeAddress()", "Failed to load adding of home label resource.");
             }
        }
    }

    /**
     * Null and empty both count as no address; getPlaceLabel returns "" for places without a
     * label, so such places also read as missing.
     */
    final boolean hasHomeAddress() {
        return homeAddress != null && !homeAddress.isEmpty();
    }

    final boolean hasWorkAddress() {
        return workAddress != null && !workAddress.isEmpty();
    }

    /* Return successful snooze result to the caller */
    private void returnSnoozeResult(LocationReminder sr) {
        // The reminder travels back only as its URI string, placed in the result extra by
        // sendReminderUri.
        String reminderUri = sr.toUri().toString();
        sendReminderUri(reminderUri);
    }

    private void sendReminderUri(String reminderUri) {
        // Return a result to the activity that hosts the fragment.
        Activity activity = getActivity();

        try {

            // A listener may supply its own success intent; the reminder extra is added to
            // whichever intent is used.
            Intent result = resultListener != null ? resultListener.createSuccessIntent() : new Intent();

            result.putExtra("com.garrobex.common.reminderpicker.reminderUri", reminderUri);

            // The result is set before the listener is told or the fragment is removed, so the
            // host sees it when it reacts.
            activity.setResult(Activity.RESULT_OK, result);
        } catch (ActivityNotFoundException e) {
            Logger2.d("LRF", "::sendIntent() Could not find activity");
        }

        // Exactly one follow-up runs: the listener takes over closing, or, with no listener, the
        // fragment removes itself in a new transaction.
        if (resultListener != null) {
            resultListener.onResultSent();
        } else {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }


    /**
     * Check if location access is enabled in high accuracy or battery saving mode. If not, and the
     * user has not suppressed it, a location settings dialog is shown.
     *
     * @return true if location access is enabled or the dialog has been suppressed.
     */
    public boolean checkLocationAndSend(final String reminderUri) {
        // Only high-accuracy and battery-saving modes count as enabled; sensors-only and off both
        // leave this false.
        boolean locationAccessEnabled = false;

        // A missing setting reads as LOCATION_MODE_OFF, so the check then falls to the dialog
        // path.
        int mode = Settings.Secure.getInt(getActivity().getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);

        if (mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY ||
                mode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
            locationAccessEnabled = true;
        }

        // The suppression flag is static, so one user refusal suppresses the dialog for every
        // instance in the process until location is seen enabled again.
        if (!locationAccessEnabled && !locationDialogSuppressed) {
            // Show a dialog to allow the user to enable location access
            LocationSettingsDialog lsd = LocationSettingsDialog.newInstance(darkTheme, new DialogInterface.OnClickListener() {

                // Any button sends a pending URI, so the reminder is delivered even when the user
                // declines to change settings.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the negative button sets suppression; the positive and neutral buttons
                    // leave it unchanged, so the dialog can appear again.
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        // The user asked not to be warned again
                        locationDialogSuppressed = true;
                    }

                    if (reminderUri != null) {
                        sendReminderUri(reminderUri);
                    }
                }
            });

            lsd.show(getFragmentManager(), "dialog");
            // Returning false tells button taps to stop; when a URI was given, delivery continues
            // from the dialog's click handler instead.
            return false;
        }
        // Seeing location enabled clears suppression, so a later switch-off shows the dialog
        // again.
        if (locationAccessEnabled) {
            locationDialogSuppressed = false;
        }

        // Reached either with location enabled or with the dialog suppressed; in both cases a
        // given URI is sent at once.
        if (reminderUri != null) {
            sendReminderUri(reminderUri);
        }
        return true;
    }

    /**
     * Called by the permission requester when essential permissions have been denied. Essential
     * permissions are never requested here, so reaching this method indicates an API error.
     */
    @Override
    public void onEssentialPermissionDenied(PermissionRequest request, com.garrobex.runtimepermissions.RuntimePermission[] deniedPermissions) {
        // Only logs: no result is set and the fragment stays in place.
        Logger2.d("LRF", "onEssentialPermissionDenied(): %s", "Never asked for essential permissions. Detected API error.");
    }

    /**
     * Called by the permission requester when optional permissions have been denied. In this case
     * the snooze attempt has failed and needs to be reported back to the caller.
     */
    @Override
    public void onOptionalPermissionDenied(PermissionRequest request, com.garrobex.runtimepermissions.RuntimePermission[] deniedPermissions) {
        // With no attached activity the cancel result is skipped, but the listener or self-removal
        // below still runs.
        Activity activty = getActivity();
        if (activty != null) {
            try {
                // With no listener the cancel result carries a null intent.
                Intent intent = resultListener != null ? resultListener.createResultIntent(false) : null;
                activty.setResult(Activity.RESULT_CANCELED, intent);
            } catch (ActivityNotFoundException anfe) {
                Logger2.d("LRF", "onOptionalPermissionDenied(): %s", "Could not find activity in order to return a failure attempt to snooze.");
            }
        }

        // Same closing step as after a success: the listener is told, otherwise the fragment
        // removes itself.
        if (resultListener != null) {
            resultListener.onResultSent();
        } else {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    @Override
    public void onPermissionsGranted(PermissionRequest request) {
        // Both the pending button id and a loaded place are required; an unknown id or a null
        // place produces no result and leaves the fragment open.
        if (pendingSnoozeContentId == R.id.homeLocationSnoozeContent && homePlace != null) {
            /* Home location selected */
            Map<ProfileValue, Long> lvs = homePlace.getIds();
            HashMap<ProfileValue, String> svs = new HashMap<ProfileValue, String>();
            // The place ids are copied into a map of strings keyed by the same profile values, for
            // example a Long 42 becomes "42".
            for (ProfileValue pv : lvs.keySet()) {
                svs.put(pv, String.valueOf(lvs.get(pv)));
            }

            // location type 1: home
            LocationReminder homeLoc = new LocationReminder(getActivity(), svs,
                    homeRadius, homeMode, 1);

            // The label comes from resources when available, else the default "Home".
            homeLoc.setName(homeLabel);

            returnSnoozeResult(homeLoc);
        } else if (pendingSnoozeContentId == R.id.workLocationSnoozeContent && workPlace != null) {
            /* Work location selected */
            Map<ProfileValue, Long> lvs = workPlace.getIds();
            // Same id-to-string conversion as the home branch, for the work place.
            HashMap<ProfileValue, String> svs = new HashMap<ProfileValue, String>();
            for (ProfileValue pv : lvs.keySet()) {
                svs.put(pv, String.valueOf(lvs.get(pv)));
            }

            // location type 2: work
            LocationReminder workLoc = new LocationReminder(getActivity(), svs,
                    workRadius, workMode, 2);

            // Uses the work label, "Work" unless the resource loaded.
            workLoc.setName(workLabel);

            returnSnoozeResult(workLoc);
        }
    }

    /**
     * Only MY_HOME and MY_WORK tags take effect, and only when the new place id differs from the
     * current id for that tag; a null place or an unchanged selection does nothing.
     */
    void applyPlaceSelection(final Place newPlace,
                             final PlaceTag tag) {
        if (null == newPlace) {
            return;
        }
        // Ids are compared as strings because the stored ids are the String.valueOf results set by
        // the callbacks.
        final String newPlaceId = String.valueOf(newPlace.getId());
        if (tag == PlaceTag.MY_HOME && !newPlaceId.equals(homePlaceId)) {
            // Removing the other tag first keeps one place from being both home and work.
            newPlace.removeTag(PlaceTag.MY_WORK);
            // If the chosen home place was the saved work place, for example workPlaceId "7" and a
            // new id of 7, workPlaceId becomes "" while workAddress and workPlace stay as they
            // were.
            workPlaceId = newPlaceId.equals(workPlaceId) ? "" : workPlaceId;
            newPlace.addTag(tag);
            // homePlace and homePlaceId are set later, by the save callback; the address and text
            // update below happen at once.
            savePlace(newPlace, PlaceTag.MY_HOME);
            homeAddress = getPlaceLabel(newPlace);
            TextView homeView = (TextView)rootView.findViewById(R.id.snoozeToHomeLocation);
            updateHomeAddressText(homeView);
        } else if (tag == PlaceTag.MY_WORK && !newPlaceId.equals(workPlaceId)) {
            // Mirror of the home branch: the home tag is removed, and homePlaceId is cleared if
            // the place moves from home to work.
            newPlace.removeTag(PlaceTag.MY_HOME);
            homePlaceId = newPlaceId.equals(homePlaceId) ? "" : homePlaceId;
            newPlace.addTag(tag);
            // A failed save clears workAddress again and resets the text to the add prompt.
            savePlace(newPlace, PlaceTag.MY_WORK);
            workAddress = getPlaceLabel(newPlace);
            TextView workView = (TextView)rootView.findViewById(R.id.snoozeToWorkLocation);
            updateWorkAddressText(workView);
        }
    }

    /**
     * Deletes the saved home or work place, then clears the matching address and id and restarts
     * the load through setupViews; other tags start no request.
     */
    public void deleteSavedPlace(final PlaceTag tag) {
        PlaceCallback perPlaceCallback = new PlaceCallback() {
            @Override
            public void onSuccess(final UnifiedPlace uplace) {
                // The deleted place is no longer shown, so the UI is updated as if there were none
                final Place place = null;

                // place is fixed to null above, so this runnable clears the address and id for the
                // deleted tag on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (place != null) {
                            if (tag == PlaceTag.MY_HOME) {
                                String address = getPlaceLabel(place);
                                homePlaceId = String.valueOf(place.getId());
                                if (!address.equals(homeAddress)) {
                                    homeAddress = address;
                                    TextView homeView = (TextView)rootView.findViewById(R.id.snoozeToHomeLocation);
                                    updateHomeAddressText(homeView);
                                }
                            } else if (tag == PlaceTag.MY_WORK) {
                                String address = getPlaceLabel(place);
                                workPlaceId = String.valueOf(place.getId());
                                if (!address.equals(workAddress)) {
                                    workAddress = address;
                                    TextView workView = (TextView) rootView.findViewById(R.id.snoozeToWorkLocation);
                                    updateWorkAddressText(workView);
                                }
                            } else {
                                Logger2.d("LRF", "::updateUI(): Got an unsupported (yet) place type %s", " from db: " + String.valueOf(tag) + ". Ignoring it...");
                            }
                        } else {
                            if (tag == PlaceTag.MY_HOME) {
                                homeAddress = "";
                                homePlaceId = "";
                            } else if (tag == PlaceTag.MY_WORK) {
                                workAddress = "";
                                workPlaceId = "";
                            }
                        }
                    }
                });
                // setupViews reloads both places and rewrites both texts from the current address
                // fields.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupViews();
                    }
                });
            }

            @Override
            public void onError(PlaceError pe) {
                // On failure only the error is logged; the address, id and place fields keep their
                // values.
                Logger2.e("LRF", "Error deleting place for tag %s : %s", tag, pe);
            }
        };

        if (tag == PlaceTag.MY_HOME) {
            PlaceService homePlaceService =
                    new PlaceService(getActivity());

            // Each call creates a new PlaceService for just this request.
            homePlaceService.deleteHomePlace(perPlaceCallback);
        } else if (tag == PlaceTag.MY_WORK) {
            PlaceService workPlaceService = new PlaceService(getActivity());

            workPlaceService.deleteWorkPlace(perPlaceCallback);
        }
    }

    /**
     * The callbacks update the address, place object and id for the given tag on the main thread,
     * because the text views are changed there.
     */
    private void savePlace(final Place place, final PlaceTag tag) {
        PlaceService placesService = new PlaceService(getActivity());
        placesService.savePlace(place, new PlaceCallback() {
            @Override
            public void onSuccess(final UnifiedPlace uplace) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A null result clears the address and place for the tag but leaves the id
                        // string and the shown text as they were.
                        if (uplace != null) {
                            if (tag == PlaceTag.MY_HOME) {
                                String address = getPlaceLabel(uplace.getPlace());
                                // The text is rewritten only when the label actually changed.
                                if (!address.equals(homeAddress)) {
                                    homeAddress = address;
                                    TextView homeView = (TextView) rootView.findViewById(R.id.snoozeToHomeLocation);
                                    updateHomeAddressText(homeView);
                                }
                                homePlace = uplace;
                                // The id is stored as a string so applyPlaceSelection can compare
                                // later selections against it.
                                homePlaceId = String.valueOf(uplace.getPlace().getId());
                            } else if (tag == PlaceTag.MY_WORK) {
                                String address = getPlaceLabel(uplace.getPlace());
                                if (!address.equals(workAddress)) {
                                    workAddress = address;
                                    TextView workView = (TextView) rootView.findViewById(R.id.snoozeToWorkLocation);
                                    updateWorkAddressText(workView);
                                }
                                workPlace = uplace;
                                workPlaceId = String.valueOf(uplace.getPlace().getId());
                            } else {
                                Logger2.d("LRF", "::updateUI(): Got an unsupported (yet) place type %s", " from db: " + String.valueOf(tag) + ". Ignoring it...");
                            }
                        } else {
                            if (tag == PlaceTag.MY_HOME) {
                                homeAddress = "";
                                homePlace = null;
                            } else if (tag == PlaceTag.MY_WORK) {
                                workAddress = "";
                                workPlace = null;
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(PlaceError pe) {
                // uplace is fixed to null here, so this runnable takes the clearing branch and
                // resets the tag's address, place and text.
                final UnifiedPlace uplace = null;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (uplace != null) {
                            if (tag == PlaceTag.MY_HOME) {
                                String address = getPlaceLabel(uplace.getPlace());
                                if (!address.equals(homeAddress)) {
                                    homeAddress = address;
                                    TextView homeView = (TextView) rootView.findViewById(R.id.snoozeToHomeLocation);
                                    updateHomeAddressText(homeView);
                                }
                                homePlace = uplace;
                            } else if (tag == PlaceTag.MY_WORK) {
                                String address = getPlaceLabel(uplace.getPlace());
                                if (!address.equals(workAddress)) {
                                    workAddress = address;
                                    TextView workView = (TextView) rootView.findViewById(R.id.snoozeToWorkLocation);
                                    updateWorkAddressText(workView);
                                }
                                workPlace = uplace;
                            } else {
                                Logger2.d("LRF", "::updateUI(): Got an unsupported (yet) place type %s", " from db: " + String.valueOf(tag) + ". Ignoring it...");
                            }
                        } else {
                            if (tag == PlaceTag.MY_HOME) {
                                // Undoes the address set earlier by applyPlaceSelection, so after
                                // a failed save the button shows the add prompt again.
                                homeAddress = "";
                                homePlace = null;
                                updateHomeAddressText((TextView) rootView.findViewById(R.id.snoozeToHomeLocation));
                            } else if (tag == PlaceTag.MY_WORK) {
                                workAddress = "";
                                workPlace = null;
                                updateWorkAddressText((TextView) rootView.findViewById(R.id.snoozeToWorkLocation));
                            }
                        }
                    }
                });
                Logger2.e("LRF", "saveSelPlace() Cannot save place with tag %s", tag);
            }
        });
    }

    /**
     * Loads the home and work places and updates the shown addresses.
     */
    private void loadHomeWorkPlaces() {
        // One service instance serves both requests below.
        PlaceService placeService = new PlaceService(getActivity());

        // The same callback handles both requests and tells home from work by the returned place's
        // tags, not by which request produced it.
        PlaceCallback perPlaceCallback = new PlaceCallback() {
            @Override
            public void onSuccess(final UnifiedPlace place) {
                // The home tag is checked first, so a place tagged both home and work updates only
                // the home fields.
                if (place.getPlace().hasTag(PlaceTag.MY_HOME)) {

                    // Field and view updates are posted to the main looper, so they run after the
                    // current main-thread task, such as setupViews, returns.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (place != null) {
                                String address = getPlaceLabel(place.getPlace());
                                if (!address.equals(homeAddress)) {
                                    homeAddress = address;
                                    TextView homeView = (TextView) rootView.findViewById(R.id.snoozeToHomeLocation);
                                    updateHomeAddressText(homeView);
                                }
                                // Both the place object and its id are stored, which lets a later
                                // tap build a reminder and lets applyPlaceSelection skip an
                                // unchanged selection.
                                homePlace = place;
                                homePlaceId = String.valueOf(place.getPlace().getId());
                            }
                        }
                    });

                } else if (place.getPlace().hasTag(PlaceTag.MY_WORK)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (place != null) {
                                String address = getPlaceLabel(place.getPlace());
                                if (!address.equals(workAddress)) {
                                    workAddress = address;
                                    TextView workView = (TextView) rootView.findViewById(R.id.snoozeToWorkLocation);
                                    updateWorkAddressText(workView);
                                }
                                // Work counterpart: the work place and id are set here, and the
                                // text is rewritten only when the label changed.
                                workPlace = place;
                                workPlaceId = String.valueOf(place.getPlace().getId());
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(PlaceError pe) {
                // An error from either request is logged here without changing any field.
                Logger2.d("LRF", "loadHomeWorkPlaces() Cannot get work place: %s", pe);
            }
        };
        // Both requests start together and share the callback above, so each response updates only
        // the fields named by its tag.
        placeService.getHomePlace(perPlaceCallback);
        placeService.getWorkPlace(perPlaceCallback);
    }

    /**
     * Returns "" when the place, its location, address or label is null; for example a place with
     * a location but no address yields "", which hasHomeAddress reads as no address.
     */
    private static String getPlaceLabel(Place place) {
        if (place != null
                && place.getLocation() != null
                && place.getLocation().getAddress() != null
                && place.getLocation().getAddress().getLabel() != null) {
            return place.getLocation().getAddress().getLabel();
        }
        return "";
    }
}
