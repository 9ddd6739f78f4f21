/*
 * Builds the registry of notification providers and answers lookups by title, by package name and
 * by account. loadProviders parses every socialprovider element of the social_providers XML
 * resource through addProvider and parseProvider. It then appends one provider for each package
 * saved in GenericPackageStore, via createGenericProviders. The results are published to static
 * maps and unmodifiable name lists. Most lookups call loadProviders lazily when their map is still
 * null. getEnabledProviderNames reloads on every call, and the reload flags force a reload.
 * packageCache keeps account-to-package answers separately from the maps, and a reload never
 * clears it.
 */
package social;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.text.TextUtils;

import app.common.CaseInsensitiveMap;
import app.common.CaseInsensitiveMap.CaseInsensitiveMapBuilder;
import common.Logger;
import app.device2.DeviceIds;
import app.notification.NotificationCategory;
import app.notification.PackageRules;

import com.garrobex.message.service.AccountValue;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;

import res.DrawableIds;
import res.ProviderAttrs;
import res.XmlIds;

/**
 * Registry of all providers we recognize
 */
public final class ProviderRegistry
{
    private static final String tag = "BBSocial";

    /**
     * Guards only the building and assignment in loadProviders. The lookup methods read the static
     * fields without taking it.
     */
    private static final Object lock = new Object();

    /**
     * Keyed by provider title. Holds every parsed and generic provider, including multi-package
     * providers that were not registered by package.
     */
    private static Map<String, NotificationCategory> providersByName;
    /**
     * Keyed by package name. A multi-package provider that addProvider judges unsupported is left
     * out of this map.
     */
    private static Map<String, NotificationCategory> providersByPackage;

    private static List<String> allProviderNames;
    private static List<String> enabledProviderNames;

    /**
     * Maps account id to the package found for it. Only successful lookups are stored, so a miss
     * is retried on every call.
     */
    private static final ConcurrentHashMap<Long, String> packageCache = new ConcurrentHashMap<Long, String>();

    /**
     * Reads one provider's attributes from the current XML element. The TypedArray is recycled
     * before returning, so every read has to happen above that call. lockscreenVisible always
     * starts true here, and addProvider may turn it off for multi-package providers.
     */
    private static NotificationCategory parseProvider(Resources res, XmlResourceParser parser, boolean isProfileEligible)
    {

        NotificationCategory provider = new NotificationCategory();

        TypedArray appProvider = res.obtainAttributes(parser, ProviderAttrs.SocialProvider);

        provider.title = appProvider.getString(ProviderAttrs.SocialProvider_title);

        Logger.verbose(tag, "Create provider for %s", provider.title);

        provider.name = appProvider.getString(ProviderAttrs.SocialProvider_name);

        // parse package info

        provider.packageRules = PackageRules.parse(res, appProvider);

        // A single-package provider stores its one package in summary. Later code treats summary
        // as the package name, for example in findProviderByPackageIgnoreCase and in the package
        // map.
        if (!provider.packageRules.hasMultiplePackages)
        {
            provider.summary = provider.packageRules.minSdkByPackage.keySet().iterator().next();
        }

        provider.label = appProvider.getString(ProviderAttrs.SocialProvider_label);
        provider.description = appProvider.getString(ProviderAttrs.SocialProvider_description);

        // Each icon attribute may hold two names separated by a bar. getAttributeVariant picks
        // one, the resource id falls back to a default drawable, and the name gets the "drawable/"
        // prefix.
        String iconIdentifier = getAttributeVariant(isProfileEligible, appProvider, ProviderAttrs.SocialProvider_icon);
        provider.iconRes = getDrawableResId(iconIdentifier, DrawableIds.social_default_notification);
        provider.iconName = getDrawableResourceName(iconIdentifier, "social_default_notification");

        String unreadIconResourceName = getAttributeVariant(isProfileEligible, appProvider, ProviderAttrs.SocialProvider_unreadIcon);
        provider.unreadIconRes = getDrawableResId(unreadIconResourceName, DrawableIds.social_default);
        provider.unreadIconName = getDrawableResourceName(unreadIconResourceName, "social_default");

        String readIconResourceName = getAttributeVariant(isProfileEligible, appProvider, ProviderAttrs.SocialProvider_readIcon);
        provider.readIconRes = getDrawableResId(readIconResourceName, DrawableIds.social_default_read);
        provider.readIconName = getDrawableResourceName(readIconResourceName, "social_default_read");
        provider.iconVisible = appProvider.getBoolean(ProviderAttrs.SocialProvider_iconVisible, true);

        provider.soundEnabled = appProvider.getBoolean(ProviderAttrs.SocialProvider_soundEnabled, false);
        provider.vibrateEnabled = appProvider.getBoolean(ProviderAttrs.SocialProvider_vibrateEnabled, false);
        // With no importance attribute the value is 1000. That is the same base that
        // createGenericProviders adds to its hash-derived importance.
        provider.importance = appProvider.getInt(ProviderAttrs.SocialProvider_importance, 1000);
        provider.showBadge = appProvider.getBoolean(ProviderAttrs.SocialProvider_showBadge, false);
        provider.lightsEnabled = appProvider.getBoolean(ProviderAttrs.SocialProvider_lightsEnabled, false);
        provider.bypassDnd = appProvider.getBoolean(ProviderAttrs.SocialProvider_bypassDnd, false);
        // defaultSound is read from the soundUri attribute as a boolean, defaulting to true.
        provider.defaultSound = appProvider.getBoolean(ProviderAttrs.SocialProvider_soundUri, true);

        provider.enabled = appProvider.getBoolean(ProviderAttrs.SocialProvider_enabled, false);
        provider.lockscreenVisible = true;

        appProvider.recycle();
        return provider;
    }

