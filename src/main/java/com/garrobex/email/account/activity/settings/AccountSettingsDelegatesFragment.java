/*
 * Shows the delegates of one mail account and the other accounts that share its receive login, and
 * lets the user add, edit, share or delete delegates. The account comes from the hosting
 * AccountSettingsDelegates activity in onCreate, and every later step reads it. Each onResume
 * requests a delegate sync, shows a progress dialog and registers syncObserver on a sync-status
 * URI. The first change it sees dismisses the dialog, reloads the delegates in the background and
 * unregisters the observer. A long press sets the shared selectionMode and selectedDelegate, which
 * the adapters and the options menu read, and the menu then offers a delete that starts another
 * sync and waits the same way.
 */
package com.garrobex.email.account.activity.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.account.setup.AccountSetupUtils;
import app.account.setup.ViewUtils;
import app.galsarel.provider.AttributeContract;
import app.galsarel.provider.DelegateContract;
import app.common.Logger2;
import app.device2.BuildFlags;
import app.ids4.DialogStringIds;
import app.message.Delegate;
import resources.ColorIds;
import app.resources2.DrawableIds;
import app.resources2.LayoutIds;
import app.resources2.ResourceIds;
import resources.ViewIds;
import theming.ThemeManager;

import com.garrobex.email.account.activity.setup.SetupData;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.utils.Utility;
import com.garrobex.profile.ProfileManager;

import settings.prefs.ProviderSharedPreferences;

import java.util.ArrayList;

public class AccountSettingsDelegatesFragment extends Fragment
{
	/**
	 * Set from the host activity in onCreate; its id filters the delegate query and its receive
	 * login finds the sibling accounts.
	 */
	private Account account;
	private ListView delegateListView;
	/**
	 * Null until the first LoadDelegatesTask finishes, and DelegateAdapter reads it directly.
	 */
	private ArrayList<Delegate> delegates;
	private ImageView addButton;
	private ImageView shareButton;
	private ListView accountListView;
	private ProgressDialogFragment progressDialog;
	/**
	 * Guards syncObserver so that only the first notification after a sync request reloads the
	 * list. onResume and the delete action reset it to false.
	 */
	private boolean refreshPending = false;
	private ContentObserver syncObserver;
	private AsyncTask<Void, Void, Void> delegateLoadTask;
	/**
	 * True while one delegate row is long-pressed; it decides whether the options menu shows
	 * delete and whether a row click edits or cancels the selection.
	 */
	private boolean selectionMode = false;
	private Delegate selectedDelegate;


	/**
	 * Retrieve the delegates from the provider.
	 */
	private class LoadDelegatesTask extends AsyncTask<Void, Void, Void>
	{
		private ArrayList<Delegate> loadedDelegates;

		@Override
		protected Void doInBackground(Void... params)
		{
			ArrayList<Delegate> delegateArrayList = new ArrayList<>();
			// Selects only this account's delegates; a null cursor leaves the list empty, and
			// try-with-resources closes the cursor.
			try (Cursor cursor = getActivity().getContentResolver()
					.query(DelegateContract.delegatesUri, DelegateContract.projection, "account_key=?",
							new String[]{Long.toString(account.id)}, null)) {
				if (cursor != null) {
					while (cursor.moveToNext()) {
						delegateArrayList.add(new Delegate(cursor));
					}
				}
			}

			// Handed to delegates on the UI thread in onPostExecute, together with the new
			// adapter. delegates is null until the first load finishes.
			loadedDelegates = delegateArrayList;
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			// Runs on the UI thread, so delegates is assigned before the new adapter reads it;
			// each load installs a fresh adapter.
			delegates = loadedDelegates;
			delegateListView.setAdapter(new DelegateAdapter(getActivity()));
		}
	}

