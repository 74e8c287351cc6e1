/*
 * Renders a daily tarot-card widget image from two JSON strings kept in SharedPreferences.
 * loadDailyData turns the config and the stored draw into a DailyData snapshot. renderDailyImage
 * paints a rounded background and an optional cloth image, then hands the drawing to
 * WidgetCanvasKit.drawScaledCanvas, whose callback runs drawDailyContent to draw the card and
 * either the narrow label or the wide info panel. renderCardPair renders the card's back, and its
 * face when a name is drawn, as separate bitmaps placed in widget pixels, using the same cardRect
 * geometry. Every size is given in dp and converted through WidgetCanvasKit, and each decoded
 * image is recycled right after it is drawn.
 */
package com.dalmelio.paipan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;
import kotlin.math.MathKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.IntIterator;
import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless singleton holding the widget's constants and drawing helpers; the static entry points
 * call back into INSTANCE.
 */
public final class TarotDailyKit {
    @NotNull
    public static final TarotDailyKit INSTANCE = new TarotDailyKit();
    @NotNull
    public static final String KEY_DAILY = "tarot_daily";
    @NotNull
    public static final String KEY_DRAW = "tarot_daily_draw";
    @NotNull
    public static final String DEFAULT_LINK = "/tarot";
    public static final int BACKGROUND_COLOR = -15592940;
    public static final int OVERLAY_COLOR = -1946157056;
    public static final int TEXT_PRIMARY_COLOR = -218103809;
    public static final int TEXT_SECONDARY_COLOR = -1493172225;
    public static final int TEXT_MUTED_COLOR = 1946157055;
    public static final int CARD_COLOR = -14935010;
    public static final int CARD_BORDER_COLOR = 1308622847;
    public static final int CARD_INNER_BORDER_COLOR = 620756991;
    public static final int BADGE_BORDER_COLOR = 1308622847;
    @NotNull
    public static final String[] WEEKDAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    public static final int SHADOW_COLOR = 1929379840;
    /** Width to height ratio of a tarot card. */
    public static final float CARD_ASPECT = 0.5797101f;

    /**
     * Pre-rendered card images. rect is in widget pixels and includes the shadow padding, back is
     * always set, and face is null when today has no drawn card.
     */
    public static final class CardRender {
        @NotNull
        public final RectF rect;
        @NotNull
        public final Bitmap back;
        @Nullable
        public final Bitmap face;

        public CardRender(@NotNull RectF rect, @NotNull Bitmap back, @Nullable Bitmap face) {
            Intrinsics.checkNotNullParameter(rect, "rect");
            Intrinsics.checkNotNullParameter(back, "back");
            this.rect = rect;
            this.back = back;
            this.face = face;
        }

        @NotNull
        public final Bitmap getBack() {
            return this.back;
        }

        @Nullable
        public final Bitmap getFace() {
            return this.face;
        }

        @NotNull
        public final RectF getRect() {
            return this.rect;
        }
    }

    /**
     * Immutable snapshot built from two sources: config supplies cards, back, cloth and link,
     * while the daily draw supplies name, nameEn, reversed, orientation, keywords and face.
     */
    public static final class DailyData {
        @NotNull
        public final String name;
        public final boolean hasName;
        public final boolean hasCards;
        @NotNull
        public final String nameEn;
        public final boolean reversed;
        @Nullable
        public final String orientation;
        @NotNull
        public final List<String> keywords;
        @Nullable
        public final String face;
        @Nullable
        public final String back;
        @Nullable
        public final String cloth;
        @NotNull
        public final String link;

