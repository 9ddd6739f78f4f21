package com.garrobex.message.receiver;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkManager;

import com.garrobex.message.service.MessageReceiverProcessorWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageReceiversTest {

    private static int queued(Context context) throws Exception {
        return WorkManager.getInstance(context)
                .getWorkInfosByTag(MessageReceiverProcessorWorker.class.getName()).get().size();
    }

    /** The number of message worker requests the receiver queues for the intent. */
    private static int queuedWorkers(BroadcastReceiver receiver, String action) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int before = queued(context);
        receiver.onReceive(context, new Intent(action));
        return queued(context) - before;
    }

    @Test
    public void messageReceiverQueuesTheMessageWorker() throws Exception {
        assertEquals(1, queuedWorkers(new MessageReceiver(), "com.garrobex.infrastructure.PIM_RESUME"));
    }

    @Test
    public void bootReceiverQueuesTheMessageWorker() throws Exception {
        assertEquals(1, queuedWorkers(new BootReceiver(), Intent.ACTION_BOOT_COMPLETED));
    }
}
