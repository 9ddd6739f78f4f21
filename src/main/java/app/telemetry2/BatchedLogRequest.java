/*
 * Wraps a non-null list of log requests as a value object. It compares equal to any
 * LogRequestBatch whose list is equal, and its hash mixes the list hash with 1000003, so an empty
 * list hashes to 1000003 ^ 1 = 1000002.
 */
package app.telemetry2;

import java.util.List;

final class BatchedLogRequest extends LogRequestBatch
{
	private final List<LogRequest> logRequests;

	@Override
	public List<LogRequest> getLogRequests() { return logRequests; }

	BatchedLogRequest(List<LogRequest> logRequests)
	{
		// Rejecting null here means getLogRequests, equals and hashCode never see a null list.
		if (logRequests == null)
		{
			throw new NullPointerException("Null logRequests");
		}
		this.logRequests = logRequests;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}
		if (o instanceof LogRequestBatch)
		{
			LogRequestBatch that = (LogRequestBatch) o;
			return this.logRequests.equals(that.getLogRequests());
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		final int prime = 1000003;
		int h = 1;
		h *= prime;
		h ^= this.logRequests.hashCode();
		return h;
	}

	@Override
	public String toString()
	{
		return "BatchedLogRequest{" + "logRequests=" + this.logRequests + "}";
	}
}
