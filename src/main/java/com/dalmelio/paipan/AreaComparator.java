/*
 * Compares two SizeF values by area, width times height; the raw Comparator casts both arguments,
 * so other types fail with ClassCastException.
 */
package com.dalmelio.paipan;

import android.util.SizeF;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class AreaComparator<T> implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        SizeF sizeF = (SizeF) first;
        Float area = sizeF.getWidth() * sizeF.getHeight();
        SizeF sizeF2 = (SizeF) second;
        return ComparisonsKt.compareValues(area, sizeF2.getWidth() * sizeF2.getHeight());
    }
}
