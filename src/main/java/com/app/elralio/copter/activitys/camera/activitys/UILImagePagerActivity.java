/*
 * Shows a list of image URLs, passed in the intent extras, as swipeable full-screen pages, with
 * one page for each non-null URL, starting at the requested page or the saved one. The MODE extra
 * picks the actions: "Camera" shows a download button that queues the current URL on a bound
 * DownloadService, and any other value shows a share button that goes through a Wi-Fi check screen
 * first. Delete and share open helper activities, and onActivityResult acts on their result codes.
 * A delete either sends an HTTP request to the camera or removes a local file, then drops the URL
 * from imageUrls and installs a fresh adapter. finishMySelf reports whether anything was deleted,
 * so the caller knows whether to reload its list.
 */
package com.app.elralio.copter.activitys.camera.activitys;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.camera.previewer.MsgPreviewer;
import com.app.elralio.copter.activitys.camera.service.DownloadService;
import com.app.elralio.copter.activitys.camera.value.StaticValues;
import com.app.elralio.copter.app.App;
import com.app.elralio.copter.utils.ToastUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.Vector;

/**
 * Swipeable {@link ViewPager} of images with delete, download and share actions.
 */
public class UILImagePagerActivity extends BaseActivity {

    /**
     * Bundle key for the current page index; it is written in onSaveInstanceState and, when
     * present, overrides the intent's position in onCreate.
     */
    private static final String STATE_POSITION = "STATE_POSITION";

    /**
     * Built once in onCreate and reused by every page the adapter creates.
     */
    DisplayImageOptions displayOptions;

    ViewPager pager;
    /**
     * Backing list for the adapter; deletes shrink it and then replace the adapter so the pager
     * rebuilds its pages from it.
     */
    Vector<String> imageUrls;
    /**
     * Replaced in onCreate by the MODE extra; "Camera" selects remote delete and download,
     * anything else selects local delete and share.
     */
    String mode = "Album";
    /**
     * Set by deleteFile when a delete starts; finishMySelf turns it into NEED_UPDATE_LIST or
     * NOT_NEED_UPDATE_LIST.
     */
    boolean isNeedUpdateList = false;

