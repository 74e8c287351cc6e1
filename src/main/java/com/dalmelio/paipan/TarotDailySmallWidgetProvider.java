/*
 * Reuses the daily tarot widget with the small canvas type and isCompact returning true, which
 * makes the parent pick its square 123-unit layout.
 */
package com.dalmelio.paipan;

import org.jetbrains.annotations.NotNull;

import app.widget.CanvasType;

public final class TarotDailySmallWidgetProvider extends TarotDailyWidgetProvider {
    public final boolean compactLayout = true;

    @NotNull
    public final CanvasType smallCanvasType = CanvasType.SMALL_CANVAS;

    @Override
    @NotNull
    public CanvasType getSizeProvider() {
        return this.smallCanvasType;
    }

    @Override
    public boolean isCompact() {
        return this.compactLayout;
    }
}
