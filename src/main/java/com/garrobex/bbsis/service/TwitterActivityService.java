/*
 * Declares a Retrofit endpoint for the Twitter about_me activity feed; results arrive through the
 * Callback, and a null count or model_version is left out of the query.
 */
package com.garrobex.bbsis.service;

import model.ActivityItem;

import java.util.List;

import com.twitter.sdk.android.core.Callback;

import retrofit.http.GET;
import retrofit.http.Query;

interface TwitterActivityService {
    @GET("/1.1/activity/about_me.json")
    void getActivity(@Query("count") Integer count,
                     @Query("include_entities") boolean includeEntities,
                     @Query("model_version") Integer version,
                     Callback<List<ActivityItem>> cb);
}
