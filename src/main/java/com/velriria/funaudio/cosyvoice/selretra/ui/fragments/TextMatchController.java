/*
 * Contract for a text search; clearSearch is findMatch with an empty query, and setSearchActive
 * defaults to doing nothing.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

public interface TextMatchController {
    default void clearSearch() {
        findMatch("");
    }

    String getQuery();

    boolean hasMatches();

    boolean isActive();

    void setCursor(int index);

    int findMatch(String query);

    default void setSearchActive(boolean active) {
    }
}