    /**
     * Any provider name other than "calllogs" throws. Support is decided by the default dialer
     * package. It must appear in minSdkByPackage with a minimum at or below the device SDK. If
     * valueByPackage names a brand for it, that brand must equal Build.BRAND exactly. For example,
     * a minimum of 24 on SDK 23 returns false. A dialer absent from the rules gives a null minimum
     * and also returns false.
     */
    private static boolean isProviderSupported(Context context, String providerName, PackageRules packageRules)
    {
        if (!"calllogs".equals(providerName))
        {
            throw new IllegalStateException("Provider shouldn't have minSdkRequirements");
        }

        // With no default dialer the provider is unsupported outright.
        String dialerPackage = SocialLaunchHelper.getDefaultDialerPackage(context);
        if (dialerPackage == null)
        {
            // No default dialer found
            Logger.warn(tag, "Disabling call logs provider for lollipop");
            return false;
        }

        int platformVersion = Build.VERSION.SDK_INT;
        String platformDevice = Build.BRAND;

        Integer minSdkVersion = packageRules.minSdkByPackage.get(dialerPackage);
        String minVersionBrand = packageRules.valueByPackage.get(dialerPackage);
        if (minSdkVersion != null && platformVersion >= minSdkVersion
                && (minVersionBrand != null && platformDevice.equals(minVersionBrand) || minVersionBrand == null))
        {
            return true;
        }
        else
        {
            // Each failure cause logs its own warning, and a brand restriction is logged whenever
            // one is set. Both warnings can appear for a single rejection.
            if (minSdkVersion != null && platformVersion < minSdkVersion)
            {
                // Dependency on a newer version of Android
                Logger.warn(tag, "Disabling call logs provider for package:%s since minSdk:%d is greater than current platform version:%d", dialerPackage, minSdkVersion, platformVersion);
            }
            if (minVersionBrand != null)
            {
                // The package is restricted to a specific brand
                Logger.warn(tag, "Disabling call logs provider for package:%s since brand:%s is unsupported for package on device: %s", dialerPackage, minVersionBrand, platformDevice);
            }
            else
            {
                // Unsupported dialer
                Logger.warn(tag, "Disabling call logs provider for unsupported dialer package:%s", dialerPackage);
            }
            return false;
        }
    }

    /**
     * Tries the cache first. On a miss it loads the account, matches its package name to a
     * provider ignoring case, and caches that provider's summary. A missing account or an
     * unmatched package logs and returns null without caching.
     */
    static String getPackageForAccount(Context context, long accountId)
    {
        String pkg = packageCache.get(accountId);
        if (TextUtils.isEmpty(pkg))
        {
            // Updating the cache
            AccountValue account = AccountValue.load(context, accountId);
            if (account != null)
            {
                NotificationCategory notificationCategory = findProviderByPackageIgnoreCase(context, account.packageName);
                if (notificationCategory != null)
                {
                    // Found the package, updating the cache
                    packageCache.put(accountId, notificationCategory.summary);
                    return notificationCategory.summary;
                }
            }
            Logger.debug(tag, "No package for account %d", accountId);
            return null;
        }
        return pkg;
    }

