/*
 * Renders a folder list on one line inside square brackets, each folder as type name, space, local
 * id, comma and remote id, plus a comma and sync3 when that is set, with single spaces between
 * folders; two folders give [(A 3,r1) (B 7,r2,s)], where A and B are type names.
 */
package app.eas;

import com.garrobex.folder.service.FolderValue;

import folder.util.FolderUtils;

/**
 * Formatter that writes all folders on one line, each folder in parentheses
 */
public class BracketFormatter implements FolderFormatter {

    @Override
    public void appendHeader(StringBuilder builder) {
        builder.append("[");
    }

    @Override
    public void appendSeparator(StringBuilder builder) {
        builder.append(' ');
    }

    @Override
    public void appendFooter(StringBuilder builder) {
        builder.append("]");
    }

    @Override
    public void appendFolder(FolderValue f, StringBuilder builder) {
        builder.append("(");
        // Translate type to name
        builder.append(FolderUtils.getFolderTypeName(f.type));
        builder.append(" ");
        builder.append(f.id);
        builder.append(",");
        builder.append(f.remoteId);
        if (f.sync3 != null) {
            builder.append(",");
            builder.append(f.sync3);
        }
        builder.append(")");
    }

    @Override
    public void appendEllipsis(StringBuilder builder) {
        builder.append("(...)");
    }


}