        /**
         * Either argument may be null, and both are replaced by empty objects, so every field
         * falls back to its empty or default value instead of failing.
         */
        public DailyData(@Nullable JSONObject config, @Nullable JSONObject draw) {
            if (config == null) {
                config = new JSONObject();
            }
            // A stored draw only counts when it belongs to today
            if (draw != null) {
                // isNull is true for a missing key as well as a JSON null, so a draw with no date
                // is dropped before its date string is compared with today's.
                if (draw.isNull("date") || !Intrinsics.areEqual(draw.optString("date"), WidgetCanvasKit.INSTANCE.getTodayDateString())) {
                    draw = null;
                }
            }
            if (draw == null) {
                draw = new JSONObject();
            }
            TarotDailyKit tarotDailyKit = TarotDailyKit.INSTANCE;
            String optNonEmptyString = tarotDailyKit.optNonEmptyString(draw, "name");
            this.name = optNonEmptyString == null ? "" : optNonEmptyString;
            // An empty name is how the rest of the class tells that today's card has not been
            // drawn yet; the widget then shows the back and the prompt text.
            this.hasName = this.name.length() > 0;
            JSONArray optJSONArray = config.optJSONArray("cards");
            this.hasCards = (optJSONArray == null ? 0 : optJSONArray.length()) > 0;
            String optNonEmptyString2 = tarotDailyKit.optNonEmptyString(draw, "nameEn");
            this.nameEn = optNonEmptyString2 == null ? "" : optNonEmptyString2;
            this.reversed = draw.optBoolean("reversed", false);
            this.orientation = tarotDailyKit.optNonEmptyString(draw, "orientation");
            this.keywords = tarotDailyKit.parseStringList(draw.optJSONArray("keywords"));
            this.face = tarotDailyKit.optNonEmptyString(draw, "face");
            this.back = tarotDailyKit.optNonEmptyString(config, "back");
            this.cloth = tarotDailyKit.optNonEmptyString(config, "cloth");
            String optNonEmptyString3 = tarotDailyKit.optNonEmptyString(config, "link");
            // A missing or empty link falls back to DEFAULT_LINK, so link is never empty.
            this.link = optNonEmptyString3 == null ? DEFAULT_LINK : optNonEmptyString3;
        }

        @Nullable
        public final String getBack() {
            return this.back;
        }

        public final boolean getHasCards() {
            return this.hasCards;
        }

        @Nullable
        public final String getCloth() {
            return this.cloth;
        }

        public final boolean getHasName() {
            return this.hasName;
        }

        @Nullable
        public final String getFace() {
            return this.face;
        }

        @NotNull
        public final List<String> getKeywords() {
            return this.keywords;
        }

        @NotNull
        public final String getLink() {
            return this.link;
        }

        @NotNull
        public final String getName() {
            return this.name;
        }

        @NotNull
        public final String getNameEn() {
            return this.nameEn;
        }

        @Nullable
        public final String getOrientation() {
            return this.orientation;
        }

        public final boolean getReversed() {
            return this.reversed;
        }
    }

    /**
     * All four helpers forward to the same WidgetCanvasKit.dpToPx with no extra scaling, so
     * stroke, text and spacing sizes all follow one dp scale.
     */
    public static final float dpToPx(Context context, float f2) {
        return WidgetCanvasKit.INSTANCE.dpToPx(context, f2);
    }

    public static final float dpToPxStroke(Context context, float f2) {
        return WidgetCanvasKit.INSTANCE.dpToPx(context, f2);
    }

    public static final float dpToPxText(Context context, float f2) {
        return WidgetCanvasKit.INSTANCE.dpToPx(context, f2);
    }

    public static final float dpToPxSpacing(Context context, float f2) {
        return WidgetCanvasKit.INSTANCE.dpToPx(context, f2);
    }

    /**
     * The narrow layout has a card 72dp tall, 9dp from the top and centered horizontally.
     * Otherwise the card fills the height minus 14dp above and below and sits 16dp from the left.
     * Width is always height times CARD_ASPECT, so 72dp gives about 41.7dp.
     */
    public final RectF cardRect(Context context, boolean narrow, float width, float height) {
        if (narrow) {
            float cardWidth = dpToPx(context, 72.0f) * CARD_ASPECT;
            float left = (width - cardWidth) / 2.0f;
            float top = dpToPx(context, 9.0f);
            // Left and right are (width ∓ cardWidth) / 2, which centers the card; for a 150dp
            // width, left is (150 - 41.7) / 2, about 54.1dp. The bottom is 9dp + 72dp = 81dp.
            return new RectF(left, top, (width + cardWidth) / 2.0f, dpToPx(context, 9.0f) + dpToPx(context, 72.0f));
        }
        // For a 110dp height the card is 110 - 28 = 82dp tall and about 47.5dp wide, so it spans
        // 16dp to about 63.5dp horizontally and 14dp to 96dp vertically.
        float cardHeight = height - (dpToPx(context, 14.0f) * 2.0f);
        float left = dpToPx(context, 16.0f);
        float top = dpToPx(context, 14.0f);
        return new RectF(left, top, left + (CARD_ASPECT * cardHeight), dpToPx(context, 14.0f) + cardHeight);
    }

