package app.widget;

import android.util.SizeF;

import java.util.List;

/**
 * The canvas a widget provider draws on: its design size in dp, which ZxWidgetProviderBase falls
 * back to when the launcher reports no sizes, and whether buildSizedViews caps the bitmap pixels.
 */
public enum CanvasType {
    WIDE_CANVAS(320.0f, 150.0f, true),
    SMALL_CANVAS(123.0f, 123.0f, false),
    SQUARE_CANVAS(320.0f, 320.0f, true);

    private final float widthDp;
    private final float heightDp;
    private final boolean limitsPixels;

    CanvasType(float widthDp, float heightDp, boolean limitsPixels) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
        this.limitsPixels = limitsPixels;
    }

    public List<SizeF> getDefaultSizes() {
        return List.of(new SizeF(widthDp, heightDp));
    }

    public boolean limitsCanvasPixels() {
        return limitsPixels;
    }
}