	/**
	 * Finds other accounts whose HostAuth rows use the same login as this account's receive
	 * settings.
	 */
	class LoadAccountsTask extends AsyncTask<Void, Void, ArrayList<Account>>
	{
		@Override
		protected ArrayList<Account> doInBackground(Void... voids)
		{
			Context context = getActivity();
			String accountString = account.hostAuthRecv.login;

			ArrayList<Account> accounts = new ArrayList<>();
			try (Cursor cursor = context.getContentResolver()
					.query(HostAuth.CONTENT_URI, new String[]{"accountKey"}, "login=?",
							new String[]{accountString}, null)) {
				// Example: if the login matches rows for accounts 4 and 7 and this account is 4,
				// the result holds only account 7. Ids that Account.restoreAccount cannot restore
				// are skipped.
				while (cursor != null && cursor.moveToNext()) {
					long accountId = cursor.getLong(0);
					if (accountId != account.id) {
						Account exchangeAccount = Account.restoreAccount(context, accountId);
						if (exchangeAccount != null) {
							accounts.add(exchangeAccount);
						}
					}
				}
			}
			return accounts;
		}

		@Override
		protected void onPostExecute(ArrayList<Account> accounts)
		{
			accountListView.setAdapter(new AccountAdapter(getActivity(), accounts));
		}
	}

	public class AccountAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private ArrayList<Account> accounts;

		AccountAdapter(Context context, ArrayList<Account> accounts)
		{
			inflater = LayoutInflater.from(context);
			this.accounts = accounts;
		}

		@Override
		public Account getItem(int position)
		{
			return accounts.get(position);
		}

		public int getCount()
		{
			return accounts.size();
		}

		public long getItemId(int i)
		{
			return getItem(i).id;
		}

		/**
		 * Reuses convertView when the list supplies one and takes its holder from the tag that
		 * bindView set on it.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final Account account = getItem(position);
			final Activity activity = getActivity();

			AccountViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(LayoutIds.listItemTwoLine, parent, false);
				holder = new AccountViewHolder();
			} else {
				holder = (AccountViewHolder) convertView.getTag();
			}

			bindView(convertView, account, holder, activity);
			return convertView;
		}

		private void bindView(View view, final Account account, final AccountViewHolder holder, Activity activity)
		{
			// Looks up the text views again on every bind, including recycled rows, and hides the
			// second line.
			holder.view = view;
			holder.title = view.findViewById(android.R.id.text1);
			holder.subtitle = view.findViewById(android.R.id.text2);
			holder.subtitle.setVisibility(View.GONE);
			holder.account = account;
			// Tapping a row opens the settings screen of that sibling account.
			holder.view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					Intent intent = AccountSettingsActivity.newIntent(holder.account.id);
					activity.startActivity(intent);
				}
			});
			view.setTag(holder);

			if (ThemeManager.getInstance(activity).isDarkTheme(activity)) {
				holder.view.setBackgroundResource(DrawableIds.backgroundSelected);
			} else {
				holder.view.setBackgroundResource(DrawableIds.backgroundNormal);
			}
			// When selection mode is off, the row is drawn as not selected.
			if (!selectionMode) {
				holder.selected = false;
			}
			holder.view.setSelected(holder.selected);
			holder.title.setText(account.emailAddress);
		}

		private class AccountViewHolder
		{
			View view;
			Account account;
			TextView title;
			TextView subtitle;
			boolean selected;
		}
	}

	public static class SharedDelegateInputDialog extends androidx.fragment.app.DialogFragment
	{
		/**
		 * Puts the account id in the arguments so that onCreateDialog can read it again if the
		 * dialog is recreated.
		 */
		static SharedDelegateInputDialog newInstance(long accountId)
		{
			Bundle args = new Bundle();
			SharedDelegateInputDialog fragment = new SharedDelegateInputDialog();
			args.putLong("account_id", accountId);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final Activity activity = getActivity();
			final long accountId = getArguments().getLong("account_id");

			final LayoutInflater inflate = LayoutInflater.from(activity);

			View view = inflate.inflate(LayoutIds.sharedDelegateInputDialog, null);
			TextView infoText = (TextView) view.findViewById(ViewIds.sharedDelegateInfoText);
			infoText.setText(ResourceIds.sharedDelegateInputInfo);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

			alertDialogBuilder.setView(view);

			final EditText emailText = (EditText) view.findViewById(ViewIds.sharedDelegateEmailText);

			// The positive button gets no listener here; the one attached after show() only
			// dismisses on valid input, so an invalid address keeps the dialog open.
			alertDialogBuilder.setCancelable(false).setPositiveButton(DialogStringIds.okLabel, null)
					.setNegativeButton(ResourceIds.cancelButton, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});