    /**
     * showFace draws the face, otherwise the back. Corners are 7% of the card width.
     */
    public final void drawCard(Canvas canvas, Context context, DailyData dailyData, RectF rectF, boolean showFace) {
        // For a 47.5px-wide card the radius is about 3.3px. The fallback borders and the clip path
        // reuse this radius.
        float cornerRadius = rectF.width() * 0.07f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(CARD_COLOR);
        // The base card is filled first with a shadow layer (3dp blur, 2dp downward offset), so
        // the shadow stays behind whatever image or fallback is drawn on top.
        paint.setShadowLayer(dpToPxStroke(context, 6.0f) / 2.0f, 0.0f, dpToPxStroke(context, 2.0f), SHADOW_COLOR);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        // The image is decoded at about the card's pixel size, so a large file is downsampled
        // before drawing; a null or unreadable path yields null.
        Bitmap decodeSampledBitmap = decodeSampledBitmap(showFace ? dailyData.getFace() : dailyData.getBack(), MathKt.roundToInt(rectF.width()), MathKt.roundToInt(rectF.height()));
        // Fallback when no image is available: a plain card with a thin outer border and an inner
        // border inset by 8% of the width, then the card name on the face side or a star on the
        // back.
        if (decodeSampledBitmap == null) {
            Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint1.setColor(CARD_COLOR);
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint1);
            Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint2.setStyle(Paint.Style.STROKE);
            paint2.setStrokeWidth(dpToPxStroke(context, 0.8f));
            paint2.setColor(CARD_BORDER_COLOR);
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint2);
            float width2 = rectF.width() * 0.08f;
            RectF rectF2 = new RectF(rectF.left + width2, rectF.top + width2, rectF.right - width2, rectF.bottom - width2);
            float f2 = cornerRadius * 0.6f;
            paint2.setStrokeWidth(dpToPxStroke(context, 0.6f));
            paint2.setColor(CARD_INNER_BORDER_COLOR);
            canvas.drawRoundRect(rectF2, f2, f2, paint2);
            if (showFace) {
                WidgetCanvasKit widgetCanvasKit2 = WidgetCanvasKit.INSTANCE;
                // Text size is 16% of the card width, and the name is ellipsized to the inner
                // border's width so it stays inside the frame.
                Paint textPaint = WidgetCanvasKit.createPaint$default(widgetCanvasKit2, rectF.width() * 0.16f, TEXT_SECONDARY_COLOR, false, 4, null);
                textPaint.setTextAlign(Paint.Align.CENTER);
                widgetCanvasKit2.drawCenteredText(canvas, ellipsizeText(dailyData.getName(), textPaint, rectF2.width()), rectF.centerX(), rectF.centerY(), textPaint);
                return;
            }
            drawStar(canvas, rectF.centerX(), rectF.centerY(), rectF.width() * 0.17f);
            return;
        }
        // The clip makes the bitmap's corners follow the card's rounded shape; save and restore
        // undo both the clip and any rotation, so later drawing on this canvas is unaffected.
        canvas.save();
        Path path = new Path();
        path.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(path);
        // Only the face is turned upside down for a reversed card; the back is always drawn
        // upright.
        if (showFace && dailyData.getReversed()) {
            canvas.rotate(180.0f, rectF.centerX(), rectF.centerY());
        }
        drawBitmapCover(canvas, decodeSampledBitmap, rectF);
        canvas.restore();
        // The bitmap is decoded fresh on each call and is not kept anywhere, so it is recycled as
        // soon as it has been drawn.
        decodeSampledBitmap.recycle();
    }

    /**
     * Center-crops the bitmap to fill rectF. The larger of the two scale ratios makes the image
     * cover the whole rect, and the source rect is the centered region with the rect's aspect
     * ratio. A 400x600 bitmap into a 100x100 rect gives a scale of max(0.25, 0.167) = 0.25, a
     * 400x400 source region and a top offset of 100.
     */
    public final void drawBitmapCover(Canvas canvas, Bitmap bitmap, RectF rectF) {
        float max = Math.max(rectF.width() / bitmap.getWidth(), rectF.height() / bitmap.getHeight());
        float width = rectF.width() / max;
        float height = rectF.height() / max;
        float width2 = (bitmap.getWidth() - width) / 2.0f;
        float height2 = (bitmap.getHeight() - height) / 2.0f;
        canvas.drawBitmap(bitmap, new Rect(MathKt.roundToInt(width2), MathKt.roundToInt(height2), MathKt.roundToInt(width2 + width), MathKt.roundToInt(height2 + height)), rectF, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    }

    /**
     * Wide layout: f2 and f3 are the layout width and height. The text column starts 16dp right of
     * the wide card from cardRect and ends 16dp before the right edge.
     */
    public final void drawInfoPanel(Canvas canvas, Context context, DailyData dailyData, float f2, float f3) {
        float textLeft = cardRect(context, false, f2, f3).right + dpToPxText(context, 16.0f);
        float textWidth = f2 - dpToPxText(context, 16.0f) - textLeft;
        WidgetCanvasKit widgetCanvasKit = WidgetCanvasKit.INSTANCE;
        Paint datePaint = WidgetCanvasKit.createPaint$default(widgetCanvasKit, dpToPxText(context, 10.5f), TEXT_SECONDARY_COLOR, false, 4, null);
        Calendar calendar = Calendar.getInstance();
        // One is added to the month because Calendar.MONTH counts from zero.
        String dateLine = "今日一牌 · " + (calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日 "
                + WEEKDAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
        // Not-drawn state: the date, a title and a tap hint are stacked with 8dp and 6dp gaps, and
        // the whole block is vertically centered. Each line's height is its font size times 1.2.
        if (!dailyData.getHasName()) {
            Paint titlePaint = widgetCanvasKit.createPaint(dpToPxText(context, 16.0f), TEXT_PRIMARY_COLOR, true);
            Paint hintPaint = WidgetCanvasKit.createPaint$default(widgetCanvasKit, dpToPxText(context, 11.5f), TEXT_SECONDARY_COLOR, false, 4, null);
            float dateHeight = dpToPxText(context, 10.5f) * 1.2f;
            float titleHeight = dpToPxText(context, 16.0f) * 1.2f;
            float hintHeight = dpToPxText(context, 11.5f) * 1.2f;
            // For a 110dp height the block is 8 + 12.6 + 19.2 + 6 + 13.8 = 59.6dp, so it starts at
            // (110 - 59.6) / 2 = 25.2dp. Each line is then drawn at its own vertical center.
            float top = (f3 - (dpToPxText(context, 8.0f) + dateHeight + titleHeight + dpToPxText(context, 6.0f) + hintHeight)) / 2.0f;
            widgetCanvasKit.drawCenteredText(canvas, ellipsizeText(dateLine, datePaint, textWidth), textLeft, top + dateHeight / 2.0f, datePaint);
            float titleTop = top + (dateHeight + dpToPxText(context, 8.0f));
            widgetCanvasKit.drawCenteredText(canvas, ellipsizeText("今天的牌还没翻开", titlePaint, textWidth), textLeft, titleTop + titleHeight / 2.0f, titlePaint);
            float hintTop = titleTop + (titleHeight + dpToPxText(context, 6.0f));
            widgetCanvasKit.drawCenteredText(canvas, ellipsizeText("轻触，翻开今天的牌", hintPaint, textWidth), textLeft, hintTop + hintHeight / 2.0f,
                    hintPaint);
            return;
        }
        Paint namePaint = widgetCanvasKit.createPaint(dpToPxText(context, 20.0f), TEXT_PRIMARY_COLOR, true);
        Paint badgePaint = WidgetCanvasKit.createPaint$default(widgetCanvasKit, dpToPxText(context, 10.0f), TEXT_PRIMARY_COLOR, false, 4, null);
        Paint nameEnPaint = WidgetCanvasKit.createPaint$default(widgetCanvasKit, dpToPxText(context, 10.5f), TEXT_MUTED_COLOR, false, 4, null);
        TextPaint keywordPaint = new TextPaint(WidgetCanvasKit.createPaint$default(widgetCanvasKit, dpToPxText(context, 12.0f), TEXT_PRIMARY_COLOR, false, 4, null));
        float dateHeight = dpToPxText(context, 10.5f) * 1.2f;
        float nameHeight = dpToPxText(context, 20.0f) * 1.2f;
        float nameEnHeight;
        // Space for the English-name line is reserved only when that name is present, so the
        // centered block has no gap when it is missing.
        if (dailyData.getNameEn().length() > 0) {
            nameEnHeight = dpToPxText(context, 10.5f) * 1.2f;
        } else {
            nameEnHeight = 0.0f;
        }
        // Keywords are joined with " · " and a limit of -1, which means no count limit; an empty
        // keyword list gives an empty string and no layout.
        String keywords = CollectionsKt.joinToString(dailyData.getKeywords(), " · ", "", "", -1, "...", null);
        Layout keywordLayout;
        if (keywords.length() == 0) {
            keywordLayout = null;
        } else {
            // The StaticLayout wraps the keywords to the column width, keeps at most two lines and
            // ellipsizes the end. The width is forced to at least 1px so a squeezed column still
            // yields a valid layout.
            keywordLayout = StaticLayout.Builder.obtain(keywords, 0, keywords.length(), keywordPaint, RangesKt.coerceAtLeast(MathKt.roundToInt(textWidth), 1))
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(0.0f, 1.15f).setIncludePad(false)
                    .setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).build();
        }
        // The keyword block's height includes its 8dp top gap, matching the offset used when it is
        // drawn.
        float keywordHeight = keywordLayout != null ? dpToPxText(context, 8.0f) + keywordLayout.getHeight() : 0.0f;
        // The block is centered using the sum of every present line, so it moves up or down as
        // optional lines appear or disappear.
        float top = (f3 - (dpToPxText(context, 8.0f) + dateHeight + nameHeight + nameEnHeight + keywordHeight)) / 2.0f;
        widgetCanvasKit.drawCenteredText(canvas, ellipsizeText(dateLine, datePaint, textWidth), textLeft, top + dateHeight / 2.0f, datePaint);
        float nameTop = top + (dateHeight + dpToPxText(context, 8.0f));
        String orientation = dailyData.getOrientation();
        float badgePadding = dpToPxText(context, 5.0f);
        float badgeWidth;
        if (orientation != null) {
            badgeWidth = badgePaint.measureText(orientation) + badgePadding * 2.0f;
        } else {
            badgeWidth = 0.0f;
        }
        // When a badge is shown, its width plus a 6dp gap is reserved, so a long name is
        // ellipsized before it can run under the badge.
        float nameMaxWidth = orientation != null ? textWidth - badgeWidth - dpToPxText(context, 6.0f) : textWidth;
        String name = ellipsizeText(dailyData.getName(), namePaint, nameMaxWidth);
        float nameCenterY = nameTop + nameHeight / 2.0f;
        // The width returned by drawCenteredText is used to place the badge right after the text
        // actually drawn, not after the maximum width.
        float nameWidth = widgetCanvasKit.drawCenteredText(canvas, name, textLeft, nameCenterY, namePaint);
        if (orientation != null) {
            // Orientation badge drawn right after the card name
            float badgeLeft = textLeft + nameWidth + dpToPxText(context, 6.0f);
            // The badge height is the line height of the 10dp text plus 2dp, and it is centered on
            // the name's center line.
            float badgeHeight = dpToPxText(context, 10.0f) * 1.2f + dpToPxText(context, 2.0f);
            float halfBadgeHeight = badgeHeight / 2.0f;
            RectF badgeRect = new RectF(badgeLeft, nameCenterY - halfBadgeHeight, badgeLeft + badgeWidth, halfBadgeHeight + nameCenterY);
            Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(dpToPxText(context, 0.8f));
            borderPaint.setColor(BADGE_BORDER_COLOR);
            canvas.drawRoundRect(badgeRect, dpToPxText(context, 4.0f), dpToPxText(context, 4.0f), borderPaint);
            widgetCanvasKit.drawCenteredText(canvas, orientation, badgeLeft + badgePadding, nameCenterY, badgePaint);
        }
        // y tracks the bottom of the last line drawn, so the keywords sit 8dp below the English
        // name, or below the card name when there is no English name.
        float y = nameTop + nameHeight;
        if (dailyData.getNameEn().length() > 0) {
            widgetCanvasKit.drawCenteredText(canvas, ellipsizeText(dailyData.getNameEn(), nameEnPaint, textWidth), textLeft, y + nameEnHeight / 2.0f, nameEnPaint);
            y += nameEnHeight;
        }
        if (keywordLayout != null) {
            float keywordTop = y + dpToPxText(context, 8.0f);
            // A Layout always draws from its own origin, so the canvas is moved to the keyword
            // position and restored afterwards.
            canvas.save();
            canvas.translate(textLeft, keywordTop);
            keywordLayout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Narrow layout: two centered lines at the bottom. The title is the card name, or a
     * placeholder before the draw; the subtitle is the label with the orientation appended, or the
     * tap hint. Both are ellipsized to the width minus 8dp on each side.
     */
    public final void drawNarrowLabel(Canvas canvas, Context context, DailyData dailyData, float f2, float f3) {
        String str;
        String str2;
        float dpToPxSpacing = f2 - (dpToPxSpacing(context, 8.0f) * 2.0f);
        if (dailyData.getHasName()) {
            String orientation = dailyData.getOrientation();
            str = orientation == null ? "今日一牌" : "今日一牌 · " + orientation;
        } else {
            str = "轻触翻牌";
        }
        String str3 = str;
        if (dailyData.getHasName()) {
            str2 = dailyData.getName();
        } else {
            str2 = "今日一牌";
        }
        String str4 = str2;
        WidgetCanvasKit widgetCanvasKit = WidgetCanvasKit.INSTANCE;
        Paint subtitlePaint = WidgetCanvasKit.createPaint$default(widgetCanvasKit, dpToPxSpacing(context, 9.5f), TEXT_SECONDARY_COLOR, false, 4, null);
        Paint.Align align = Paint.Align.CENTER;
        subtitlePaint.setTextAlign(align);
        Paint titlePaint = widgetCanvasKit.createPaint(dpToPxSpacing(context, 12.0f), TEXT_PRIMARY_COLOR, true);
        titlePaint.setTextAlign(align);
        // The subtitle's center sits 7dp plus 0.6 of its font size above the bottom; for a 110dp
        // height that is 110 - 7 - 5.7 = 97.3dp.
        float dpToPxSpacing2 = f3 - dpToPxSpacing(context, 7.0f) - dpToPxSpacing(context, 9.5f) * 0.6f;
        // The title's center sits above the subtitle by half of each line (0.6 of each font size)
        // plus a 2dp gap: 97.3 - 5.7 - 2 - 7.2 = 82.4dp in the same example.
        float titleY = dpToPxSpacing2 - dpToPxSpacing(context, 9.5f) * 0.6f - dpToPxSpacing(context, 2.0f) - dpToPxSpacing(context, 12.0f) * 0.6f;
        widgetCanvasKit.drawCenteredText(canvas, ellipsizeText(str4, titlePaint, dpToPxSpacing), f2 / 2.0f, titleY, titlePaint);
        widgetCanvasKit.drawCenteredText(canvas, ellipsizeText(str3, subtitlePaint, dpToPxSpacing), f2 / 2.0f, dpToPxSpacing2, subtitlePaint);
    }

    /**
     * Fills a four-pointed star centered at (f2, f3). The outer points lie f4 away straight up,
     * right, down and left, and the inner corners lie on the diagonals, 0.28 × f4 out on each
     * axis; a radius of 10 puts them at offsets of 2.8.
     */
    public final void drawStar(Canvas canvas, float f2, float f3, float f4) {
        float f5 = 0.28f * f4;
        Path path = new Path();
        path.moveTo(f2, f3 - f4);
        path.lineTo(f2 + f5, f3 - f5);
        path.lineTo(f2 + f4, f3);
        path.lineTo(f2 + f5, f3 + f5);
        path.lineTo(f2, f3 + f4);
        path.lineTo(f2 - f5, f3 + f5);
        path.lineTo(f2 - f4, f3);
        path.lineTo(f2 - f5, f3 - f5);
        path.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(TEXT_SECONDARY_COLOR);
        canvas.drawPath(path, paint);
    }

    /**
     * Cuts text at the end to fit f2 pixels using TextUtils.ellipsize; a negative width is clamped
     * to 0, and the Paint is wrapped in a TextPaint because ellipsize takes one.
     */
    public final String ellipsizeText(String str, Paint paint, float f2) {
        TextUtils.TruncateAt truncateAt = TextUtils.TruncateAt.END;
        return TextUtils.ellipsize(str, new TextPaint(paint), RangesKt.coerceAtLeast(f2, 0.0f), truncateAt).toString();
    }

    /**
     * Returns null when the key is absent or its value is not a valid JSON object; any exception
     * is swallowed, so bad data shows the empty state instead of crashing the render.
     */
    public final JSONObject readJsonPref(SharedPreferences sharedPreferences, String str) {
        try {
            String str2 = sharedPreferences.getString(str, null);
            if (str2 != null) {
                return new JSONObject(str2);
            }
        } catch (Exception e2) {
        }
        return null;
    }

    /**
     * Returns null for a null or empty path, a path that is not a regular file, an image whose
     * size cannot be read, or any Throwable during decoding. The first pass reads only the
     * dimensions, and the second decodes with the chosen inSampleSize.
     */
    public final Bitmap decodeSampledBitmap(String str, int i2, int i3) {
        if (str == null || str.length() == 0) {
            return null;
        }
        if (!new File(str).isFile()) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(str, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            // Largest power of two that keeps the decoded image at least as big as requested
            int sampleSize = 1;
            // For a 1000x1500 image and a 100x150 target: 2 gives 500x750, 4 gives 250x375 and 8
            // gives 125x187, all large enough, while 16 gives 62 across, which is under 100, so
            // the loop stops with sampleSize 8.
            while (true) {
                int nextSampleSize = sampleSize * 2;
                if (options.outWidth / nextSampleSize < i2 || options.outHeight / nextSampleSize < i3) {
                    break;
                }
                sampleSize = nextSampleSize;
            }
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(str, options2);
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Returns null for a missing key, a JSON null or an empty string. Non-string values come back
     * as their optString text.
     */
    @Nullable
    public final String optNonEmptyString(@NotNull JSONObject jSONObject, @NotNull String str) {
        String optString = jSONObject.optString(str);
        if (jSONObject.isNull(str)) {
            return null;
        }
        Intrinsics.checkNotNull(optString);
        if (optString.length() == 0) {
            return null;
        }
        return optString;
    }

    /**
     * A null array gives an empty list. Entries are read in order through optString, so non-string
     * entries become text, and empty strings are dropped.
     */
    @NotNull
    public final List<String> parseStringList(@Nullable JSONArray jSONArray) {
        Iterable indices = RangesKt.until(0, jSONArray == null ? 0 : jSONArray.length());
        List<String> arrayList = new ArrayList<>();
        Iterator it = indices.iterator();
        while (it.hasNext()) {
            int nextInt = ((IntIterator) it).nextInt();
            String str = null;
            if (jSONArray != null) {
                str = jSONArray.optString(nextInt);
            }
            if (str != null) {
                arrayList.add(str);
            }
        }
        List<String> arrayList2 = new ArrayList<>();
        for (String next : arrayList) {
            if (next.length() > 0) {
                arrayList2.add(next);
            }
        }
        return arrayList2;
    }

    /**
     * i2 and i3 are the widget size in pixels, f2 and f3 are the design size in dp, and z selects
     * the narrow layout. The design is scaled uniformly to fit and centered; a 300x150px design in
     * a 600x200px widget gets scale min(2, 1.33) = 1.33, offsetX (600 - 400) / 2 = 100 and offsetY
     * 0. The card rect is then mapped into widget pixels.
     */
    @NotNull
    public final CardRender renderCardPair(@NotNull Context context, @NotNull DailyData dailyData, int i2, int i3, float f2, float f3, boolean z) {
        WidgetCanvasKit widgetCanvasKit = WidgetCanvasKit.INSTANCE;
        float designWidth = widgetCanvasKit.dpToPx(context, f2);
        float designHeight = widgetCanvasKit.dpToPx(context, f3);
        float width = i2;
        float height = i3;
        float scale = Math.min(width / designWidth, height / designHeight);
        float offsetX = (width - designWidth * scale) / 2.0f;
        float offsetY = (height - designHeight * scale) / 2.0f;
        RectF card = cardRect(context, z, designWidth, designHeight);
        float padding = widgetCanvasKit.dpToPx(context, 4.0f);
        // Card bounds in widget pixels, padded to leave room for the shadow
        RectF bounds = new RectF((card.left - padding) * scale + offsetX, (card.top - padding) * scale + offsetY,
                offsetX + (card.right + padding) * scale, offsetY + (card.bottom + padding) * scale);
        // The back is always rendered. The face is rendered only when a card name exists, matching
        // the null allowed in CardRender.face.
        return new CardRender(bounds, renderCardBitmap(bounds, scale, padding, card, context, dailyData, false),
                dailyData.getHasName() ? renderCardBitmap(bounds, scale, padding, card, context, dailyData, true) : null);
    }

    /**
     * Each key is parsed on its own; a missing or broken value becomes null, which DailyData
     * treats as empty.
     */
    @NotNull
    public final DailyData loadDailyData(@NotNull SharedPreferences sharedPreferences) {
        Intrinsics.checkNotNullParameter(sharedPreferences, "widgetData");
        return new DailyData(readJsonPref(sharedPreferences, KEY_DAILY), readJsonPref(sharedPreferences, KEY_DRAW));
    }

    /**
     * Draws one card into a bitmap the size of the padded bounds, at least 1x1 pixel. The canvas
     * is scaled first, then translated in design units by (padding - card.left, padding -
     * card.top), so the padded corner of the card lands at the bitmap's origin.
     */
    public static final Bitmap renderCardBitmap(RectF rectF, float f2, float f3, RectF rectF2, Context context, DailyData dailyData, boolean z) {
        Bitmap createBitmap = Bitmap.createBitmap(RangesKt.coerceAtLeast(MathKt.roundToInt(rectF.width()), 1), RangesKt.coerceAtLeast(MathKt.roundToInt(rectF.height()), 1), Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
        Canvas canvas = new Canvas(createBitmap);
        canvas.scale(f2, f2);
        canvas.translate(f3 - rectF2.left, f3 - rectF2.top);
        INSTANCE.drawCard(canvas, context, dailyData, rectF2, z);
        return createBitmap;
    }

    /**
     * Callback body for drawScaledCanvas. It draws the card face-up when today's card has a name,
     * otherwise back-up, and skips the card when showCard is false. The text part always runs, and
     * it returns Unit to satisfy Function2.
     */
    public static final Unit drawDailyContent(boolean showCard, Canvas canvas, Context context, DailyData dailyData, boolean narrow, float width, float height) {
        if (showCard) {
            TarotDailyKit tarotDailyKit = INSTANCE;
            tarotDailyKit.drawCard(canvas, context, dailyData, tarotDailyKit.cardRect(context, narrow, width, height), dailyData.getHasName());
        }
        if (narrow) {
            INSTANCE.drawNarrowLabel(canvas, context, dailyData, width, height);
        } else {
            INSTANCE.drawInfoPanel(canvas, context, dailyData, width, height);
        }
        return Unit.INSTANCE;
    }

    /**
     * z selects the narrow layout and z2 controls whether the card is drawn. The bitmap is i2 by
     * i3 pixels, and f2 and f3 are the design size passed on to the scaling helpers.
     */
    @NotNull
    public final Bitmap renderDailyImage(@NotNull Context context, @NotNull DailyData dailyData, int i2, int i3, float f2, float f3, boolean z, boolean z2) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(dailyData, "daily");
        Bitmap createBitmap = Bitmap.createBitmap(i2, i3, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
        Canvas canvas = new Canvas(createBitmap);
        WidgetCanvasKit widgetCanvasKit = WidgetCanvasKit.INSTANCE;
        float radius = widgetCanvasKit.scaleFactor(i2, i3, f2, f3, 16.0f);
        Path path = new Path();
        path.addRoundRect(new RectF(0.0f, 0.0f, i2, i3), radius, radius, Path.Direction.CW);
        // Only the background is drawn inside the rounded clip; the restore before
        // drawScaledCanvas means the content drawing is not clipped by this path.
        canvas.save();
        canvas.clipPath(path);
        canvas.drawColor(BACKGROUND_COLOR);
        // The cloth image is decoded near widget size, cover-cropped across the whole area and
        // recycled, then OVERLAY_COLOR is painted over it. Without a cloth image only
        // BACKGROUND_COLOR is visible.
        Bitmap decodeSampledBitmap = decodeSampledBitmap(dailyData.getCloth(), i2, i3);
        if (decodeSampledBitmap != null) {
            INSTANCE.drawBitmapCover(canvas, decodeSampledBitmap, new RectF(0.0f, 0.0f, i2, i3));
            decodeSampledBitmap.recycle();
            canvas.drawColor(OVERLAY_COLOR);
        }
        canvas.restore();
        WidgetCanvasKit.drawScaledCanvas$default(widgetCanvasKit, canvas, context, i2, i3, f2, f3, false,
                (Function2<Float, Float, Unit>) (width, height) -> drawDailyContent(z2, canvas, context, dailyData, z, (float) width, (float) height),
                64, null);
        return createBitmap;
    }
}
