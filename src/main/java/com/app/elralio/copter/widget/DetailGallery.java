/*
 * A horizontally paged media gallery that shows resource, file and downloaded images and videos
 * one page at a time. Each added item gets a page-sized FrameLayout placed side by side in an
 * AbsoluteLayout strip, and a caption TextView sits along the bottom. LoadImageThread instances
 * decode a small preview and a fuller display bitmap off the UI thread, store them on the
 * GalleryItem, and post a Message to MyHandler, which puts them into ImageViews. Touches pass
 * through onTouch to a GestureDetector: onScroll drags the strip or pinch-scales the current
 * image, and on release TouchUP picks the target page, calls ReplaceImageThread to load pages
 * within bufPage of it and unload the rest, then animates the strip with a Scroller. Tapping a
 * video page adds a SurfaceView whose surfaceCreated callback builds and prepares a MediaPlayer,
 * and this view then receives every player callback.
 */
package com.app.elralio.copter.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.app.elralio.copter.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;


/**
 * The view is its own touch, gesture, player and surface listener, so all of those callbacks share
 * the fields below. The constructor fixes the page size, and every Add method positions pages from
 * it, so the width and height passed in are the size of one page.
 */
@SuppressLint("NewApi")
public class DetailGallery extends FrameLayout implements
        View.OnTouchListener, GestureDetector.OnGestureListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
        SurfaceHolder.Callback {

    /**
     * The strip that holds every page. Its width grows by one page width with each Add call, and
     * its horizontal scroll offset is what moves the gallery from page to page.
     */
    private AbsoluteLayout floGallery;
    /**
     * Receives the new current page index, once TouchUP has settled on a page different from the
     * previous one.
     */
    public interface ElralioIndexChangeListener {
        void ehangeIndexChangeCallback(int nowIndex);
    }

    /**
     * TouchUP calls this whenever lastDistanceX is zero. That covers a plain tap, and also a
     * flyToIndex call that is not preceded by a drag.
     */
    public interface TouchEventListener {
        void MainTouchDown();
    }

    /**
     * This field is reused: first it holds this view's own params, and later the strip's params
     * while an Add method widens the strip.
     */
    private ViewGroup.LayoutParams flolp;
    /**
     * After the constructor this holds the caption's params, full width by 60 pixels.
     * AddImageResource passes it when adding its preview view.
     */
    private LayoutParams lp;
    private ArrayList<GalleryItem> myGalleryList;
    /**
     * The per-event distanceX from the last single-finger onScroll. It is positive while the
     * finger moves left. TouchUP compares it with plus and minus 30 to step a page, and then
     * resets it to 0.
     */
    private float lastDistanceX;
    /**
     * The strip scroll offset of the settled page, equal to lastImageIndex times the page width.
     * Drags are measured from this value.
     */
    private float NowDistanceX;
    /**
     * The current page index. Touch handling, captions, zooming and the player all refer to this
     * index.
     */
    private int lastImageIndex;
    private int thisImageindex;
    /**
     * StartLenght holds the finger distance at the start of a pinch. The value -1 means no pinch
     * is in progress, and ACTION_UP puts it back to -1.
     */
    private float NowLenght;
    private float StartLenght = -1;
    private MyHandler myHandler;
    /**
     * How many pages on each side of the current one have their full image loaded.
     */
    private int bufPage = 0;
    private GestureDetector mGestureDetector;
    private Activity myParentAty;
    /**
     * The strip scroll offset as tracked by this code, not read back from the view. TouchUP uses
     * it to find the nearest page and as the start of the snap animation.
     */
    private float floGalleryLeft;
    /**
     * These fields are filled by flyToIndex so that TouchUP can animate from the old page to the
     * requested one instead of from the drag position.
     */
    private float StartfloGalleryLeft;
    private Scroller MyScroller;
    private boolean isfly;
    private int flyfloGalleryDistance;
    /**
     * Duration in milliseconds of a flyToIndex animation. It is 300 ms for each page crossed.
     */
    private int flySpeed = 200;
    private TextView MyTextView;
    /**
     * The zoom scale of the current image when the last pinch ended. A new pinch multiplies it by
     * the ratio of finger distances, and single-finger panning divides by it.
     */
    private float myScaleX = 1;
    private float myScaleY = 1;
    /**
     * The caption visibility saved when a video page forces the caption visible, so it can be
     * restored on the next non-video page.
     */
    private int lastVisiblity;
    private File myDir;
    /**
     * Playback needs both a known video size and a prepared player. Those callbacks can arrive in
     * either order, so each of them checks the other flag.
     */
    private boolean mIsVideoSizeKnown = false;
    private boolean mIsVideoReadyToBePlayed = false;
    /**
     * Formats millisecond positions as a clock. The zone is set to GMT in the constructor, so
     * 75000 ms prints as 00:01:15 with no local offset added.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
    public ElralioIndexChangeListener indexChangeListener;
    private ThreadVideoProgress myThreadVideoProgress;
    /**
     * Set by startVideoPlayback. While it is true, ThreadVideoProgress sends no caption messages.
     */
    private boolean bVideoStart;
    /**
     * ThisDistanceX is the drag offset applied on top of NowDistanceX. FinalDistance is the
     * unclamped target, used to pick which edge to clamp to.
     */
    private float ThisDistanceX;
    private float FinalDistance;
    TouchEventListener mListener;
    SurfaceView VideoSurfaceView;
    private MediaPlayer mMediaPlayer;
    private int mVideoWidth;
    private int mVideoHeight;
    private SurfaceHolder holder;
    /**
     * True from just before prepare() until the player is prepared, fails or errors. While it is
     * true, ACTION_UP skips TouchUP and play toggling.
     */
    private boolean bVideoOpening;
    /**
     * When false, loadImage and unloadImage do nothing, so pages keep whatever they have loaded.
     */
    private boolean bNeedReload;
    /**
     * An extra sample divisor added when decoding previews. It is also used to size video
     * thumbnails.
     */
    private int myPreviewSampleSize;

    /**
     * Builds a gallery with a fixed page size. The caption and strip are created here, so the Add
     * methods must be called after this.
     */
    public DetailGallery(Activity MyParentActivity, int width, int height, int bufferPages, int PreviewSampleSize) {
        super(MyParentActivity);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        bNeedReload = true;
        // Values below 1 become 1. This keeps the preview sample size added in computeSampleSize
        // positive, and keeps the thumbnail divisor of size plus 0.5 at least 1.5.
        if (PreviewSampleSize < 1) myPreviewSampleSize = 1;
        else myPreviewSampleSize = PreviewSampleSize;
        myParentAty = MyParentActivity;
        bufPage = bufferPages;
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        // Cache folder for downloaded images and video previews. It is created if missing, and the
        // result of mkdirs is not checked.
        myDir = new File("/sdcard/Lingo/Images");
        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        // Every touch goes to onTouch, which handles down and up itself and then hands the event
        // to this GestureDetector for the onDown and onScroll callbacks.
        this.setOnTouchListener(this);
        mGestureDetector = new GestureDetector(this);
        mGestureDetector.setIsLongpressEnabled(true);
        flolp = new ViewGroup.LayoutParams(width, height);
        setLayoutParams(flolp);
        // The strip overrides computeScroll so that each frame, while the Scroller is running, it
        // copies the Scroller position into its own scroll and asks for another frame. This is how
        // startScroll in TouchUP actually moves the pages.
        floGallery = new AbsoluteLayout(myParentAty) {
            @Override
            public void computeScroll() {
                if (MyScroller.computeScrollOffset()) {
                    this.scrollTo(MyScroller.getCurrX(), MyScroller.getCurrY());
                    this.postInvalidate();
                }
            }
        };
        // The strip starts at zero size. Each Add call widens it to cover the new page.
        lp = new LayoutParams(0, 0);
        lp.setMargins(0, 0, 0, 0);
        this.addView(floGallery, lp);
        myGalleryList = new ArrayList<GalleryItem>();
        myHandler = new MyHandler();
        MyScroller = new Scroller(myParentAty);
        MyTextView = new TextView(myParentAty);
        MyTextView.setTextColor(Color.YELLOW);
        // The caption is 60 pixels tall and pinned to the bottom by a top margin of page height
        // minus 60. It is added after the strip so it draws above it.
        lp = new LayoutParams(getLayoutParams().width, 60);
        lp.setMargins(0, getLayoutParams().height - 60, 0, 0);
        this.addView(MyTextView, lp);
    }

    /**
     * Changes the loading window only for later page changes. Pages already loaded or unloaded
     * stay as they are.
     */
    void setBufferPage(int BufPage) {
        bufPage = BufPage;
    }

    /**
     * Releases any current player, which also hides the video surface and shows the preview and
     * play icon again.
     */
    public void stopMediaplay() {
        System.gc();
        releaseMediaPlayer();
    }

    /**
     * Interrupts every loader thread, recycles both bitmaps of every page, then removes all child
     * views. The item list itself is kept.
     */
    public void close() {
        if (myGalleryList != null && myGalleryList.size() > 0) {
            for (int i = myGalleryList.size() - 1; i >= 0; i--) {
                if (myGalleryList.get(i).threadItem != null) {
                    if (myGalleryList.get(i).threadItem.isAlive())
                        myGalleryList.get(i).threadItem.interrupt();
                }
                if (myGalleryList.get(i).displayBitmap != null) {
                    if (!myGalleryList.get(i).displayBitmap.isRecycled())
                        myGalleryList.get(i).displayBitmap.recycle();
                }
                if (myGalleryList.get(i).previewBitmap != null) {
                    if (!myGalleryList.get(i).previewBitmap.isRecycled())
                        myGalleryList.get(i).previewBitmap.recycle();
                }


            }
        }
        this.removeAllViews();
    }

    /**
     * Reads a whole file into memory in 200 KB chunks. Each chunk is appended through MergeBytes,
     * which copies all earlier bytes again. An empty file gives null, not an empty array.
     */
    public byte[] streamToBytes(String filename) {
        File myFile = new File(filename);
        FileInputStream is = null;
        try {
            is = new FileInputStream(myFile);

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        }
        int len;
        byte[] buffer = new byte[200 * 1024];
        byte[] outbuf = null;
        try {
            while ((len = is.read(buffer)) >= 0) {
                outbuf = this.MergeBytes(outbuf, buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outbuf;
    }

    /**
     * Returns a new array holding srcbytes followed by mergebytes from offset to offset plus
     * length. A null srcbytes gives a copy of just that slice, and a null mergebytes returns
     * srcbytes itself. For example, 3 source bytes with length 2 give a 5-byte array.
     */
    public byte[] MergeBytes(byte[] srcbytes, byte[] mergebytes, int offset,
                             int length) {
        byte[] tmpbytes = null;
        if (srcbytes == null && mergebytes == null) {
            return null;
        } else if (srcbytes == null) {
            tmpbytes = new byte[length];
            System.arraycopy(mergebytes, offset, tmpbytes, 0, length);
            return tmpbytes;

        } else if (mergebytes == null) {
            return srcbytes;

        } else {
            tmpbytes = new byte[srcbytes.length + length];
            System.arraycopy(srcbytes, 0, tmpbytes, 0, srcbytes.length);
            System.arraycopy(mergebytes, offset, tmpbytes, srcbytes.length,
                    length);
            return tmpbytes;
        }

    }

    /**
     * Reads a stream to its end; an IOException part way through is printed and returns null, so
     * incomplete data is never used.
     */
    public byte[] streamToBytes(InputStream is) {
        // The output stream starts at 1 KB and grows as needed, while input is read 1 KB at a
        // time.
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[1024];

        int len;
        try {
            while ((len = is.read(buffer)) >= 0) {
                os.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return os.toByteArray();
    }

    /**
     * Picks BitmapFactory's inSampleSize from the image height compared with the page height.
     * isPreview equal to 1 selects the preview rule, and any other value selects the display rule.
     */
    int computeSampleSize(int outHeight, int isPreview) {
        int be = 1;

        // Preview rule: height ratio plus myPreviewSampleSize. With an 800-pixel page, a
        // 2400-pixel image and a preview size of 2, this gives 2400/800 + 2 = 5.
        if (isPreview == 1) {
            be = outHeight / (this.getLayoutParams().height / 1) + myPreviewSampleSize;
        } else if (myGalleryList.get(lastImageIndex).displayImageView != null) {
            be = (int) (outHeight / ((this.getLayoutParams().height) * myGalleryList.get(lastImageIndex).displayImageView.getScaleY()));
        } else {
            be = outHeight / this.getLayoutParams().height;
        }
        // An image shorter than the page gives 0 from integer division, and this clamps it to 1,
        // meaning no downsampling.
        if (be <= 0) be = 1;
        return be;
    }

    /**
     * Adds a page for a drawable resource. Every Add method follows the same steps: place the page
     * at index times page width, widen the strip, start a preview loader, and load full images
     * while the gallery is still within its first bufPage + 1 pages.
     */
    public boolean AddImageResource(int ResID) {

        GalleryItem tmpGalleryItem = new GalleryItem();
        tmpGalleryItem.setSource(ResID);
        tmpGalleryItem.itemType = MediaType.RESID_IMAGE;
        tmpGalleryItem.floItem = new FrameLayout(myParentAty);
        // For example, with a 720-pixel page the third item (list size 2) is placed at 1440, and
        // the strip is widened to 2160.
        int tmpImageLeft = myGalleryList.size() * (this.getLayoutParams().width);
        AbsoluteLayout.LayoutParams abslolp = new AbsoluteLayout.LayoutParams(
                this.getLayoutParams().width, this.getLayoutParams().height, tmpImageLeft, 0);
        floGallery.addView(tmpGalleryItem.floItem, abslolp);
        tmpGalleryItem.previewImageView = new ImageView(myParentAty);
        tmpGalleryItem.floItem.addView(tmpGalleryItem.previewImageView, lp);
        flolp = floGallery.getLayoutParams();

        if (this.getLayoutParams().width + tmpImageLeft > flolp.width) {
            flolp.width = this.getLayoutParams().width + tmpImageLeft;
            flolp.height = this.getLayoutParams().height;
            floGallery.setLayoutParams(flolp);
        }
        myGalleryList.add(tmpGalleryItem);
        // The list size minus one is the index of the item just added. The loader keeps this index
        // and looks the item up again when it runs.
        myGalleryList.get(myGalleryList.size() - 1).threadItem = new LoadImageThread(
                myGalleryList.size() - 1, true);
        myGalleryList.get(myGalleryList.size() - 1).threadItem.start();
        // With bufPage 2, only the first three items trigger this. addLoadImageThread then asks
        // for full images of pages 0 to 2, and loadImage skips pages whose display image is
        // already marked loaded.
        if (myGalleryList.size() - 1 <= bufPage)
            addLoadImageThread();
        return true;
    }

    /**
     * Adds a page whose image is downloaded from a URL, or read from the cache folder if it was
     * downloaded before.
     */
    public boolean AddImageURL(String URL) {


        GalleryItem tmpGalleryItem = new GalleryItem();
        tmpGalleryItem.setSource(URL);
        tmpGalleryItem.itemType = MediaType.Stream_IMAGE;
        tmpGalleryItem.floItem = new FrameLayout(myParentAty);
        int tmpImageLeft = myGalleryList.size() * (this.getLayoutParams().width);
        AbsoluteLayout.LayoutParams abslolp = new AbsoluteLayout.LayoutParams(
                this.getLayoutParams().width, this.getLayoutParams().height, tmpImageLeft, 0);
        floGallery.addView(tmpGalleryItem.floItem, abslolp);
        tmpGalleryItem.previewImageView = new ImageView(myParentAty);
        // A spinning wait image stands in until the preview arrives. MyHandler removes the
        // animation when it sets the preview bitmap.
        tmpGalleryItem.previewImageView.setImageResource(R.mipmap.wait);
        Animation anim = AnimationUtils.loadAnimation(myParentAty, R.anim.rotatep);

        // The loaded rotation is forced to a one-second linear cycle, so the spin runs at a steady
        // speed.
        anim.setDuration(1000);
        LinearInterpolator interpolator = new LinearInterpolator();
        anim.setInterpolator(interpolator);

        tmpGalleryItem.previewImageView.setAnimation(anim);
        tmpGalleryItem.floItem.addView(tmpGalleryItem.previewImageView);
        flolp = floGallery.getLayoutParams();
        if (this.getLayoutParams().width + tmpImageLeft > flolp.width) {
            flolp.width = this.getLayoutParams().width + tmpImageLeft;
            flolp.height = this.getLayoutParams().height;
            floGallery.setLayoutParams(flolp);
        }
        myGalleryList.add(tmpGalleryItem);
        myGalleryList.get(myGalleryList.size() - 1).threadItem = new LoadImageThread(
                myGalleryList.size() - 1, true);
        myGalleryList.get(myGalleryList.size() - 1).threadItem.start();
        if (myGalleryList.size() - 1 <= bufPage)
            addLoadImageThread();
        return true;
    }

    /**
     * Adds a page for an image file path. The same path is decoded twice: once small for the
     * preview and once larger for display.
     */
    public boolean AddImageFile(String PathFilename) {
        GalleryItem tmpGalleryItem = new GalleryItem();
        tmpGalleryItem.setSource(PathFilename);
        tmpGalleryItem.itemType = MediaType.File_IMAGE;
        tmpGalleryItem.floItem = new FrameLayout(myParentAty);
        int tmpImageLeft = myGalleryList.size() * (this.getLayoutParams().width);
        AbsoluteLayout.LayoutParams abslolp = new AbsoluteLayout.LayoutParams(
                this.getLayoutParams().width, this.getLayoutParams().height, tmpImageLeft, 0);
        floGallery.addView(tmpGalleryItem.floItem, abslolp);
        tmpGalleryItem.previewImageView = new ImageView(myParentAty);
        tmpGalleryItem.floItem.addView(tmpGalleryItem.previewImageView);
        flolp = floGallery.getLayoutParams();

        if (this.getLayoutParams().width + tmpImageLeft > flolp.width) {
            flolp.width = this.getLayoutParams().width + tmpImageLeft;
            flolp.height = this.getLayoutParams().height;
            floGallery.setLayoutParams(flolp);
        }
        myGalleryList.add(tmpGalleryItem);
        myGalleryList.get(myGalleryList.size() - 1).threadItem = new LoadImageThread(
                myGalleryList.size() - 1, true);
        myGalleryList.get(myGalleryList.size() - 1).threadItem.start();
        if (myGalleryList.size() - 1 <= bufPage)
            addLoadImageThread();
        return true;
    }

    /**
     * Adds a video page. A source that starts with a slash gets its preview from a frame of the
     * video itself, and any other source gets it from VideoPreviewURL.
     */
    public boolean AddVideoFile(String VideoPath_URL, String VideoPreviewURL) {
        GalleryItem tmpGalleryItem = new GalleryItem();
        tmpGalleryItem.setSource(VideoPath_URL);
        tmpGalleryItem.setPreviewSource(VideoPreviewURL);
        tmpGalleryItem.itemType = MediaType.File_VIDEO;
        tmpGalleryItem.floItem = new FrameLayout(myParentAty);
        int tmpImageLeft = myGalleryList.size() * (this.getLayoutParams().width);
        AbsoluteLayout.LayoutParams abslolp = new AbsoluteLayout.LayoutParams(
                this.getLayoutParams().width, this.getLayoutParams().height, tmpImageLeft, 0);
        floGallery.addView(tmpGalleryItem.floItem, abslolp);
        tmpGalleryItem.previewImageView = new ImageView(myParentAty);
        tmpGalleryItem.floItem.addView(tmpGalleryItem.previewImageView);
        flolp = floGallery.getLayoutParams();

        if (this.getLayoutParams().width + tmpImageLeft > flolp.width) {
            flolp.width = this.getLayoutParams().width + tmpImageLeft;
            flolp.height = this.getLayoutParams().height;
            floGallery.setLayoutParams(flolp);
        }
        myGalleryList.add(tmpGalleryItem);
        // The preview loader for a video is held only in this local variable, not in threadItem.
        LoadImageThread tmpLoadPreviewThread = new LoadImageThread(
                myGalleryList.size() - 1, true);
        tmpLoadPreviewThread.start();
        if (myGalleryList.size() - 1 <= bufPage)
            addLoadImageThread();
        return true;
    }

    /**
     * Makes sure the page at index has its full content. For images it starts a display loader
     * unless displayloaded is set; that flag is set on the UI thread only once the bitmap has been
     * shown.
     */
    void loadImage(int index) {
        if (bNeedReload) {
            switch (myGalleryList.get(index).itemType) {
                case Stream_IMAGE:
                    if (!myGalleryList.get(index).displayloaded) {
                        myGalleryList.get(index).threadItem = new LoadImageThread(
                                index, false);
                        myGalleryList.get(index).threadItem.start();
                    }
                    break;
                case File_IMAGE:
                    if (!myGalleryList.get(index).displayloaded) {

                        myGalleryList.get(index).threadItem = new LoadImageThread(
                                index, false);
                        myGalleryList.get(index).threadItem.start();
                    }
                    break;
                // A video page has no full image. Instead its preview is loaded if missing, and a
                // play icon is laid over it as the display view; displayloaded here only marks
                // that the icon exists.
                case File_VIDEO:

                    if (!myGalleryList.get(index).PreviewLoaded) {
                        myGalleryList.get(index).threadItem = new LoadImageThread(
                                index, true);
                        myGalleryList.get(index).threadItem.start();
                    }
                    if (!myGalleryList.get(index).displayloaded) {
                        myGalleryList.get(index).displayImageView = new ImageView(myParentAty);
                        myGalleryList.get(index).displayImageView.setImageResource(R.mipmap.videoplayicon);
                        myGalleryList.get(index).floItem.addView(myGalleryList.get(index).displayImageView);
                        myGalleryList.get(index).displayloaded = true;
                    } else {
                        myGalleryList.get(index).displayImageView.setVisibility(View.VISIBLE);
                    }
                    break;
                case RESID_IMAGE:

                    if (!myGalleryList.get(index).displayloaded) {

                        myGalleryList.get(index).threadItem = new LoadImageThread(
                                index, false);
                        myGalleryList.get(index).threadItem.start();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Drops a page from the loaded window. Its loader is interrupted, its zoom and pan are reset,
     * and displayloaded is cleared so the next loadImage decodes it again. The bitmap already in
     * the view is not removed or recycled here.
     */
    void unloadImage(int index) {

        if (bNeedReload) {
            switch (myGalleryList.get(index).itemType) {
                case Stream_IMAGE:
                    if (myGalleryList.get(index).threadItem != null) {
                        if (myGalleryList.get(index).threadItem.isAlive())
                            myGalleryList.get(index).threadItem.interrupt();
                    }
                    if (myGalleryList.get(index).displayImageView != null) {
                        myGalleryList.get(index).displayImageView.setScaleX(1);
                        myGalleryList.get(index).displayImageView.setScaleY(1);
                        // The shared pinch base scale is also reset to 1, so the next pinch on any
                        // page starts from unzoomed.
                        myScaleX = 1;
                        myScaleY = 1;
                        myGalleryList.get(index).displayImageView.scrollTo(0, 0);
                    }
                    myGalleryList.get(index).displayloaded = false;
                    System.gc();
                    break;
                case File_IMAGE:
                    if (myGalleryList.get(index).threadItem.isAlive())
                        myGalleryList.get(index).threadItem.interrupt();
                    if (myGalleryList.get(index).displayImageView != null) {
                        myGalleryList.get(index).displayImageView.setScaleX(1);
                        myGalleryList.get(index).displayImageView.setScaleY(1);
                        myScaleX = 1;
                        myScaleY = 1;
                        myGalleryList.get(index).displayImageView.scrollTo(0, 0);
                    }
                    myGalleryList.get(index).displayloaded = false;
                    break;
                case RESID_IMAGE:
                    if (myGalleryList.get(index).threadItem.isAlive()) {
                        myGalleryList.get(index).threadItem.interrupt();
                    }
                    myGalleryList.get(index).displayloaded = false;
                    System.gc();
                    break;
                // Video pages are not unloaded here; their preview and play icon stay in place.
                default:
                    break;
            }


            System.gc();
        }

    }

    /**
     * Loads the first window, pages 0 to bufPage, limited to the list size. It is called only
     * after an item has been added, so page 0 exists.
     */
    void addLoadImageThread() {
        loadImage(0);
        for (int i = 1; i <= bufPage; i++) {
            if (i < myGalleryList.size()) {
                loadImage(i);
            }
        }
    }

    /**
     * Moves the loaded window from centre lastImageIndex to centre thisImageIndex. Each window
     * covers its centre plus or minus bufPage.
     */
    void ReplaceImageThread(int lastImageIndex, int thisImageIndex) {
        // True when the old and new windows overlap. In that case only the pages leaving or
        // entering the window need unloading or loading.
        if ((thisImageIndex - bufPage <= lastImageIndex + bufPage)
                && (thisImageIndex + bufPage >= lastImageIndex - bufPage)) {
            if (thisImageIndex > lastImageIndex) {
                // Moving forward, pages from the old window's left edge up to just before the new
                // left edge fall out. With bufPage 1, going from 3 to 4 unloads page 2 and loads
                // pages 4 and 5.
                for (int i = lastImageIndex - bufPage; i < thisImageIndex
                        - bufPage; i++) {
                    if (i >= 0) {
                        unloadImage(i);
                    }
                }
                loadImage(thisImageIndex);
                for (int i = 1; i <= bufPage; i++) {
                    if (thisImageIndex + i < myGalleryList.size()) {
                        loadImage(thisImageIndex + i);
                    }

                    // These are left-side pages of the new window that lay beyond the old window's
                    // right edge, so they were not loaded before.
                    if (thisImageIndex - i > lastImageIndex + bufPage) {
                        loadImage(thisImageIndex - i);
                    }
                }

            } else {
                // Moving back is the mirror case: pages past the new right edge, up to the old
                // right edge, are unloaded.
                for (int i = thisImageIndex + bufPage + 1; i <= lastImageIndex
                        + bufPage; i++) {
                    if (i < myGalleryList.size()) {
                        unloadImage(i);
                    }
                }
                loadImage(thisImageIndex);
                for (int i = 1; i <= bufPage; i++) {
                    if (thisImageIndex - i >= 0) {
                        loadImage(thisImageIndex - i);
                    }

                    if (thisImageIndex + i < lastImageIndex - bufPage) {
                        loadImage(thisImageIndex + i);
                    }
                }

            }
        } else {
            // The windows do not touch, for example bufPage 1 going from 0 to 5. The whole new
            // window (pages 4 to 6) is loaded, then the whole old window (pages 0 and 1) is
            // unloaded.
            loadImage(thisImageIndex);
            for (int i = 1; i <= bufPage; i++) {
                if (thisImageIndex + i < myGalleryList.size()) {
                    loadImage(thisImageIndex + i);
                }
                if (thisImageIndex - i >= 0) {
                    loadImage(thisImageIndex - i);
                }

                if (lastImageIndex + i < myGalleryList.size()) {
                    unloadImage(lastImageIndex + i);
                }
                if (lastImageIndex - i >= 0) {
                    unloadImage(lastImageIndex - i);
                }
            }
            unloadImage(lastImageIndex);
        }
    }

    /**
     * Jumps to page index with an animation. It drops any player, records the start offset and
     * distance, and sets floGalleryLeft to the target so that TouchUP's nearest-page search picks
     * index. For example, with a 720-pixel page, going from page 1 to page 4 starts at 720, moves
     * 2160 and lasts 900 ms.
     */
    public void flyToIndex(int index) {
        if (mMediaPlayer != null) releaseMediaPlayer();
        isfly = true;
        StartfloGalleryLeft = lastImageIndex * (this.getLayoutParams().width);
        flyfloGalleryDistance = (index - lastImageIndex)
                * (this.getLayoutParams().width);
        floGalleryLeft = (this.getLayoutParams().width) * index;
        flySpeed = Math.abs((index - lastImageIndex) * 300);
        TouchUP();
    }

    /**
     * Returning true on the down event keeps the GestureDetector reporting the rest of the
     * gesture. onTouch returns this result, and a false on down would stop the later events from
     * arriving.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    /**
     * Flings are not used. The page decision comes from the last scroll distance in TouchUP.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * Two or more fingers on a non-video page pinch-zoom the current display image. One finger
     * pans inside a zoomed image or drags the strip. Nothing happens while a player exists.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        if (e2.getPointerCount() >= 2 && myGalleryList.get(lastImageIndex).itemType != MediaType.File_VIDEO) {
            if (StartLenght == -1) {
                StartLenght = p2pDistance(e2);
            }
            NowLenght = p2pDistance(e2);
            if (myGalleryList.get(lastImageIndex).displayImageView != null) {
                // Scale is the base scale times the current over the starting finger distance.
                // From 200 to 300 pixels at base 1, this gives 1.5.
                myGalleryList.get(lastImageIndex).displayImageView.setScaleX(myScaleX * NowLenght / StartLenght);
                myGalleryList.get(lastImageIndex).displayImageView.setScaleY(myScaleY * NowLenght / StartLenght);

            }
        } else {
            if (mMediaPlayer == null) {
                if (myGalleryList.get(lastImageIndex).displayImageView != null) {
                    if (myGalleryList.get(lastImageIndex).displayImageView.getScaleX() > 1) {
                        // Dividing by the scale makes the zoomed content follow the finger at
                        // roughly screen speed.
                        myGalleryList.get(lastImageIndex).displayImageView.scrollBy((int) (distanceX / myScaleX), (int) (distanceY / myScaleY));
                    } else {
                        // e1 is the down event, so e1.x minus e2.x is the whole drag so far, not
                        // one step. The new offset is the settled offset plus that drag, accepted
                        // only if it stays between 0 and strip width minus page width.
                        if
                        ((NowDistanceX + e1.getX() - e2.getX() >= 0) & (NowDistanceX + e1.getX() - e2.getX() <= floGallery.getWidth() - this.getWidth())) {
                            ThisDistanceX = e1.getX() - e2.getX();
                            floGallery.scrollTo((int) (NowDistanceX + ThisDistanceX), 0);
                        } else {
                            FinalDistance = NowDistanceX + e1.getX()
                                    - e2.getX();
                            // Past an edge, the strip is pinned to that edge. For example,
                            // dragging right by 50 on page 0 gives -50, and the strip stays at 0.
                            if (FinalDistance <= 0) {
                                ThisDistanceX = (-NowDistanceX);
                                floGallery.scrollTo(0, 0);
                            }
                            if (FinalDistance > floGallery.getWidth() - this.getWidth()) {
                                ThisDistanceX = (floGallery.getWidth() - this
                                        .getWidth()) - NowDistanceX;
                                floGallery
                                        .scrollTo(floGallery.getWidth() - this.getWidth(), 0);
                            }
                        }

                        floGalleryLeft = (NowDistanceX + ThisDistanceX);
                    }


                } else {
                    // The same drag and clamp is used when the page has no display image yet, so
                    // unloaded pages can still be swiped.
                    if
                    ((NowDistanceX + e1.getX() - e2.getX() >= 0) & (NowDistanceX + e1.getX() - e2.getX() <= floGallery.getWidth() - this.getWidth())) {
                        ThisDistanceX = e1.getX() - e2.getX();
                        floGallery.scrollTo((int) (NowDistanceX + ThisDistanceX), 0);
                    } else {
                        FinalDistance = NowDistanceX + e1.getX()
                                - e2.getX();
                        if (FinalDistance <= 0) {
                            ThisDistanceX = (-NowDistanceX);
                            floGallery.scrollTo(0, 0);
                        }
                        if (FinalDistance > floGallery.getWidth() - this.getWidth()) {
                            ThisDistanceX = (floGallery.getWidth() - this
                                    .getWidth()) - NowDistanceX;
                            floGallery
                                    .scrollTo(floGallery.getWidth() - this.getWidth(), 0);
                        }
                    }

                    floGalleryLeft = (NowDistanceX + ThisDistanceX);
                }
                // Only the latest per-event step is kept. A quick final move over 30 pixels turns
                // the page even if the total drag was short.
                lastDistanceX = distanceX;
            }
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The action is compared unmasked. Extra-finger down and up events carry a pointer index
        // in their action value and fall to default, so only the first finger down and the last
        // finger up reach these cases.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // On an image page that has a display image, the preview underneath is hidden, so
                // only the sharper image is seen while it is dragged or zoomed.
                if (myGalleryList.get(lastImageIndex).displayImageView != null) {
                    if (myGalleryList.get(lastImageIndex).itemType != MediaType.File_VIDEO) {
                        myGalleryList.get(lastImageIndex).previewImageView.setVisibility(View.GONE);
                    }
                }
                // On a video page the caption shows the opening status and the play icon is hidden
                // as soon as the finger goes down.
                if (myGalleryList.get(lastImageIndex).itemType == MediaType.File_VIDEO) {
                    MyTextView.setText((lastImageIndex + 1) + "/"
                            + myGalleryList.size() + " - 正在打开....");
                    myGalleryList.get(lastImageIndex).displayImageView.setVisibility(View.GONE);
                }
                break;
            case MotionEvent.ACTION_UP:
                // While a video is being opened the release is ignored, so the strip does not snap
                // and the player is not toggled mid-prepare.
                if (bVideoOpening) {
                } else {
                    TouchUP();
                    if (mMediaPlayer == null && myGalleryList.get(lastImageIndex).itemType == MediaType.File_VIDEO) {
                        myGalleryList.get(lastImageIndex).displayImageView.setVisibility(View.VISIBLE);
                    }
                }
                // Ends any pinch and saves the image's current scale as the base for the next
                // pinch and for pan speed.
                if (myGalleryList.get(lastImageIndex).displayImageView != null) {
                    StartLenght = -1;
                    myScaleX = myGalleryList.get(lastImageIndex).displayImageView.getScaleX();
                    myScaleY = myGalleryList.get(lastImageIndex).displayImageView.getScaleY();
                }
                break;
            default:
                break;
        }
        // The event reaches the GestureDetector after this switch, so on release TouchUP runs
        // before the detector sees the up event.
        this.postInvalidate();
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Settles the gallery after a release or a flyToIndex call. It chooses the target page, swaps
     * loaded pages, plays or pauses video, starts the snap animation and updates the caption.
     */
    void TouchUP() {
        int min = 30;
        if (lastDistanceX == 0 && mListener != null) {
            mListener.MainTouchDown();
        }
        // A last step of more than 30 pixels to the left moves one page forward, and more than 30
        // to the right moves one page back, if such a page exists.
        if (lastDistanceX > min && lastImageIndex + 1 < myGalleryList.size()) {
            thisImageindex = lastImageIndex + 1;
        }
        if (lastDistanceX < -min && lastImageIndex - 1 >= 0) {
            thisImageindex = lastImageIndex - 1;
        }
        if (lastDistanceX > -min && lastDistanceX < min) {
            // pick the page whose left edge is closest to the current scroll position
            int ImageWidth = this.getLayoutParams().width;
            // Only a page whose left edge is within one page width can win, so page 0 is the
            // fallback. With 720-pixel pages and the strip at 1000, page 1 is 280 away and page 2
            // is 440 away, so page 1 is chosen.
            int Min = this.getLayoutParams().width;
            thisImageindex = 0;
            for (int i = 0; i < myGalleryList.size(); i++) {
                int nowMin = (int) (-floGalleryLeft + i * ImageWidth);
                if (Math.abs(nowMin) < Math.abs(Min)) {
                    Min = nowMin;
                    thisImageindex = i;
                }
            }
        }
        // On a page change, the old page's preview is shown again, the loaded window moves, and
        // the player is released before the index changes. releaseMediaPlayer uses lastImageIndex
        // to find the views to restore.
        if (lastImageIndex != thisImageindex) {
            myGalleryList.get(lastImageIndex).previewImageView.setVisibility(View.VISIBLE);
            ReplaceImageThread(lastImageIndex, thisImageindex);
            releaseMediaPlayer();
            lastImageIndex = thisImageindex;
            if (indexChangeListener != null) {
                indexChangeListener.ehangeIndexChangeCallback(lastImageIndex);
            }

            lastDistanceX = 0;
        } else {
            // With a player present, a release on the same page toggles between pause and play,
            // unless the player is still opening.
            if (mMediaPlayer != null || lastDistanceX != 0) {
                if (!bVideoOpening) {
                    if (mMediaPlayer != null) {
                        if (mMediaPlayer.isPlaying()) mMediaPlayer.pause();
                        else mMediaPlayer.start();
                    }
                }
                lastDistanceX = 0;
            } else
                switch (myGalleryList.get(lastImageIndex).itemType) {
                    case Stream_IMAGE:
                        break;
                    case File_IMAGE:
                        break;
                    case File_VIDEO:
                        // A tap on a video page with no player starts one. A new SurfaceView leads
                        // to surfaceCreated, which opens the player. The caption is removed and
                        // added again so it stays above the surface in child order.
                        if (!isfly) {
                            if (mMediaPlayer == null) {
                                myGalleryList.get(lastImageIndex).displayImageView.setVisibility(View.INVISIBLE);
                                if (VideoSurfaceView == null) {
                                    this.removeView(MyTextView);
                                    VideoSurfaceView = new SurfaceView(myParentAty);
                                    this.addView(VideoSurfaceView);
                                    this.addView(MyTextView);
                                    holder = VideoSurfaceView.getHolder();
                                    holder.addCallback(this);
                                    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                                } else {
                                    // An existing surface view is made visible again, which lets
                                    // its surface be created again and reach surfaceCreated once
                                    // more.
                                    VideoSurfaceView.setVisibility(View.VISIBLE);
                                    holder = VideoSurfaceView.getHolder();

                                }

                            }

                        }
                        break;
                    default:
                        break;
                }
            lastDistanceX = 0;
            // A zoomed image is decoded again. computeSampleSize reads the current zoom, so the
            // new bitmap has more detail for the enlarged view.
            if (myGalleryList.get(lastImageIndex).displayImageView != null) {
                if (myGalleryList.get(lastImageIndex).displayImageView
                        .getScaleY() > 1) {
                    myGalleryList.get(lastImageIndex).displayloaded = false;
                    loadImage(lastImageIndex);
                }
            }
            lastDistanceX = 0;
        }
        // The snap always ends on the settled page. A fly animates from the old page over the
        // recorded distance, and a drag animates from where the finger left the strip over 500 ms.
        NowDistanceX = (lastImageIndex * (this.getLayoutParams().width));
        if (isfly) {
            isfly = false;
            MyScroller.startScroll((int) (StartfloGalleryLeft), 0,
                    flyfloGalleryDistance, 0, flySpeed);
        } else {
            MyScroller.startScroll((int) (floGalleryLeft), 0,
                    (int) (NowDistanceX - floGalleryLeft), 0, 500);
        }

        floGalleryLeft = NowDistanceX;
        // Video pages force the caption visible and remember the previous setting. Other pages put
        // that setting back.
        if (myGalleryList.get(lastImageIndex).itemType == MediaType.File_VIDEO) {
            lastVisiblity = MyTextView.getVisibility();
            MyTextView.setVisibility(View.VISIBLE);
        } else {
            if (MyTextView.getVisibility() != lastVisiblity)
                MyTextView.setVisibility(lastVisiblity);
        }

        // The caption counts from 1, for example 3/10 on index 2 of ten pages.
        MyTextView.setText((lastImageIndex + 1) + "/"
                + myGalleryList.size());

        this.postInvalidate();
    }

    /**
     * Per-page state. Loader threads write the bitmaps and PreviewLoaded, and the UI thread reads
     * them through MyHandler and sets the views.
     */
    public class GalleryItem {
        FrameLayout floItem;
        ImageView previewImageView;
        /**
         * Created only when the first full bitmap arrives, or as the play icon for a video. Since
         * it is added after the preview view, it draws on top of it.
         */
        ImageView displayImageView;
        Bitmap previewBitmap;
        Bitmap displayBitmap;
        MediaType itemType;
        Object itemSource;
        Object itemPreviewSource;

        /**
         * For images, set once the display bitmap has been shown and cleared by unloadImage. For
         * videos, it marks that the play icon view exists.
         */
        boolean displayloaded;
        boolean PreviewLoaded;


        LoadImageThread threadItem;

        void setSource(Object inSource) {
            itemSource = inSource;
        }

        void setPreviewSource(Object inSource) {
            itemPreviewSource = inSource;
        }

        /**
         * Creates the display view on first use, then sets the bitmap. Nothing is done if there is
         * no parent activity.
         */
        void SetDisplayImageView(Bitmap inBitmap) {
            if (myParentAty != null) {

                if (displayImageView == null) {
                    displayImageView = new ImageView(myParentAty);
                    floItem.addView(displayImageView);

                }
                displayImageView.setImageBitmap(inBitmap);
            }
        }
    }

    enum MediaType {
        Stream_IMAGE, RESID_IMAGE, File_IMAGE, File_VIDEO,
    }

    enum ImageState {
        NONE, DRAG, ZOOM, BIGGER, SMALLER,
    }

    /**
     * A size of 0 by 0 is ignored. Playback starts here only when the player was already prepared
     * and this is the first real size reported.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (width == 0 || height == 0) {
            return;
        }
        boolean wasSizeKnown = mIsVideoSizeKnown;
        mIsVideoSizeKnown = true;
        mVideoWidth = width;
        mVideoHeight = height;
        if (mIsVideoReadyToBePlayed && !wasSizeKnown) {
            startVideoPlayback();
        }
    }

    /**
     * Hides the preview and play icon so the surface shows through. If the size is not known yet,
     * onVideoSizeChanged starts playback later.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        bVideoOpening = false;
        mIsVideoReadyToBePlayed = true;

        myGalleryList.get(lastImageIndex).previewImageView.setVisibility(View.INVISIBLE);
        myGalleryList.get(lastImageIndex).displayImageView.setVisibility(View.INVISIBLE);
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            MyTextView.setText((lastImageIndex + 1) + "/"
                    + myGalleryList.size() + " - " + "已连接!");

            startVideoPlayback();
        }
    }

    /**
     * Releasing here shows the preview and play icon again and hides the surface, and the caption
     * shows the finished status.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        releaseMediaPlayer();
        bVideoOpening = false;
        MyTextView.setText((lastImageIndex + 1) + "/"
                + myGalleryList.size() + " - " + "已完成!");
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Any exception from the position or duration queries is ignored, and the caption keeps
        // its previous text.
        try {
            MyTextView.setText((lastImageIndex + 1) + "/"
                    + myGalleryList.size() + " - "
                    + formatter.format(mp.getCurrentPosition()) + "/"
                    + formatter.format(mp.getDuration()) + " - "
                    + (mp.isPlaying() ? "播放中..." : "暂停中...") + "缓冲  " + percent
                    + "%");
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        MyTextView.setText((lastImageIndex + 1) + "/"
                + myGalleryList.size() + " - " + "播放中..." + formatter.format(mp.getCurrentPosition()) + "/"
                + formatter.format(mp.getDuration()));
        // Returning false reports the info event as not handled. The caption still shows position
        // and duration.
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    /**
     * Returning false makes MediaPlayer go on to call onCompletion, which releases the player and
     * replaces this error caption with the finished one.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        MyTextView.setText((lastImageIndex + 1) + "/"
                + myGalleryList.size() + " - " + "播放器错误!");
        bVideoOpening = false;
        return false;
    }

    //使视频在控件上显示出来
    private void startVideoPlayback() {
        // Sizes the surface to fit the page without changing the video's shape, then centres it
        // horizontally. The vertical position is left at the top.
        holder.setFixedSize(mVideoWidth, mVideoHeight);

        ViewGroup.LayoutParams lpSurfaceView = VideoSurfaceView.getLayoutParams();

        // A page wider in shape than the video keeps the full height. For example, a 1280 by 720
        // page and a 640 by 480 video give a 960 by 720 surface placed at x 160.
        if ((float) this.getLayoutParams().width / this.getLayoutParams().height
                > (float) mVideoWidth / mVideoHeight) {
            lpSurfaceView.width = (int) ((float) this.getLayoutParams().height / mVideoHeight * mVideoWidth);
            lpSurfaceView.height = getLayoutParams().height;
        } else {
            // Otherwise the full width is kept. For example, a 720 by 1280 page and a 1920 by 1080
            // video give 720 by 405.
            lpSurfaceView.width = getLayoutParams().width;
            lpSurfaceView.height = (int) ((float) this.getLayoutParams().width / mVideoWidth * mVideoHeight);

        }
        VideoSurfaceView.setLayoutParams(lpSurfaceView);
        VideoSurfaceView.setX((this.getLayoutParams().width - lpSurfaceView.width) / 2);
        mMediaPlayer.start();
        bVideoStart = true;
        bVideoOpening = false;
    }

    /**
     * Stops the progress thread, hides the surface, brings back the current page's preview and
     * play icon, and frees the player. When there is no player, this does nothing.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            myThreadVideoProgress.interrupt();
            VideoSurfaceView.setVisibility(GONE);
            myGalleryList.get(lastImageIndex).previewImageView.setVisibility(View.VISIBLE);
            myGalleryList.get(lastImageIndex).displayImageView.setVisibility(View.VISIBLE);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void setOnMainTouchListener(TouchEventListener inListener) {
        mListener = inListener;
    }

    /**
     * On a video page the caption is kept visible and the request is not saved. On other pages, or
     * when the index is past the list (for example an empty gallery), the request is applied and
     * remembered.
     */
    public void setTextVisibility(int visibility) {
        if (lastImageIndex < myGalleryList.size()) {
            if (myGalleryList.get(lastImageIndex).itemType != MediaType.File_VIDEO) {
                MyTextView.setVisibility(visibility);
                lastVisiblity = visibility;
            } else {
                MyTextView.setVisibility(View.VISIBLE);
            }
        } else {
            MyTextView.setVisibility(visibility);
            lastVisiblity = visibility;
        }

    }

    /**
     * Turns page loading and unloading on or off for later page changes.
     */
    public void setReloadImage(boolean b) {
        bNeedReload = b;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A player left over from an earlier surface is released and its progress thread stopped
        // before a new one is built.
        if (mMediaPlayer != null) {
            myThreadVideoProgress.interrupt();
            mMediaPlayer.release();
        }
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setScreenOnWhilePlaying(true);
        // The source is taken from the current page as a string URI, so surfaceCreated must follow
        // a tap on a video page.
        Uri uri = Uri.parse((String) myGalleryList.get(lastImageIndex).itemSource);
        try {

            mMediaPlayer.setDataSource(myParentAty, uri);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The display and every listener are set before prepare(), so the prepared and size
        // callbacks reach this view.
        mMediaPlayer.setDisplay(holder);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        // The progress thread starts and bVideoOpening is set before prepare(). prepare() is the
        // blocking variant, so this callback returns only after the source is ready or has failed,
        // and a failure clears the opening flag so touches work again.
        try {
            myThreadVideoProgress = new ThreadVideoProgress();
            bVideoOpening = true;
            myThreadVideoProgress.start();
            mMediaPlayer.prepare();
        } catch (IllegalStateException e) {
            bVideoOpening = false;
            e.printStackTrace();
        } catch (IOException e) {
            bVideoOpening = false;
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Wakes once a second until interrupted. Before playback has started it asks MyHandler to
     * refresh the caption of the current page.
     */
    public class ThreadVideoProgress extends Thread {
        private Message msg;

        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                if (bVideoStart) {


                } else {
                    msg = myHandler.obtainMessage();
                    msg.arg1 = lastImageIndex;
                    // arg2 value 2 selects the progress branch in MyHandler, which writes text
                    // only while a player exists.
                    msg.arg2 = 2;
                    myHandler.sendMessage(msg);
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Catching the exception clears the interrupt flag, so it is set again here to
                    // end the while loop.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Returns the number of pages, or -1 only if the list is null.
     */
    public int getCount() {
        if (myGalleryList != null) {
            return myGalleryList.size();
        } else {
            return -1;
        }
    }

    public void setOnIndexChangeListener(ElralioIndexChangeListener inListener) {
        indexChangeListener = inListener;
    }

    /**
     * Loads one item's preview or display bitmap off the UI thread. When done it posts a message
     * whose arg1 is the index and whose arg2 is 1 for a preview or 0 for display.
     */
    class LoadImageThread extends Thread {
        private int itemIndex;
        private String wfilename;
        private File tmpFile;
        private boolean iIsPreview;

        public LoadImageThread(int inIndex, boolean isPreview) {
            itemIndex = inIndex;
            iIsPreview = isPreview;

        }

        public void run() {
            try {
                InputStream is;
                byte[] buf;
                // Each image is decoded in two passes. The first, bounds-only pass fills outHeight
                // for computeSampleSize, and the second decodes at that sample size in RGB_565,
                // which uses 2 bytes per pixel instead of 4.
                BitmapFactory.Options opt = new BitmapFactory.Options();

                Message msg = myHandler.obtainMessage();
                switch (myGalleryList.get(itemIndex).itemType) {
                    case Stream_IMAGE:
                        // The cache file is named after the whole URL, so two pictures of one
                        // name in other folders are kept apart.
                        wfilename = ((String) myGalleryList.get(itemIndex).itemSource)
                                .replaceAll("[^\\w.-]", "_");
                        // Non-word characters other than dot and dash become underscores, so a
                        // source such as a/b c.jpg maps to the cache file a_b_c.jpg.
                        tmpFile = new File(myDir.getPath() + "/" + wfilename);
                        if (tmpFile.exists()) {
                            buf = streamToBytes(tmpFile.getPath());
                            opt.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(buf, 0, buf.length, opt);
                            opt.inPreferredConfig = Bitmap.Config.RGB_565;
                            opt.inJustDecodeBounds = false;
                            opt.inPurgeable = true;
                            opt.inInputShareable = true;
                            if (iIsPreview) {
                                opt.inSampleSize = computeSampleSize(opt.outHeight, 1);
                                myGalleryList.get(itemIndex).previewBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length, opt);
                                myGalleryList.get(itemIndex).PreviewLoaded = true;

                                msg = myHandler.obtainMessage();
                                msg.arg1 = itemIndex;
                                msg.arg2 = 1;
                                myHandler.sendMessage(msg);
                            } else {
                                opt.inSampleSize = computeSampleSize(opt.outHeight, 0);
                                myGalleryList.get(itemIndex).displayBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length, opt);
                                System.gc();
                                msg = myHandler.obtainMessage();
                                msg.arg1 = itemIndex;
                                msg.arg2 = 0;
                                myHandler.sendMessage(msg);
                            }
                        } else {
                            // Not cached yet: the whole image is downloaded into memory before
                            // decoding, because both decode passes need the same bytes.
                            URL url = new URL((String) myGalleryList.get(itemIndex).itemSource);
                            URLConnection con = url.openConnection();
                            con.setDoInput(true);
                            con.connect();
                            is = con.getInputStream();
                            buf = streamToBytes(is);
                            is.close();
                            opt.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(buf, 0, buf.length, opt);
                            opt.inPreferredConfig = Bitmap.Config.RGB_565;
                            opt.inJustDecodeBounds = false;
                            opt.inPurgeable = true;
                            opt.inInputShareable = true;
                            if (iIsPreview) {
                                opt.inSampleSize = computeSampleSize(opt.outHeight, 1);
                                myGalleryList.get(itemIndex).previewBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length, opt);
                                myGalleryList.get(itemIndex).PreviewLoaded = true;

                                msg = myHandler.obtainMessage();
                                msg.arg1 = itemIndex;
                                msg.arg2 = 1;
                                myHandler.sendMessage(msg);
                            } else {
                                opt.inSampleSize = computeSampleSize(opt.outHeight, 0);
                                myGalleryList.get(itemIndex).displayBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length, opt);
                                msg = myHandler.obtainMessage();
                                msg.arg1 = itemIndex;
                                msg.arg2 = 0;
                                myHandler.sendMessage(msg);
                            }
                            // cache the downloaded image
                            FileOutputStream out = new FileOutputStream(tmpFile);
                            out.write(buf);
                            System.gc();
                            out.flush();
                            out.close();
                        }

                        break;
                    case File_IMAGE:
                        // The message's arg2 doubles as the preview flag passed to
                        // computeSampleSize, so the two always agree.
                        msg.arg1 = itemIndex;
                        if (iIsPreview) msg.arg2 = 1;
                        else msg.arg2 = 0;
                        opt.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile((String) myGalleryList.get(itemIndex).itemSource, opt);
                        opt.inPreferredConfig = Bitmap.Config.RGB_565;
                        opt.inSampleSize = computeSampleSize(opt.outHeight, msg.arg2);
                        opt.inJustDecodeBounds = false;

                        opt.inPurgeable = true;
                        opt.inInputShareable = true;
                        if (iIsPreview) {
                            // Previews decode straight from the file. Display images first read
                            // the file into memory and decode from those bytes.
                            myGalleryList.get(itemIndex).previewBitmap = BitmapFactory.decodeFile((String) myGalleryList.get(itemIndex).itemSource, opt);
                        } else {
                            buf = streamToBytes((String) myGalleryList.get(itemIndex).itemSource);
                            myGalleryList.get(itemIndex).displayBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length, opt);
                        }
                        myHandler.sendMessage(msg);
                        break;
                    case File_VIDEO:
                        if (iIsPreview) {
                            // A source starting with a slash is treated as a local video path, and
                            // its thumbnail is taken from a frame of the video.
                            if (((String) myGalleryList.get(itemIndex).itemSource).substring(0, 1).equals("/")) {
                                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail((String) myGalleryList.get(itemIndex).itemSource, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                                // The frame is scaled to the page size divided by the preview size
                                // plus 0.5. A 720 by 1280 page with preview size 1 gives 480 by
                                // 853. The recycle option frees the full frame.
                                myGalleryList.get(itemIndex).previewBitmap = ThumbnailUtils.extractThumbnail(bitmap,
                                        (int) (getLayoutParams().width / ((float) myPreviewSampleSize + 0.5)), (int) (getLayoutParams().height / ((float) myPreviewSampleSize + 0.5)), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                                msg = myHandler.obtainMessage();
                                msg.arg1 = itemIndex;
                                msg.arg2 = 1;
                                myHandler.sendMessage(msg);
                                System.gc();
                            } else {
                                if (!myGalleryList.get(itemIndex).PreviewLoaded) {
                                    wfilename = ((String) myGalleryList.get(itemIndex).itemPreviewSource)
                                            .replaceAll("[^\\w.-]", "_");
                                    tmpFile = new File(myDir.getPath() + "/" + wfilename);

                                    // From the cache, one set of bytes gives both a preview and a
                                    // display bitmap, and a message is posted for each.
                                    if (tmpFile.exists()) {
                                        buf = streamToBytes(tmpFile.getPath());
                                        opt.inJustDecodeBounds = true;
                                        BitmapFactory.decodeFile(myDir.getPath() + "/" + wfilename, opt);
                                        opt.inPreferredConfig = Bitmap.Config.RGB_565;
                                        opt.inJustDecodeBounds = false;
                                        opt.inPurgeable = true;
                                        opt.inInputShareable = true;
                                        if (!myGalleryList.get(itemIndex).PreviewLoaded) {
                                            opt.inSampleSize = computeSampleSize(opt.outHeight, 1);
                                            myGalleryList.get(itemIndex).previewBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length, opt);
                                            myGalleryList.get(itemIndex).PreviewLoaded = true;
                                            msg = myHandler.obtainMessage();
                                            msg.arg1 = itemIndex;
                                            msg.arg2 = 1;
                                            myHandler.sendMessage(msg);
                                        }
                                        opt.inSampleSize = computeSampleSize(opt.outHeight, 0);
                                        myGalleryList.get(itemIndex).displayBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length, opt);
                                        msg = myHandler.obtainMessage();
                                        msg.arg1 = itemIndex;
                                        msg.arg2 = 0;
                                        myHandler.sendMessage(msg);

                                    } else {
                                        // Not cached: only the preview is decoded, and then the
                                        // downloaded bytes are saved for next time.
                                        URL url = new URL((String) myGalleryList.get(itemIndex).itemPreviewSource);
                                        URLConnection con = url.openConnection();
                                        con.setDoInput(true);
                                        con.connect();
                                        is = con.getInputStream();
                                        buf = streamToBytes(is);
                                        is.close();
                                        opt.inJustDecodeBounds = true;
                                        BitmapFactory.decodeByteArray(buf, 0, buf.length, opt);
                                        opt.inPreferredConfig = Bitmap.Config.RGB_565;
                                        opt.inJustDecodeBounds = false;
                                        opt.inPurgeable = true;
                                        opt.inInputShareable = true;
                                        opt.inSampleSize = computeSampleSize(opt.outHeight, 1);
                                        myGalleryList.get(itemIndex).previewBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length, opt);
                                        myGalleryList.get(itemIndex).PreviewLoaded = true;
                                        msg = myHandler.obtainMessage();
                                        msg.arg1 = itemIndex;
                                        msg.arg2 = 1;
                                        myHandler.sendMessage(msg);
                                        FileOutputStream out = new FileOutputStream(tmpFile);
                                        out.write(buf);
                                        out.flush();
                                        out.close();
                                    }
                                }

                            }
                        } else {
                            // For a display request on a video there is nothing to decode; this
                            // message with arg2 0 is simply posted.
                            msg = myHandler.obtainMessage();
                            msg.arg1 = itemIndex;
                            msg.arg2 = 0;
                            myHandler.sendMessage(msg);
                        }

                        break;
                    case RESID_IMAGE:
                        // The decoded bitmaps are stored on the item for the handler to show.
                        msg.arg1 = itemIndex;
                        if (iIsPreview) msg.arg2 = 1;
                        else msg.arg2 = 0;
                        opt.inJustDecodeBounds = true;
                        // The bounds-only pass reads the resource's size without decoding its
                        // pixels.
                        BitmapFactory.decodeResource(myParentAty.getResources(), (int) myGalleryList.get(itemIndex).itemSource, opt);
                        opt.inPreferredConfig = Bitmap.Config.RGB_565;
                        opt.inSampleSize = computeSampleSize(opt.outHeight, msg.arg2);
                        opt.inJustDecodeBounds = false;

                        opt.inPurgeable = true;
                        opt.inInputShareable = true;
                        if (iIsPreview) {
                            myGalleryList.get(itemIndex).previewBitmap = BitmapFactory.decodeResource(myParentAty.getResources(), (int) myGalleryList.get(itemIndex).itemSource, opt);
                        } else {
                            myGalleryList.get(itemIndex).displayBitmap = BitmapFactory.decodeResource(myParentAty.getResources(), (int) myGalleryList.get(itemIndex).itemSource, opt);
                        }
                        myHandler.sendMessage(msg);
                        break;
                    default:
                        break;


                }
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }


        }


    }

    /**
     * Created in the constructor on the UI thread, so it runs there. This is where bitmaps from
     * loader threads reach the views. arg1 is the page index, and arg2 is 0 for display, 1 for
     * preview or 2 for video progress.
     */
    class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (myGalleryList.get(msg.arg1).itemType) {
                case Stream_IMAGE:
                    if (msg.arg2 == 1) {
                        // The spinner animation is removed before the preview bitmap replaces the
                        // wait image.
                        if (myGalleryList.get(msg.arg1).previewImageView.getAnimation() != null) {
                            myGalleryList.get(msg.arg1).previewImageView.setAnimation(null);

                        }
                        myGalleryList.get(msg.arg1).previewImageView
                                .setImageBitmap(myGalleryList.get(msg.arg1).previewBitmap);
                        myGalleryList.get(msg.arg1).PreviewLoaded = true;

                    } else {
                        // The full image goes into a display view laid over the preview. Marking
                        // it loaded here stops loadImage from starting another loader for the
                        // page.
                        myGalleryList.get(msg.arg1).SetDisplayImageView(myGalleryList.get(msg.arg1).displayBitmap);

                        myGalleryList.get(msg.arg1).displayloaded = true;
                    }
                    break;
                case RESID_IMAGE:
                case File_IMAGE:
                    if (msg.arg2 == 1) {
                        // A null preview, which happens when decoding fails, leaves the view as it
                        // was.
                        if (myGalleryList.get(msg.arg1).previewBitmap != null) {
                            myGalleryList.get(msg.arg1).previewImageView
                                    .setImageBitmap(myGalleryList.get(msg.arg1).previewBitmap);
                        }
                    } else {
                        myGalleryList.get(msg.arg1).SetDisplayImageView(myGalleryList.get(msg.arg1).displayBitmap);
                        myGalleryList.get(msg.arg1).displayloaded = true;
                    }
                    break;
                case File_VIDEO:
                    switch (msg.arg2) {
                        case 1:
                            if (myGalleryList.get(msg.arg1).previewBitmap != null) {
                                myGalleryList.get(msg.arg1).previewImageView
                                        .setImageBitmap(myGalleryList.get(msg.arg1).previewBitmap);
                                myGalleryList.get(msg.arg1).PreviewLoaded = true;
                            }
                            break;
                        case 2:
                            // periodic progress update from ThreadVideoProgress
                            if (mMediaPlayer != null) {
                                if (mMediaPlayer.isPlaying()) {
                                    MyTextView.setText((lastImageIndex + 1) + "/"
                                            + myGalleryList.size() + " - "
                                            + formatter.format(mMediaPlayer.getCurrentPosition()) + "/"
                                            + formatter.format(mMediaPlayer.getDuration()) + " - 播放中...");
                                } else {
                                    MyTextView.setText((lastImageIndex + 1) + "/"
                                            + myGalleryList.size() + " - "
                                            + formatter.format(mMediaPlayer.getCurrentPosition()) + "/"
                                            + formatter.format(mMediaPlayer.getDuration()) + " - 暂停中...");
                                }
                            }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The straight-line distance between the first two fingers. Fingers 30 pixels apart across and
     * 40 down are 50 pixels apart.
     */
    private float p2pDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