			// create alert dialog
			final AlertDialog alertDialog = alertDialogBuilder.create();

			// AlertDialog buttons exist only once the dialog is shown, so show() must come before
			// getButton.
			alertDialog.show();
			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					String emailAddress = emailText.getText().toString().trim();
					// check if the input email is valid
					if (Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
						alertDialog.dismiss();
						launchCreateAccount(activity, accountId, emailAddress);
						activity.finish();
					} else {
						emailText.setError(activity.getString(ResourceIds.invalidDelegateEmail));
					}
				}
			});

			return alertDialog;
		}

		private static void launchCreateAccount(Context context, long accountId, String emailAddress)
		{
			ThemeManager themeManager = ThemeManager.getInstance(context);
			// Treats the theme as dark when the current flavour equals the alternate flavour.
			boolean isDarkFlavour = themeManager.getAlternateFlavour().equals(themeManager.getCurrentFlavour());

			Intent intent = new Intent();
			intent.setAction("com.garrobex.email.CREATE_ACCOUNT");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("ACCOUNT_ID_INTERNAL", accountId);
			intent.putExtra("ACCOUNT_NAME", emailAddress);

			applyFlavourAndStart(context, intent, isDarkFlavour);
		}

		/**
		 * Stores the active theme flavour, then starts the given intent.
		 *
		 * @param context          Context
		 * @param intent           Intent
		 * @param isDarkFlavourSet boolean
		 */
		private static void applyFlavourAndStart(final Context context, final Intent intent,
				final boolean isDarkFlavourSet)
		{
			// Writes the chosen flavour to the provider-backed theme preferences, then starts the
			// intent. A missing target activity is only logged.
			ProviderSharedPreferences des = new ProviderSharedPreferences(context.getContentResolver(),
					"preferences.theme", "theme",
					ProfileManager.isCrossProfileEnabled(context));
			ThemeManager themeManager = ThemeManager.getInstance(context);
			String newFlavour =
					isDarkFlavourSet ? themeManager.getAlternateFlavour() : themeManager.getDefaultFlavour();

			des.edit().putString("activeFlavour", newFlavour).apply();
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Logger2.error(Logger2.TAG, e.toString());
			}
		}
	}

	class DelegateAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;


		DelegateAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}

		@Override
		public Delegate getItem(int position)
		{
			// Dereferences delegates without a check, so this adapter is only created after
			// LoadDelegatesTask has assigned the list.
			return delegates.get(position);
		}

		public int getCount()
		{
			return delegates.size();
		}

		public long getItemId(int i)
		{
			return getItem(i).id;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			final Delegate delegate = getItem(position);
			final Activity activity = getActivity();

			DelegateViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(LayoutIds.listItemTwoLine, parent, false);
				holder = new DelegateViewHolder();
			} else {
				holder = (DelegateViewHolder) convertView.getTag();
			}
			// Rebinds the holder to this row's delegate each time, because recycled views carry
			// the holder of an earlier position.
			holder.view = convertView;
			holder.name = convertView.findViewById(android.R.id.text1);
			holder.email = convertView.findViewById(android.R.id.text2);
			holder.delegate = delegate;
			convertView.setTag(holder);

			bindView(convertView, holder, activity);

			if (ThemeManager.getInstance(activity).isDarkTheme(activity)) {
				holder.view.setBackgroundResource(DrawableIds.backgroundSelected);
			} else {
				holder.view.setBackgroundResource(DrawableIds.backgroundNormal);
			}
			if (!selectionMode) {
				holder.selected = false;
			}
			holder.view.setSelected(holder.selected);
			holder.name.setText(delegate.name);
			holder.email.setText(delegate.address);

			return convertView;
		}

		private void bindView(View view, final DelegateViewHolder holder, final Activity activity)
		{
			// A tap on the selected row deselects it and leaves selection mode. A tap on another
			// row while selecting cancels the selection, and the redraw then clears the flags
			// because selectionMode is already false. Outside selection mode a tap opens the edit
			// screen with this delegate's values.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if (holder.selected) {
						holder.selected = false;
						holder.view.setSelected(holder.selected);
						selectedDelegate = null;
						selectionMode = false;
						getActivity().invalidateOptionsMenu();
					} else {
						if (selectionMode) {
							notifyDataSetChanged();
							selectedDelegate = null;
							selectionMode = false;
							getActivity().invalidateOptionsMenu();
						} else {
							Delegate delegate = holder.delegate;
							Intent intent = new Intent(activity, AccountSettingsEditDelegateActivity.class);
							intent.putExtra("com.garrobex.theming.extra.THEME_FLAVOUR",
									ThemeManager.getInstance(activity).getCurrentFlavour());
							intent.putExtra("setup_data", new SetupData(3, account));
							intent.putExtra("user_values", delegate.toContentValues());
							startActivity(intent);
						}
					}
				}
			});
			// A long press starts selection only when none is active. It always returns true, so
			// the tap handler does not also fire.
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v)
				{
					if (!selectionMode) {
						selectionMode = true;
						holder.selected = true;
						holder.view.setSelected(holder.selected);
						selectedDelegate = holder.delegate;
						activity.invalidateOptionsMenu();
					}
					return true;
				}
			});
		}

		private class DelegateViewHolder
		{
			View view;
			Delegate delegate;
			TextView name;
			TextView email;
			boolean selected;
		}
	}

	/**
	 * Leaves selection mode and redraws the rows, which clears every holder's selected flag. The
	 * cast requires the delegate adapter to have been installed already.
	 */
	void clearSelection()
	{
		selectionMode = false;
		selectedDelegate = null;
		getActivity().invalidateOptionsMenu();
		DelegateAdapter adapter = (DelegateAdapter) delegateListView.getAdapter();
		adapter.notifyDataSetChanged();
	}

	boolean isSelectionMode()
	{
		return selectionMode;
	}

	/**
	 * Adds the delete action shown only in selection mode; it relies on selectedDelegate being
	 * set.
	 */
	private void addDeleteMenuItem(Menu menu)
	{
		final MenuItem delete = menu.add(ResourceIds.delete);
		delete.setIcon(DrawableIds.deleteIcon);
		delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// Saves the selected delegate, sets its flag and passes it to
				// requestDelegateUserSync. It then resets refreshPending so that the observer that
				// showProgressDialog registers again reloads the list when the sync ends.
				selectedDelegate.save(getActivity());
				selectionMode = false;
				selectedDelegate.flag = true;
				AccountSetupUtils.requestDelegateUserSync(getActivity(), account, selectedDelegate);
				refreshPending = false;
				getActivity().invalidateOptionsMenu();

				showProgressDialog(ResourceIds.delegateDeleteProgress);
				return true;
			}
		});
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		final Activity activity = getActivity();

		// Views are looked up in the activity, so its layout must hold them by the time
		// onActivityCreated runs.
		delegateListView = (ListView) ViewUtils.findViewInActivity(activity, ViewIds.delegateList);
		accountListView = (ListView) ViewUtils.findViewInActivity(activity, ViewIds.sharedAccountList);
		addButton = (ImageView) ViewUtils.findViewInActivity(activity, ViewIds.addDelegateButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(activity, AccountSettingsEditDelegateActivity.class);
				intent.putExtra("com.garrobex.theming.extra.THEME_FLAVOUR",
						ThemeManager.getInstance(activity).getCurrentFlavour());
				intent.putExtra("setup_data", new SetupData(3, account));
				startActivity(intent);
			}
		});

		shareButton = (ImageView) ViewUtils.findViewInActivity(activity, ViewIds.addSharedDelegateButton);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Activity activity = getActivity();
				SharedDelegateInputDialog dialog = SharedDelegateInputDialog.newInstance(account.id);
				// The cast requires the host to be an androidx FragmentActivity, because this
				// dialog is an androidx fragment.
				dialog.show(((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager(),
						"SharedDelegateInput");
			}
		});

		(new LoadAccountsTask()).execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The cast requires the host to be AccountSettingsDelegates.
		AccountSettingsDelegates delegatesActivity = (AccountSettingsDelegates)getActivity();
		account = delegatesActivity.account;

		// Posting to the main handler makes onChange run on the UI thread, where dialogs and
		// adapters may be touched.
		syncObserver = new ContentObserver(Utility.getMainHandler()) {
			@Override
			public void onChange(boolean selfChange, Uri uri)
			{
				// Acts once per request: it dismisses the dialog, reloads and unregisters itself,
				// and refreshPending blocks any queued notifications.
				if (refreshPending == false) {
					dismissProgressDialog();
					loadDelegates();
					getActivity().getContentResolver().unregisterContentObserver(syncObserver);
					refreshPending = true;
				}
			}
		};

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Rebuilt on each invalidateOptionsMenu call, so the delete item appears only while
		// selectionMode is true.
		menu.clear();
		if (selectionMode) {
			addDeleteMenuItem(menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(LayoutIds.delegatesFragment, container, false);
	}

	/**
	 * Dismiss the "sync is in progress" dialog.
	 */
	private void dismissProgressDialog()
	{
		FragmentManager fragmentManager = getFragmentManager();
		// When the fragment is detached or being destroyed there is nothing to dismiss, and the
		// lookup below is skipped.
		if (fragmentManager == null || fragmentManager.isDestroyed()) {
			Logger2.debug(BuildFlags.TAG, "this UI component is already in a process of deletion.");
			return;
		}
		progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("CheckProgressDialog");
		if (progressDialog != null) {
			progressDialog.dismissAllowingStateLoss();
			progressDialog = null;
		}
	}

	/**
	 * Retrieve the delegates from the provider.
	 */
	private void loadDelegates()
	{
		delegateLoadTask = new LoadDelegatesTask();
		// The thread pool lets this load run in parallel instead of waiting behind other
		// AsyncTasks on the serial executor.
		delegateLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// While paused no sync notification reloads the list; onResume requests a fresh sync
		// instead.
		getActivity().getContentResolver().unregisterContentObserver(syncObserver);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The delegate list only fills after the sync-status URI reports a change.
		refreshPending = false;
		AccountSetupUtils.requestDelegateSync(getActivity(), account);

		showProgressDialog(ResourceIds.delegateSyncProgress);
	}

	public static class ProgressDialogFragment extends DialogFragment
	{
		static ProgressDialogFragment newInstance(int messageId)
		{
			Bundle args = new Bundle();
			args.putInt("message", messageId);

			ProgressDialogFragment frag = new ProgressDialogFragment();
			frag.setArguments(args);
			return frag;
		}

		@Override
		public void onCancel(DialogInterface dialog)
		{
			// Cancelling the wait leaves the screen.
			getActivity().onBackPressed();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final Context context = getActivity();

			// The ProgressBar exists only to supply its indeterminate drawable to the dialog.
			ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyle);

			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setIndeterminate(true);
			dialog.setIndeterminateDrawable(bar.getIndeterminateDrawable());
			int messageId = getArguments().getInt("message");
			dialog.setMessage(getActivity().getString(messageId));

			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog)
				{
					((ProgressDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
							context.getResources().getColor(ColorIds.dialogButtonText));
				}
			});
			return dialog;
		}
	}

	/**
	 * Show "sync is in progress" dialog.
	 *
	 * @param messageId int
	 */
	private void showProgressDialog(int messageId)
	{
		// Adds the dialog under the tag that dismissProgressDialog looks up. It then reads this
		// account's DelegateManagementSyncStatus attribute and appends that value to the cursor's
		// notification URI to get the URI to observe. If no row matches, no observer is
		// registered.
		progressDialog = ProgressDialogFragment.newInstance(messageId);
		progressDialog.setTargetFragment(this, 0);
		getFragmentManager().beginTransaction().add(progressDialog, "CheckProgressDialog").commit();
		try (Cursor uuidCursor = getActivity().getContentResolver()
				.query(AttributeContract.attributeUri, EmailContent.attributeProjection,
						"account_key = ? AND pim_type = ? AND name= ?",
						new String[]{String.valueOf(account.getId()), "delegate_management",
								"DelegateManagementSyncStatus"}, null)) {
			if (uuidCursor != null && uuidCursor.moveToNext()) {
				String uuid = uuidCursor.getString(0);
				getActivity().getContentResolver()
						.registerContentObserver(Uri.withAppendedPath(uuidCursor.getNotificationUri(), uuid), false,
								syncObserver);
			}
		}
	}
}
