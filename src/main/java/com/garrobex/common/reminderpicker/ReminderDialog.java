/*
 * Hosts a themed reminder picker dialog as an activity that first resolves a theme flavour, then
 * waits for runtime permissions and exact-alarm capability before building any views. Once both
 * are available, loadIntentState reads the caller's intent extras (title, reminder type, request
 * code, entities, cancel option) and wires the embedded TimeReminderFragment to report back
 * through ReminderResultHandler. Results reach the caller as intents built from the saved entities
 * and request code, with status 0 when the fragment picks a reminder and 1 or 2 for cancellations.
 * Across recreation, the current tab and the flavour are saved.
 */
package com.garrobex.common.reminderpicker;

import app.picker.ColorResources;
import picker.DialogResources;
import app.picker.DimenResources;
import app.picker.LayoutResources;
import app.picker.StringResources;
import picker.StyleResources;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.common.lbsinvocation.Entity;
import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.ConciergePermissionCheckResult;

import theming.ThemeConfig;
import theming.ThemeManager;

import app.common.AlarmScheduler;
import app.common.Logger2;

import java.util.ArrayList;

public class ReminderDialog extends Activity implements ReminderResultHandler, DialogInterface.OnCancelListener {

	private static final String TAG = "ReminderDialog";

	/**
	 * Current theme flavour
	 */
	private String themeFlavour;

	/**
	 * Chosen reminder type tab.
	 */
	private int currentTab;

	/**
	 * Saved caller reminder entities.
	 */
	private ArrayList<Entity> entities = new ArrayList<Entity>();

	/**
	 * Saved reminder type.
	 */
	private int reminderType;

	/**
	 * Saved caller request code.
	 */
	private int requestCode = -1;
	
	/**
	 * Root view of the embedded time reminder fragment.
	 */
	private View fragmentView;

	/**
	 * Saved instance state, used once the permissions have been checked.
	 */
	private Bundle savedState;

