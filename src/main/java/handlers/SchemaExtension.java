package handlers;

import db.schema.SchemaBuilder;

/**
 * Adds its own tables to a provider's schema.
 */
public interface SchemaExtension {
    void createSchema(SchemaBuilder builder);
}
