/*
 * Switches the almanac widget to its small form: getCompactMode returns true and getSizeProvider
 * returns the small canvas type, both from fixed fields.
 */
package com.dalmelio.paipan;

import org.jetbrains.annotations.NotNull;

import app.widget.CanvasType;

public final class AlmanacSmallWidgetProvider extends AlmanacWidgetProvider {
    public final boolean compact = true;

    @NotNull
    public final CanvasType canvasType = CanvasType.SMALL_CANVAS;

    @Override
    public boolean getCompactMode() {
        return this.compact;
    }

    @Override
    @NotNull
    public CanvasType getSizeProvider() {
        return this.canvasType;
    }
}
