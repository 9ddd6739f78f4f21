package com.garrobex.lbs.places;

import java.util.List;

/**
 * One page of a place search: the unified places found, or an error; hasMoreResults() tells
 * whether a further page remains after this one.
 */
public class SearchResult extends UnifiedPlaceSearchHandle {

    SearchResult(SearchRequest request, PlaceError error) {
        super(request, error);
        setFinished(true);
    }

    SearchResult(SearchRequest request, List<UnifiedPlace> places, boolean finished) {
        super(request, places);
        setFinished(finished);
    }

    public boolean hasMoreResults() {
        return !isFinished();
    }
}
