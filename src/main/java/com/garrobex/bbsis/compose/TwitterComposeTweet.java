package com.garrobex.bbsis.compose;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.infrastructure.R;

import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import logging.PimLog;

import permission.PermissionChecker;

/*
 * Composing a Tweet using the Twitter tweet composer
 */
public class TwitterComposeTweet extends AppCompatActivity {
    private static final String LOG_TAG = "BBSocial";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so nothing is inflated without the essential permissions.
        if (!PermissionChecker.hasEssentialPermissions(this)) {
            PimLog.error(LOG_TAG, "BBCI essential permissions are not granted, finishing activity");
            finish();
            return;
        }
        setContentView(R.layout.twitter_compose_tweet);
        TweetComposer.Builder builder = new TweetComposer.Builder(this);
        builder.show();
        // The activity finishes right after builder.show(), so its own layout and menu are only
        // briefly in place.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.twitter_compose_tweet, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.compose_tweet_action) {
            // Returning true marks the item as handled without any further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
