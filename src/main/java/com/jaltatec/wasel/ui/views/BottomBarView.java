/*
 * Custom-drawn bottom tab bar that splits its width into equal cells, one per Tab, paints
 * unselected cells lowered by a top margin and the selected cell full height with a shadow, and
 * reports taps to an OnTabSelectedListener. onMeasure rebuilds the cell and inner rectangles that
 * onDraw and the touch handling read, so setTabs depends on requestLayout running before the next
 * draw. Touches are tracked through DOWN, MOVE, UP and CANCEL using shared press and slide state.
 * A tap picks the cell whose centre is nearest the touch point, and the selected index is kept
 * across instance-state save and restore.
 */
package com.jaltatec.wasel.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.jaltatec.wasel.R;

import timber.log.Timber;

public class BottomBarView extends View {
    /**
     * Number of cells: 3 until setTabs replaces it with the tab count. It is also the divisor for
     * cell width in calculateRectangles.
     */
    private int mMax = 3;
    /**
     * Selected index; the default of 1 is the middle of the default three cells.
     */
    private int mSelectedItem = 1;
    /**
     * Index under the finger between DOWN and UP, or -1 when nothing is pressed; onDraw paints
     * that cell in mPressedColor.
     */
    private int mPressedItem = -1;
    /**
     * Set to 16dp in onMeasure; unselected cells start this much lower than the selected one, so
     * the selected cell stands raised above the rest.
     */
    private int mTopMargin = 0;

    /**
     * Touch-down coordinates, compared on each MOVE against mSlideDist to tell a tap from a slide.
     */
    private float mX;
    private float mY;
    /**
     * Movement threshold of 5dp in pixels; past it on either axis the gesture counts as a slide
     * and UP chooses no tab.
     */
    private int mSlideDist;
    private boolean isSlided = false;

    private int mPressedColor;
    private Paint mColorPaint;
    private Paint mTextPaint;
    private Paint mShadowPaint;

    /**
     * Per-cell bounds and their padded content areas, indexed like tabs; both arrays stay empty
     * until the first measure.
     */
    private Rect[] mRects = {};
    private Rect[] mInnerRects = {};
    private Tab[] tabs = null;
    private OnTabSelectedListener onTabSelectedListener;

    /**
     * One cell's look: icons for the selected and unselected state, the background color for each
     * state, and a label that is measured and drawn on every frame, so it must not be null.
     */
    public static class Tab {
        private final Bitmap iconOn;
        private final Bitmap iconOff;
        private final int colorOn;
        private final int colorOff;
        private final String label;

        public Tab(Bitmap iconOn, Bitmap iconOff, int colorOn, int colorOff, String label) {
            this.iconOn = iconOn;
            this.iconOff = iconOff;
            this.colorOn = colorOn;
            this.colorOff = colorOff;
            this.label = label;
        }
    }

    /**
     * Receives the new index only when a tap lands on a cell other than the current selection.
     */
    public interface OnTabSelectedListener {
        void onTabSelected(int position);
    }

    public BottomBarView(Context context) {
        this(context, null);
    }

    public BottomBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Touch goes through processTouch; when it returns false the view's default onTouchEvent
        // also runs for that event.
        setOnTouchListener((v, event) -> processTouch(v, event));

        mSlideDist = dp2px(5);
        mPressedColor = ContextCompat.getColor(context, R.color.tabPressedColor);

        /*
         * Color
         * */
        mShadowPaint = new Paint();
        mShadowPaint.setAntiAlias(true);
        mShadowPaint.setColor(Color.WHITE);
        // The shadow layer blurs 3dp of translucent black around whatever this paint fills;
        // drawRect uses it only for the selected cell.
        mShadowPaint.setShadowLayer(dp2px(3), 0f, 0f, Color.parseColor("#40000000"));
        mShadowPaint.setStyle(Paint.Style.FILL);
        // Shadow layers on shapes other than text need software rendering, so the whole view is
        // drawn into a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, mShadowPaint);

        mColorPaint = new Paint();
        mColorPaint.setAntiAlias(true);
        // drawRect switches this paint to FILL and the cell color before each use, so STROKE only
        // affects the blue outline onDraw draws when there are no tabs.
        mColorPaint.setColor(Color.BLACK);
        mColorPaint.setStyle(Paint.Style.STROKE);