    /**
     * Load (if necessary) and return an ordered list of supported provider names
     * 
     * @param reload Whether to reload the providers
     * @return List of provider names.
     */
    public static List<String> getAllProviderNames(Context context, boolean reload)
    {
        // The returned list is unmodifiable and is replaced, not changed, by a later reload.
        if (allProviderNames == null || reload)
        {
            loadProviders(context);
        }
        return allProviderNames;
    }

    /**
     * Example: "ic_chat" gives "drawable/ic_chat". A null or empty identifier gives "drawable/"
     * plus the default name.
     */
    private static String getDrawableResourceName(String iconIdentifier, String defaultValue)
    {
        if (!TextUtils.isEmpty(iconIdentifier))
        {
            return "drawable/" + iconIdentifier;
        }
        return "drawable/" + defaultValue;
    }

    /**
     * Looks up a public static field of DrawableIds by name through reflection. An unknown name
     * logs an error and returns defaultValue, as does a null or empty name, without logging.
     */
    private static int getDrawableResId(String iconResourceName, int defaultValue)
    {
        int result = defaultValue;

        if (!TextUtils.isEmpty(iconResourceName))
        {
            try
            {
                Field field = DrawableIds.class.getField(iconResourceName);
                return field.getInt(null);
            }
            catch (Exception e)
            {
                Logger.errorWithException(tag, e, "Failured to get drawable res id for name %s", iconResourceName);
            }
        }
        return result;
    }

    /**
     * Turns each saved generic package into an enabled provider. Title and name come from the
     * installed app's label, and summary and label hold the package name. A package that is no
     * longer installed throws NameNotFoundException, is logged and is skipped, so the list can be
     * shorter than the saved map.
     */
    private static List<NotificationCategory> createGenericProviders(Context context)
    {
        Map<String, Integer> packageNames = GenericPackageStore.getGenericPackages(context);

        final Set<String> packages = packageNames.keySet();
        final PackageManager packageManager = context.getPackageManager();

        final List<NotificationCategory> providers = new ArrayList<NotificationCategory>(packages.size());
        for (final String packageName : packages)
        {
            try
            {
                Integer notificationCategory = packageNames.get(packageName);

                // The saved map comes from JSON integers, so this null branch only fires if the
                // map holds a null value. Category 11 is then used.
                if (notificationCategory == null)
                {
                    // Generic package
                    notificationCategory = 11;
                }

                Logger.info(tag, "Create provider for package:%s category:%d", packageName, notificationCategory);

                final ApplicationInfo app = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                final String appLabel = packageManager.getApplicationLabel(app).toString();
                NotificationCategory provider = new NotificationCategory();
                provider.title = appLabel;
                provider.name = appLabel;
                provider.summary = packageName;
                provider.label = packageName;
                provider.description = null;
                final boolean isProfileEligible = NotificationFilter.isProfileEligible(context);
                provider.applyCategoryIcons(notificationCategory, isProfileEligible);
                provider.iconVisible = true;

                provider.soundEnabled = true;
                provider.vibrateEnabled = false;
                // Derive the importance from a hash of the package name
                provider.importance = (packageName.hashCode() & 0x0FFFFFFF) + 1000;
                provider.showBadge = true;
                provider.lightsEnabled = false;
                provider.bypassDnd = false;
                provider.defaultSound = true;

                provider.lockscreenVisible = true;
                provider.enabled = true;

                providers.add(provider);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // The package is skipped if it can't be found
                Logger.errorWithException(tag, e, "Unable to get app name for package %s", packageName);
            }
        }

        return providers;
    }

    /**
     * Load and return an ordered list of enabled providers
     * 
     * @return An ordered {@link List} of enabled providers
     */
    public static List<String> getEnabledProviderNames(Context context)
    {
        // Unlike the other getters this reloads the XML and the generic packages every time.
        loadProviders(context);
        return enabledProviderNames;
    }

    /**
     * Return the provider registered under the given name
     * 
     * @param name provider name
     */
    public static NotificationCategory getProviderForApplication(Context context, String name)
    {
        // Only providersByName is checked before loading. A null result is logged and returned to
        // the caller.
        if (providersByName == null)
        {
            loadProviders(context);
        }
        NotificationCategory provider = providersByName.get(name);
        if (provider == null)
        {
            Logger.warn(tag, "Unable to find provider for application %s", name);
        }
        return provider;
    }

