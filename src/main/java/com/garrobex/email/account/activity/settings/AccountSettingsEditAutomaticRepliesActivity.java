/*
 * Hosts the fragment that edits an account's automatic replies. The theme flavour is resolved
 * before super.onCreate, because the setTheme override reads it, and it is saved with the instance
 * state so a recreated activity keeps it. The account comes from the setup_data extra. Save asks
 * the fragment to store only changed values and then finishes; Up finishes without saving.
 */
package com.garrobex.email.account.activity.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.base.CompatToolbarActivity;
import resources.DrawableIds;
import app.resources2.LayoutIds;
import resources.MenuIds;
import app.resources2.ResourceIds;
import resources.ViewIds;
import app.theme2.ThemeHelper;

import com.garrobex.email.account.activity.setup.SetupData;
import com.garrobex.email.provider.contract.Account;

public class AccountSettingsEditAutomaticRepliesActivity extends CompatToolbarActivity
{

	private AccountSettingsEditAutomaticRepliesFragment fragment;
	public Account account;
	private String themeFlavour;

	@Override
	protected void onSupportActionBarReady(androidx.appcompat.app.ActionBar supportActionBar)
	{
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		supportActionBar.setHomeButtonEnabled(true);
		supportActionBar.setHomeAsUpIndicator(DrawableIds.iconBack);
	}

	@Override
	protected void attachBaseContext(Context baseContext)
	{
		super.attachBaseContext(baseContext);
		ThemeHelper.setupFlavourOptions(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Resolved before super.onCreate, because setTheme below uses themeFlavour to pick the
		// theme.
		themeFlavour = ThemeHelper.resolveThemeFlavour(this, savedInstanceState,
				"dark_theme_settings");
		super.onCreate(savedInstanceState);
		SetupData setupData = (SetupData) getIntent().getParcelableExtra("setup_data");
		account = setupData.getAccount();

		setContentView(LayoutIds.activityEditAutomaticReplies);
		// Found by id in the inflated layout; saveChanges checks it for null.
		fragment = (AccountSettingsEditAutomaticRepliesFragment) getFragmentManager()
				.findFragmentById(ViewIds.automaticRepliesFragment);
		setTitle(getString(ResourceIds.automaticRepliesTitle));
	}

	private void saveChanges()
	{
		if (fragment != null) {
			fragment.saveIfChanged();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuIds.automaticRepliesMenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home) {
			this.finish();
			return true;
		}
		if (id == ViewIds.saveMenuItem) {
			saveChanges();
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (themeFlavour != null) {
			// Saved under the theming extra key, and this saved state is what resolveThemeFlavour
			// receives on recreation.
			outState.putString("com.garrobex.theming.extra.THEME_FLAVOUR", themeFlavour);
		}
	}

	@Override
	public void setTheme(int resId)
	{
		// Ignores the requested resId and always applies the theme for the resolved flavour.
		super.setTheme(ThemeHelper.resolveThemeResId(this, themeFlavour));
	}
}
