package com.garrobex.email.provider;

/**
 * Conversation provider for email, published under its own authority.
 */
public class EmailConversationProvider extends com.garrobex.email.shared.conversation.provider.ConversationProviderBase {
    /**
     * The authority string for the conversation provider
     */
    private static final String authority = "com.garrobex.email.conversations.provider";

    /**
     * Supplies the base class with this provider's authority, a constant that is the same for
     * every instance.
     */
    @Override protected String getAuthority() {
        return authority;
    }
}
