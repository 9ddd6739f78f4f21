package com.garrobex.lbs.places;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * A PLACE_CONTENT_CHANGE broadcast read back: the kind of change and the place contents it
 * concerns.
 */
public class PlaceContentChange {

    public static final String EXTRA_EVENT = "com.garrobex.lbs.places.EXTRA_CHANGE_EVENT";
    public static final String EXTRA_CONTENTS = "com.garrobex.lbs.places.EXTRA_PLACE_CONTENTS";

    private final PlaceContentChangeEvent event;
    private final List<PlaceContent> contents;

    private PlaceContentChange(PlaceContentChangeEvent event, List<PlaceContent> contents) {
        this.event = event;
        this.contents = contents;
    }

    /**
     * A broadcast without an event reads as NONE, one without contents as an empty list.
     */
    public static PlaceContentChange fromIntent(Intent intent) {
        PlaceContentChangeEvent event = intent.getParcelableExtra(EXTRA_EVENT);
        ArrayList<PlaceContent> contents = intent.getParcelableArrayListExtra(EXTRA_CONTENTS);
        return new PlaceContentChange(event == null ? PlaceContentChangeEvent.NONE : event,
                contents == null ? new ArrayList<PlaceContent>() : contents);
    }

    public PlaceContentChangeEvent getEvent() {
        return event;
    }

    /**
     * The contents of the given type, each as its typed content; contents of other types are left
     * out.
     */
    public <T extends PlaceContent> List<T> getPlaces(PlaceContentType type) {
        List<T> places = new ArrayList<>();
        for (PlaceContent content : contents) {
            T typed = content.getTypedContent(type);
            if (typed != null) {
                places.add(typed);
            }
        }
        return places;
    }
}
