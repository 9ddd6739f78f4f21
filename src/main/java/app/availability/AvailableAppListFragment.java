/*
 * Shows a list of apps read from a bundled raw JSON resource, with a header row at position 0 and
 * one row for each parsed app after it. onCreate parses the list once. onResume marks each app
 * installed or not through the PackageManager, registers a ConciergeManager listener that redraws
 * the list on any state change, and refreshes the adapter; onPause unregisters the listener. Each
 * row's labels, overflow menu and license banner depend on installed state and availability.
 * Tapping a row launches the app or opens its store page.
 */
package app.availability;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.transition.Slide;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.Logger2;

import app.profile.LicenseState;
import app.profile.StateListener;

import com.garrobex.concierge.ConciergeManager;

import com.garrobex.infrastructure.R;

import io.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Presents the list of applications that are available to the user.
 */
public class AvailableAppListFragment
    extends Fragment
{
    /**
     * The adapter holds this same list object, so changes refreshInstalledState makes to its
     * records appear after notifyDataSetChanged without rebuilding anything.
     */
    private List<AvailableApp> apps;
    /**
     * Assigned in onCreateView; onResume and the listener use it, so both rely on the view having
     * been created first.
     */
    private AppListAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Added in onResume and removed in onPause, so change callbacks arrive only while the fragment
     * is resumed.
     */
    private StateListener listener;

    /**
     * Returns without changes when there is no activity. getApplicationInfo throws
     * NameNotFoundException for a package that isn't installed, so whether the lookup succeeds
     * decides each installed flag; the flags are current only as of the last call.
     */
    private void refreshInstalledState()
    {
        final Context context;
        final PackageManager packageManager;

        if((context = getActivity()) == null)
        {
            return;
        }

        packageManager = context.getPackageManager();

        for(int idx = 0; idx < apps.size(); idx++)
        {
            final AvailableApp record;

            record = apps.get(idx);

            try
            {
                packageManager.getApplicationInfo(record.packageName, 0);
                record.installed = true;
            }
            catch(PackageManager.NameNotFoundException nofex)
            {
                record.installed = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setEnterTransition(new Slide());
        setExitTransition(new Slide());

        try
        {
            String      json = null;

            final Resources r = getResources();

            // try-with-resources closes the raw stream whether reading succeeds or fails.
            try(InputStream input = r.openRawResource(R.raw.bbci_available_apps))
            {
                json = IOUtils.readToString(input);
            }
            catch(Resources.NotFoundException e)
            {
                Logger2.error("AvailableAppListFragment", "Available apps file '" +
                         "bbci_available_apps.json.json" +
                         "' doesn't exist. Aborting.");
            }
            catch(IOException iox)
            {
                Logger2.error("AvailableAppListFragment",
                         "Something went wrong reading available apps. Aborting.");
            }

            apps = AvailableApp.parseList(json);
        }
        catch(JSONException jex)
        {
            Logger2.error("AvailableAppListFragment", "Invalid JSON specifying available apps. Aborting.");
            apps = new ArrayList<>();
        }

        // A state change for any package redraws every row; packageName is not used to pick a row.
        listener = new StateListener()
        {
            @Override
            public void onStateChanged(String packageName)
            {
                adapter.notifyDataSetChanged();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View v;
        // attachToRoot is false because the Fragment framework adds the returned view to container
        // itself.
        v = inflater.inflate(R.layout.bbci_available_app_list_fragment, container, false);

        recyclerView = v.findViewById(R.id.suite_apps_list);

        // A grid with one column, so rows stack like a vertical list.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        // The adapter keeps the very list object stored in apps, so later updates to the installed
        // flags reach it.
        recyclerView.setAdapter(adapter = new AppListAdapter(getActivity(), apps));

        return v;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        ConciergeManager.getInstance().removeListener(listener);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Installed flags are rechecked before notifyDataSetChanged so that rebinding reads state
        // that may have changed while the fragment was paused.
        ConciergeManager.getInstance().addListener(listener);
        refreshInstalledState();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Uses two view types: 0 for the single header at position 0 and 1 for app rows, where adapter
     * position p shows list index p - 1.
     */
    static class AppListAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private Context context;
        private List<AvailableApp> apps;

        AppListAdapter(Context context, List<AvailableApp> apps)
        {
            this.context = context;
            this.apps = apps;
        }

        @Override
        public int getItemCount()
        {
            // One extra row for the header
            return apps.size() + 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // The header holder has nothing to bind, so only app rows are filled in.
            if(holder instanceof AppViewHolder)
            {
                final AppViewHolder appViewHolder;

                appViewHolder = (AppViewHolder)holder;

                bindAppItem(appViewHolder, positionToIndex(position));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // viewType comes from getItemViewType: 1 inflates an app row and 0 the header; any
            // other value returns null.
            if(viewType == 1)
            {
                final View           view;
                final AppViewHolder holder;

                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bbci_available_app_item, parent, false);
                holder = new AppViewHolder(view);

                return holder;
            }
            else if(viewType == 0)
            {
                final View view;
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bbci_available_app_list_header, parent, false);
                return new HeaderViewHolder(view);
            }

            return null;
        }

        @Override
        public int getItemViewType(int position)
        {
            if(position < 1)
            {
                return 0;
            }

            return 1;
        }

        /**
         * For example, position 3 maps to index 2; position 0 is the header and throws.
         */
        private int positionToIndex(int position)
        {
            if(position < 1)
            {
                throw new IllegalArgumentException("Passed in position does not refer to an item.");
            }

            return position - 1;
        }

        /**
         * Installed state takes precedence over availability. An app that is not installed and is
         * neither INCLUDED nor FREE throws, but parseList drops UNAVAILABLE records, so list
         * entries reach one of the two cases.
         */
        private int getActionLabelRes(AvailableApp app)
        {
            if(app.installed)
            {
                return R.string.bbci_app_state_installed_action;
            }

            switch(app.availability)
            {
                case AvailableApp.INCLUDED:
                    return R.string.bbci_app_state_included_action;

                case AvailableApp.FREE:
                    return R.string.bbci_app_state_free_action;
            }

            throw new IllegalStateException("Application " +
                                            app.packageName +
                                            "is not available.");
        }

        /**
         * Uses the same precedence as getActionLabelRes and picks the text for the row's state
         * line.
         */
        private int getDescriptionRes(AvailableApp app)
        {
            if(app.installed)
            {
                return R.string.bbci_app_state_installed_description;
            }

            switch(app.availability)
            {
                case AvailableApp.INCLUDED:
                    return R.string.bbci_app_state_included_description;

                case AvailableApp.FREE:
                    return R.string.bbci_app_state_free_description;
            }

            throw new IllegalStateException("Application " +
                                                app.packageName +
                                                "is not available.");
        }

        /**
         * Opens the package's store details page with ACTION_VIEW. It is used for apps that are
         * not installed and for both overflow menu actions.
         */
        private Intent getStoreIntent(String packageName)
        {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));

            return intent;
        }

        /**
         * Returns null when the package has no launchable activity; the row click handler then
         * does nothing.
         */
        private Intent getLaunchIntent(String packageName)
        {
            return context.getPackageManager().getLaunchIntentForPackage(packageName);
        }

        private void bindOverflowMenu(ImageView overflow,
                                      final AvailableApp app)
        {
            // Hiding the overflow here matters because holders are recycled, and an earlier
            // binding may have left it visible.
            if(!app.installed)
            {
                overflow.setVisibility(View.GONE);
                return;
            }

            final PopupMenu popupMenu;

            // A new PopupMenu is built on every bind and anchored to the overflow icon.
            popupMenu = new PopupMenu(context, overflow);
            popupMenu.inflate(R.menu.bbci_available_app_installed_menu);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    final int itemId;

                    itemId = item.getItemId();

                    // Rate and uninstall both send the user to the store page; returning false
                    // reports the click as not consumed.
                    if(itemId == R.id.rate_app || itemId == R.id.uninstall_app)
                    {
                        context.startActivity(getStoreIntent(app.packageName));
                    }

                    return false;
                }
            });

            overflow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    popupMenu.show();
                }
            });

            overflow.setVisibility(View.VISIBLE);
        }

        /**
         * The banner shows only for installed INCLUDED apps. TRIAL shows a plural count of
         * remaining days, worded for ad-supported or subscription-only apps, and NOT_PAID shows an
         * expired notice. Every other case hides it so a recycled row does not keep an old banner.
         */
        private void bindStateBanner(TextView stateBanner,
                                     AvailableApp app)
        {
            if(app.installed &&
               app.availability == AvailableApp.INCLUDED)
            {
                LicenseState state;

                state = ConciergeManager.getInstance().getLicenseState(context,
                        app.packageName);

                switch(state)
                {
                    case TRIAL:
                    {
                        int days;

                        // The getTeaTime result is used as the day count; for example, 3 selects
                        // the plural form for 3 and is also passed as the format argument.
                        days = ConciergeManager.getInstance().getTeaTime(context,
                                app.packageName);

                        if(app.supportsAds)
                        {
                            stateBanner.setText(context.getResources().getQuantityString(
                                    R.plurals.bbci_app_state_banner_trial_remaining_ad_supported,
                                    days, days));
                        }
                        else
                        {
                            stateBanner.setText(context.getResources().getQuantityString(
                                    R.plurals.bbci_app_state_banner_trial_remaining_subscription_only,
                                    days, days));
                        }

                        stateBanner.setVisibility(View.VISIBLE);
                        break;
                    }
                    case NOT_PAID:
                    {
                        stateBanner.setText(R.string.bbci_app_state_banner_trial_expired);
                        stateBanner.setVisibility(View.VISIBLE);
                        break;
                    }
                    default:
                        stateBanner.setVisibility(View.GONE);
                }
            }
            else
            {
                stateBanner.setVisibility(View.GONE);
            }
        }

        /**
         * position is already a list index, converted by onBindViewHolder through positionToIndex.
         */
        private void bindAppItem(AppViewHolder holder, int position)
        {
            final Resources r;
            final AvailableApp app;
            final Intent clickIntent;

            r = context.getResources();
            app = apps.get(position);

            // The intent is chosen once at bind time from the current installed flag, so a later
            // install or removal takes effect only after a rebind.
            clickIntent = app.installed ? getLaunchIntent(app.packageName) :
                                          getStoreIntent(app.packageName);

            holder.name.setText(app.appName);
            holder.action.setText(getActionLabelRes(app));
            holder.state.setText(getDescriptionRes(app));

            bindOverflowMenu(holder.overflow, app);
            bindStateBanner(holder.stateBanner, app);

            // Looks up the drawable in this app's package by the resource name read from JSON;
            // getIdentifier returns 0 for an unknown name.
            holder.icon.setImageDrawable(context.getDrawable(r
                    .getIdentifier(app.iconDrawable,
                            "drawable", context.getPackageName())));

            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(clickIntent != null)
                    {
                        context.startActivity(clickIntent);
                    }
                }
            });
        }

        /**
         * Looks up the row's child views once per inflated row so that each bind does not search
         * the view tree.
         */
        private static class AppViewHolder
            extends RecyclerView.ViewHolder
        {
            ImageView icon;
            TextView  name;
            TextView  action;
            TextView  state;
            ImageView overflow;
            TextView  stateBanner;

            AppViewHolder(View v)
            {
                super(v);

                icon = (ImageView)v.findViewById(R.id.app_icon);
                name = (TextView)v.findViewById(R.id.app_name);
                action = (TextView)v.findViewById(R.id.app_action);
                state = (TextView)v.findViewById(R.id.app_state);
                overflow = (ImageView)v.findViewById(R.id.app_overflow);
                stateBanner = (TextView)v.findViewById(R.id.app_state_banner);
            }
        }

        /**
         * The header has no views that need binding.
         */
        private static class HeaderViewHolder
            extends RecyclerView.ViewHolder
        {
            HeaderViewHolder(View v)
            {
                super(v);
            }
        }
    }
}
