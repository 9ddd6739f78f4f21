package folder.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.galsarel.provider.MessageContract;

import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

/**
 * This class registers content observers with the {@link ContentResolver} and
 * dispatches updates on the size, state, flags and path of a
 * {@link MessageAttachmentValue}.
 * <p>
 * You can pass in a handler to make the listeners get called on the handler
 * thread. The handler could be null, in which case the listeners are called
 * directly from the query task.
 * <p>
 * To start receiving updates you need to explicitly call {@link #startObserving()}.
 * The client is supposed to call {@link #stopObserving()} to stop dispatching updates.
 */
public abstract class AttachmentDownloadObserver extends ContentObserver {
	private static final String LOG_TAG = "MessageAttachmentDownloadObserver";

	/**
	 * The {@link ProfileValue} to use
	 */
	public final ProfileValue profile;

	/** The Android context */
	public final Context context;
	/** The underlying attachment */
	public final MessageAttachmentValue attachment;
	/** The Android handler */
	public final Handler handler;

	/** The set of columns to be queried from MessageAttachment content */
	private final static String[] projection = new String[]{
			"state",
			"size",
			"flags",
			"downloaded_size",
			"uri",
			"mime_type",
			"message_id"
	};

	/**
	 * The MessageAttachment content observer ctor
	 *
	 * @param context    The Android context
	 * @param attachment The underlying attachment
	 * @param handler    The Android handler
	 * @param profile    The profile to query, may be null
	 */
	public AttachmentDownloadObserver(Context context, MessageAttachmentValue attachment,
	                                  Handler handler, ProfileValue profile) {
		// The handler also decides where ContentObserver delivers onChange; with null, onChange
		// runs on a binder thread.
		super(handler);
		this.context = context;
		this.attachment = attachment;
		this.handler = handler;
		this.profile = profile;
	}

