/*
 * Draws two string-resource labels side by side, the selected one opaque and the other at half
 * alpha, and lets the user drag them sideways. onMeasure computes each label's draw position
 * (mItemShifts) and its snap scroll offset (mItemX), then reapplies the current index. On release,
 * getIndex picks the item whose offset is nearest scrollX and starts a 320 ms Scroller snap, which
 * computeScroll advances frame by frame, and doIndex reports the choice to the listener. Before
 * the first measure every mItemX entry is 0, so setIndex then scrolls to 0.
 */
package com.galnoro.mome.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.galnoro.mome.R;

public class CountView extends View {

    /**
     * Field initializers run after super(...) returns, so this already holds the constructor's
     * context; BOTTOM_FONT_SIZE below depends on it, so the order of these two fields matters.
     */
    private final Context CONTEXT = getContext();
    /**
     * 15 dp in pixels, e.g. 45 px at density 3.
     */
    private final int BOTTOM_FONT_SIZE = dp2px(CONTEXT, 15);
    private TextPaint mTextPaint;
    private TextPaint mSelectedTextPaint;
    private float[] mItemShifts; // 记录item偏移量，如 [ 拍照 录像 ]，以居中方式绘制
    private String[] mItems = {getResources().getString(R.string.label_record_photo), getResources().getString(R.string.label_record_video)}; // 拍照 录像
    private float[] mItemX; // 记录item位置，滑动至中心
    private OnChangeListener mChangeListener;
    // 当前选中项，0拍照、1视频
    private int mIndex = 0;

    /**
     * 滚动相关
     */
    // 滚动对象
    private Scroller mScroller;
    /**
     * Holds the previous touch x, so each ACTION_MOVE scrolls only by the change since the last
     * event.
     */
    private int mLastX;

    public CountView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // mItems is already filled by its field initializer here, so both arrays get one slot per
        // label.
        mItemShifts = new float[mItems.length];
        mItemX = new float[mItems.length];
        setUp();
    }

    public static int dp2px(Context context, float value) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 15 dp at density 2.625 gives
        // 39.375 + 0.5, truncated to 39.
        return (int) (value * scale + 0.5f);
    }

    public CountView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountView(Context context) {
        this(context, null);
    }

    private void setUp() {
        mSelectedTextPaint = new TextPaint();
        mSelectedTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mSelectedTextPaint.setTextSize(BOTTOM_FONT_SIZE);
        mSelectedTextPaint.setColor(0xFFFFFFFF);

        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(BOTTOM_FONT_SIZE);
        mTextPaint.setColor(0xFFFFFFFF);
        // setAlpha comes after setColor because setColor also sets alpha; 128 of 255 draws
        // unselected labels about half transparent.
        mTextPaint.setAlpha(128);

        mScroller = new Scroller(CONTEXT);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        int xPosition = (int) event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops the snap still running from the last release.
                mScroller.abortAnimation();
                mLastX = xPosition;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = xPosition - mLastX;
                // Scrolling by -dx makes the labels follow the finger: a drag of 30 px to the
                // right lowers scrollX by 30.
                scrollBy(-dx, 0);
                mLastX = xPosition;
                break;
            case MotionEvent.ACTION_UP:
                doIndex(getIndex());
                break;
        }
        // Returning true for every event keeps the gesture, so the later MOVE and UP events reach
        // this view.
        return true;
    }

    /**
     * 触发{@link OnChangeListener}事件
     *
     * @param index 选中的index
     */
    private void doIndex(int index) {
        mIndex = index;
        if  (mChangeListener != null) {
            mChangeListener.doIndex(mIndex);
        }
    }

    public int getIndex() {
        int x = getScrollX();
        float minDistance = Float.MAX_VALUE;
        for (int i = 0; i < mItemX.length; i++) {
            // E.g. mItemX 0 and 170 with scrollX 100 gives distances 100 and 70, so item 1 wins;
            // the strict > keeps the earlier item on a tie such as scrollX 85.
            float distance = Math.abs(mItemX[i] - x);
            if (minDistance > distance) {
                mIndex = i;
                minDistance = distance;
            }
        }
        // mIndex is already updated here, so onDraw highlights the new item while the snap is
        // still running.
        smoothScrollTo((int) mItemX[mIndex]);
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
        // Jumps at once without animation and without notifying the listener.
        scrollTo((int) mItemX[mIndex], 0);
    }

    public void setOnChangeListener(OnChangeListener changeListener) {
        this.mChangeListener = changeListener;
    }

    private void smoothScrollTo(int destX) {
        int scrollX = getScrollX();
        int delta = destX - scrollX;
        smoothScrollBy(delta);
    }

    private void smoothScrollBy(int delta) {
        // invalidate schedules a draw, during which the framework calls computeScroll to apply
        // each animation step.
        mScroller.startScroll(getScrollX(), 0, delta, 0, 320);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns false once the 320 ms run ends, which stops the
        // postInvalidate loop.
        if (mScroller != null && mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Starting centerX at minus half the first label makes mItemX[0] zero, so scrollX 0 centres
        // item 0. E.g. width 1080 with labels 100 and 120 px wide gives shifts 490 and 650 and
        // mItemX 0 and 170.
        float centerX = -this.mTextPaint.measureText(mItems[0]) / 2;
        float shift = getMeasuredWidth() / 2 + centerX;
        for (int i = 0; i < mItems.length; i++) {
            float w = mTextPaint.measureText(mItems[i]);
            // 第i个的偏移量
            this.mItemShifts[i] = shift;

            // This 60 px gap must match the one added to centerX, or the snap targets drift from the
            // drawn centres.
            shift += w + 60;

            float halfWidth = w / 2;
            centerX += halfWidth;
            // 第i个的X坐标
            this.mItemX[i] = centerX;

            // This steps past the rest of this label and the gap; adding the next label's half
            // width then lands on its centre, e.g. 0 + 50 + 60 = 110, then 110 + 60 = 170.
            centerX += halfWidth + 60;
        }
        // Reapplies the current index so the scroll position matches the offsets just recomputed
        // for this size.
        setIndex(mIndex);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // drawText treats y as the baseline, so the labels sit just above the vertical middle.
        float y = getMeasuredHeight() / 2;

        for (int i = 0; i < mItems.length; i++) {
            if (mIndex == i) {
                canvas.drawText(mItems[i], mItemShifts[i], y, mSelectedTextPaint);
            } else{
                canvas.drawText(mItems[i], mItemShifts[i], y, mTextPaint);
            }
        }
    }

    /**
     * Called after every release, even when the nearest item has not changed.
     */
    public interface OnChangeListener {
        /**
         * 声明当前位置{@code index}对应的{@link CountView#mItems}位置
         *
         * @param index 当前中心index
         */
        void doIndex(int index);
    }
}
