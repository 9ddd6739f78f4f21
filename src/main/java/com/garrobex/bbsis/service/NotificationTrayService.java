package com.garrobex.bbsis.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.UserManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.common.BbmSyncRequester;
import app.common.Logger2;

import app.notification3.BaseNotificationHandler;
import app.notification3.BaseNotificationParser;
import app.notification3.BracketedTextParser;
import app.notification3.BundleIdParser;
import app.notification3.ConversationIdParser;
import app.notification3.DefaultBigTextParser;
import app.notification3.DefaultTextNotificationParser;
import app.notification3.ExtrasStringParser;
import app.notification3.ForcedTickerParser;
import app.notification3.InlineSenderParser;
import app.notification3.MediaParser;
import app.notification3.MessengerLiteParser;
import app.notification3.MissedNotificationParser;
import app.notification3.NewlineNotificationParser;
import app.notification3.NotificationParser;
import app.notification3.NullTickerParser;
import app.notification3.NumberPrefixNotificationParser;
import app.notification3.NumericSenderParser;
import app.notification3.NumericTitleParser;
import app.notification3.PlainTextParser;
import app.notification3.PlainTickerParser;
import app.notification3.QuotedTitleNotificationParser;
import app.notification3.ServiceParser;
import app.notification3.SmsParser;
import app.notification3.SpannedTextParser;
import app.notification3.StyleTickerParser;
import app.notification3.StyledTextParser;
import app.notification3.SubTextNotificationParser;
import app.notification3.SummaryParser;
import app.notification3.TelegramParser;
import app.notification3.TextLinesParser;
import app.notification3.LinkedInParser;
import app.notification3.TextNowParser;
import app.notification3.TextOnlyParser;
import app.notification3.TextTitleParser;
import app.notification3.TickerSenderNotificationParser;
import app.notification3.TickerTextParser;
import app.notification3.TwoIdParser;
import parsers.WhatsAppBusinessParser;
import app.notification3.ZeroIdParser;

import app.device2.KnownBlackBerryPackages;
import app.account.tasks.BundleProcessingTask;
import app.calls.CallNotificationHandler;
import app.calls.GoogleDialerHandler;
import app.calls.HtcCallHandler;
import wifi.WifiCallHandler;

import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

import social.NotificationFilter;
import social.ProviderRegistry;
import social.SocialAccounts;
import social.SocialLaunchHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import systemapi.ipc.SystemApiProxy;

public class NotificationTrayService extends NotificationListenerService
{
    /**
     * One parser per package name, created lazily by lookupProcessor and never removed, so cached
     * parsers outlive individual service instances.
     */
    private static Map<String, NotificationParser> processors = new HashMap<>();

    /**
     * Set in onBind and, if still null, in isNotificationAllowed. Cleared in onUnbind. Static
     * callers such as cancelTrayNotifications do nothing while it is null.
     */
    private static NotificationTrayService serviceInstance;
    private UserManager userManager;