	/**
	 * Each dispatch helper calls the listener at once on the query thread when there is no
	 * handler, and otherwise posts it with the values captured now.
	 */
	private void dispatchSizeChange(final long origDownloadOffset,
	                                final long newDownloadOffset,
	                                final long size) {
		if (handler == null) {
			onSizeChanged(origDownloadOffset, newDownloadOffset, size);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onSizeChanged(origDownloadOffset, newDownloadOffset, size);
				}
			});
		}
	}

	private void dispatchFlagsChange(final int oldFlags, final int newFlags) {
		if (handler == null) {
			onFlagsChanged(oldFlags, newFlags);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onFlagsChanged(oldFlags, newFlags);
				}
			});
		}
	}

	private void dispatchPathChange(final String oldPath, final String newPath) {
		if (handler == null) {
			onPathChanged(oldPath, newPath);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onPathChanged(oldPath, newPath);
				}
			});
		}
	}

	private void dispatchMissing() {
		if (handler == null) {
			onAttachmentMissing();
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onAttachmentMissing();
				}
			});
		}
	}

	private void dispatchStateChange(final int oldState, final int newState) {
		if (handler == null) {
			onStateChanged(oldState, newState);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onStateChanged(oldState, newState);
				}
			});
		}
	}

	private Uri getAttachmentUri() {
		long attachmentId = attachment.id;
		// -1 marks an attachment with no row; with no URI, onChange(boolean) starts no query.
		if (attachmentId == -1L)
			return null;
		return ContentUris.withAppendedId(MessageContract.AttachmentTable.CONTENT_URI, attachmentId);
	}

	/**
	 * Override this function to respond to changes in the downloaded file
	 * size.
	 *
	 * @param origDownloadOffset the original download offset
	 * @param newDownloadOffset  the new download offset
	 * @param totalSize          the total file size
	 */
	public abstract void onSizeChanged(long origDownloadOffset,
	                                   long newDownloadOffset,
	                                   long totalSize);

	/**
	 * Override this function to respond to changes in the state.
	 *
	 * @param origState the original state
	 * @param newState  the new state
	 */
	public abstract void onStateChanged(int origState, int newState);

	/**
	 * Override this function to respond to changes in the flags.
	 *
	 * @param origFlags the original flags
	 * @param newFlags  the new flags
	 */
	public abstract void onFlagsChanged(int origFlags, int newFlags);

	/**
	 * Override this function to respond to changes in the path.
	 *
	 * @param origPath the original path
	 * @param newPath  the new path
	 */
	public abstract void onPathChanged(String origPath, String newPath);


	/**
	 * Override this function to respond to the disappearance of the
	 * attachment.
	 */
	public abstract void onAttachmentMissing();

	/**
	 * The inner task holds a reference to the observer until its query finishes.
	 */
	@SuppressLint("StaticFieldLeak")
	private class QueryTask extends AsyncTask<Uri, Void, Void> {
		@Override
		protected Void doInBackground(Uri... params) {
			queryAttachment();
			return null;
		}
	}

	/**
	 * Runs on the AsyncTask thread. It compares the freshly read row with the cached attachment
	 * and updates the cached fields before each dispatch, in the order size, state, flags, path.
	 */
	private void queryAttachment() {
		Cursor c = null;
		// With a profile, the query goes through ProfileManager using its serial number; otherwise
		// through this context's resolver.
		if (profile != null) {
			c = ProfileManager.queryProfileById(context,
					profile.serialNumber,
					getAttachmentUri(),
					projection, null, null, null);
		} else {
			ContentResolver cr = context.getContentResolver();
			c = cr.query(getAttachmentUri(), projection, null, null, null);
		}
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					MessageAttachmentValue newAttachment = new MessageAttachmentValue(c);
					long newDownloadOffset = newAttachment.downloadedSize;
					long origDownloadOffset = attachment.downloadedSize;
					// The total size is copied only when the downloaded size changed, so a change
					// of total size alone fires nothing.
					if (newDownloadOffset != origDownloadOffset) {
						attachment.downloadedSize = newDownloadOffset;
						long attSize = newAttachment.size;
						attachment.size = attSize;


						dispatchSizeChange(origDownloadOffset, newDownloadOffset, attSize);
					}

					String oldPath = attachment.uri;
					int newState = newAttachment.state;
					int oldState = attachment.state;
					// messageId is refreshed only together with a state change.
					if (newState != oldState) {
						attachment.messageId = newAttachment.messageId;
						attachment.state = newState;
						attachment.uri = newAttachment.uri;

						dispatchStateChange(oldState, newState);
					}
					int newFlags = newAttachment.flags;
					int oldFlags = attachment.flags;
					if (newFlags != oldFlags) {
						attachment.flags = newFlags;
						dispatchFlagsChange(oldFlags, newFlags);
					}

					String newPath = newAttachment.uri;
					// onPathChanged receives the old and new data uri, as read before the state
					// change stored it.
					if (!TextUtils.equals(newPath, oldPath)) {
						attachment.uri = newPath;
						dispatchPathChange(oldPath, newPath);
					}

				} else { /* The attachment row no longer exists */
					// A missing row and a null cursor both end in onAttachmentMissing.
					dispatchMissing();
				}
			} finally {
				c.close();
			}
		} else {
			dispatchMissing();
		}
	}

	/**
	 * Registers the content observer.
	 *
	 * @return true if successful.
	 */
	public boolean startObserving() {

		// check valid id of the attachment before registering
		Log.d(LOG_TAG, "startObserving - att.mId : " + attachment.id);
		// Nothing is registered for id -1, and false is returned.
		if (attachment.id != -1L) {

			// Only notifications for this exact attachment URI are delivered, not for descendants.
			Uri uri = ContentUris.withAppendedId(MessageContract.AttachmentTable.NOTIFIER_URI, attachment.id);
			if (profile != null) {
				ProfileManager.registerContentObserver(context, profile.serialNumber, uri, false, this);
			} else {
				ContentResolver r = context.getContentResolver();
				r.registerContentObserver(uri, false, this);
			}
			// In state 2 a first query runs one second after registration without waiting for a
			// notification. This posts to handler, or to the main looper when there is no handler.
			if (attachment.state == 2) {
				// Schedule an initial check after one second.
				Handler h = handler != null ? handler : new Handler(Looper.getMainLooper());
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						onChange(true);
					}
				}, 1000);
			}

			return true;
		}
		return false;
	}

	/**
	 * Unregisters the content observer.
	 */
	public void stopObserving() {
		Log.d(LOG_TAG, "stopObserving - att.mId : " + attachment.id);
		if (profile != null) {
			ProfileManager.unregisterContentObserver(context, profile.serialNumber, this);
		} else {
			ContentResolver r = context.getContentResolver();
			r.unregisterContentObserver(this);
		}
	}

	@Override
	public void onChange(boolean selfChange) {
		// Queries only when the attachment has an id; the notified URI is not used.
		Uri uri = getAttachmentUri();
		if (uri != null)
			onChange(selfChange, uri);

	}

	/**
	 * Each notification starts a new query. AsyncTask.execute runs them one after another on the
	 * serial executor.
	 */
	@Override
	public void onChange(boolean selfChange, Uri uri) {
		(new QueryTask()).execute();
	}
}
