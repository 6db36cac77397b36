package com.app.elralio.copter.utils.cutview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * The cropping area of CutActivity: a picture the user can drag and pinch under a square frame.
 * clip() returns the part of the picture inside the frame.
 */
public class ClipImageLayout extends RelativeLayout {

    /** Space between the frame and the nearer edges of the layout, in dp. */
    private static final float FRAME_MARGIN_DP = 20f;

    private final ClipZoomImageView mZoomImageView;
    private final int mMargin;

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // dp are converted to pixels. For example, 20 dp at density 3.0 gives a 60 px margin.
        mMargin = (int) (FRAME_MARGIN_DP * context.getResources().getDisplayMetrics().density);
        mZoomImageView = new ClipZoomImageView(context);
        ClipBorderView borderView = new ClipBorderView(context);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mZoomImageView, lp);
        // The border is added second, so its shade is drawn over the picture. Being a plain,
        // non-clickable View, it leaves touches to the picture underneath.
        addView(borderView, new LayoutParams(lp));
    }

    /**
     * Shows the picture at filePath, decoded no larger than the screen needs. A path that cannot
     * be decoded leaves the area empty, and clip() then returns null.
     */
    public void setImage(String filePath) {
        Bitmap bitmap = null;
        if (filePath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This pass reads only the size. A file that cannot be decoded reports -1 for both
            // sides, so the loop below does not run.
            BitmapFactory.decodeFile(filePath, options);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int maxSide = Math.max(dm.widthPixels, dm.heightPixels);
            int sampleSize = 1;
            // The sample size doubles until the longer side fits the screen. Example: a 4000 px
            // side on a 1920 px screen gives 4000/2 = 2000, still too big, then 4000/4 = 1000, so
            // sampleSize is 4.
            while (Math.max(options.outWidth, options.outHeight) / sampleSize > maxSide) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            bitmap = BitmapFactory.decodeFile(filePath, options);
        }
        mZoomImageView.setImageBitmap(bitmap);
    }

    /**
     * Returns the square of the picture inside the frame, at screen size, or null when no
     * picture is shown or the layout has no size yet.
     */
    public Bitmap clip() {
        int width = getWidth();
        int height = getHeight();
        if (mZoomImageView.getDrawable() == null || width == 0 || height == 0) {
            return null;
        }
        // The view is drawn with its current matrix, so the crop has screen pixels, not the
        // resolution of the file.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mZoomImageView.draw(new Canvas(bitmap));
        RectF frame = frameRect(width, height, mMargin);
        // The frame always lies inside the layout, so the cut stays within the bitmap. Example:
        // 1080 x 1920 with a 60 px margin gives side 960, left 60 and top 480.
        Bitmap clipped = Bitmap.createBitmap(bitmap, (int) frame.left, (int) frame.top,
                (int) frame.width(), (int) frame.height());
        // createBitmap may return its source when the region is the whole bitmap. The source is
        // recycled only when a new bitmap came back.
        if (clipped != bitmap) {
            bitmap.recycle();
        }
        return clipped;
    }

    /** The square frame, centred in a view of the given size. */
    private static RectF frameRect(int width, int height, int margin) {
        float side = Math.min(width, height) - 2 * margin;
        float left = (width - side) / 2f;
        float top = (height - side) / 2f;
        return new RectF(left, top, left + side, top + side);
    }

    /**
     * The picture, moved by one finger and scaled by two. It always covers the frame: it starts
     * just covering it, scales between that and 4 times that, and is pushed back when a move
     * would uncover part of the frame.
     */
    private class ClipZoomImageView extends ImageView
            implements ScaleGestureDetector.OnScaleGestureListener {

        private static final float MAX_SCALE_FACTOR = 4f;

        private final Matrix mMatrix = new Matrix();
        private final float[] mValues = new float[9];
        private final ScaleGestureDetector mScaleDetector;
        /**
         * Set by fitToFrame. onScale keeps the scale between this value and MAX_SCALE_FACTOR times
         * it.
         */
        private float mInitScale = 1f;
        private float mLastX;
        private float mLastY;
        /**
         * 0 means no touch is in progress, so the next event sets a fresh drag base.
         */
        private int mLastPointerCount;

        ClipZoomImageView(Context context) {
            super(context);
            // MATRIX makes the ImageView use mMatrix exactly as set, without scaling of its own.
            setScaleType(ScaleType.MATRIX);
            mScaleDetector = new ScaleGestureDetector(context, this);
        }

        @Override
        public void setImageBitmap(Bitmap bm) {
            super.setImageBitmap(bm);
            // The fit depends on both the picture and the view size. Before layout it returns
            // early, and onSizeChanged repeats it.
            fitToFrame();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            fitToFrame();
        }

        /** Scales the picture to just cover the frame and centres it. */
        private void fitToFrame() {
            Drawable d = getDrawable();
            if (d == null || getWidth() == 0 || getHeight() == 0) {
                return;
            }
            RectF frame = frameRect(getWidth(), getHeight(), mMargin);
            int dw = d.getIntrinsicWidth();
            int dh = d.getIntrinsicHeight();
            // The larger ratio makes both sides at least cover the frame. Example: a 2000 x 1000
            // picture and a 960 px frame give max(0.48, 0.96) = 0.96, so the picture becomes 1920
            // x 960.
            mInitScale = Math.max(frame.width() / dw, frame.height() / dh);
            mMatrix.reset();
            mMatrix.postScale(mInitScale, mInitScale);
            // Centred in the view. Example: a 1080 px wide view and a 1920 px picture give an x
            // offset of (1080 - 1920) / 2 = -420.
            mMatrix.postTranslate((getWidth() - dw * mInitScale) / 2f,
                    (getHeight() - dh * mInitScale) / 2f);
            setImageMatrix(mMatrix);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (getDrawable() == null) {
                return true;
            }
            mMatrix.getValues(mValues);
            // The matrix holds only uniform scaling and translation, so MSCALE_X is the current
            // scale.
            float scale = mValues[Matrix.MSCALE_X];
            float factor = detector.getScaleFactor();
            // Example: init 0.96, current 3.5 and a gesture factor of 1.5 give 5.25. This is
            // capped at 3.84, so the applied factor is 3.84 / 3.5, about 1.097.
            float target = Math.max(mInitScale,
                    Math.min(mInitScale * MAX_SCALE_FACTOR, scale * factor));
            factor = target / scale;
            mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            // Zooming out around a focus near an edge can uncover the frame, so this is corrected
            // before the matrix is applied.
            keepFrameCovered();
            setImageMatrix(mMatrix);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The scale detector sees every event first, so its gesture state stays consistent.
            mScaleDetector.onTouchEvent(event);
            if (getDrawable() == null) {
                return true;
            }
            // The drag follows the centre of all fingers; a change in the finger count restarts it.
            int pointerCount = event.getPointerCount();
            float x = 0;
            float y = 0;
            for (int i = 0; i < pointerCount; i++) {
                x += event.getX(i);
                y += event.getY(i);
            }
            x /= pointerCount;
            y /= pointerCount;
            if (pointerCount != mLastPointerCount) {
                mLastX = x;
                mLastY = y;
                mLastPointerCount = pointerCount;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    mMatrix.postTranslate(x - mLastX, y - mLastY);
                    keepFrameCovered();
                    setImageMatrix(mMatrix);
                    mLastX = x;
                    mLastY = y;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The next touch starts from a fresh base instead of the last finger position.
                    mLastPointerCount = 0;
                    break;
            }
            // Events are always consumed, so the view keeps getting the rest of the gesture after
            // ACTION_DOWN.
            return true;
        }

        /** Moves the picture back so that no part of the frame is left uncovered. */
        private void keepFrameCovered() {
            Drawable d = getDrawable();
            RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mMatrix.mapRect(rect);
            RectF frame = frameRect(getWidth(), getHeight(), mMargin);
            float dx = 0;
            float dy = 0;
            // At every allowed scale the picture is at least as large as the frame, so per axis at
            // most one side can be uncovered. Example: a left edge at 80 with the frame at 60
            // gives dx = -20.
            if (rect.left > frame.left) {
                dx = frame.left - rect.left;
            } else if (rect.right < frame.right) {
                dx = frame.right - rect.right;
            }
            if (rect.top > frame.top) {
                dy = frame.top - rect.top;
            } else if (rect.bottom < frame.bottom) {
                dy = frame.bottom - rect.bottom;
            }
            mMatrix.postTranslate(dx, dy);
        }
    }

    /** Darkens everything outside the frame and outlines the frame. */
    private class ClipBorderView extends View {

        private final Paint mShadePaint = new Paint();
        private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ClipBorderView(Context context) {
            super(context);
            // Black with partial alpha, so the picture stays visible under the shade.
            mShadePaint.setColor(0xAA000000);
            mBorderPaint.setColor(0xFFFFFFFF);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            // The outline is 1 dp wide.
            mBorderPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            RectF frame = frameRect(width, height, mMargin);
            // Four bands around the frame shade everything except the frame itself.
            canvas.drawRect(0, 0, width, frame.top, mShadePaint);
            canvas.drawRect(0, frame.bottom, width, height, mShadePaint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, mShadePaint);
            canvas.drawRect(frame.right, frame.top, width, frame.bottom, mShadePaint);
            canvas.drawRect(frame, mBorderPaint);
        }
    }
}