    /**
     * Static so getIntentFromProxy works without a service instance. It is null until the
     * connection is established and again after a disconnect.
     */
    public static SystemApiProxy systemApiProxy;
    private boolean systemApiBound;
    private ServiceConnection _systemApiConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The proxy is only reported as connected when asInterface returns a non-null
                // binder wrapper.
                systemApiProxy = SystemApiProxy.SystemApiProxyStub.asInterface(service);
                if (systemApiProxy != null){
                    Logger2.info("BBSocial", "ISystemApiProxy service connected");
                }
            }
            catch (Exception e) {
                Logger2.error("BBSocial", e, "ISystemApiProxy service connected error");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                systemApiProxy = null;
                Logger2.info("BBSocial", "ISystemApiProxy service disconnected");
            } catch (Exception e) {
                Logger2.error("BBSocial", e, "ISystemApiProxy service disconnected error");
            }
        }
    };

    /**
     * Bind to ISystemApiProxy
     */
    private void bindSystemApi() {
        try {
            Logger2.info("BBSocial", "Bind ISystemApiProxy");
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.garrobex.systemapiproxy", "com.garrobex.systemapiproxy.SystemApiProxyService"));
            // When bindService returns false, the connection is released at once so it is not left
            // registered.
            if(bindService(intent, _systemApiConnection, Context.BIND_AUTO_CREATE)) {
                systemApiBound = true;
                Logger2.info("BBSocial", "ISystemApiProxy successfully bound");
            }
            else {
                Logger2.warn("BBSocial", "ISystemApiProxy NOT bound");
                unbindService(_systemApiConnection);
            }
        }
        catch (Exception e) {
            Logger2.error("BBSocial", e, "Error binding ISystemApiProxy");
        }
    }

    /**
     * Unbind to ISystemApiProxy
     */
    private void unbindSystemApi() {
        try {
            Logger2.info("BBSocial", "Unbind ISystemApiProxy");
            // Unbind from the service
            if (systemApiBound) {
                systemApiBound = false;
                unbindService(_systemApiConnection);
            }
        }
        catch (Exception e) {
            Logger2.error("BBSocial", e, "Error unbinding ISystemApiProxy");
        }
    }

    /**
     * Cancel previously posted notifications in the tray.
     *
     * @param packageName the package name you wish to cancel notifications for.
     */
    public static void cancelTrayNotifications(String packageName)
    {
        try {
            // Nothing is cancelled while the service is paused
            if (serviceInstance == null || TextUtils.isEmpty(packageName) || PimBroadcastProcessorBase.isPaused()) return;

            StatusBarNotification[] notifications = serviceInstance.getActiveNotifications();
            if (notifications != null) {
                for (StatusBarNotification notification : notifications) {
                    Logger2.debug("BBSocial", "Tray notification package %s", notification.getPackageName());
                    // Package names are compared ignoring case. Each matching notification is
                    // cancelled by its key.
                    if (packageName.equalsIgnoreCase(notification.getPackageName())) {
                        serviceInstance.cancelNotification(notification.getKey());
                    }
                }
            }
        }
        catch (Exception e) {
            Logger2.error("BBSocial", e, "Error cancelling tray notification for package '%s'", packageName);
        }
    }

    /**
     * Convert a notification to a bundle, ready to be processed.
     * 
     * @param statusBarNotification the notification.
     * @param remove true if the notification should be removed, false otherwise.
     * @param context elements needed to get data about the application. Must not be null.
     * @return the bundle, ready to be processed.
     */
    static Bundle buildBundle(StatusBarNotification statusBarNotification, boolean remove, Context context)
    {
        Notification notification = statusBarNotification.getNotification();
        // The lowercased name goes into the bundle and is also the parser cache key. A null or
        // empty package name becomes "".
        String packageName = normalizePackageName(statusBarNotification.getPackageName());

        Bundle bundle = new Bundle();

        bundle.putString("string_package_name", packageName);
        bundle.putString("string_key", statusBarNotification.getKey());
        bundle.putLong("long_post_time", statusBarNotification.getPostTime());
        // The notification id is stored as a decimal string, e.g. id 42 becomes "42".
        bundle.putString("bundle_id", Integer.toString(statusBarNotification.getId()));

        NotificationParser processor = getProcessor(packageName, context);

        // A removal becomes a "remove" bundle only when the parser is not enabled. For an enabled
        // parser, a removal is parsed like a posted notice.
        if (remove && !processor.isEnabled()) {
            bundle.putBoolean("remove", true);
            bundle.putBoolean("remove_splat", false);
        } else {
            bundle.putBoolean("notice", true);
            bundle.putString("sbn_tag", statusBarNotification.getTag());
            bundle.putParcelable("pendingintent_notification_pending_intent", notification.contentIntent);

            Bundle extras = NotificationCompat.getExtras(notification);
            // The parser's output is merged last, so any key it returns replaces the same key set
            // above.
            bundle.putAll(processor.parseBundle(statusBarNotification, notification, extras));
        }

        return bundle;
    }

    /**
     * Get intent from ISystemApiProxy
     * @param pendingIntent original pending intent to resolve to get the intent
     * @return resolved intent
     */
    public static Intent getIntentFromProxy(PendingIntent pendingIntent) {

        Intent intent = null;

        try {
            Logger2.debug("BBSocial", "Get intent from ISystemApiProxy");
            // The field is copied once, so a disconnect that clears it between the null check and
            // the call cannot cause a null dereference.
            SystemApiProxy proxy = systemApiProxy;
            if (proxy != null) {
                intent = proxy.resolveIntent(pendingIntent);
                if (intent == null) {
                    Logger2.debug("BBSocial", "ISystemApiProxy did not return intent");
                }
            }
            else {
                Logger2.warn("BBSocial", "ISystemApiProxy is null");
            }
        }
        catch (Exception e) {
            Logger2.error("BBSocial", e, "Error getting intent from ISystemApiProxy");
        }
        // Null when the proxy is not connected, returned no intent, or the call threw.
        return intent;
    }

    /**
     * Lowercase the package name or return empty string if null or empty.
     *
     * @param packageName to normalize
     * @return normalized package name
     */
    static String normalizePackageName(String packageName)
    {
        if (TextUtils.isEmpty(packageName)) {
            return "";
        }
        return packageName.toLowerCase();
    }

    /**
     * Get a notification processor for a package name.
     * <p/>
     * This method never returns null. If no processors are found, it defaults to
     * TickerTextParser.
     *
     * @param packageName the package name.
     * @param context elements needed to get information about the application. Must not be null.
     * @return a notification processor for a package name
     */
    private static NotificationParser getProcessor(String packageName, Context context)
    {
        // The default SMS app's own SmsParser takes precedence over the cache and the table below.
        if (SocialLaunchHelper.isDefaultSmsPackage(context, packageName)) {
            // Use the SmsParser for the default texting package if it has one.
            // If not, the normal lookup is used.
            BaseNotificationParser parser = SmsParser.forPackage(packageName);
            if (parser != null) {
                return parser;
            }
        }

        // Parsers from SmsParser.forPackage are never put in the cache; only lookupProcessor
        // results are.
        NotificationParser processor = lookupProcessor(packageName);

        // The package manager is set on every call, including cache hits, so a cached handler
        // always has the current context's one.
        if (processor instanceof BaseNotificationHandler) {
            ((BaseNotificationHandler) processor).setPackageManager(context.getPackageManager());
        }

        return processor;
    }

    /**
     * Lookup the appropriate processor to handle the notification.
     * @param packageName The package name of the notification sender.
     * @return an instance of the appropriate notification processor.
     */
    static NotificationParser lookupProcessor(String packageName)
    {
        // The key is used exactly as given. buildBundle passes a lowercased name, but shouldIgnore
        // passes the raw name, so a mixed-case package can get two cached entries.
        NotificationParser processor = processors.get(packageName);

        if (processor != null) {
            return processor;
        }

        // The first matching branch wins. contains() matches substrings, so exact names must come
        // before broader patterns. For example, "com.skype.m2" gets NewlineNotificationParser only
        // because it is tested before "skype".
        if (packageName.equalsIgnoreCase("com.whatsapp")) {
            processor = new DefaultBigTextParser();
        } else if (packageName.equalsIgnoreCase("com.whatsapp.w4b")) {
            processor = new WhatsAppBusinessParser();
        } else if (packageName.contains("instagram")) {
            processor = new MediaParser();
        } else if (packageName.equalsIgnoreCase("com.skype.m2")) {
            processor = new NewlineNotificationParser();
        } else if (packageName.contains("skype")) {
            processor = new InlineSenderParser();
        } else if (packageName.equalsIgnoreCase("com.microsoft.office.lync15")) {
            processor = new MissedNotificationParser();
        } else if (packageName.equalsIgnoreCase("kik.android")) {
            processor = new ZeroIdParser();
        } else if (packageName.equalsIgnoreCase("jp.naver.line.android")) {
            processor = new BundleIdParser();
        } else if (packageName.equalsIgnoreCase("com.slack")) {
            processor = new NumericTitleParser();
        } else if (packageName.equalsIgnoreCase("com.zing.zalo")) {
            processor = new TwoIdParser();
        } else if (packageName.equalsIgnoreCase("com.enflick.android.TextNow")) {
            // equalsIgnoreCase lets the lowercased key "com.enflick.android.textnow" still match
            // this mixed-case name.
            processor = new TextNowParser();
        } else if (packageName.contains("viber")) {
            processor = new NumericSenderParser();
        } else if (packageName.contains("linkedin")) {
            processor = new LinkedInParser();
        } else if (packageName.equalsIgnoreCase("com.tumblr")) {
            processor = new TextLinesParser();
        } else if (packageName.equalsIgnoreCase("org.thoughtcrime.securesms")) {
            processor = new SubTextNotificationParser();
        } else if (packageName.equalsIgnoreCase("org.telegram.messenger")) {
            processor = new TelegramParser();
        } else if (packageName.equalsIgnoreCase("com.tencent.mm")) {
            processor = new TextTitleParser();
        } else if(packageName.equalsIgnoreCase("com.facebook.katana")) {
            processor = new PlainTickerParser();
        } else if (packageName.equalsIgnoreCase("com.facebook.lite")) {
            processor = new ForcedTickerParser();
        } else if(packageName.equalsIgnoreCase("com.kakao.talk")) {
            processor = new SummaryParser();
        } else if (packageName.equalsIgnoreCase("com.facebook.orca")) {
            processor = new ServiceParser();
        } else if (packageName.equalsIgnoreCase("com.facebook.mlite")) {
            processor = new MessengerLiteParser();
        } else if (packageName.equals("com.google.android.talk")) {
            processor = new ConversationIdParser();
        } else if (packageName.contains("pinterest")) {
            processor = new TextOnlyParser();
        } else if (packageName.equalsIgnoreCase("com.tencent.mobileqq") || packageName.equalsIgnoreCase("com.tencent.qqlite")) {
            processor = new TickerSenderNotificationParser();
        } else if (packageName.equalsIgnoreCase("com.tencent.mobileqqi")) {
            processor = new DefaultTextNotificationParser();
        } else if(packageName.equalsIgnoreCase("com.qzone")) {
            processor = new NullTickerParser();
        } else if (packageName.equalsIgnoreCase("com.linecorp.linelite")) {
            processor = new BracketedTextParser();
        } else if (packageName.equalsIgnoreCase("com.xing.android")) {
            processor = new PlainTextParser();
        } else if (packageName.equalsIgnoreCase("com.groupme.android")) {
            processor = new StyleTickerParser();
        } else if (packageName.equalsIgnoreCase("com.discord")) {
            processor = new StyledTextParser();
        } else if (packageName.equalsIgnoreCase("com.reddit.frontpage")) {
            processor = new QuotedTitleNotificationParser();
        } else if (packageName.equalsIgnoreCase("com.microsoft.teams")) {
            processor = new ExtrasStringParser();
        } else if (packageName.equalsIgnoreCase("com.yahoo.mobile.client.android.im")) {
            processor = new SpannedTextParser();
        } else if (packageName.equalsIgnoreCase("com.remind101")) {
            processor = new NumberPrefixNotificationParser();
        } else if (packageName.equalsIgnoreCase("com.android.dialer") || packageName.equals("com.android.server.telecom")) {
            processor = CallNotificationHandler.create();
        } else if (packageName.equalsIgnoreCase("com.google.android.dialer")) {
            processor = new GoogleDialerHandler();
        } else if (WifiCallHandler.isWifiCall(packageName)) {
            processor = WifiCallHandler.create();
        } else if (HtcCallHandler.isHtcInCallUi(packageName)) {
            processor = new HtcCallHandler();
        } else {
            // Any unmatched package falls back to TickerTextParser, and that fallback is cached as
            // well.
            Logger2.info(Logger2.TAG, "Using generic processor for package %s", packageName);
            processor = new TickerTextParser();
        }

        // Every result is cached, so the chain above runs at most once per distinct key.
        processors.put(packageName, processor);
        return processor;
    }

    /**
     * Handle a notification. If the notification is from a known package, it is forwarded to a
     * background task.
     *  @param statusBarNotification the notification.
     *
     * @param remove true if the notification should be handled as notification removal, false otherwise.
     */
    private void handleNotification(StatusBarNotification statusBarNotification, boolean remove)
    {
        try {
            if (statusBarNotification == null) {
                Logger2.warn("BBSocial", "Null notification (remove:%b)", remove);
                return;
            }

            // Request a package check when a BBM notification is posted.
            if (!remove && isBbmNotification(statusBarNotification)) {
                BbmSyncRequester.requestPackageCheck(this);
            }

            // Filters run in order: supported package, permissions, current profile, then
            // shouldIgnore. The first failure drops the notification without building a bundle.
            if (!ProviderRegistry.isPackageSupported(statusBarNotification.getPackageName(), getApplicationContext(), "NotificationTrayService.handleNotification")) {
                return;
            }

            // Ignore notifications when permissions are not granted
            if (!SocialAccounts.hasRequiredPermissions(getApplicationContext(), "NotificationTrayService.handleNotification")) {
                return;
            }

            // Ignore notifications from other profiles
            if (!isNotificationAllowed(statusBarNotification)) {
                return;
            }

            if (shouldIgnore(statusBarNotification, remove, getApplicationContext())) {
                return;
            }

            final Bundle bundle = buildBundle(statusBarNotification, remove, getApplicationContext());

            // Processing continues in a background task. Any exception up to this point is caught
            // below and only logged.
            new BundleProcessingTask(getApplicationContext(), bundle).execute();
        }
        catch (Exception e) {
            Logger2.error("BBSocial", e, "Error handling notification");
        }
    }

    /**
     * Calls {@link BaseNotificationHandler#setup()} on any notification processor which supports it.
     */
    static void refreshAllProcessors()
    {
        // Only cached parsers are refreshed; parsers returned directly by SmsParser.forPackage are
        // not.
        Collection<NotificationParser> processorList = processors.values();
        for (NotificationParser processor : processorList) {
            if (processor instanceof BaseNotificationHandler) {
                ((BaseNotificationHandler)processor).setup();
            }
        }
    }

    /**
     * @param statusBarNotification a notification.
     * @return true if the notification is from BBM, false otherwise.
     */
    static boolean isBbmNotification(StatusBarNotification statusBarNotification)
    {
        String packageName = statusBarNotification.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        // Only the exact package "com.bbm.enterprise", in any case, counts. Null or empty names
        // return false above.
        return "com.bbm.enterprise".equalsIgnoreCase(packageName);
    }

    /**
     * 7 days, i.e. 604,800,000 ms. Used for both kinds of snoozed notification.
     */
    private static final long snoozeDuration =  TimeUnit.DAYS.toMillis(7);

    /**
     * Notifications flagged as hideable by a known BlackBerry package.
     * We do not want them to re-appear in the tray.
     *
     * @param statusBarNotification the notification which may or may not be hideable.
     */
    private static boolean isHideable(StatusBarNotification statusBarNotification)
    {
        String packageName = statusBarNotification.getPackageName();
        Notification notification = statusBarNotification.getNotification();

        // We'll handle the hideable ones, if we're sure of the source.
        boolean startsHidden = notification.extras.getBoolean("com.garrobex.hideable", false)
                || notification.extras.getBoolean("com.bbm.hideable", false);
        // The hideable extra alone is not enough; the sender must also be in KNOWN_PACKAGES.
        return startsHidden && KnownBlackBerryPackages.KNOWN_PACKAGES.contains(packageName);
    }

    /**
     * Determine if the provided notification is a group summary which must not be processed.
     * @param notification to inspect
     * @return true if the notification is a group summary and must not be processed.
     */
    static boolean isGroupSummary(Notification notification)
    {
        // Both a group key and FLAG_GROUP_SUMMARY are required. A summary flag without a group
        // does not count.
        return notification.getGroup() != null && (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
    }

    /**
     * Determine if the provided notification should be ignored.
     *
     * @param statusBarNotification the notification.
     * @param isRemoval notification removal notification
     * @param context elements needed to get information about the application.
     * @return true if the notification should be ignored.
     */
    static boolean shouldIgnore(StatusBarNotification statusBarNotification, boolean isRemoval, Context context)
    {
        // While paused, everything is ignored, removals included.
        if (PimBroadcastProcessorBase.isPaused()) {
            Logger2.notice("BBSocial", "Notification processing blocked");
            return true;
        }

        // BBM removals skip the registry check and are dropped only if they are group summaries.
        // Any other notification must come from a registered provider package or the default SMS
        // app.
        String packageName = statusBarNotification.getPackageName();
        Notification notification = statusBarNotification.getNotification();

        // BBM removals are processed, except for group summaries.
        if (isRemoval && isBbmNotification(statusBarNotification)) {
            // If this is a group summary, we want to absolutely ignore it.
            if (isGroupSummary(notification)) {
                return true;
            }
            // If there are no providers with this name, check to see if this is the default sms app
        } else if (!ProviderRegistry.getPackageNames(context).contains(packageName) && !SocialLaunchHelper.isDefaultSmsPackage(context, packageName)) {
            Logger2.verbose("BBSocial", "Ignore unknown package %s", packageName);
            return true;
        }

        /* Evaluate rules for this notification */
        String tag = statusBarNotification.getTag();
        // Notifications tagged "UploadNotificationManager" are dropped before the parser is
        // consulted.
        if (!TextUtils.isEmpty(tag) &&
                tag.equals("UploadNotificationManager")) {
            Logger2.verbose("BBSocial", "Ignoring upload notification manager notifications");
            return true;
        }

        Logger2.verbose("BBSocial", "Notification key:'%s' package:'%s' ticker:'%s' bundle:%s remove:%b",
                statusBarNotification.getKey(),
                statusBarNotification.getPackageName(),
                notification.tickerText,
                notification.extras,
                isRemoval);

        NotificationParser processor = getProcessor(packageName, context);
        // The parser's own isIgnored rules are the last filter and decide the result.
        boolean ignoreNotification = processor.isIgnored(statusBarNotification, isRemoval);
        if (ignoreNotification) {
            Logger2.debug("BBSocial", "Ignoring notification due to processor rules for package:%s", packageName);
        }

        return ignoreNotification;
    }

    /**
     * Determine if the provided notification is allowed.
     *
     * @param statusBarNotification to evaluate
     *
     * @return true if the notification is allowed.
     */
    private boolean isNotificationAllowed(StatusBarNotification statusBarNotification)
    {
        // Fallback when onBind has not run or onUnbind has cleared the instance.
        if (serviceInstance == null) {
            serviceInstance = this;
        }

        // Ignore notifications from other profiles
        if (serviceInstance.userManager == null) {
            // The UserManager is fetched once and kept on the instance.
            serviceInstance.userManager = (UserManager) getApplicationContext().getSystemService(Context.USER_SERVICE);
        }

        if (serviceInstance.userManager == null) {
            Logger2.warn("BBSocial", "UserManager is null");
            // With no UserManager, every notification is rejected.
            return false;
        }

        return NotificationFilter.isNotificationForCurrentProfile(getApplicationContext(), serviceInstance.userManager, statusBarNotification);
    }

    /**
     * Determine if the provided notification is an Android foreground service notice about one of
     * our applications.
     * @param statusBarNotification
     * @param title
     * @return true if the notification is such a notice and should be snoozed.
     */
    private static boolean isForegroundServiceNotice(StatusBarNotification statusBarNotification, String title)
    {
        String packageName = statusBarNotification.getPackageName();
        Notification notification = statusBarNotification.getNotification();

        // Only system ("android") notices on channel "FOREGROUND_SERVICE" qualify. The title
        // matches are case-sensitive substrings: "BlackBerry", "Hub" or "Calendar".
        return "android".equals(packageName) &&
                "FOREGROUND_SERVICE".equals(notification.getChannelId()) &&
                (title.contains("BlackBerry") || title.contains("Hub") || title.contains("Calendar"));
    }

    /**
     * Snoozes the notification if needed, otherwise handles it.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification)
    {
        try {
            // A snoozed notification is not handled at all.
            if (!snoozeIfNeeded(statusBarNotification)) {
                handleNotification(statusBarNotification, false);
            }
        } catch (SecurityException se) {
            // Only SecurityException can arrive here; handleNotification catches and logs all
            // other exceptions itself.
            Logger2.warnException("BBSocial", se, "Error processing new notification");
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification)
    {
        try {
            // Removals are never checked for snoozing.
            handleNotification(statusBarNotification, true);
        } catch (SecurityException se) {
            Logger2.warnException("BBSocial", se, "Error processing notification removal");
        }
    }

    /**
     * Snooze, where needed, the notifications already posted when the listener connects.
     */
    @Override
    public void onListenerConnected() {
        try {
            StatusBarNotification[] notifications = getActiveNotifications();
            // Notifications already posted are only snoozed here; none of them are passed to
            // handleNotification.
            if (notifications == null || notifications.length == 0) return;

            for (StatusBarNotification statusBarNotification : notifications) {
                snoozeIfNeeded(statusBarNotification);
            }
        }
        catch (SecurityException se) {
            Logger2.warnException("BBSocial",  se, "Error snoozing existing notifications");
        }
    }

    /**
     * Snoozes hideable notifications and foreground service notices, which hides them without
     * otherwise removing them.
     * @param statusBarNotification
     * @return true if the notification has been snoozed.
     */
    boolean snoozeIfNeeded(StatusBarNotification statusBarNotification)
    {
        // extras must be present for the title lookup and the hideable flags.
        if (statusBarNotification == null || statusBarNotification.getNotification() == null || statusBarNotification.getNotification().extras == null) {
            return false;
        }

        // A missing title becomes "", so the title checks in isForegroundServiceNotice are all
        // false.
        String title = statusBarNotification.getNotification().extras.getString("android.title", "");
        // Hideable notifications are checked first; both cases use the same 7-day snooze.
        if (isHideable(statusBarNotification)) {
            Logger2.debug("BBSocial", "Snoozing notification for package %s", statusBarNotification.getPackageName());
            snoozeNotification(statusBarNotification.getKey(), snoozeDuration);
            return true;
        }
        else if (isForegroundServiceNotice(statusBarNotification, title)) {
            Logger2.debug("BBSocial", "Snoozing foreground service notification for package %s", statusBarNotification.getPackageName());
            snoozeNotification(statusBarNotification.getKey(), snoozeDuration);
            return true;
        }

        return false;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Bound here and released in onDestroy, so the proxy lives only as long as the service.
        bindSystemApi();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unbindSystemApi();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // onBind sets the instance and onUnbind clears it, so static callers only act while the
        // listener is bound.
        serviceInstance = this;
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        serviceInstance = null;
        return super.onUnbind(intent);
    }
}
