/*
 * Collects one ConnectionResult per ApiKey and completes a single task once every expected report
 * has arrived. If any report failed, the task fails with an AvailabilityException holding all
 * results; otherwise it succeeds with the per-key messages.
 */
package client.api;

import com.google.android.gms.common.ConnectionResult;

import collection.KeyValueMap;
import gms.api.AvailabilityException;
import java.util.Set;
import tasks.TaskCompletionSource;

public final class AvailabilityAggregator
{
    private final KeyValueMap resultsByKey = new KeyValueMap();
    private final KeyValueMap messagesByKey = new KeyValueMap();
    private final TaskCompletionSource taskSource = new TaskCompletionSource();
    private int pendingCount;
    private boolean hasFailure;

    /**
     * Awaits one result for each of the keys: pendingCount starts at the number of distinct keys.
     */
    public AvailabilityAggregator( Iterable< ApiKey > keys )
    {
        for ( ApiKey key : keys )
        {
            resultsByKey.put( key, null );
        }
        pendingCount = resultsByKey.keySet().size();
    }

    public final Set getApiKeys()
    {
        return resultsByKey.keySet();
    }

    public final void recordResult( ApiKey key, ConnectionResult results, String message )
    {
        resultsByKey.put( key, results );
        messagesByKey.put( key, message );
        // Every call decrements, including a repeat for an already reported key, so two reports
        // for one key count as two.
        pendingCount -= 1;

        // Once any result's g() returns false, hasFailure stays set for the rest of the batch.
        if ( !results.g() )
        {
            hasFailure = true;
        }

        // With 3 keys the count falls from 3 to 2, to 1, to 0, and only the third call completes
        // taskSource.
        if ( pendingCount == 0 )
        {
            if ( hasFailure )
            {
                AvailabilityException exception = new AvailabilityException( resultsByKey );
                taskSource.setException( exception );
            }
            else
            {
                taskSource.setResult( messagesByKey );
            }
        }
    }
}
