package com.velriria.funaudio.cosyvoice.ui.widgets;

import java.io.File;
import java.util.Comparator;

import app.network.util.NetworkUtils;

/** Orders files by last-modified time, oldest first. */
public final class LastModifiedComparator implements Comparator {
    @Override
    public final int compare(Object t, Object t2) {
        // Compared as longs, avoiding subtraction overflow.
        return NetworkUtils.compareValues(((File) t).lastModified(), ((File) t2).lastModified());
    }
}
