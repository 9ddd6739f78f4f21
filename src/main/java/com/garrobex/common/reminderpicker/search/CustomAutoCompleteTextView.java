/*
 * Turns typed text into place searches for a location-edit dialog, and keeps that dialog's OK
 * button and stored place entries in step with the field. A text watcher, attached only after
 * setTextWatcherEnabled(true), clears the current choice on each edit, adjusts the dialog, and
 * schedules a search 500 ms after the last change. Short input goes to the PlaceSearchListener and
 * longer input to PlaceSearchHelper, which feeds PlaceSearchAdapter. Picking a suggestion goes
 * through selectSuggestion, which sets the text with the watcher detached and reports the place.
 * setSearchListener and setDialogReference must be called before any edit or selection, because
 * both paths use their values without null checks.
 */
package com.garrobex.common.reminderpicker.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.garrobex.common.reminderpicker.LocationEditDialog;
import com.garrobex.common.reminderpicker.PlaceSearchListener;
import com.garrobex.common.reminderpicker.R;
import com.garrobex.common.utils.Logger2;
import com.garrobex.lbs.places.Place;
import com.garrobex.lbs.places.PlaceTag;

import java.util.ArrayList;
import java.util.List;

public class CustomAutoCompleteTextView extends AutoCompleteTextView {

    private PlaceSearchListener mSearchListener;
    private PlaceTag mPlaceTag;
    private PlaceSearchAdapter mAdapter;
    private PlaceSearchHelper mSearchHelper = null;
    /**
     * Backing list handed to PlaceSearchAdapter in the constructor.
     */
    private List<PlaceSuggestion> mSuggestions = new ArrayList<>();
    /**
     * Set only by selectSuggestion, and reset to null by every text change while the watcher is
     * attached.
     */
    private Place mSelectedPlace = null;
    /**
     * Set true by selectSuggestion and by a restore whose saved flag is true; onSaveInstanceState
     * writes it into SavedState.
     */
    private boolean mSelectionInProgress = false;
    private TextWatcher mTextWatcher;
    private LocationEditDialog mReminderDialog;

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        try {
            // If the adapter constructor throws IllegalArgumentException, the error is only logged
            // and mAdapter stays null; that null is then passed to PlaceSearchHelper and
            // setAdapter.
            mAdapter = new PlaceSearchAdapter(this, R.layout.apilbspickers_pulldown_view_row_item, mSuggestions);
        } catch (IllegalArgumentException exception) {
            Logger2.d("CACTV", exception, "Couldn't create PlaceSearchAutoCompleteAdapter");
        }
        LocationManager locationManager = null;
        Object service = getContext().getSystemService(Context.LOCATION_SERVICE);
        // The instanceof test leaves locationManager null when the service is missing or of
        // another type, so PlaceSearchHelper can receive null.
        if (service instanceof LocationManager) {
            locationManager = (LocationManager) service;
        }
        mSearchHelper = new PlaceSearchHelper(mAdapter, locationManager);