    /**
     * A linear scan over all providers comparing summary with equalsIgnoreCase. A null or empty
     * package returns null before any loading.
     */
    static NotificationCategory findProviderByPackageIgnoreCase(Context context, String packageName)
    {
        if (TextUtils.isEmpty(packageName))
        {
            return null;
        }
        if (providersByName == null)
        {
            loadProviders(context);
        }
        for (NotificationCategory category : providersByName.values())
        {
            if (packageName.equalsIgnoreCase(category.summary))
            {
                return category;
            }
        }
        return null;
    }

    /**
     * Get the Social provider for a particular package
     * 
     * @return The social provider for this package (or null if not supported)
     */
    public static NotificationCategory getProviderByPackage(Context context, String packageName)
    {
        if (providersByPackage == null)
        {
            loadProviders(context);
        }

        // When the package map has no entry and the package is the device's default SMS app, the
        // provider titled "sms" is returned instead. Otherwise null is returned after an error
        // log.
        NotificationCategory provider = providersByPackage.get(packageName);
        if (provider == null)
        {
            if (SocialLaunchHelper.isDefaultSmsPackage(context, packageName))
            {
                provider = getProviderForApplication(context, "sms");
            }
            else
            {
                Logger.error(tag, "Unable to find provider for package %s", packageName);
            }
        }
        return provider;
    }

    public static Collection<NotificationCategory> getAllProviders(Context context, boolean reload)
    {
        if (providersByName == null || reload)
        {
            loadProviders(context);
        }
        return providersByName.values();
    }

    /**
     * Splits on a literal bar. Example: "ic_a|ic_a_work" gives "ic_a_work" when the profile is
     * eligible and "ic_a" otherwise. A value without a bar is returned whole, and a missing
     * attribute gives null.
     */
    private static String getAttributeVariant(boolean isProfileEligible, final TypedArray appProvider, int attribute)
    {
        final String attributeValue = appProvider.getString(attribute);
        if (attributeValue != null)
        {
            final String[] splittedAttributeValue = attributeValue.split("\\|");
            final boolean hasWorkVersion = splittedAttributeValue.length > 1;
            if (hasWorkVersion && isProfileEligible)
            {
                // Take the work version
                return splittedAttributeValue[1];
            }
            return splittedAttributeValue[0];
        }
        return null;
    }

    public static Set<String> getPackageNames(Context context)
    {
        if (providersByPackage == null)
        {
            loadProviders(context);
        }
        // The key set of the current map. A later reload swaps in a new map rather than changing
        // this one.
        return providersByPackage.keySet();
    }

    /**
     * Outside a managed profile social is always allowed. Inside one,
     * ProfileManager.isSocialAllowed decides.
     */
    private static boolean isSocialAllowedForProfile(Context context)
    {
        final ProfileValue profile = ProfileManager.getCurrentProfile(context);
        final boolean isManagedProfile = ProfileManager.isManagedProfile(context, profile);

        return !isManagedProfile || ProfileManager.isSocialAllowed(context, profile);
    }

    /**
     * The checks run in a fixed order. A null or empty name is rejected before anything loads. The
     * hub package literal is accepted without loading providers. After that come the package map,
     * one further hard-coded package, and finally the default SMS app. sourceId is used only in
     * the rejection log.
     */
    public static boolean isPackageSupported(final String packageName, Context context, String sourceId)
    {
        if (TextUtils.isEmpty(packageName))
        {
            return false;
        }
        if (!"com.garrobex.hub".equalsIgnoreCase(packageName))
        {
            if (providersByPackage == null)
            {
                loadProviders(context);
            }
            if (providersByPackage.containsKey(packageName))
            {
                return true;
            }
            if ("com.bbm.enterprise".equals(packageName))
            {
                return true;
            }
            if (SocialLaunchHelper.isDefaultSmsPackage(context, packageName))
            {
                return true;
            }
            Logger.verbose(tag, "Package '%s' not supported for social (%s)", packageName, sourceId);
            return false;
        }
        return true;
    }

