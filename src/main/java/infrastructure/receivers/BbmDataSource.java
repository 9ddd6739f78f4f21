/*
 * Contract for a content source that reports its authority, sends and reacts to URI change
 * notifications, deletes entries matching a query, and returns BatchOperation lists for a
 * collection of strings.
 */
package infrastructure.receivers;

import android.net.Uri;

import com.garrobex.common.content.query.ContentQuery;

import crypto.BatchOperation;

import java.util.ArrayList;
import java.util.Collection;

public interface BbmDataSource {
    String getAuthority();

    void notifyChange(Uri uri, boolean flag);

    void onUriChanged(Uri uri);

    boolean deleteMatching(String name, ContentQuery contentQuery, long id);

    ArrayList<BatchOperation> queryEntities(Collection<String> collection);

    ArrayList<BatchOperation> queryEntitiesForAccount(Collection<String> collection);
}