    /**
     * Null until onServiceConnected delivers the binder, and null again after
     * onServiceDisconnected.
     */
    private DownloadService.MyDownloadBinder mDownloadService = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_ac_image_pager);

        // Binding is asynchronous, so the binder is not yet available while the rest of onCreate
        // runs.
        bindDownloadService();

        Bundle bundle = getIntent().getExtras();
        // Falls back to page 0 when the extra is absent.
        int pagerPosition = bundle.getInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0);

        mode = (String) bundle.get("com.nostra13.example.universalimageloader.MODE");
        String [] tempImageUrls = bundle.getStringArray("com.nostra13.example.universalimageloader.IMAGES");
        imageUrls = new Vector<String>();
        // Null entries are skipped, so indexes can shift: {a, null, b} gives a list of size 2 with
        // b at index 1.
        for(int count = 0; count != tempImageUrls.length; count ++){
            if(tempImageUrls[count] != null){
                imageUrls.add(tempImageUrls[count]);
            }
        }

        // On re-creation the saved page replaces the position from the intent.
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }

        ImageButton btnDownloadThisPhoto = (ImageButton) findViewById(R.id.btnDownloadThisPhoto);
        ImageButton btnDeleteThisPhoto = (ImageButton) findViewById(R.id.btnDeleteThisPhoto);
        ImageButton btnShareThisPhoto = (ImageButton) findViewById(R.id.btnShareThisPhoto);

        // The confirmation screen reports back through onActivityResult with SURE_TO_DELETE_FILE.
        btnDeleteThisPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UILImagePagerActivity.this, SureToDeleteFileActivity.class);
                startActivityForResult(intent, 0);
            }
        });
        if(mode.equals("Camera"))
        {
            btnDownloadThisPhoto.setVisibility(View.VISIBLE);
            btnShareThisPhoto.setVisibility(View.GONE);

            btnDownloadThisPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //gridView存储的urls必然为url相关的，因此不需要进行信息检查
                    MsgPreviewer msg = new MsgPreviewer(imageUrls.elementAt(pager.getCurrentItem()));
                    // Queues the URL of the page now shown as a download mission through the bound
                    // service's binder.
                    mDownloadService.addRealDownloadMissions(msg);
                }
            });
        }
        else
        {
            btnDownloadThisPhoto.setVisibility(View.GONE);
            btnShareThisPhoto.setVisibility(View.VISIBLE);

            // Sharing first asks the user to leave the camera Wi-Fi; the answer comes back as
            // HAD_SWITCH_WIFI or HAD_NOT_SWITCH_WIFI.
            btnShareThisPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(UILImagePagerActivity.this, PleaseSwitchWifiActivity.class);
                    startActivityForResult(intent, 0);
                }
            });
        }

        // An empty URI or a failed load shows a placeholder drawable, and resetViewBeforeLoading
        // clears the view before each load; images are cached both in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();

        pager = (ViewPager) findViewById(R.id.pager);
        // The adapter reads imageUrls on every call, so the list must be filled before this point.
        pager.setAdapter(new ImagePagerAdapter());
        pager.setCurrentItem(pagerPosition);
    }

    @Override
    protected void onDestroy() {
        // Pairs with bindDownloadService in onCreate.
        unbindService(conn);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked because both helper screens use 0, so the result code alone
        // picks the action.
        if (resultCode == StaticValues.SURE_TO_DELETE_FILE) {
            deleteFile(pager.getCurrentItem());
        }

        if(resultCode == StaticValues.HAD_NOT_SWITCH_WIFI)
        {
            ToastUtil.showShortToast(getApplicationContext(),
                    App.getInstance().getString(R.string.toast_cannot_share_because_still_connect_to_aicamera_wifi));
        }

        if (resultCode == StaticValues.HAD_SWITCH_WIFI) {
            String path = imageUrls.elementAt(pager.getCurrentItem());
            path = path.substring(7, path.length());

            Intent intent;
            // A path containing ".MOV" is sent as "videoPath" and any other path as "photoPath".
            if(path.indexOf(".MOV") == -1)
            {
                intent = new Intent(this, ShareActivity.class);
                intent.putExtra("photoPath", path);
            }
            else
            {
                intent = new Intent(this, ShareActivity.class);
                intent.putExtra("videoPath", path);
            }
            startActivity(intent);
        }
    }

    /**
     * An out-of-range position does nothing; otherwise the mode decides between a remote and a
     * local delete.
     */
    public void deleteFile(int position) {
        if(position >= 0 && position < imageUrls.size())
        {
            ToastUtil.showLongToast(this, App.getInstance().getString(R.string.toast_deleting_only));

            if(mode.equals("Camera"))
            {
                deleteItemsInBallCamera(imageUrls.elementAt(position));
            }
            else
            {
                deleteItemsInLocalFolder(imageUrls.elementAt(position));
            }
            // Set as soon as the delete starts, so the caller is told to refresh even if the
            // camera request later fails.
            isNeedUpdateList = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_POSITION, pager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    public void bindDownloadService()
    {
        Intent intent = new Intent(this, DownloadService.class);
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * The same connection object is used for both bindService and unbindService.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDownloadService = (DownloadService.MyDownloadBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDownloadService = null;
        }
    };

    public String getFileNameFromLink(String URL)
    {
        if(URL.indexOf("?") == -1)
        {
            return URL.substring(URL.lastIndexOf("/") + 1, URL.length());
        }
        else
        {
            return URL.substring(URL.lastIndexOf("/") + 1, URL.indexOf("?"));
        }
    }

    public void deleteItemsInLocalFolder(String URL)
    {
        // strip the "file://" prefix
        String url = URL.substring(7, URL.length());
        File file = new File(url);
        // Only an existing regular file is removed; otherwise the list, the pager and the toasts
        // are left unchanged.
        if (file.exists() && file.isFile()) {
            file.delete();

            // The entry removed is the current page's index, read from the pager, not looked up
            // from the URL argument.
            int tempNum = pager.getCurrentItem();
            if(tempNum >= 0 && tempNum < imageUrls.size())
            {
                imageUrls.remove(pager.getCurrentItem());
            }
            // A new adapter instance makes the pager discard its pages and rebuild them from the
            // shortened list.
            pager.setAdapter(new ImagePagerAdapter());
            // Keeping the same index shows the next item; for example, removing index 1 of 3 stays
            // at 1. Removing index 0 of 3 leaves size 2 and jumps to the last index, 1, and
            // removing index 4 of 5 goes to 3.
            if(tempNum > 0 && tempNum < imageUrls.size())
            {
                pager.setCurrentItem(tempNum);
            }
            else
            {
                pager.setCurrentItem(imageUrls.size() - 1);
            }

            ToastUtil.showShortToast(getApplicationContext(),
                    App.getInstance().getString(R.string.toast_deleted) + ": " + getFileNameFromLink(URL));
        }
    }

    public void deleteItemsInBallCamera(String URL)
    {
        // The progress bar stays visible for the whole request and is hidden in both callbacks.
        findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);
        ToastUtil.showLongToast(this, App.getInstance().getString(R.string.toast_deleting) + " " + getFileNameFromLink(URL) + "....");

        LogUtils.d("deleted image url:" + URL + "?act=rm");
        String deleteURL;
        // A thumbnail URL has its query replaced, so "x.JPG?act=thm" becomes "x.JPG?act=rm"; any
        // other URL has "?act=rm" appended.
        if(URL.indexOf("act=thm") != -1)
        {
            deleteURL = URL.substring(0, URL.lastIndexOf("?")) + "?act=rm";
        }
        else
        {
            deleteURL = URL + "?act=rm";
        }
        HttpUtils httpUtils = new HttpUtils();
        // The GET request is sent asynchronously; the list changes only when a callback runs.
        httpUtils.send(HttpRequest.HttpMethod.GET,
                deleteURL,
                new RequestCallBack<File>() {
                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        findViewById(R.id.pbLoading).setVisibility(View.INVISIBLE);

                        // The entry of the deleted URL is removed, even if the user swiped to
                        // another page meanwhile.
                        int tempNum = pager.getCurrentItem();
                        imageUrls.remove(URL);
                        pager.setAdapter(new ImagePagerAdapter());
                        // Picks the page with the same rule as deleteItemsInLocalFolder: the same
                        // index if it is still inside the list, otherwise the last index.
                        if(tempNum > 0 && tempNum < imageUrls.size())
                        {
                            pager.setCurrentItem(tempNum);
                        }
                        else
                        {
                            pager.setCurrentItem(imageUrls.size() - 1);
                        }

                        ToastUtil.showShortToast(getApplicationContext(),
                                App.getInstance().getString(R.string.toast_deleted) + ": " + getFileNameFromLink(URL));
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        //去除滚动条
                        findViewById(R.id.pbLoading).setVisibility(View.INVISIBLE);
                        // On failure the list and the pager stay unchanged; only the spinner is
                        // hidden and a toast is shown.
                        ToastUtil.showShortToast(getApplicationContext(),
                                App.getInstance().getString(R.string.toast_delete_failed) + ": " + getFileNameFromLink(URL));
                    }
                });
    }

    /**
     * Used by both the back button and a tap on a page, so both paths return the same result code.
     */
    public void finishMySelf()
    {
        if(isNeedUpdateList)
        {
            setResult(StaticValues.NEED_UPDATE_LIST);
        }
        else
        {
            setResult(StaticValues.NOT_NEED_UPDATE_LIST);
        }
        finish();
    }
    @Override
    public void onBackPressed() {
        finishMySelf();
    }

    /**
     * Creates one page for each imageUrls entry; after a delete the activity installs a new
     * instance instead of notifying this one.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater = getLayoutInflater();

        ImagePagerAdapter() {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Read live from imageUrls, so it follows removals once a new adapter is installed.
            return imageUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // Inflated without attaching; the page is added to the container at the end of this
            // method.
            View imageLayout = inflater.inflate(R.layout.share_item_pager_image, view, false);

            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

            // Tapping the image closes the viewer, just like the back button.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishMySelf();
                }
            });


            // Any URL containing ".MOV" gets a play button, which opens VideoPlayActivity with the
            // URL as "imageUrl".
            if(imageUrls.elementAt(position).indexOf(".MOV") == -1)
            {
                imageLayout.findViewById(R.id.btVideoPlay).setVisibility(View.INVISIBLE);
            }
            else
            {
                imageLayout.findViewById(R.id.btVideoPlay).setVisibility(View.VISIBLE);
                imageLayout.findViewById(R.id.btVideoPlay).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), VideoPlayActivity.class);
                        intent.putExtra("imageUrl", imageUrls.elementAt(position));
                        startActivity(intent);
                    }
                });
            }

            // The spinner is shown when loading starts and hidden on completion or failure.
            ImageLoader.getInstance().displayImage(imageUrls.elementAt(position), imageView, displayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // On out of memory the memory cache is cleared so later loads have room; this
                    // page keeps the fail drawable.
                    switch (failReason.getType()) {
                        case OUT_OF_MEMORY:
                            ImageLoader.getInstance().clearMemoryCache();
                            break;
                        default:
                            break;
                    }

                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                }
            });


            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The inflated layout itself is the key object returned by instantiateItem.
            return view.equals(object);
        }

        /**
         * The adapter keeps no state; the activity saves the current page itself.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}
