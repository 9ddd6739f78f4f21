/*
 * Supplies two shared projections for entity rows, where the shorter one is a prefix of the full
 * one.
 */
package app.galsarel.provider;

import android.provider.BaseColumns;

/**
 * Columns common to Entity types
 */
public interface EntityColumns extends BaseColumns
{
  public static final String[] entityProjection = { BaseColumns._ID, "account_id", "mime_type", "duid",
                                                    "uri", "primary_text", "secondary_text", "tertiary_text",
                                                    "timestamp", "state", "group_id",
                                                    "primary_count", "secondary_count"};

  /**
   * Its four columns match the first four of entityProjection in order, so indexes 0 to 3 read the
   * same column with either projection.
   */
  public static final String[] entityIdProjection = { BaseColumns._ID, "account_id", "mime_type", "duid" };
}
