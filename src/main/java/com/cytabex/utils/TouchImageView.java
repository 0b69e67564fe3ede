/*
 * Pinch zoom and one-finger pan on an ImageView. The view starts in FIT_CENTER. The first pinch
 * copies the fitted matrix and switches to MATRIX mode, and from then on the scale listener and
 * onTouchEvent both edit one shared Matrix. setImageBitmap puts the view back in FIT_CENTER at
 * scale 1.
 */
package com.cytabex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Photo en plein ecran (activity_main) : pincer pour zoomer (x1 a x4), glisser un doigt pour se deplacer.
 * Chaque nouvelle image repart ajustee a la vue.
 */
public class TouchImageView extends ImageView {

    /**
     * The cap is relative to the fitted image, and the floor of 1 stops zooming out below the fit.
     */
    private static final float kMaxScale = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float lastX;
    private float lastY;
    private int lastPointerCount;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (getScaleType() != ScaleType.MATRIX) {
                    // on part de l'image ajustee a la vue
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // For example, scale 3.5 and a pinch factor of 1.5 give 5.25, clamped to 4, so the
                // matrix is scaled by only 4/3.5, about 1.14.
                float newScale = Math.max(1f, Math.min(kMaxScale, scale * detector.getScaleFactor()));
                float factor = newScale / scale;
                scale = newScale;
                // Scaling about the focus point keeps the spot under the fingers still while
                // zooming.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        scale = 1f;
        setScaleType(ScaleType.FIT_CENTER);
        super.setImageBitmap(bitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Panning needs one finger now and one on the previous event, so lifting a finger after a
        // pinch does not make the image jump. Before any pinch the view is still in FIT_CENTER and
        // does not pan. Pan is not bounded to the image edges.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && lastPointerCount == 1
                && getScaleType() == ScaleType.MATRIX) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(matrix);
        }
        // Updated on every event, DOWN included, so the first MOVE measures from where the finger
        // landed.
        lastX = event.getX();
        lastY = event.getY();
        lastPointerCount = event.getPointerCount();
        return true;
    }
}
