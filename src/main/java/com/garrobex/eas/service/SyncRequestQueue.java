/*
 * Holds pending EAS command requests in a thread-safe priority queue and decides, by command type,
 * whether a new request is refused, added only when no equal request is pending, swapped in for an
 * equal one, or always added. Attachment requests are deduplicated by attachment id across both
 * attachment types. dequeue never returns null: it hands out a new type-2 request when the queue
 * is empty.
 */
package com.garrobex.eas.service;

import event.CommandRequest;

import java.util.concurrent.PriorityBlockingQueue;

public class SyncRequestQueue {

    /**
     * Package-private so that other classes in this package can reach it; contains and remove
     * below compare with CommandRequest.equals.
     */
    final PriorityBlockingQueue<CommandRequest> pendingRequests = new PriorityBlockingQueue<>();

    /**
     * Only the attachment id extra is compared, so a type-40 and a type-400 request for the same
     * id count as duplicates of each other; pending requests of any other type are ignored even if
     * they carry that id.
     */
    private boolean isDuplicateAttachmentRequest(CommandRequest cmd) {
        long id = cmd.extras.getLong("__ATTACHMENT_ID__");

        for (CommandRequest existing : pendingRequests) {
            int existingCmdType = existing.type;
            if (existingCmdType == 400 ||
                existingCmdType == 40) {
                if (id == existing.extras.getLong("__ATTACHMENT_ID__")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean enqueue(CommandRequest cmd) {

        switch (cmd.type) {
            // Type 2 is refused, so the kind of request dequeue creates on an empty queue never
            // enters the queue.
            case 2:
                return false;

            // queued only if an equal request is not already pending
            case -1:
            case 7:
            case 10:
            case 20:
            case 30:
            case 45:
            case 100:
            case 101:
            case 102:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 120:
            case 301:
            case 303:
            case 330:
            case 410:
            case 1000:
            case 1001:
                // Equality, not identity, decides what is already pending, and the check scans the
                // whole queue.
                if (!pendingRequests.contains(cmd)) {
                    pendingRequests.add(cmd);
                    return true;
                }
                return false;

            // replaces an equal pending request
            case -2:
            case 33:
                // Removing the pending request first leaves a single copy and lets the newer
                // request's data win.
                if (pendingRequests.contains(cmd)) {
                    pendingRequests.remove(cmd);
                }
                pendingRequests.add(cmd);
                return true;

            case 40:
            case 400:
                return enqueueAttachment(cmd);

            default:
                // Unlisted types are added with no duplicate check at all.
                pendingRequests.add(cmd);
                return true;
        }
    }

    /**
     * Remove the first available request from the queue.
     *
     * @return the next command in the queue or a new request of type 2 if
     * there isn't one available.
     */
    protected CommandRequest dequeue() {
        // poll does not block, so callers get a new type-2 request instead of null when nothing is
        // pending.
        CommandRequest cmd = pendingRequests.poll();
        return cmd == null ? new CommandRequest(2) : cmd;
    }

    protected int getPendingCount() {
        return pendingRequests.size();
    }

    /**
     * Returns false and adds nothing when an attachment request with the same id is already
     * pending; otherwise it adds the request and returns true.
     */
    boolean enqueueAttachment(CommandRequest cmd) {
        if (isDuplicateAttachmentRequest(cmd)) {
            return false;
        }
        pendingRequests.add(cmd);
        return true;
    }
}
