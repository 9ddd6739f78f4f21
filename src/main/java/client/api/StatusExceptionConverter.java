/*
 * Adapts StatusUtils.toException to the ExceptionMapper interface, turning a Status into an
 * Exception.
 */
package client.api;

import com.google.android.gms.common.api.Status;

import common.StatusUtils;

public class StatusExceptionConverter implements ExceptionMapper
{

    @Override
    public final Exception toException(Status status ) {
        return StatusUtils.toException( status );
    }
}
