package com.garrobex.pim.providers.bbm;

class BbmListItem {

    public int type;            // type of item
    public long id;             // item id
    public String title;        // title to use in display
    public String subtitle;     // subtitle to use in display
    public String summary;      // summary to use in display
    public String mimeType;     // mime type of the item
    public String uri;          // uri of the item
    public long timestamp;      // timestamp of the item

    @Override
    public int hashCode() {
        int h = type ^ (int)id;
        if (title != null) h ^= title.hashCode();
        if (subtitle != null) h ^= subtitle.hashCode();
        if (summary != null) h ^= summary.hashCode();
        if (mimeType != null) h ^= mimeType.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "BbmListItem, uri=" + uri + ", title=" + title;
    }
}
