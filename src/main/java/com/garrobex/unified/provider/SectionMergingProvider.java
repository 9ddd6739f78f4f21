/*
 * Merges the section indexes of each profile's cursor, stored in its extras as sect_titles and
 * sect_counts, into one index on the merged cursor. MultiProfileProvider calls applySorting after
 * it combines several cursors. That reads the extras of every part and stores the merged result
 * through SectionUtils.setSectionExtras.
 */
package com.garrobex.unified.provider;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.calllog.SectionUtils;

/**
 * Provider that merges the section titles and counts of the per-profile cursors.
 */
abstract class SectionMergingProvider extends MultiProfileProvider {

    /**
     * Works as a k-way merge of sorted title lists. Each pass picks the pending title that sorts
     * lowest (highest when descending), adds up the counts of every list whose pending title
     * equals it, and advances those offsets in place. Example, ascending: titles [A,C] with counts
     * [2,1] and titles [A,B] with counts [1,4] give A 3, B 4, C 1. A null title list is skipped.
     */
    private static Bundle mergeSectionTitles(boolean ascending, List<List<String>> allTitles,
                                             List<List<Integer>> allCounts, int[] offsets) {
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<Integer> counts = new ArrayList<>();

        while (true) {
            String smallest = null;
            for (int i = 0; i < offsets.length; i++) {
                if ((allTitles.get(i) != null) && (offsets[i] < allTitles.get(i).size())) {
                    String next = allTitles.get(i).get(offsets[i]);
                    if ((smallest == null)
                            || (!ascending && (next.compareTo(smallest) > 0))
                            || (ascending && (next.compareTo(smallest) < 0))) {
                        smallest = next;
                    }
                }
            }

            if (smallest == null) {
                break;
            }

            int count = 0;
            for (int i = 0; i < offsets.length; ++i) {
                if (allTitles.get(i) != null && allCounts.get(i) != null) {
                    if (offsets[i] < allTitles.get(i).size()
                            && smallest.equals(allTitles.get(i).get(offsets[i]))) {
                        count += allCounts.get(i).get(offsets[i]);
                        offsets[i]++;
                    }
                }
            }
            titles.add(smallest);
            counts.add(count);
        }

        Bundle results = new Bundle();
        results.putStringArrayList("sect_titles", titles);
        results.putIntegerArrayList("sect_counts", counts);
        return results;
    }

    static void mergeSectionIndex(String sortOrder, Cursor merged, Cursor[] cursors) {
        if (merged != null) {
            // The direction depends on whether the sort order text contains asc in any letter
            // case; any other text merges the titles as descending.
            boolean ascending = sortOrder.toLowerCase().contains("asc");

            if (cursors.length > 0) {
                List<List<String>> allTitleData = new ArrayList<List<String>>();
                List<List<Integer>> allCountData = new ArrayList<List<Integer>>();
                int[] offsets = new int[cursors.length];
                for (int i = 0; i < cursors.length; i++) {
                    // The extras of each part are read without a null check, so every part cursor
                    // must return a Bundle.
                    Bundle sectionInfo = cursors[i].getExtras();
                    allTitleData.add(
                            sectionInfo.getStringArrayList("sect_titles"));
                    allCountData.add(
                            sectionInfo.getIntegerArrayList("sect_counts"));
                    offsets[i] = 0;
                }
                SectionUtils.setSectionExtras(
                        merged,
                        mergeSectionTitles(ascending, allTitleData, allCountData, offsets));
            }
        }
    }

    @Override
    protected void applySorting(Uri uri, String sortOrder, Cursor merged, Cursor[] cursors) {
        mergeSectionIndex(sortOrder, merged, cursors);
    }
}
