/*
 * Adds a single validated message to alerts, held either as text or as a string resource id but
 * never both, because each setter clears the other form. Setters call ensureModifiable first, so
 * they throw once the alert is realized, and Message.validate lets a subclass reject an alert that
 * reaches realization with neither form set.
 */
package com.garrobex.widget.alertview;

/*package*/ abstract class InternalAlert extends Alert {

    static final int NO_RESOURCE_ID = 0x00000000;

    final Message message = new Message();

    /**
     * Zero and negative ids are rejected, which lets NO_RESOURCE_ID mean that no resource is set
     * in Message.
     */
    static void checkResourceId(int resourceId) {
        if(resourceId <= NO_RESOURCE_ID) {
            throw new IllegalArgumentException("Resource ids must be greater than 0");
        }
    }

    static void checkMessage(CharSequence message) {
        if(message == null) {
            throw new IllegalArgumentException("Cannot set null string");
        } else if(message.length() == 0) {
            throw new IllegalArgumentException("Cannot set an empty string");
        }
    }

    public void setMessage(CharSequence message) {
        ensureModifiable();
        checkMessage(message);
        this.message.charSequence = message;
        // Resetting the id leaves the text as the only source, so validate and equals compare the
        // text alone.
        this.message.resourceId = InternalAlert.NO_RESOURCE_ID;
    }

    public void setMessageResId(int messageResourceId) {
        ensureModifiable();
        checkResourceId(messageResourceId);
        message.charSequence = null;
        message.resourceId = messageResourceId;
    }

    Message getMessage() {
        return message;
    }

    static class Message {
        CharSequence charSequence;
        int resourceId = NO_RESOURCE_ID;

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if(o != null) {
                if(o == this) {
                    result = true;
                } else if(o instanceof Message) {
                    Message message = (Message)o;
                    // Both texts must match (both null or equal), as well as the resource ids.
                    result = (charSequence == null) ? message.charSequence == null : charSequence.equals(message.charSequence);
                    result = result && (resourceId == message.resourceId);
                }
            }
            return result;
        }

        /**
         * Passes when either field is set, and throws for a fresh Message, whose text is null and
         * whose id is zero.
         */
        void validate() {
            if(charSequence == null && resourceId == NO_RESOURCE_ID) {
                throw new IllegalStateException("Alert has no message set");
            }
        }
    }
}
