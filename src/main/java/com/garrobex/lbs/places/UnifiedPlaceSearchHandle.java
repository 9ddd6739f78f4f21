package com.garrobex.lbs.places;

import java.util.ArrayList;
import java.util.List;

/**
 * Search handle holding the unified places returned by a search
 *
 */
public class UnifiedPlaceSearchHandle extends BaseSearchHandle {
    private List<UnifiedPlace> places = new ArrayList<>();

    /**
     * Constructor for the unified place search handle with an error
     *
     * @param request The unified place search request object
     * @param error   The error object
     */
    UnifiedPlaceSearchHandle(SearchRequest request, PlaceError error) {
        super(request, error);
    }

    /**
     * Constructor for the unified place search handle, used to hold all Places returned from the search
     *
     * @param request The search request object
     * @param places  The places returned from the search
     */
    UnifiedPlaceSearchHandle(SearchRequest request, List<UnifiedPlace> places) {
        super(request, PlaceError.NONE);
        // The elements are copied, so later changes to the caller's list do not affect this
        // handle. A null list throws NullPointerException.
        this.places.addAll(places);
    }

    /**
     * Getter for returning the places
     *
     * @return a list of unified places
     */
    public List<UnifiedPlace> getPlaces() {
        // Returns the internal list itself, so callers' changes alter this handle. For an error
        // handle the list is empty.
        return places;
    }
}
