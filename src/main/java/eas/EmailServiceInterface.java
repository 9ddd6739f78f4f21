package eas;

import eastags.Tags;

/**
 * Names of WBXML tags and code pages for diagnostics; tag is page << 6 | id, page is pre-shifted.
 */
public final class EmailServiceInterface {

    private EmailServiceInterface() {
    }

    public static String getTagName(int tag) {
        int page = tag >> 6;
        int index = (tag & 63) - 5;
        if (page < Tags.pages.length && index >= 0 && index < Tags.pages[page].length) {
            return Tags.pages[page][index];
        }
        return "unknown";
    }

    public static String getPageName(int page) {
        int index = page >> 6;
        return index >= 0 && index < Tags.pageNames.length ? Tags.pageNames[index] : "unknown";
    }
}
