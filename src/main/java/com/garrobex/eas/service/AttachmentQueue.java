/*
 * Holds pending attachment download requests, each identified by the long stored under
 * "__ATTACHMENT_ID__" in its extras. enqueue validates a request and pushes it onto an ArrayDeque,
 * so dequeue and the iterating methods reach the newest request first. dequeueReady takes the
 * newest request whose extras allow mobile download, and remove drops one by ID. Every method
 * except the private lookup synchronizes on the instance, so producers and consumers on different
 * threads see one consistent deque.
 */
package com.garrobex.eas.service;

import android.os.BaseBundle;

import app.common.Logger2;

import event.CommandRequest;

import java.util.ArrayDeque;
import java.util.Iterator;

public class AttachmentQueue
{
    /**
     * This is actually implemented as a stack of events but from the outside it presents as a
     * queue so we adjust the terminology.
     */
    private ArrayDeque<CommandRequest> queue = new ArrayDeque<CommandRequest>();

    /**
     * Linear scan from newest to oldest. It is not synchronized itself and relies on being called
     * from synchronized enqueue. Extras are read without a null check, which holds because enqueue
     * never stores a request without extras.
     */
    private boolean containsAttachment(long newAttachmentId)
    {
        for (CommandRequest request : queue) {
            long attachmentId = request.extras.getLong("__ATTACHMENT_ID__");
            if (newAttachmentId == attachmentId) {
                return true;
            }
        }
        return false;
    }

    /**
     * rejects a request that is not action 400, has no extras, has attachment ID 0, or repeats
     * a queued ID. Returns true only when the request was added.
     */
    synchronized boolean enqueue(CommandRequest request)
    {
        if (request.type != 400) {
            Logger2.error("EAS", "Invalid event type: %d", request.type);
            return false;
        }
        BaseBundle decorator = request.extras;
        if (decorator == null) {
            Logger2.error("EAS", "Event does not have any extras");
            return false;
        }
        // A missing ID reads as 0, so it is rejected by the same check as an explicit 0.
        long attachmentId = decorator.getLong("__ATTACHMENT_ID__", 0L);
        if (attachmentId == 0L) {
            Logger2.error("EAS", "Event does not have an attachment ID");
            return false;
        }

        if (containsAttachment(attachmentId)) {
            Logger2.debug("EAS", "Attachment request already queued");
            return false;
        }

        // push adds at the head, so this request is the first one that dequeue and the iterators
        // reach.
        queue.push(request);
        return true;
    }

    synchronized void clear()
    {
        queue.clear();
    }

    /**
     * Returns the most recently queued request, or an empty request if nothing is queued.
     */
    synchronized CommandRequest dequeue()
    {
        if (queue.isEmpty()) {
            // Callers get a new CommandRequest(2) instead of null, so they must inspect the result
            // rather than null-check it.
            return new CommandRequest(2);
        }
        return queue.pop();
    }

    synchronized CommandRequest dequeueReady()
    {
        // Iteration starts at the head, so of several mobile-OK requests the most recently queued
        // one is taken. Requests without the flag stay queued.
        Iterator<CommandRequest> it = queue.iterator();
        while (it.hasNext()) {
            CommandRequest request = it.next();
            boolean downloadOK = request.extras.getBoolean(
                "__ATTACHMENT_DOWNLOAD_MOBILE_OK__",
                false);
            if (downloadOK) {
                it.remove();
                return request;
            }
        }
        return new CommandRequest(2);
    }

    synchronized boolean isEmpty()
    {
        return queue.isEmpty();
    }

    public synchronized boolean remove(long attachmentId)
    {
        // enqueue keeps IDs unique, so at most one entry matches and stopping at the first match
        // is enough.
        Iterator<CommandRequest> it = queue.iterator();
        while (it.hasNext()) {
            CommandRequest request = it.next();
            long currentAttachmentId = request.extras.getLong("__ATTACHMENT_ID__");
            if (attachmentId == currentAttachmentId) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized String toString()
    {
        final int maxItems = 100;

        StringBuilder builder = new StringBuilder();
        String lineSeparator = System.lineSeparator();
        builder.append("Attachment queue: Size: ");
        builder.append(queue.size());
        int count = 0;
        for (CommandRequest request : queue) {
            builder.append(lineSeparator);
            builder.append(request.describe());
            count += 1;
            // The marker is added only when entries remain. With 150 queued, 100 are listed and
            // then "Truncated". With exactly 100 queued, all are listed and no marker appears.
            if (count >= maxItems && count < queue.size()) {
                builder.append(lineSeparator).append("Truncated");
                break;
            }
        }

        return builder.toString();
    }
}
