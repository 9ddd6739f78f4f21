package crypto;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import folder.util.SyncUriBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Operations that are neither deferred nor optional sit in this list itself; allOperations holds
 * every added operation in insertion order, so the two lists can differ in length.
 */
public class OperationBatch extends ArrayList<BatchOperation>
{
	private static final long serialVersionUID = 1L;
	public int count = 0;
	ArrayList<BatchOperation> allOperations = new ArrayList<>();
	private final Set<Uri> notifyUris = new LinkedHashSet<>();

	@Override
	public final BatchOperation remove(int index)
	{
		// remove from this batch and from all operations
		BatchOperation op = super.remove(index);
		allOperations.remove(op);

		if (!op.isDeferred && !op.isOptional)
		{
			count--; // only operations that are neither deferred nor optional are counted
		}
		return op;
	}

	@Override
	public final BatchOperation set(int index, BatchOperation element)
	{
		BatchOperation op = super.set(index, element);
		// Finds the replaced operation in allOperations by equality and puts the new one at the
		// same position there.
		int opIndex = allOperations.indexOf(op);
		allOperations.set(opIndex, element);
		return op;
	}

	@Override
	public final boolean add(BatchOperation e)
	{
		if (!e.isDeferred && !e.isOptional)
		{
			super.add(e);
			count++;
		}
		allOperations.add(e); // every operation is kept in the total list
		return true;
	}

	@Override
	public void clear()
	{
		super.clear();
		allOperations.clear();
		notifyUris.clear();
		count = 0;
	}

	/**
	 * Ends the operations of one item: the executor applies what came before as one transaction,
	 * so a later failure does not undo this item.
	 */
	public void checkpoint(Uri itemUri)
	{
		add(new BatchOperation((ContentProviderOperation) null, true));
	}

	/**
	 * Names a uri whose observers are told of the change once the batch is committed.
	 */
	public void addNotifyUri(Uri uri)
	{
		notifyUris.add(uri);
	}

	public Set<Uri> getNotifyUris()
	{
		return notifyUris;
	}

	public void addDeleteUri(Uri itemUri)
	{
		add(new BatchOperation(buildDeleteOperation(itemUri), false, true));
	}

	public void addDeleteUriNoCheck(Uri itemUri)
	{
		add(new BatchOperation(buildDeleteOperation(itemUri), true));
	}


	/**
	 * Pseudo-method to add a batch to the end of this one.
	 * Adjusts the operation indexes as needed to allow the append to work.
	 *
	 * @param otherBatch batch to append
	 */
	public void appendBatch(OperationBatch otherBatch)
	{
		if (otherBatch != null)
		{
			notifyUris.addAll(otherBatch.notifyUris);
		}

		// A null or empty batch leaves this batch, count and allOperations unchanged.
		if (otherBatch == null || otherBatch.size() == 0)
		{
			return;
		}

		int startingIndex = this.size();
		// With an empty batch the offset would be zero, so the values are left as they are.
		if (startingIndex > 0)
		{
			// Increment the indexes to off-set the current batch size
			for (BatchOperation otherOp : otherBatch)
			{
				ContentValues otherOpVals = otherOp.values;
				if (otherOpVals != null)
				{
					// Every value is treated as an index and shifted by this batch's size, e.g. 3
					// operations here turn a value of 1 into 4. Each value must be an Integer or
					// the cast fails. The entries are updated in place, so otherBatch's own
					// operations are changed too.
					Set<Map.Entry<String, Object>> opEntries = otherOpVals.valueSet();
					for (Map.Entry<String, Object> opEntry : opEntries)
					{
						opEntry.setValue(((int) opEntry.getValue()) + startingIndex);
					}
				}
			}
		}

		super.addAll(otherBatch);
		count += otherBatch.count;
		allOperations.addAll(otherBatch.allOperations);
	}

	public ArrayList<BatchOperation> getOperations() {
		return allOperations;
	}

	protected ContentProviderOperation buildDeleteOperation(Uri deletedContactUri)
	{
		Uri uri = SyncUriBuilder.buildIdUri(deletedContactUri, Long.MAX_VALUE, true);
		return ContentProviderOperation
				.newDelete(uri)
				.build();
	}
}