	/**
	 * Shows this activity's window again after a dialog reporting to this listener is cancelled.
	 */
	@Override
	public void onCancel(final DialogInterface dialog) {
		setVisible(true);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The no-title feature has to be requested before any content view is set, which happens
		// later in restoreCurrentTab.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
				
		// get the theme extra if set
		Intent intent = getIntent();
		themeFlavour = intent.getStringExtra("com.garrobex.theming.extra.THEME_FLAVOUR");
		ThemeManager themeManager = ThemeManager.getInstance(this);
		boolean isDarkTheme = false;
        // With no flavour extra, the boolean pk_dark_theme extra chooses the manager's alternate
        // flavour when true and the default flavour when false; missing extras mean default.
        if (TextUtils.isEmpty(themeFlavour)) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				isDarkTheme = extras.getBoolean("pk_dark_theme");
			}
			themeFlavour = isDarkTheme ? themeManager.getAlternateFlavour()
					: themeManager.getDefaultFlavour();
        }	
		
		themeManager.setCurrentFlavour(themeFlavour);
				
		// The overridden setTheme ignores its argument and resolves the theme from the
		// themeFlavour set above; calling it before super.onCreate applies it before any view is
		// built.
		setTheme(0);
		
		super.onCreate(savedInstanceState);

		// Kept because the tab can only be restored after the permission callback and exact-alarm
		// check have run.
		savedState = savedInstanceState;
		
		// Nothing is shown until this callback fires; onPermissionResult decides whether to
		// continue or finish.
		ConciergeManager.getInstance().requestRuntimePermissions(this, result -> onPermissionResult(result));
	}

	private void onPermissionResult(ConciergePermissionCheckResult result) {
		// With every permission granted, the exact-alarm check gates view setup; otherwise the
		// activity finishes without setting a result.
		if (result.getAllGranted()) {
			AlarmScheduler alarmScheduler = AlarmScheduler.create(this);
			if (alarmScheduler.canScheduleExact()) {
				loadIntentState();
			} else {
				showExactAlarmPrompt();
			}
		} else {
			Logger2.warning(TAG, "BBCI essential permissions are not granted. %s", "Shutting down the ReminderDialog activity.");
			finish();
		}
	}

	/**
	 * @see ReminderResultHandler#close()
	 */
	@Override
	public void close() {
		// The fragment sets RESULT_OK before calling this, so closing only needs to finish the
		// activity.
		finish();
	}

	/**
	 * @see ReminderResultHandler#createResultIntent()
	 */
	@Override
	public Intent createResultIntent() {
		// Status 0 marks a successful pick; the fragment adds the reminder uri extra to this
		// intent before returning it as RESULT_OK.
		Intent retIntent = buildBasicIntent();
		retIntent.putExtra("reminderStatus", 0);
		return retIntent;
	}

	public Intent buildResultIntent(boolean hasClickedButton) {
		Intent retIntent = buildBasicIntent();
		retIntent.putExtra("reminderStatus", 1);
		if (hasClickedButton) {
			retIntent.putExtra("reminderStatus", 1);
		} else {
			retIntent.putExtra("reminderStatus", 2);
		}
		
		retIntent.putExtra(
				"com.garrobex.common.reminderpicker.reminderUri", 
				(new StringBuilder("reminder://?"))
						.append("reminderType").append('=')
						.append(101)
						.toString()
			);
		return retIntent;
	}
	
	private Intent buildBasicIntent() {
		Intent intent = new Intent();
		
		intent.setAction(Intent.ACTION_MAIN);
		
		// Echoes back the entities loaded from the caller's intent, or the initial empty list when
		// the intent had no extras.
		intent.putParcelableArrayListExtra("reminderEntity", entities);

		// Each entity uri is logged only at debug level; otherwise just the count is logged
		// verbosely.
		if (Logger2.isLoggable(TAG, Log.DEBUG)) {
			for (Entity entity : entities) {
				Logger2.debug(TAG, "buildBasicIntent() called for entity: %s", entity.uri);
			}
		} else {
			Logger2.verbose(TAG, "buildBasicIntent() called with entities size: %d",
					entities != null ? entities.size() : 0);
		}
		
		// Only a positive request code is echoed; both the default -1 and a caller-supplied 0 are
		// left out.
		if (requestCode > 0)
			intent.putExtra("reminderRequestCode", requestCode);

		return intent;
	}
	
	private void loadIntentState() {
		// Must run first: it sets the content view that every later findViewById in this method
		// depends on.
		restoreCurrentTab(savedState);
		
		Intent intent = getIntent();
		
		int type = intent.getIntExtra("com.garrobex.common.reminderpicker.reminderType", -1);
		// Any value of -1 or above is kept as is, including the -1 default for a missing extra;
		// only values below -1 become 101.
		if (type < -1) {
			reminderType = 101;
		} else {
			reminderType = type;
		}
		
		applyTitleExtras(intent);

		// Checks whether caller activity has set the request code.
		int requestId = intent.getIntExtra("reminderRequestCode", -1);
		if (requestId >= 0)
			requestCode = requestId;

		loadEntities(intent);

		// Apply necessary styling
		styleViews();

		// Also installs the touch listeners and restyles the restored tab, which uses
		// fragmentView, so styleViews has to run before this.
		setupCancelOption(intent);
		
		// Hide the type button unless the reminder type supports it
		bindTypeButton();
	}
	
	/**
	 * Switches to tab 104, which shows the fragment and colours the header with the accent.
	 */
	private void onTypeButtonClicked(View sender) {
		currentTab = 104;
		applyTypeStyle(currentTab);
	}
	
	/**
	 * Restores the current tab of this activity.
	 * @param pSavedInstanceState {@link Bundle} used to restore the
	 *            instance state.
	 */
	private void restoreCurrentTab(final Bundle pSavedInstanceState) {
		// Restore current tab.
		if (pSavedInstanceState != null) {
			// Falls back to tab 101 when the bundle has no saved tab.
			currentTab = pSavedInstanceState.getInt("mCurrentTab", 101);
		} else {
			currentTab = 101;
		}

		// Set the content view of this activity.
		setContentView(LayoutResources.dateLayout); 

	}
	
	/**
	 * Only types 101 and 104 get a working type button; any other type hides it.
	 */
	private void bindTypeButton() {
		
		final LinearLayout secondaryButton = (LinearLayout) findViewById(DialogResources.reminderTypeButton);
		if (reminderType == 101 || reminderType == 104) {
			secondaryButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onTypeButtonClicked(v);
				}
			});
		} else {
			secondaryButton.setVisibility(View.GONE);
		}
	}
	
	private void loadEntities(final Intent pIntent) {
		final Bundle extras = pIntent.getExtras();
		if (extras != null) {
			// Replaces the initial empty list; a missing key yields null, which is turned back
			// into an empty list below.
			entities = extras.getParcelableArrayList("reminderEntity");
			
			Logger2.verbose(TAG, "onCreate() called with entities size: %d", entities != null ? entities.size() : 0);
			
			if (entities == null) {
				entities = new ArrayList<Entity>();
			}
		}
	}
	
	private void applyTitleExtras(final Intent intent) {
		final String title = intent.getStringExtra("reminderDialogTitle");

		final TextView textView = (TextView) this.findViewById(DialogResources.dialogTitle);

		// A caller title replaces the layout's title text, left-aligned; without one, the layout's
		// own text becomes the activity title.
		if (title != null) {
			textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
			textView.setText(title);
			setTitle(title);
		} else {
			setTitle(textView.getText());
		}

		final CharSequence subtitle = intent.getCharSequenceExtra("reminderDialogSubtitle");

		// The subtitle view keeps its layout visibility unless a subtitle extra is supplied.
		if (subtitle != null) {
			final TextView descriptionView = (TextView) findViewById(DialogResources.dialogSubtitle);
			descriptionView.setVisibility(View.VISIBLE);
			descriptionView.setText(subtitle);
		}

	}

		/**
		 * Runs before onCreate, so the flavours it registers exist when onCreate picks one: the
		 * default maps to the light theme, the alternate to the dark theme, and a flavour named by
		 * a string resource uses light with dark as its alternate.
		 */
		@Override
		protected void attachBaseContext(final Context newBase) {
			super.attachBaseContext(newBase);
			ThemeManager themeManager = ThemeManager.getInstance(this);
			
			themeManager.addFlavour(this, 
					new ThemeConfig.ThemeConfigBuilder(
							themeManager.getDefaultFlavour(), StyleResources.lightTheme).build());
			
			themeManager.addFlavour(this, 
					new ThemeConfig.ThemeConfigBuilder(
							themeManager.getAlternateFlavour(), StyleResources.darkTheme).build());
			
			themeManager.addFlavour(this, 
					new ThemeConfig.ThemeConfigBuilder(
							getResources().getString(StringResources.themeFlavourName), StyleResources.lightTheme)
							.setAlternateResId(StyleResources.darkTheme)
							.build()
			);
		}
		
		/**
		 * @see android.app.Activity#onBackPressed()
		 */
		@Override
		public void onBackPressed() {
			// A back press reports cancellation with status 2 before the default back handling
			// finishes the activity.
			setResult(RESULT_CANCELED, buildResultIntent(false));
			super.onBackPressed();
		}
		
		private void onCancelClicked(final View view) {
			// An explicit cancel reports status 1, still under RESULT_CANCELED.
			setResult(RESULT_CANCELED, buildResultIntent(true));
			finish();
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.app.Activity#onActivityResult(int, int,
		 * android.content.Intent)
		 */
		@Override
		protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			// 100 is the request code used to open the exact-alarm settings screen; on return the
			// check runs again and either builds the views or prompts again.
			if (requestCode == 100) {
				AlarmScheduler alarmScheduler = AlarmScheduler.create(this);
				if (alarmScheduler.canScheduleExact()) {
					loadIntentState();
				} else {
					showExactAlarmPrompt();
				}
			}
		}

		@Override
		public void onSaveInstanceState(final Bundle outState) {
			super.onSaveInstanceState(outState);
			String flavour = themeFlavour;
			if (flavour != null) {
				// Saves the flavour under the theming extra key and the tab under the key
				// restoreCurrentTab reads.
				outState.putString("com.garrobex.theming.extra.THEME_FLAVOUR", flavour);
			}
			outState.putInt("mCurrentTab", currentTab);
		}

		@Override
		public boolean onTouchEvent(final MotionEvent event) {
			// Reached only by touches no view consumed, such as those outside the content
			// container; they dismiss the picker as a cancellation with status 2.
			setResult(RESULT_CANCELED, buildResultIntent(false));
			finish();
			return true;
		}

		@Override
		public void setTheme(final int resid) {
			ThemeManager themeManager = ThemeManager.getInstance(this);
			String flavour = themeFlavour;
			// Falls back to the default flavour while themeFlavour is still null, for example if
			// the platform calls this before onCreate assigns it.
			super.setTheme(flavour != null ? themeManager.getThemeResId(this, flavour)
					: themeManager.getThemeResId(this, themeManager.getDefaultFlavour()));
		}
		
		@SuppressLint("ClickableViewAccessibility")
		private void setupTouchListeners() {
			// Consume touches so they don't pass to the views underneath.
			findViewById(DialogResources.bottomSheetContentContainer).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Consuming every touch on the content container keeps it from reaching
					// onTouchEvent, which would cancel the dialog.
					return true;
				}
			});
			
			// Tab 101 keeps the styling from styleViews; any other restored tab, such as 104, is
			// restyled.
			switch (currentTab) {
			case 101:
				break;
			default:
				applyTypeStyle(currentTab);
				break;
			}
		}

		private int resolveAccentColor() {

			TypedValue typedValue = new TypedValue();
			// typedValue.data holds the resolved accent colour from the current theme.
			getTheme().resolveAttribute(android.R.attr.colorAccent, typedValue, true);
			return typedValue.data;
		}
		private void setupCancelOption(final Intent intent) {		
			View rootView = getWindow().getDecorView().getRootView();
			final boolean showCancelable = intent.getBooleanExtra("reminderCancelOption", false);
			final View cancelOption = rootView.findViewById(DialogResources.cancelButtonContainer);
			// The container is shown only when the reminderCancelOption extra is true and the
			// layout has it; otherwise it is hidden if present.
			if (showCancelable && cancelOption != null) {
				cancelOption.setVisibility(View.VISIBLE);

				final String cancelLabel = intent.getStringExtra("reminderDialogCancelLabel");
				// A custom label is applied only when the label view really is a TextView.
				if (cancelLabel != null) {
					final View labelView = rootView.findViewById(DialogResources.cancelButtonLabel);
					if (labelView instanceof TextView) {
						((TextView) labelView).setText(cancelLabel);
					}
				}
				cancelOption.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {						
						onCancelClicked(v);
					}
				});
			} else if (cancelOption != null) {
				cancelOption.setVisibility(View.GONE);
			}
			
			// Runs in every branch, so touch handling and tab restyling happen even without a
			// cancel option.
			setupTouchListeners();
		}
		
		@SuppressLint("InlinedApi")
		private void showExactAlarmPrompt() {
			// The positive button opens the system exact-alarm settings with request code 100,
			// handled in onActivityResult; its dismiss does not fire the cancel listener, so the
			// activity stays open for the result, while cancelling by button or back finishes it.
			new AlertDialog.Builder(this)
					.setTitle(StringResources.exactAlarmTitle)
					.setMessage(StringResources.exactAlarmMessage)
					.setPositiveButton(StringResources.exactAlarmSettingsLabel,
							(dialog, which) -> {
								try {
									// create intent to launch the Settings app to ask the user to enable exact alarm
									Intent exactAlarmIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
									startActivityForResult(exactAlarmIntent, 100);
								} catch (ActivityNotFoundException e) {
									// When no settings screen can handle the intent, the failure
									// is logged and the dialog is still dismissed.
									Logger2.logException(TAG, e, "Unable to start Settings");
								}

								dialog.dismiss();
							})
					.setNegativeButton(android.R.string.cancel,
							(dialog, which) -> {
								dialog.cancel();
							})
					.setOnCancelListener(dialog -> finish())
					.show();

		}

		/**
		 * Gathers the accent, the primary colour and both paddings from resources, then delegates
		 * to applyHeaderStyle.
		 */
		private void applyTypeStyle(int type) {
			int accent = resolveAccentColor();
			int primary = getBaseContext().getResources().getColor(ColorResources.primaryColor);
			applyHeaderStyle(type,
					accent,
					primary,
					getBaseContext().getResources().getDimensionPixelSize(DimenResources.paddingSmall),
					getBaseContext().getResources().getDimensionPixelSize(DimenResources.paddingLarge));
		}
		
		private void applyHeaderStyle(int type, int accentColor, int primaryColor, int heightPadding, int largePadding) {
			ImageView imageView = (ImageView) findViewById(DialogResources.headerIcon);
			View coloredPanel = findViewById(DialogResources.coloredPanel);
			ViewGroup.LayoutParams layoutParams = coloredPanel.getLayoutParams();

			// Type 104 gives an accent-tinted icon, an accent panel whose height is the small
			// padding and a visible fragment; any other type gives a gray icon, the primary
			// colour, the large padding and hides the fragment.
			if (type == 104) {
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
				coloredPanel.setBackgroundColor(accentColor);
				layoutParams.height = heightPadding;
				fragmentView.setVisibility(View.VISIBLE);
			} else {
				imageView.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
				coloredPanel.setBackgroundColor(primaryColor);
				layoutParams.height = largePadding;
				fragmentView.setVisibility(View.GONE);
			}

			// Reassigning the params makes the panel request a new layout for the changed height.
			coloredPanel.setLayoutParams(layoutParams);
		}
		
		private void styleViews() {
			FragmentManager fragmentManager = this.getFragmentManager();
			Fragment fragment = fragmentManager.findFragmentById(DialogResources.mainFragmentId);
			
			// fragmentView is only assigned when the main fragment is a TimeReminderFragment.
			if (fragment instanceof TimeReminderFragment) {
				TimeReminderFragment timeReminderFragment = (TimeReminderFragment) fragment;
				fragmentView = timeReminderFragment.getView();
				// For types 101 and 104 the fragment uses this activity as its result handler, and
				// its own header icon and panel are hidden.
				if (reminderType == 101 || reminderType == 104) {
					timeReminderFragment.setCallback(this);
					// Clears both the background resource and colour, leaving the fragment
					// transparent over the dialog.
					fragmentView.setBackgroundResource(0);
					fragmentView.setBackgroundColor(0);
					fragmentView.setVisibility(View.VISIBLE);
					ImageView fragmentHeaderIcon = (ImageView) fragmentView.findViewById(DialogResources.fragmentHeaderIcon);
					View fragmentHeader = fragmentView.findViewById(DialogResources.fragmentHeaderPanel);
					
					fragmentHeaderIcon.setVisibility(View.GONE);
					fragmentHeader.setVisibility(View.GONE);
				} else if (fragmentView != null) {
					fragmentView.setVisibility(View.GONE);
				}
			}
			
			// Whatever the type, the header starts with the accent icon tint, an accent panel and
			// the small padding as height, matching tab 104's style.
			int accent = resolveAccentColor();
			
			ImageView headerIcon = (ImageView) findViewById(DialogResources.headerIcon);
			headerIcon.setColorFilter(accent, PorterDuff.Mode.SRC_ATOP);

			View header = findViewById(DialogResources.coloredPanel);			
			ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
			layoutParams.height = getBaseContext().getResources().getDimensionPixelSize(DimenResources.paddingSmall);
			header.setLayoutParams(layoutParams);
			header.setBackgroundColor(accent);
		}
}
