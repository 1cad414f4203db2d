/*
 * Builds the app's views in code: shared colors, dp conversion, rounded backgrounds, styled text
 * and buttons, vertical columns, and a helper that stacks children with a top margin. Illustration
 * paints a fixed picture of rounded rectangles and arcs in a 380 by 240 design space scaled to fit
 * the view. MaxColumn caps content width, and MenuScroll caps a scroll view's height to the
 * screen.
 */
package com.seltelor.tabletbridge;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class TabletUi {
    static final int BG = 0xfff3f7f8;
    static final int INK = 0xff182c39;
    static final int MUTED = 0xff59717d;
    static final int LINE = 0xffdce6e9;
    static final int ACCENT = 0xff008f7a;

    /**
     * Multiplies by display density and rounds: 18 dp at density 2.0 gives 36 px, and 1.5 dp at
     * density 1.0 rounds to 2 px.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A stroke color of 0 draws no border; any other color draws a 1 dp border. The radius is
     * given in dp.
     */
    static GradientDrawable shape(Context context, int fill, float radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radius));
        if (stroke != 0) drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    static TextView text(Context context, String value, float size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        // setTextSize without a unit takes scaled pixels, so the size follows the user's font
        // scale.
        view.setTextSize(size);
        view.setTextColor(color);
        view.setFontFeatureSettings("kern");
        view.setLineSpacing(dp(context, 3), 1.0f);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setIncludeFontPadding(true);
        return view;
    }

    static Button button(Context context, String label, boolean primary, Runnable action) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(primary ? 0xffffffff : INK);
        button.setPadding(dp(context, 18), dp(context, 12), dp(context, 18), dp(context, 12));
        button.setMinHeight(dp(context, 56));
        // A minimum width of 0 clears the default so short labels stay narrow, while the height
        // stays at least 56 dp.
        button.setMinimumWidth(0);
        int fill = primary ? ACCENT : 0xffffffff;
        // The ripple draws over a 14 dp rounded fill: the accent color with no border for primary,
        // white with a LINE border otherwise.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 0x335ee0c3 : 0x1a008f7a),
                shape(context, fill, 14, primary ? 0 : LINE), null));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Children fill the parent's width, wrap their height and sit topDp below the previous child.
     */
    static void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(parent.getContext(), topDp);
        parent.addView(child, params);
    }

    static final class Illustration extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Illustration(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            canvas.save();
            // A uniform scale keeps the 380x240 picture whole and centered: at 760x240 pixels the
            // scale is min(2, 1) = 1 and x shifts by (760 - 380) / 2 = 190.
            float scale = Math.min(width / 380f, height / 240f);
            canvas.translate((width - 380f * scale) / 2f, (height - 240f * scale) / 2f);
            canvas.scale(scale, scale);
            fill(canvas, 0xffe0f1ed, 3, 8, 365, 222, 36);
            fill(canvas, INK, 28, 36, 244, 147, 16);
            fill(canvas, 0xfff8fcfb, 38, 47, 224, 123, 9);
            fill(canvas, 0xffd1ece5, 48, 57, 63, 103, 7);
            fill(canvas, 0xff009b83, 123, 59, 127, 16, 5);
            fill(canvas, 0xffe2ebef, 123, 87, 127, 30, 5);
            fill(canvas, 0xffe2ebef, 123, 127, 57, 32, 5);
            fill(canvas, 0xffb9e2d6, 190, 127, 60, 32, 5);
            fill(canvas, INK, 133, 182, 18, 25, 4);
            fill(canvas, INK, 106, 205, 74, 7, 4);
            fill(canvas, INK, 231, 91, 112, 134, 16);
            fill(canvas, 0xffffffff, 239, 100, 96, 115, 9);
            fill(canvas, 0xffccebe2, 248, 112, 78, 34, 6);
            fill(canvas, 0xffe1eaf0, 248, 155, 33, 46, 5);
            fill(canvas, 0xffcce2df, 288, 155, 38, 46, 5);
            // The shared paint switches to stroke for the two arcs, each starting at 220 degrees
            // and sweeping 100, then back to fill for the dot.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(ACCENT);
            canvas.drawArc(287, 32, 343, 86, 220, 100, false, paint);
            canvas.drawArc(298, 44, 331, 77, 220, 100, false, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(315, 67, 3, paint);
            // restore undoes the translate and scale, so later drawing on this canvas is
            // unaffected.
            canvas.restore();
        }

        /**
         * Sets the fill style on every call because the same paint is also used for the stroked
         * arcs.
         */
        private void fill(Canvas canvas, int color, float x, float y, float width, float height, float radius) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(x, y, x + width, y + height, radius, radius, paint);
        }
    }

    static final class MaxColumn extends LinearLayout {
        MaxColumn(Context context) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Widths above 1040 dp are forced to exactly 1040 dp. At density 2, a 2400 px spec
            // becomes EXACTLY 2080 px, while narrower specs pass through unchanged.
            int maximum = dp(getContext(), 1040);
            if (MeasureSpec.getSize(widthSpec) > maximum) {
                widthSpec = MeasureSpec.makeMeasureSpec(maximum, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    static final class MenuScroll extends ScrollView {
        MenuScroll(Context context) {
            super(context);
            setFillViewport(false);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Caps the height at the screen height minus 32 dp but never below 180 dp: a 1600 px
            // screen at density 2 gives max(360, 1536) = 1536 px. AT_MOST keeps short menus short.
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            int targetHeight = Math.max(dp(getContext(), 180),
                    screenHeight - dp(getContext(), 32));
            heightSpec = MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.AT_MOST);
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
