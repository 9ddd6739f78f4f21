/*
 * Keeps a cache of SIM subscription info keyed by subscription id. The cache is rebuilt at
 * construction and each time the system reports a subscription change. Carrier name, display name,
 * icon tint and slot lookups are answered from it. After each rebuild the callback, if set, is
 * told that subscriptions were loaded.
 */
package com.garrobex.pim.providers;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.SparseArray;

import app.common.Logger2;

import infrastructure.receivers.SimSubscriptionCallback;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Captures Subscription info changes.
 */
public class SimSubscriptionManager
    extends SubscriptionManager.OnSubscriptionsChangedListener {

  private SimSubscriptionCallback callback;
  private SubscriptionManager subscriptionManager;

  // maps subscriptionId to a SubscriptionInfo
  SparseArray<SubscriptionInfo> subscriptionInfos = new SparseArray<>();

  SimSubscriptionManager(Context context, SimSubscriptionCallback callback) {
    // When the telephony subscription service is unavailable, no listener is registered and
    // getActiveCount returns 0. The reflective call below then fails, leaving the cache empty.
    subscriptionManager = (android.telephony.SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    if (subscriptionManager != null) {
      subscriptionManager.addOnSubscriptionsChangedListener(this);
    }

    // The callback is stored before the first reload so that it hears about the initial load too.
    this.callback = callback;
    reloadSubscriptions();
  }

  private SubscriptionInfo getCachedInfo(int subId) {
    return subscriptionInfos.get(subId);
  }

  // reads the full subscription list through reflection and caches it by subscription id
  private void reloadSubscriptions() {
    // Clearing first means a failed or empty read leaves no stale entries behind.
    subscriptionInfos.clear();

    if (null == callback) {
      Logger2.error(TAG, "mCallback is null");
    }

    List<SubscriptionInfo> subscriptionInfoList = null;
    try {
      // getAllSubscriptionInfoList is looked up by reflection. Any failure is logged and leaves
      // the list null.
      Method method = SubscriptionManager.class.getMethod("getAllSubscriptionInfoList");
      if (method != null) {
        method.setAccessible(true);
        subscriptionInfoList = (List<SubscriptionInfo>) method.invoke(subscriptionManager);
      }
    } catch (NoSuchMethodException noSuchMethodException) {
      Logger2.logException(TAG, noSuchMethodException, "Failed to get method.");
    } catch (Exception e) {
      Logger2.logException(TAG, e, "Failed to get subscriptions.");
    }

    if (subscriptionInfoList == null || subscriptionInfoList.isEmpty()) {
      Logger2.info(TAG, "No SIM subscriptions or list is empty");
    } else {
      for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
        subscriptionInfos.put(subscriptionInfo.getSubscriptionId(), subscriptionInfo);
      }
    }
    // Runs whether or not any subscriptions were found.
    if (callback != null) {
      callback.onSubscriptionsLoaded();
    }
  }

  String getCarrierName(int subId) {
    SubscriptionInfo info = getCachedInfo(subId);
    if (info == null) {
      return null;
    }

    CharSequence carrierName = info.getCarrierName();
    // Null means the id is not cached; an empty string means it is cached but has no carrier name.
    return carrierName == null ?  ""  : carrierName.toString();
  }

  String getDisplayName(int subId) {
    android.telephony.SubscriptionInfo info = getCachedInfo(subId);
    if (info == null) {
      return null;
    }

    CharSequence displayName = info.getDisplayName();
    return displayName == null ?  ""  : displayName.toString();
  }

  int getActiveCount() {
    if (subscriptionManager == null) {
      return 0;
    }
    // Read from the live service rather than the cache, so it can differ from the number of cached
    // entries.
    return subscriptionManager.getActiveSubscriptionInfoCount();
  }

  int getIconTint(int subId) {
    android.telephony.SubscriptionInfo info = getCachedInfo(subId);
    if (info == null) {
      // -1 marks an id that is not cached.
      return -1;
    }

    return info.getIconTint();
  }

  /**
   * Scans cached entries in ascending subscription id order and returns the first whose slot
   * matches. For example, subs 3 in slot 0 and 5 in slot 1 give 5 for slot 1 and -1 for slot 2.
   */
  int getSubscriptionIdForSlot(int slotId) {
    for (int i = 0; i < subscriptionInfos.size(); i++) {
      android.telephony.SubscriptionInfo subscriptionInfo = subscriptionInfos.valueAt(i);
      if (slotId == subscriptionInfo.getSimSlotIndex()) {
        Logger2.info(TAG, "From cache returned subId = %d", subscriptionInfo.getSubscriptionId());
        return subscriptionInfo.getSubscriptionId();
      }
    }

    return -1;
  }

  @Override
  public void onSubscriptionsChanged() {
   reloadSubscriptions();
  }

  private static final String TAG = "SimSubscriptionManager";

}
