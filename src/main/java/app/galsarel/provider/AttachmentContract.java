/*
 * Exposes the attachments provider's base URI; implementing OpenableColumns brings in the
 * DISPLAY_NAME and SIZE column names.
 */
package app.galsarel.provider;

import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * The contract of the attachments provider.
 *
 */
@SuppressWarnings("MissingJavadoc")
public class AttachmentContract implements OpenableColumns
{
  public static final Uri attachmentUri = Uri.parse( "content://com.garrobex.attachment.provider" );
}