        /*
         * Text
         * */
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                16, getResources().getDisplayMetrics()));

    }

    public void setOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
        this.onTabSelectedListener = onTabSelectedListener;
    }

    public OnTabSelectedListener getOnTabSelectedListener() {
        return onTabSelectedListener;
    }

    public int getMax() {
        return mMax;
    }

    public void setTabs(Tab[] tabs) {
        // Null or empty arrays are ignored, keeping the previous tabs, count and selection.
        if (tabs == null || tabs.length == 0) return;
        // The rectangles are not rebuilt here; requestLayout has onMeasure size mRects to the new
        // count before the next draw.
        mMax = tabs.length;
        // The middle tab becomes selected by integer halving: 5 tabs give 2, 4 tabs give 2, 1 tab
        // gives 0.
        mSelectedItem = mMax / 2;
        this.tabs = tabs;
        requestLayout();
        invalidate();
    }

    public int getSelectedItem() {
        return mSelectedItem;
    }

    public void setSelectedItem(int selectedItem) {
        // Only indexes at or above mMax are rejected. The listener is not told about selections
        // set from code.
        if (selectedItem >= mMax) return;

        this.mSelectedItem = selectedItem;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);

        if (tabs != null) {

            for (int i = 0; i < tabs.length; i++) {

                // The selected cell is skipped here and drawn last, so its full-height block and
                // shadow lie over its neighbours instead of under them.
                if (i == mSelectedItem) continue;

                Tab tab = tabs[i];
                Rect rect = mRects[i];
                Rect innerRect = mInnerRects[i];

                int color = i == mPressedItem ? mPressedColor : tab.colorOff;

                // Unselected cells start mTopMargin lower and use the smaller icon layout.
                drawRect(canvas, rect, mTopMargin, color, false);
                drawIconAndText(canvas, tab, innerRect, true, false);

            }

            // Draws the raised cell only if the index still fits the tab array, for example after
            // an index is restored from saved state.
            if (mSelectedItem < tabs.length && mSelectedItem != -1) {
                Tab tabSelected = tabs[mSelectedItem];

                int color = mSelectedItem == mPressedItem ? mPressedColor : tabSelected.colorOn;

                // A top margin of 0 makes the selected cell full height, so it stands above the
                // lowered cells.
                drawRect(canvas, mRects[mSelectedItem], 0, color, true);
                drawIconAndText(canvas, tabSelected, mInnerRects[mSelectedItem], false, true);
            }

        } else {

            // With no tabs set, the bar only outlines its bounds in blue.
            mColorPaint.setColor(Color.BLUE);
            canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mColorPaint);

        }

    }

    /**
     * Fills from rect.top plus topMargin down to the bottom. For the selected cell it first fills
     * the same area with the shadow paint recolored to the cell color, so the blur falls around
     * the raised block.
     */
    private void drawRect(Canvas canvas, Rect rect, int topMargin, int color, boolean selected) {
        mColorPaint.setStyle(Paint.Style.FILL);
        mColorPaint.setColor(color);
        if (selected) {
            mShadowPaint.setColor(color);
            canvas.drawRect(rect.left, rect.top + topMargin, rect.right, rect.bottom, mShadowPaint);
        }
        canvas.drawRect(rect.left, rect.top + topMargin, rect.right, rect.bottom, mColorPaint);

    }

    private void drawIconAndText(Canvas canvas, Tab tab, Rect rect, boolean smaller, boolean selected) {
        // Unselected cells move their content down by 10% of the inner height; an inner rect 60px
        // tall starts 6px lower.
        int topOffset = smaller ? (int) (rect.height() * 0.1f) : 0;
        Rect iconAndTextRect = new Rect(rect.left, rect.top + topOffset, rect.right, rect.bottom);

        // The bottom 20% holds the label and the next 10% is a gap; for 54px this gives a 10px
        // text strip, a 5px gap and a 39px icon area.
        int textHeight = (int) (iconAndTextRect.height() * 0.2f);
        int padding = (int) (iconAndTextRect.height() * 0.1f);

        Rect textRect = new Rect(iconAndTextRect.left, iconAndTextRect.bottom - textHeight,
                iconAndTextRect.right, iconAndTextRect.bottom);
        Rect iconRect = new Rect(iconAndTextRect.left, iconAndTextRect.top,
                iconAndTextRect.right, iconAndTextRect.bottom - textHeight - padding);

        // draw icon
        Bitmap bitmap = selected ? tab.iconOn : tab.iconOff;
        if (bitmap != null) {
            Timber.d("drawIconAndText: %s, %s", bitmap.getWidth(), bitmap.getHeight());
            // The icon area is cut to a centred square by trimming half the difference off each
            // end of the longer side; a 100x39 area loses 30px on the left and right. The bitmap
            // is then scaled into it.
            if (iconRect.height() > iconRect.width()) {
                int diff = (iconRect.height() - iconRect.width()) / 2;
                iconRect = new Rect(iconRect.left, iconRect.top + diff, iconRect.right, iconRect.bottom - diff);
            } else {
                int diff = (iconRect.width() - iconRect.height()) / 2;
                iconRect = new Rect(iconRect.left + diff, iconRect.top, iconRect.right - diff, iconRect.bottom);
            }
            // A null source rect draws the whole bitmap, scaled to iconRect.
            canvas.drawBitmap(bitmap, null, iconRect, null);
        }

        // draw text

        Rect textBounds = new Rect();
        mTextPaint.getTextBounds(tab.label, 0, tab.label.length(), textBounds);

        // Labels are always white, whatever the tab's colors.
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.getTextBounds(tab.label, 0, tab.label.length(), textBounds);

        // drawText takes the baseline as y, so adding half the measured text height to the strip's
        // centre centres the glyphs roughly vertically; CENTER alignment centres them on centerX.
        canvas.drawText(
                tab.label, textRect.centerX(),
                textRect.centerY() + (textBounds.height() / 2f),
                mTextPaint
        );

    }

    private boolean processTouch(View v, MotionEvent event) {

        // Records the start point, clears the slide flag and highlights the nearest cell;
        // returning true keeps the rest of the gesture coming to this listener.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mX = event.getX();
            mY = event.getY();
            isSlided = false;
            mPressedItem = findIndex(event.getX(), event.getY());
            Timber.d("processTouch: down %s", mPressedItem);
            invalidate();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Movement past the threshold drops the highlight and marks the gesture so UP selects
            // nothing, and returning false passes this event to the view's own onTouchEvent.
            if (Math.abs(event.getX() - mX) > mSlideDist || Math.abs(event.getY() - mY) > mSlideDist) {
                // slide
                isSlided = true;
                mPressedItem = -1;
                invalidate();
                return false;
            } else {
                Timber.d("processTouch: slide ");
            }
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A tap on a different cell selects it, redraws and notifies the listener. A tap on
            // the already selected cell only redraws when it ends on the pressed cell, to clear
            // the press color. The click sound plays in both cases.
            if (!isSlided) {
                int pos = findIndex(event.getX(), event.getY());
                if (pos != mSelectedItem) {
                    mSelectedItem = pos;
                    invalidate();
                    if (getOnTabSelectedListener() != null)
                        getOnTabSelectedListener().onTabSelected(pos);
                } else if (pos == mPressedItem) {
                    invalidate();
                }
                Timber.d("processTouch: up %s", pos);
                v.playSoundEffect(SoundEffectConstants.CLICK);
            }
            mPressedItem = -1;
            isSlided = false;
            // performClick lets any OnClickListener and accessibility services see the tap; its
            // result becomes this listener's return value.
            return v.performClick();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A parent took the gesture: the press highlight is dropped as on UP, with no tab
            // change.
            mPressedItem = -1;
            isSlided = false;
            invalidate();
            return true;
        }

        // Any other action, such as extra pointers going down, is reported as not handled.
        return false;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The parent state is nested under "super" so onRestoreInstanceState can unwrap it, and
        // the selection is stored under "position".
        bundle.putParcelable("super", super.onSaveInstanceState());
        bundle.putInt("position", mSelectedItem);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Keeps the current selection when the key is absent; onDraw's bound check skips the
            // raised cell if the restored index is out of range.
            mSelectedItem = bundle.getInt("position", mSelectedItem);
            super.onRestoreInstanceState(bundle.getParcelable("super"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both spec sizes are used whatever the spec mode, so the bar takes all the space its
        // parent offers.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        mTopMargin = dp2px(16);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);

        // The rectangles are rebuilt on every measure, which keeps mRects in step with mMax after
        // setTabs.
        calculateRectangles(width, height);
    }

    private void calculateRectangles(int width, int height) {

        mRects = new Rect[mMax];
        mInnerRects = new Rect[mMax];

        // Integer division leaves the remainder unused at the right: 1080px over 4 tabs gives
        // 270px cells; 1000px over 3 gives 333px with 1px spare.
        int w = width / mMax;

        for (int i = 0; i < mMax; i++) {
            Rect rect = new Rect(w * i, 0, w * (i + 1), height);
            mRects[i] = rect;

            // Padding is 20% of the height on all four sides; a 150px bar gets 30px padding and a
            // 90px tall inner rect.
            int innerPadding = (int) (rect.height() * 0.2f);
            Rect innerRect = new Rect(rect.left + innerPadding, rect.top + innerPadding,
                    rect.right - innerPadding, rect.bottom - innerPadding);
            mInnerRects[i] = innerRect;
        }

    }

    /**
     * Returns the cell whose centre is nearest in straight-line distance, so every touch maps to
     * some tab. Because all centres share one height, the x position decides in practice, and the
     * strict comparison keeps the lower index on a tie.
     */
    private int findIndex(float x, float y) {
        float min = calcDist(x, y, mRects[0]);
        int result = 0;
        for (int i = 0; i < mRects.length; i++) {
            if (mRects[i] != null) {
                float dist = calcDist(x, y, mRects[i]);
                if (dist < min) {
                    min = dist;
                    result = i;
                }
            }
        }
        return result;
    }

    private float calcDist(float x, float y, Rect rect) {
        return (float) Math.sqrt((rect.centerX() - x) * (rect.centerX() - x) + (rect.centerY() - y) * (rect.centerY() - y));
    }


    /**
     * Converts dp to pixels with the default display's density, rounding to the nearest pixel by
     * adding 0.5 before truncation; 5dp at density 2.75 gives 14px. Without a window manager or
     * display, the new DisplayMetrics is used as it was created.
     */
    private int dp2px(int dp) {
        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display d = wm != null ? wm.getDefaultDisplay() : null;
        DisplayMetrics dm = new DisplayMetrics();
        if (d != null) {
            d.getMetrics(dm);
        }
        return (int) (dp * dm.density + 0.5f);
    }

}
