/*
 * Sorts File objects by lastModified using Kotlin's compareValues.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/** Orders files by last-modified time, oldest first. */
public final class LastModifiedComparator implements Comparator {
    @Override
    public final int compare(Object t, Object t2) {
        // Both arguments are cast to File. Equal times return 0, and a missing file reports 0, so
        // it sorts first.
        return ComparisonsKt.compareValues(((File) t).lastModified(), ((File) t2).lastModified());
    }
}
