/*
 * Holds the path, name, content id and inline flag of an item for export, set through the
 * constructors or setters and read back through the getters.
 */
package app.ical;

/**
 * Represents an Item for export.
 */
public class ExportItem {
    protected String path;
    protected String name;
    protected String contentId;
    protected boolean inline;


    public String getContentId() {
        return contentId;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isInline() {
        return inline;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ExportItem() {
    }

    public ExportItem(String path, String contentId) {
        this.path = path;
        this.contentId = contentId;
    }

    public ExportItem(String path, boolean inline) {
        // The cast picks the (String, String) constructor, so path is set and contentId stays null
        // before inline is stored.
        this(path, (String) null);
        this.inline = inline;
    }
 }