        // Built here but not attached; setTextWatcherEnabled(true) attaches it.
        mTextWatcher = new TextWatcher() {
            // Created on the constructing thread's looper, so mPendingSearch runs on that thread.
            Handler mHandler = new Handler();
            Runnable mPendingSearch;

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Ensure that when the user modifies the textview's content, we forget about the fact
                // that they selected something at some point previously (if they did)
                mSelectedPlace = null;
                // Any non-empty edit disables the dialog's OK button until selectSuggestion
                // enables it again. Clearing the field instead re-applies mPlaceTag through
                // setPlaceTag(..., true) and enables OK.
                if (s.length() != 0) {
                    ((AlertDialog) mReminderDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    mReminderDialog.setPlaceTag(mPlaceTag, true);
                    ((AlertDialog) mReminderDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
                // Every edit, empty or not, removes this tag's name from the dialog's tag and
                // place collections, so a place chosen earlier is no longer held there.
                mReminderDialog.getLocationTags().remove(mPlaceTag.getName());
                mReminderDialog.getLocationPlaces().remove(mPlaceTag.getName());
                // Debounce: the previous search is cancelled and a new one posted. Example: typing
                // "p", "pa", "par" less than 500 ms apart leaves only the search for "par", which
                // runs 500 ms after the last key.
                mHandler.removeCallbacks(mPendingSearch);
                mPendingSearch = new Runnable() {
                    @Override
                    public void run() {
                        // Text of length 0 or 1 goes to mSearchListener.search with the tag and 0.
                        // Two or more characters go to PlaceSearchHelper.search with the text and
                        // 2. For example, "a" reaches the listener and "ab" reaches the helper.
                        if (s.length() <= 1) {
                            mSearchListener.search(getPlaceTag(), 0);
                        } else {
                            mSearchHelper.search(s.toString(), 2);
                        }
                    }
                };
                mHandler.postDelayed(mPendingSearch, 500);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
        };

        setAdapter(mAdapter);
        setSingleLine(true);
    }

    public PlaceTag getPlaceTag() {
        return mPlaceTag;
    }

    /**
     * Also the only setter of mPlaceTag, which the text watcher and selectSuggestion use. The same
     * listener is passed on to the adapter.
     */
    public void setSearchListener(PlaceSearchListener searchListener, PlaceTag placeTag) {
        mSearchListener = searchListener;
        mPlaceTag = placeTag;
        mAdapter.setSearchListener(searchListener);
    }

    /**
     * Applies the theme in two places: the drop-down background drawable and the adapter.
     */
    public void setDarkTheme(boolean darkTheme) {
        setDropDownBackgroundResource(darkTheme ? R.drawable.background_dark : R.drawable.background_light);
        mAdapter.setDarkTheme(darkTheme);
    }

    public void onClose() {
        if (mSearchHelper != null) {
            mSearchHelper.onClose();
        }
    }

    /**
     * Null suggestions are ignored. The watcher is removed before setText, so the programmatic
     * text does not clear mSelectedPlace, disable OK or schedule a search. mSelectedPlace is
     * assigned only after the text is set.
     */
    public void selectSuggestion(PlaceSuggestion suggestion) {
        if (suggestion != null) {
            dismissDropDown();
            mSelectionInProgress = true;
            ((AlertDialog) mReminderDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            // After the re-enable below, the watcher is attached even if it was not attached
            // before this call.
            setTextWatcherEnabled(false);
            setText(suggestion.getText());
            setTextWatcherEnabled(true);
            mSelectedPlace = suggestion.getPlace();
            mSearchListener.onPlaceSelected(mSelectedPlace, mPlaceTag);
        }
    }

    public void setTextWatcherEnabled(boolean enabled) {
        if (enabled) {
            addTextChangedListener(mTextWatcher);
        } else {
            removeTextChangedListener(mTextWatcher);
        }
    }

    /**
     * With the watcher attached, this runs the empty-text path: OK is enabled, the tag is
     * re-applied, the tag's entries are removed and, 500 ms later, mSearchListener.search(tag, 0)
     * is called.
     */
    public void clear() {
        setText("");
    }

    /**
     * Stores the dialog that the watcher and selectSuggestion act on, and pushes its search
     * location to the helper at once.
     */
    public void setDialogReference(LocationEditDialog reminderDialog) {
        mReminderDialog = reminderDialog;
        refreshSearchLocation();
    }

    /**
     * Does nothing until setDialogReference has stored a dialog.
     */
    public void refreshSearchLocation() {
        if (mReminderDialog != null) {
            mSearchHelper.setSearchLocation(mReminderDialog.getSearchLocation());
        }
    }

    /**
     * Saved state that carries one flag, popupWasShowing, beside the superclass state.
     */
    static class SavedState extends View.BaseSavedState {

        boolean popupWasShowing = false;

        public SavedState(Parcel in) {
            super(in);
        }

        public SavedState(Parcelable superState, boolean popupWasShowing) {
            super(superState);
            this.popupWasShowing = popupWasShowing;
        }

        /**
         * Creator required by Parcelable; each instance is rebuilt through the Parcel constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {

                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        // A save taken while the drop-down is open stores false; otherwise the current
        // mSelectionInProgress is stored.
        if (isPopupShowing()) {
            mSelectionInProgress = false;
        }
        return new SavedState(superState, mSelectionInProgress);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state was produced by onSaveInstanceState above.
        SavedState customState = (SavedState) state;
        super.onRestoreInstanceState(customState.getSuperState());
        // When the stored flag is true, marks a selection as in progress and closes the drop-down.
        if (customState.popupWasShowing) {
            mSelectionInProgress = true;
            dismissDropDown();
        }
    }
}