    private static void addProvider(Context context, CaseInsensitiveMapBuilder<NotificationCategory> providersByName,
            CaseInsensitiveMapBuilder<NotificationCategory> providersByPackage, List<String> enabledProviderNames, List<String> allProviderNames,
            Resources res, XmlResourceParser parser, boolean isProfileEligible)
    {
        NotificationCategory provider = parseProvider(res, parser, isProfileEligible);
        // lockscreenVisible doubles as the support flag here. It requires DeviceIds.isHijacked()
        // to be false and social to be allowed for the profile. For package-list rules it also
        // requires isProviderSupported, which throws for any title other than "calllogs". Only
        // then are all of the provider's packages registered.
        if (provider.packageRules.hasMultiplePackages)
        {
            // Several packages can back this provider; support depends on the device and the profile.
            provider.lockscreenVisible = !DeviceIds.isHijacked() && isSocialAllowedForProfile(context);
            if (provider.lockscreenVisible)
            {
                if (provider.packageRules.isPackageList)
                {
                    provider.lockscreenVisible = isProviderSupported(context, provider.title, provider.packageRules);
                }
            }
            if (provider.lockscreenVisible)
            {
                // Add all the packages of this provider to the package lookup map
                for (String pkg : provider.packageRules.minSdkByPackage.keySet())
                {
                    providersByPackage.put(pkg, provider);
                }
            }
        }
        else
        {
            // The package name is always the "summary" on NotificationCategory
            providersByPackage.put(provider.summary, provider);
        }
        // All providers are listed, whether supported or not.
        allProviderNames.add(provider.title);
        // The enabled list collects providers whose soundEnabled attribute is true.
        if (provider.soundEnabled)
        {
            enabledProviderNames.add(provider.title);
        }
        // Every provider is reachable by title, even when it was not registered by package.
        providersByName.put(provider.title, provider);
    }

    /**
     * Builds into local builders and lists, and assigns the static fields only at the end. A
     * reload therefore replaces the published collections instead of changing ones already handed
     * to callers. An exception while reading the XML is logged. Providers added before it are
     * kept, and generic providers are still appended.
     */
    private static void loadProviders(Context context)
    {
        // Only allow one thread to assign to our componenet variables
        synchronized (lock)
        {
            Logger.info(tag, "Initializing supported providers from xml");

            CaseInsensitiveMapBuilder<NotificationCategory> providersByNameBuilder = CaseInsensitiveMap.builder();
            CaseInsensitiveMapBuilder<NotificationCategory> providersByPackageBuilder = CaseInsensitiveMap.builder();

            List<String> enabledProviderNames = new ArrayList<String>();
            List<String> allProviderNames = new ArrayList<String>();

            // Reads the xml resource containing the provider definitions.
            try
            {
                final boolean isProfileEligible = NotificationFilter.isProfileEligible(context);
                Resources res = context.getResources();
                XmlResourceParser parser = res.getXml(XmlIds.social_providers);
                try
                {
                    // Walks every parser event and acts only on start tags named "socialprovider".
                    // Other elements and their attributes are ignored.
                    for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
                    {
                        if (eventType == XmlPullParser.START_TAG && "socialprovider".equals(parser.getName()))
                        {
                            addProvider(context, providersByNameBuilder, providersByPackageBuilder, enabledProviderNames, allProviderNames, res, parser, isProfileEligible);
                        }
                    }
                }
                finally
                {
                    parser.close();
                }
            }
            catch (Exception e)
            {
                Logger.errorWithException(tag, e, "Error populating supported providers from xml");
            }
            // Generic providers are added after the XML ones, always count as enabled, and use the
            // package name as summary. A generic package matching an XML provider's package or
            // title is put into the same builder under that key.
            final List<NotificationCategory> genericPackages = createGenericProviders(context);
            for (NotificationCategory provider : genericPackages)
            {
                providersByPackageBuilder.put(provider.summary, provider);
                allProviderNames.add(provider.title);
                enabledProviderNames.add(provider.title);
                providersByNameBuilder.put(provider.title, provider);
            }

            providersByName = providersByNameBuilder.build();
            providersByPackage = providersByPackageBuilder.build();

            // Both lists keep XML order first, then generic providers in the iteration order of
            // the saved map.
            ProviderRegistry.allProviderNames = Collections.unmodifiableList(allProviderNames);
            ProviderRegistry.enabledProviderNames = Collections.unmodifiableList(enabledProviderNames);
        }
    }
}
