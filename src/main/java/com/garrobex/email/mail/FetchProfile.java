package com.garrobex.email.mail;

import java.util.ArrayList;

/**
 * What a fetch asks the server for: items of the message, and at most one part whose content
 * is loaded.
 */
public class FetchProfile {
    public enum Item {
        FLAGS, ENVELOPE, STRUCTURE, BODY, BODY_SANE
    }

    private final ArrayList<Item> items = new ArrayList<>();
    private Part part;

    public void add(Item item) {
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    public void add(Part part) {
        this.part = part;
    }

    public boolean contains(Item item) {
        return items.contains(item);
    }

    public Part getPart() {
        return part;
    }

    public void clear() {
        items.clear();
        part = null;
    }
}
