package app.ical;

import java.util.UUID;

/**
 * Base class for export items that have a unique id and a timestamp.
 */
public class UniqueEntity extends ExportItem {
    protected String uuid;
    protected Long timestamp;
    /** Id of the row this entity belongs under, where the adapter has a parent column. */
    protected Long parentId;

    public UniqueEntity(String path, String contentId, Long timestamp, String uuid)
    {
        super(path, contentId);

        this.timestamp = timestamp;
        this.uuid = uuid;
    }

    public UniqueEntity(String path, String contentId)
    {
        this(path, contentId, null, null);
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getUuid() {
        return uuid;
    }

    /** The local row id is kept in the timestamp slot: createResource passes it there. */
    public Long getLocalId() {
        return timestamp;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getHref() {
        return path;
    }

    public String getEtag() {
        return contentId;
    }

    public void setEtag(String etag) {
        this.contentId = etag;
    }


    /**
     * A random UUID is assigned only when none is set, so repeated calls give the same name. For
     * example, base "out/" gives "out/<uuid>.vcf". No separator is added after base.
     */
    public void assignFileName(String base) {
        if (uuid == null || uuid.length() == 0) {
            uuid = UUID.randomUUID().toString();
        }

        path = String.format("%s%s.vcf", base, uuid);
    }
}
