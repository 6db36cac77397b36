/*
 * Decodes the GIF into a Movie, then follows the framework's measure, layout and draw order.
 * onMeasure computes a single scale factor so the frame fits the size constraints, and onLayout
 * centres the scaled frame. onDraw picks the frame from the time since the first drawn frame, then
 * schedules the next frame while playing. mScale passes from onMeasure to the later steps, and
 * mLeft and mTop from onLayout to onDraw, which is why setMovieResource requests a new layout.
 */
package com.app.elralio.copter.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.app.elralio.copter.R;

/**
 * Plays a GIF from res/raw with android.graphics.Movie, scaled to fit the view and centred.
 * Attributes (styleable GifView): gif, the raw resource to play, and paused, which shows the
 * first frame only.
 */
public class GifView extends View {

    /** Duration used for a GIF whose own duration is 0 (a single frame). */
    private static final int DEFAULT_MOVIE_DURATION = 1000;

    private Movie mMovie;
    /**
     * 0 means playback has not started; the first onDraw after a resource is set stores the start
     * time here.
     */
    private long mMovieStart = 0;
    private boolean mPaused;

    private float mLeft;
    private float mTop;
    private float mScale = 1f;

    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.gifViewStyle);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Movie draws only on a software canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.GifView, defStyle,
                R.style.Widget_GifView);
        int movieResourceId = array.getResourceId(R.styleable.GifView_gif, 0);
        mPaused = array.getBoolean(R.styleable.GifView_paused, false);
        array.recycle();
        if (movieResourceId != 0) {
            setMovieResource(movieResourceId);
        }
    }

    /**
     * Plays the GIF of the given raw resource from its first frame.
     */
    public void setMovieResource(int rawId) {
        // If decoding fails, mMovie stays null, and the view then measures like a plain View and
        // draws nothing.
        mMovie = Movie.decodeStream(getResources().openRawResource(rawId));
        mMovieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int movieWidth = mMovie.width();
        int movieHeight = mMovie.height();
        float scaleW = 1f;
        float scaleH = 1f;
        // An UNSPECIFIED mode sets no limit, so a size only shrinks the movie when the parent caps
        // it and the movie is larger.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                && movieWidth > MeasureSpec.getSize(widthMeasureSpec)) {
            scaleW = (float) movieWidth / MeasureSpec.getSize(widthMeasureSpec);
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
                && movieHeight > MeasureSpec.getSize(heightMeasureSpec)) {
            scaleH = (float) movieHeight / MeasureSpec.getSize(heightMeasureSpec);
        }
        // Both ratios are at least 1, so the movie is shrunk and never enlarged. For example, a
        // 400x200 movie in a 200 by 300 AT_MOST space gives scaleW 2 and scaleH 1, so mScale is
        // 0.5 and the size is 200x100.
        mScale = 1f / Math.max(scaleW, scaleH);
        // With an EXACTLY spec, resolveSize can return more than the scaled movie, which is why
        // onLayout centres using the real width and height.
        setMeasuredDimension(resolveSize((int) (movieWidth * mScale), widthMeasureSpec),
                resolveSize((int) (movieHeight * mScale), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mMovie != null) {
            mLeft = (getWidth() - mMovie.width() * mScale) / 2f;
            mTop = (getHeight() - mMovie.height() * mScale) / 2f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null) {
            return;
        }
        int time = 0;
        if (!mPaused) {
            long now = SystemClock.uptimeMillis();
            if (mMovieStart == 0) {
                mMovieStart = now;
            }
            int duration = mMovie.duration();
            // A zero duration would make the modulo below throw ArithmeticException.
            if (duration == 0) {
                duration = DEFAULT_MOVIE_DURATION;
            }
            // For example, a 3000 ms movie at 7500 ms after the start shows time 1500, so playback
            // loops. When paused, time stays 0, the first frame.
            time = (int) ((now - mMovieStart) % duration);
        }
        mMovie.setTime(time);
        canvas.save();
        canvas.scale(mScale, mScale);
        // The canvas is already scaled, so the offsets are divided by mScale to land at mLeft and
        // mTop in view pixels.
        mMovie.draw(canvas, mLeft / mScale, mTop / mScale);
        canvas.restore();
        // The view only keeps asking for frames while it is playing and visible.
        if (!mPaused && getVisibility() == View.VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
