/*
 * Builds a bottom-sheet dialog of attachment sources and launches the matching intent through the
 * parent activity, so the result comes back to that activity. onCreate reads the request code,
 * from saved state or else from the arguments, and builds the options map, adding the camera entry
 * only when the device has a camera and an app that resolves image capture. A click looks the
 * option up and starts the camera, a contact pick, the hub attachment viewer or a GET_CONTENT
 * picker for the option's MIME type. Two flags govern dismissal: launchedExternal keeps the parent
 * open for a result, and awaitingPermission keeps it open while the camera permission prompt is
 * up.
 */
package com.garrobex.email.attachment.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.galsarel.provider.AttachmentContract;
import app.common.Logger2;
import resources.IconIds;
import app.resources2.ResourceIds;
import resources.StyleIds;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.widget.bottomsheet.BottomSheet;

import theming.ThemeManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Fragment class for disambiguation dialog to choose available
 * {@link Intent Intents} for adding attachments to e-mails.
 */
public class AttachmentDisambiguationFragment extends DialogFragment {

    /** Picker option made of option id, label resource id, icon resource id and mimeType. */
    private final class PickerOption {
        private final int optionId;
        private final int labelResId;
        private final int iconResId;
        /**
         * Read only by the default click branch; the camera and hub options never use it.
         */
        private final String mimeType;

        private PickerOption(int optionId, int labelResId, int iconResId, String mimeType) {
            this.optionId = optionId;
            this.labelResId = labelResId;
            this.iconResId = iconResId;
            this.mimeType = mimeType;
        }
    }

    /** File provider of the email app */
    public static class EmailFileProvider extends androidx.core.content.FileProvider {
    }

    /**
     * Captured once in onCreate; launches, toasts and finishing all go through it and are skipped
     * when it is null.
     */
    private Activity parentActivity = null;
    /**
     * Keyed by option id so a click's which value can be looked up directly.
     */
    private HashMap<Integer, PickerOption> options;
    /**
     * Passed to the parent's startActivityForResult for every launch, so the parent sees all
     * results under this one code; it stays 0 if neither saved state nor arguments supply it.
     */
    private int requestCode;
    /**
     * Once an intent has been started, dismissing the dialog no longer finishes the parent, which
     * must stay alive to receive the result.
     */
    private boolean launchedExternal = false;
    /**
     * True from the camera permission request until its result arrives; onDismiss returns early
     * while it is set.
     */
    private boolean awaitingPermission = false;

    /**
     * The same key holds the request code in both the arguments and the saved instance state.
     */
    private static final String ATTACHMENT_PICKER_ACTIVITY_REQUEST_ID = "PickerActivityRequestID";

    /**
     * Start Intent to invoke camera app to capture image and get it back in
     * the parent activity's onActivityResult method
     */
    private void launchCamera() {
        //Check if CAMERA permission is given
        if (!hasCameraPermission()) {
            // Set before requesting so that a dismissal during the permission prompt does not
            // finish the parent.
            awaitingPermission = true;
            // The same 241 code is checked in onRequestPermissionsResult, which calls this method
            // again on a grant.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 241);
            //If permission granted shall launch camera from onRequestPermissionResult method
            return;
        }

        try {
            if (parentActivity == null) {
                Logger2.debug(Logger2.TAG, "parent activity is null");
                showErrorToast();
                return;
            }
            File imagesFolder = new File(parentActivity.getFilesDir(), "images/");
            // mkdir creates only the last path segment; if the folder cannot be made the capture
            // is abandoned with the camera error toast.
            if (!imagesFolder.exists())
                if (!imagesFolder.mkdir()) {
                    Logger2.debug(Logger2.TAG, "images cache folder not created");
                    showErrorToast();
                    return;
                }
            // Create camera image file and get the image uri to pass it to camera app
            final String timeStamp =
                    new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // The name has the form Camera_IMG_ followed by a yyyyMMdd_HHmmss stamp and .jpg.
            final String imageFileName = "Camera_IMG_" + timeStamp + ".jpg";
            // The output URI is the attachment content URI with the file name appended as its last
            // path segment.
            Uri tempImageUri =
                    AttachmentContract.attachmentUri.buildUpon().appendPath(imageFileName).build();

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //Intent tempImage is used to cross-check there in attachment picker activity
            intent.putExtra("tempImage", tempImageUri);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Grant flags cover the intent's data and ClipData, not its extras, so the URI is also
            // set as ClipData for the camera app to get write access.
            intent.setClipData(ClipData.newRawUri(null, tempImageUri));
            // Set before launching so a later dismissal does not finish the parent.
            launchedExternal = true;
            parentActivity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            showErrorToast();
            Logger2.errorWithException(Logger2.TAG, e, "Exception occured while invoking camera");
        }
    }

