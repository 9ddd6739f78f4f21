/*
 * Declares Retrofit endpoints of the Twitter REST API for direct messages, with results delivered
 * asynchronously through the Twitter SDK Callback. Null Integer or Long query values are left out
 * of the request, while full_text is always sent.
 */
package com.garrobex.bbsis.service;

import twittermodel.DirectMessage;

import java.util.List;

import com.twitter.sdk.android.core.Callback;

import retrofit.http.Field;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

interface DirectMessageService {
    /**
     * since_id and max_id bound the page of received messages by message id, and count caps its
     * size.
     */
    @GET("/1.1/direct_messages.json")
    void getDirectMessages(
            @Query("count") Integer maxUpdates,
            @Query("since_id") Long sinceId,
            @Query("max_id") Long maxId,
            @Query("full_text") boolean fullText,
            Callback<List<DirectMessage>> cb);

    @GET("/1.1/direct_messages/sent.json")
    void getDirectMessagesSent(
            @Query("count") Integer count,
            @Query("since_id") Long sinceId,
            @Query("max_id") Long maxId,
            @Query("full_text") boolean fullText,
            Callback<List<DirectMessage>> cb);

    @GET("/1.1/direct_messages/show.json")
    void getDirectMessage(@Query("id") Long id, Callback<DirectMessage> cb);

    @POST("/1.1/direct_messages/read.json")
    void markDirectMessageRead(
            @Field ("sender_id") String conversationId,
            @Field ("last_message_id") String messageId);
}
