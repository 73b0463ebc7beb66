package net.velneno.uanews.gui.controls.photoview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.OverScroller;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Zoomable image of the full-screen image preview. The image is first fitted into the view and
 * centred; pinch zooms it between MIN_SCALE and MAX_SCALE around the fingers, double tap toggles
 * between fitted and MID_SCALE around the tap, and a zoomed image can be dragged and flung, never
 * further than its edges. Any new image starts fitted again.
 */
public class PhotoView extends AppCompatImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MID_SCALE = 2.5f;
    private static final float MAX_SCALE = 4f;
    private static final long ZOOM_DURATION = 200;

    /**
     * Fits the drawable into the view; suppMatrix holds the user's zoom and pan on top of it.
     */
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private final RectF displayRect = new RectF();

    private final GestureHandler handler = new GestureHandler();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OverScroller scroller;

    private float lastX;
    private float lastY;
    private int lastPointerCount;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        scroller = new OverScroller(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                handler.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomTo(getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 != null) {
                    handler.onFling(e1.getX(), e1.getY(), velocityX, velocityY);
                }
                return true;
            }
        });
        resetMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called by the super constructor too, before the fields exist.
        if (scroller != null) {
            resetMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        // Drags follow the centre of all fingers; a change of finger count restarts the drag.
        float x = 0;
        float y = 0;
        int count = event.getPointerCount();
        boolean pointerUp = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP;
        for (int i = 0; i < count; i++) {
            if (!(pointerUp && i == event.getActionIndex())) {
                x += event.getX(i);
                y += event.getY(i);
            }
        }
        int fingers = pointerUp ? count - 1 : count;
        x /= fingers;
        y /= fingers;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                // While zoomed the image keeps the gesture from scrolling parents.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (fingers == lastPointerCount && !scaleDetector.isInProgress()) {
                    handler.onDrag(x - lastX, y - lastY);
                }
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        lastPointerCount = fingers;
        return true;
    }

    private float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Fits and centres the current drawable (like FIT_CENTER) and drops any zoom and pan.
     */
    private void resetMatrix() {
        Drawable d = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        baseMatrix.reset();
        suppMatrix.reset();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
            baseMatrix.setRectToRect(
                    new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight),
                    Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /**
     * Keeps the image inside the view: an image smaller than the view is centred, a larger one
     * may not leave a gap at any edge. Then shows the result.
     */
    private void applyMatrix() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            suppMatrix.postTranslate(
                    correction(rect.left, rect.right, viewWidth),
                    correction(rect.top, rect.bottom, viewHeight));
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
    }

    private static float correction(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            return (size - length) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    /**
     * The drawable's bounds on screen under the current matrices, or null without a drawable.
     */
    private RectF getDisplayRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(suppMatrix);
        displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        m.mapRect(displayRect);
        return displayRect;
    }

    /**
     * Animates the zoom to scale, keeping the point (x, y) in place.
     */
    private void zoomTo(final float scale, final float x, final float y) {
        ValueAnimator animator = ValueAnimator.ofFloat(getScale(), scale);
        animator.setDuration(ZOOM_DURATION);
        animator.addUpdateListener(a -> {
            float factor = (Float) a.getAnimatedValue() / getScale();
            suppMatrix.postScale(factor, factor, x, y);
            applyMatrix();
        });
        animator.start();
    }

    /**
     * Turns the raw gestures into matrix changes.
     */
    private class GestureHandler implements OnGestureListener, Runnable {
        private int currentX;
        private int currentY;

        @Override
        public void onDrag(float dx, float dy) {
            if (getScale() > MIN_SCALE) {
                suppMatrix.postTranslate(dx, dy);
                applyMatrix();
            }
        }

        @Override
        public void onFling(float startX, float startY, float velocityX, float velocityY) {
            RectF rect = getDisplayRect();
            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            if (rect == null || getScale() <= MIN_SCALE) {
                return;
            }
            // The scroller runs in "distance scrolled from the left/top edge" units.
            currentX = Math.round(-rect.left);
            currentY = Math.round(-rect.top);
            int maxX = Math.max(0, Math.round(rect.width() - viewWidth));
            int maxY = Math.max(0, Math.round(rect.height() - viewHeight));
            scroller.fling(currentX, currentY, Math.round(-velocityX), Math.round(-velocityY), 0, maxX, 0, maxY);
            postOnAnimation(this);
        }

        @Override
        public void onScale(float scaleFactor, float focusX, float focusY) {
            float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, getScale() * scaleFactor));
            float factor = target / getScale();
            suppMatrix.postScale(factor, factor, focusX, focusY);
            applyMatrix();
        }

        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                suppMatrix.postTranslate(currentX - scroller.getCurrX(), currentY - scroller.getCurrY());
                currentX = scroller.getCurrX();
                currentY = scroller.getCurrY();
                applyMatrix();
                postOnAnimation(this);
            }
        }
    }
}
