/*
 * Callbacks that each append one part of a folder list (header, folder, separator, ellipsis,
 * footer) to a shared StringBuilder.
 */
package app.eas;

import com.garrobex.folder.service.FolderValue;

public interface FolderFormatter {

    public void appendHeader(StringBuilder builder);

    public void appendSeparator(StringBuilder builder);

    public void appendFooter(StringBuilder builder);

    public void appendFolder(FolderValue f, StringBuilder builder);

    public void appendEllipsis(StringBuilder builder);

}