    /**
     * Method to check if {@link Manifest.permission#CAMERA} permission has been granted
     */
    private boolean hasCameraPermission() {
        Context context = getActivity();
        // Returns false when the fragment has no activity, which makes launchCamera request the
        // permission.
        return context != null && (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Factory method to create new instance of AttachmentDisambiguationFragment.
     */
    public static AttachmentDisambiguationFragment newInstance(int requestId) {
        AttachmentDisambiguationFragment fragment = new AttachmentDisambiguationFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ATTACHMENT_PICKER_ACTIVITY_REQUEST_ID, requestId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Populate list with {@link PickerOption} and add to options map also
     * check whether camera option can be shown.
     */
    private void populateOptions() {
        // Options 0 to 4 and 6 are always present; only 5, the camera, depends on the device.
        options = new HashMap<>();
        options.put(0,
                new PickerOption(0, ResourceIds.attachImage,
                        IconIds.iconImage, "image/*"));

        options.put(1,
                new PickerOption(1, ResourceIds.attachVideo,
                        IconIds.iconVideo, "video/*"));

        options.put(2,
                new PickerOption(2, ResourceIds.attachAudio,
                        IconIds.iconAudio, "audio/*"));

        options.put(3,
                new PickerOption(3, ResourceIds.attachFile,
                        IconIds.iconFile, "*/*"));

        options.put(4,
                new PickerOption(4, ResourceIds.attachContact,
                        IconIds.iconContact, ContactsContract.Contacts.CONTENT_VCARD_TYPE));

        // The camera entry needs the parent's PackageManager, a camera feature and some activity
        // that resolves ACTION_IMAGE_CAPTURE; with a null parent it is left out.
        if (parentActivity != null) {
            PackageManager pm = parentActivity.getPackageManager();
            if (pm == null) {
                Logger2.debug(Logger2.TAG, "Got null package manager");
            } else if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                    || new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            .resolveActivity(pm) == null) {
                Logger2.info(Logger2.TAG,
                        "No camera available on the device, ignoring from attachment options");
            } else {
                // Its empty MIME type is never used because the click handler launches the camera
                // directly.
                options.put(5,
                        new PickerOption(5,
                                ResourceIds.attachCamera, IconIds.iconCamera, ""));
            }
        } else {
            Logger2.warn(Logger2.TAG, "parent activity is null");
        }

        options.put(6,
                new PickerOption(6, ResourceIds.attachOther,
                        IconIds.iconOther, "*/*"));
    }

    /**
     * method is to show error toast
     */
    void showErrorToast() {
        if (parentActivity != null)
            Toast.makeText(parentActivity, parentActivity.getString(ResourceIds.cameraError),
                    Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before populateOptions, whose camera check reads it.
        parentActivity = getActivity();
        if (savedInstanceState != null) {
            // On recreation the saved code wins over the arguments, with the current value as
            // fallback.
            requestCode = savedInstanceState
                    .getInt(ATTACHMENT_PICKER_ACTIVITY_REQUEST_ID, requestCode);
        } else {
            if (getArguments() != null) {
                requestCode = (getArguments().getInt(ATTACHMENT_PICKER_ACTIVITY_REQUEST_ID));
            }
        }
        populateOptions();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Skip finishing the parent activity if it is awaiting permission to launch camera with.
        if (awaitingPermission) return;

        // Without an external launch, dismissing the picker means nothing was chosen, so the
        // parent is finished.
        if (!launchedExternal && parentActivity != null) {
            parentActivity.finish();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 241) {
            //Reset the flag as the permission request has finished
            awaitingPermission = false;
            // An empty grantResults array, as from a cancelled request, counts as a denial and
            // finishes the parent after the error toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else if (parentActivity != null) {
                showErrorToast();
                parentActivity.finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so a recreated fragment still launches with the code the activity checks in
        // onActivityResult.
        outState.putInt(ATTACHMENT_PICKER_ACTIVITY_REQUEST_ID, requestCode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style follows the parent's dark or light theme.
        final BottomSheet.Builder builder = new BottomSheet.Builder(parentActivity,
                (ThemeManager.getInstance(parentActivity).isDarkTheme(parentActivity))
                        ? StyleIds.styleDark : StyleIds.styleLight)
                .setTitle(ResourceIds.attachTitle);

        // Items are added in the map's iteration order, with each option id as the item id.
        for (PickerOption option : options.values()) {
            builder.addItem(option.optionId, option.iconResId, option.labelResId);
        }

        builder.setOnItemClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is treated as an option id; a value with no entry does nothing.
                final PickerOption option = options.get(which);
                if (option == null) {
                    return;
                }

                Intent attachFileIntent = null;
                switch (option.optionId) {
                    case 5:
                        launchCamera();
                        return;
                    case 4:
                        attachFileIntent =
                                new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        // Contacts can be picked several at once, and return_vcards is passed as
                        // an extra to the contacts app.
                        attachFileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        attachFileIntent.putExtra("return_vcards", true);
                        break;
                    case 6: {
                        // show the Hub's attachment viewer
                        final ProfileValue personalProfile = ProfileManager.getCurrentProfile(parentActivity);
                        attachFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        // Targets an explicit hub component and passes the current profile's
                        // serial number in the view-from-profile extra.
                        attachFileIntent.putExtra("com.garrobex.intent.extra.HUB_EXTRA_ATTACHMENT_VIEW_FROM_PROFILE", personalProfile.serialNumber);
                        attachFileIntent.setComponent(new ComponentName("com.garrobex.hub",
                                "com.garrobex.hub.ui.HubAttachmentViewActivity"));
                        attachFileIntent.addCategory("com.garrobex.hub.view_attachment");
                        break;
                    }
                    default:
                        attachFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        attachFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        attachFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        attachFileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        attachFileIntent.setType(option.mimeType);
                        break;
                }

                if (attachFileIntent != null) {
                    if (parentActivity != null) {
                        // Set only when an intent is actually started.
                        launchedExternal = true;
                        parentActivity.startActivityForResult(attachFileIntent, requestCode);
                    } else {
                        Logger2.warn(Logger2.TAG, "parent activity is null");
                    }
                }
            }
        });
        return builder.create();
    }
}
