/*
 * Shows one image through a Matrix, lets the user pinch or double-tap to zoom and drag to pan, and
 * clamps the image to its allowed bounds. onMeasure fits the drawable into the view and stores its
 * fitted size in displayWidth and displayHeight. zoomTo, the drag code and keepInBounds all treat
 * that size times currentZoom as the content size, and all change the same matrix, which the touch
 * listener applies after each event. Inside a ViewPager, the view lets the pager take swipes only
 * when the image is at a horizontal edge, and single taps toggle the pager's full-screen system
 * UI.
 */
package com.brariro.intelliim.android.imageviewer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An image view that allows the user to pinch zoom the image.
 * 
 */
public class ZoomableImageView extends ImageView {

    /**
     * Constructor
     */
    public ZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        super.setClickable(true);
        this.context = context;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        matrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(matrix);
        // The MATRIX scale type is needed for setImageMatrix to control how the drawable is drawn.
        setScaleType(ScaleType.MATRIX);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The exact float compare works because zoomTo assigns minZoom itself when it
                // clamps.
                if (currentZoom == minZoom) { 
                    zoomTo(maxZoom, e.getX(), e.getY());
                } else {
                    // This is a factor, not a target. With the defaults (max 3, min 1) it is 0.5/3
                    // ≈ 0.167, so any zoom up to 3 falls below 1 and is clamped to minZoom. From
                    // 3, the real scale becomes 1/3, so double tap toggles between the two limits.
                    zoomTo(0.5f/maxZoom, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                ViewParent parent = getParent();
                if (parent instanceof ViewPager) {
                    ViewPager viewPager = ((ViewPager) parent);
                    // A clear low-profile flag means the system UI is showing, so the tap hides
                    // it. Otherwise the tap shows the UI and schedules hiding it again.
                    if ((viewPager.getSystemUiVisibility()&View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0) {
                        viewPager.setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                    else {
                        // Toggle immersion mode off
                        viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        // Hide the system UI again after 3 seconds
                        getHandler().removeCallbacks(hideUiRunnable);
                        // The pending runnable is removed first so that repeated taps restart the
                        // delay instead of queueing several hides.
                        getHandler().postDelayed(hideUiRunnable, 3000);
                    }
                }
                return super.onSingleTapConfirmed(e);
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Every event reaches the scale detector first; it sets MODE_ZOOM when a pinch
                // begins.
                scaleDetector.onTouchEvent(event);

                PointF currentTouchPoint = new PointF(event.getX(), event.getY());

                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // downPoint keeps the gesture's start for the click test at ACTION_UP, while
                    // lastTouch follows each drag step.
                    lastTouch.set(currentTouchPoint);
                    downPoint.set(lastTouch);
                    touchMode = MODE_DRAG;

                    /* If it's not on the edge, then don't 
                     * give control to the parent ViewPager
                     */
                    if (currentZoom > 1) {
                        matrix.getValues(matrixValues);
                        // Holds the parent back when the left edge is off-screen or the right edge
                        // lies past the view. For example, a view 1000 wide with displayWidth
                        // 1000, zoom 2 and translation 0 gives 1000 < 2001, so the pager cannot
                        // start a swipe.
                        if (matrixValues[Matrix.MTRANS_X] <= -1
                                || getWidth() - matrixValues[Matrix.MTRANS_X] 
                                        < displayWidth * currentZoom + 1) {
                            disallowParentIntercept();
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Panning is skipped during a pinch (MODE_ZOOM) and after any finger lift
                    // (MODE_NONE) until the next ACTION_DOWN.
                    if (touchMode == MODE_DRAG) {
                        float deltaX = currentTouchPoint.x - lastTouch.x;
                        float deltaY = currentTouchPoint.y - lastTouch.y;
                        // An axis whose scaled content fits inside the view gets a delta of 0, so
                        // it cannot be panned; keepInBounds then clamps any overshoot.
                        float fixTransX = getScrollDelta(deltaX, viewWidth, 
                                displayWidth * currentZoom);
                        float fixTransY = getScrollDelta(deltaY, viewHeight, 
                                displayHeight * currentZoom);
                        matrix.postTranslate(fixTransX, fixTransY);
                        keepInBounds();
                        lastTouch.set(currentTouchPoint.x, currentTouchPoint.y);
                        
                        /* If it's not on the edge, then don't 
                         * give control to the parent ViewPager
                         */
                        if (currentZoom > 1) {
                            matrix.getValues(matrixValues);
                            // Dragging left with the right edge reached, or right with the left
                            // edge reached, lets the ViewPager page. For example, a view 1000
                            // wide, content 2000 and translation -1000 give 1000 + 1000 = 2000 ≥
                            // 1999 when dragging left. In every other case the image keeps the
                            // gesture.
                            if (deltaX < 0 
                                    && getWidth() - matrixValues[Matrix.MTRANS_X] >= 
                                    currentZoom * displayWidth - 1 ) {
                                allowParentIntercept();
                            } else if (deltaX > 0 
                                    && matrixValues[Matrix.MTRANS_X] >= -1) {
                                allowParentIntercept();
                            } else {
                                disallowParentIntercept();
                            }                      
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    touchMode = MODE_NONE;
                    // If the finger has moved, then don't call performClick()
                    int xDist = (int) Math.abs(currentTouchPoint.x - downPoint.x);
                    int yDist = (int) Math.abs(currentTouchPoint.y - downPoint.y);
                    // The touch counts as a click only if the finger moved less than
                    // CLICK_THRESHOLD pixels on both axes since ACTION_DOWN.
                    if (xDist < CLICK_THRESHOLD && yDist < CLICK_THRESHOLD) {
                        performClick();
                    }
                    // Interception is allowed again here, so the next gesture starts with the
                    // pager able to swipe.
                    allowParentIntercept();
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // A finger lifting while others stay down ends dragging, so the remaining
                    // finger does not pan until a new ACTION_DOWN resets lastTouch.
                    touchMode = MODE_NONE;
                    break;
                }

                setImageMatrix(matrix);
                invalidate();
                gestureDetector.onTouchEvent(event);
                // Returning true claims the whole gesture, so the view keeps receiving its moves
                // and the final ACTION_UP.
                return true;
            }
        });

    }

    /**
     * allowParentIntercept mirrors the last request sent, so the parent is asked only when the
     * state changes. Both helpers rely on the view having a parent.
     */
    private void disallowParentIntercept() {
        if (allowParentIntercept) {
            getParent().requestDisallowInterceptTouchEvent(true);
            allowParentIntercept = false;
        }
    }

    private void allowParentIntercept() {
        if (!allowParentIntercept) {
            getParent().requestDisallowInterceptTouchEvent(false);
            allowParentIntercept = true;
        }
    }
    
    /**
     * ScaleListener listens for ongoing MotionEvent events and scales the view
     * accordingly.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector reports the change since the previous onScale, so zoomTo multiplies it
            // into currentZoom rather than assigning it.
            zoomTo(detector.getScaleFactor(), 
                    detector.getFocusX(), 
                    detector.getFocusY());
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Switching to MODE_ZOOM keeps the drag code from also panning while two fingers
            // pinch.
            touchMode = MODE_ZOOM;
            return true;
        }
    }
    
    /**
     * Zoom the image to the provided scale, taking care not to zoom beyond the bounds.
     */
    private void zoomTo(float scale, float focusX, float focusY) {
        float startingScale = currentZoom;
        // For example, at zoom 2.5 a factor of 1.5 would give 3.75. That clamps to maxZoom 3, and
        // the factor is recomputed as 3 / 2.5 = 1.2, so the matrix stays in step with currentZoom.
        currentZoom *= scale;
        if (currentZoom > maxZoom) {
            currentZoom = maxZoom;
            scale = maxZoom / startingScale;
        } else if (currentZoom < minZoom) {
            currentZoom = minZoom;
            scale = minZoom / startingScale;
        }

        // While the scaled image still fits the view in either dimension, it scales around the
        // view center. Once it is larger in both, it scales around the fingers or the tap point.
        if (displayWidth * currentZoom <= viewWidth || displayHeight * currentZoom <= viewHeight) {
            matrix.postScale(scale, scale, viewWidth / 2, viewHeight / 2);
        } else {
            matrix.postScale(scale, scale, focusX, focusY);
        }
        keepInBounds();
    }

    /**
     * Returns the shift that brings a translation back into the allowed range. Content no larger
     * than the view must stay inside [0, view - content], and larger content must cover the view
     * with [view - content, 0]. For example, view 1000 and content 2000 give the range [-1000, 0];
     * a translation of 200 returns -200, and -1200 returns 200.
     */
    float getFixDelta(float translate, float viewDim, float contentDim) {
        float minTranslate;
        float maxTranslate;

        if (contentDim <= viewDim) { 
            minTranslate = 0;
            maxTranslate = viewDim - contentDim;
        } else {
            minTranslate = viewDim - contentDim;
            maxTranslate = 0;
        }

        if (translate < minTranslate) {
            return -translate + minTranslate;
        } else if (translate > maxTranslate) {
            return -translate + maxTranslate;
        }
        return 0;
    }

    /**
     * Force the image back into its bounds if the user has scrolled too far.
     */
    void keepInBounds() {
        matrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];

        float fixTransX = getFixDelta(transX, viewWidth, 
                displayWidth * currentZoom);
        float fixTransY = getFixDelta(transY, viewHeight, 
                displayHeight * currentZoom);

        if (fixTransX != 0 || fixTransY != 0) {
            matrix.postTranslate(fixTransX, fixTransY);
        }
    }
    
    /**
     * Passes the drag delta through only when the content is larger than the view on that axis;
     * otherwise it returns 0.
     */
    float getScrollDelta(float delta, float viewSize, float currentSize) {
        float fixTrans = 0;
        if (currentSize <= viewSize) { 
            fixTrans = 0;
        } else {
            fixTrans = delta;
        }
        return fixTrans;
    }

//START Variables for the Runnables    ==================================================

    private Runnable hideUiRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted by the single-tap handler; it hides the UI again only if the parent is still
            // a ViewPager when it runs.
            ViewParent parent = getParent();
            if (parent instanceof ViewPager) {
                ((ViewPager) parent).setSystemUiVisibility(
                        SYSTEM_UI_FLAG_FULLSCREEN | 
                        SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    };
    
//END   Variables for the Runnables    ==================================================

//START OnMeasure                      ==================================================

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The sizes come from the measure specs, not from the dimensions super has just measured.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        //
        // Rescales image on rotation
        //
        if (lastWidth != viewWidth || lastHeight != viewHeight) {
            // Zero sizes are not stored, so the fit is tried again on the next measure.
            if (viewWidth != 0 && viewHeight != 0) {
                lastHeight = viewHeight;
                lastWidth = viewWidth;

                // Only an unzoomed image is refitted; a zoomed one keeps its matrix and is only
                // clamped by keepInBounds.
                if (currentZoom == 1.0f) {
                    Drawable drawable = getDrawable();
                    if (drawable == null || 
                            drawable.getIntrinsicWidth() == 0 || 
                            drawable.getIntrinsicHeight() == 0) {
                        // The new size is already stored at this point, so without a drawable the
                        // fit is not tried again until the size changes.
                        return;
                    }
                    int bmWidth = drawable.getIntrinsicWidth();
                    int bmHeight = drawable.getIntrinsicHeight();

                    float xRatio = (float) viewWidth / (float) bmWidth;
                    float yRatio = (float) viewHeight / (float) bmHeight;
                    // Fits the whole image inside the view. For example, a view 1080x1920 and a
                    // bitmap 2000x1000 give ratios 0.54 and 1.92 and a scale of 0.54. The image
                    // becomes 1080x540, with vertical margins of (1920 - 540) / 2 = 690,
                    // displayWidth 1080 and displayHeight 540.
                    float scale = Math.min(xRatio, yRatio);
                    matrix.setScale(scale, scale);
                    float bmHeightVisible = viewHeight - (scale*bmHeight);
                    float bmWidthVisible = viewWidth - (scale*bmWidth);

                    bmHeightVisible /= 2;
                    bmWidthVisible /= 2;

                    matrix.postTranslate(bmWidthVisible, bmHeightVisible);
                    displayWidth = viewWidth - (2 * bmWidthVisible);
                    displayHeight = viewHeight - (2 * bmHeightVisible);
                    setImageMatrix(matrix);
                }

                keepInBounds();
            }

        }
    }

//END   OnMeasure                      ==================================================

//START Getters and Setters            ==================================================
    

    /**
     * Sets the maximum zoom ratio allowed.
     */
    public void setMaxZoom(float max) {
        // Not checked against minZoom or currentZoom. The new limit takes effect at the next
        // zoomTo clamp and in the double-tap factor.
        maxZoom = max;
    }

//END   Getters and Setters            ==================================================

//START Variable Declarations          ==================================================

    // We can be in one of these 3 states
    static final int MODE_NONE = 0;
    /**
     * MODE_DRAG is set on ACTION_DOWN, MODE_ZOOM by the scale listener, and MODE_NONE on any
     * finger lift; only MODE_DRAG lets moves pan.
     */
    static final int MODE_DRAG = 1;
    static final int MODE_ZOOM = 2;

    // Max difference between a ACTION_DOWN and ACTION_UP to perform a click
    static final int CLICK_THRESHOLD = 3;
    
    /**
     * The single transform for the drawable; zoomTo, drag and keepInBounds change it, and the
     * touch listener applies it.
     */
    Matrix matrix;
    int touchMode = MODE_NONE;

    // Manage scaling
    Context context;
    ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;

    // Remember our positions
    PointF lastTouch = new PointF();
    PointF downPoint = new PointF();
    /**
     * viewWidth and viewHeight are the size from the last measure; lastWidth and lastHeight hold
     * the size last fitted, so size changes can be detected.
     */
    int viewWidth, viewHeight, lastHeight, lastWidth;
    /**
     * Zero until onMeasure fits a drawable, so before then any content counts as fitting and
     * cannot be panned.
     */
    protected float displayWidth, displayHeight;

    float minZoom = 1.0f;

    float maxZoom = 3.0f;
    /**
     * A multiplier on the fitted size, where 1 means fitted; zoomTo keeps it within [minZoom,
     * maxZoom].
     */
    float currentZoom = 1.0f;

    // For checking the matrix values
    float[] matrixValues;
    /**
     * Mirrors the last value requested of the parent; it starts as true, which matches a parent
     * that has not been told to stop intercepting.
     */
    boolean allowParentIntercept = true;

    //END   Variable Declarations          ==================================================
}
