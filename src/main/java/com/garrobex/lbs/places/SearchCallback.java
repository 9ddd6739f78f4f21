package com.garrobex.lbs.places;

/**
 * Receives the result of a PlaceSearch.
 */
public interface SearchCallback {
    void onResult(SearchResult results);
}
