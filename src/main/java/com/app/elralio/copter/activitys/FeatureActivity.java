/*
 * onCreate shows the act_welcome layout, starts MainActivity at once and calls finishActivity.
 * initView builds a ViewPager page for each image in pics, plus a row of dots whose highlight
 * follows the selected page and a start button that appears once the last page is reached. When
 * opened with isfromMainActivity true, start drops the sensor and location listeners and calls
 * finishActivity; otherwise it records guide step 1 and opens MainActivity. onDestroy drops the
 * same listeners and recycles the bitmaps the pager loaded.
 */
package com.app.elralio.copter.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.elralio.copter.adapter.FeatureAdapter;
import com.app.elralio.copter.utils.PictureOpration;
import com.app.elralio.copter.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class FeatureActivity extends  GhostBaseActivity implements ViewPager.OnPageChangeListener  {

    private List<View> views;
    private ImageButton ibStart;
    private LinearLayout llDot;
    private ViewPager vp;
    private FeatureAdapter vpAdapter;
    /**
     * Three pages; pics.length bounds the page count, the dot count and the position checks.
     */
    private static final int[] pics = {R.mipmap.feature1, R.mipmap.feature2, R.mipmap.feature3};
    /**
     * Static; onDestroy recycles each bitmap in it that is not yet recycled, then requests garbage
     * collection.
     */
    private static List<Bitmap> bitmapList;
    private static List<ImageView> dotList = new ArrayList<ImageView>(pics.length);
    private boolean isFromMainActivity = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_welcome);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        this.finishActivity();
    }

    private void initView() {

        views = new ArrayList<View>();
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        bitmapList = new ArrayList<Bitmap>();
        initDotView();
        for (int i = 0; i < pics.length; i++) {
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(mParams);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            // Kept in bitmapList so onDestroy can recycle it.
            Bitmap bitmap = PictureOpration.createLittleMemoryBitMap(this, pics[i]);
            bitmapList.add(bitmap);
            iv.setImageBitmap(bitmap);
            views.add(iv);
        }
        vp = (ViewPager) findViewById(R.id.viewpager);
        ibStart = (ImageButton) findViewById(R.id.ibStart);
        vpAdapter = new FeatureAdapter(views);
        vp.setAdapter(vpAdapter);
        vp.setOnPageChangeListener(this);
        // Highlights the first dot before any page change has been reported.
        setCurDot(0);
        isFromMainActivity = getIntent().getBooleanExtra("isfromMainActivity", false);
        ibStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // When opened from MainActivity, start only drops the listeners and closes;
                // otherwise it saves prefrenceGuideStep = 1 and goes to MainActivity.
                if(isFromMainActivity){
                    unRegisterSensorManagerListeners();
                    unRegisterLocationChangeListener();
                    finishActivity();
                }else {
                    PreferenceUtil.putInt("prefrenceGuideStep", 1);
                    Intent intent = new Intent(FeatureActivity.this, MainActivity.class);
                    startActivity(intent);
                    finishActivity();
                }
            }
        });
    }


    private void initDotView() {
        llDot = (LinearLayout) findViewById(R.id.llDots);
        for (int i = 0; i < pics.length; i++) {
            ImageView dotView = new ImageView(this);
            dotView.setImageResource(R.mipmap.icon_feature_dot);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels, giving 20 px between neighbouring dots.
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            llDot.addView(dotView, layoutParams);
            dotList.add(dotView);
        }
    }

    private void setCurView(int position) {
        // Positions outside 0..pics.length-1 are ignored, e.g. 3 with three images.
        if (position < 0 || position >= pics.length) {
            return;
        }
        vp.setCurrentItem(position);
    }

    private void setCurDot(int position) {
        if (position < 0 || position >= pics.length) {
            return;
        }
        draw_Point(position);
    }

    public void draw_Point(int index) {

        for (int i = 0; i < dotList.size(); i++) {
            if (index == i) {
                // Every dot is reset on each call, so only the dot at the index carries the
                // pressed background; an index outside the list highlights none.
                dotList.get(i).setBackgroundResource(R.mipmap.icon_feature_dot_pressed);
            } else {
                dotList.get(i).setBackgroundResource(R.mipmap.icon_feature_dot);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        // arg0 is the leftmost visible page during a scroll. With three pages the button shows
        // once arg0 reaches 2, so while swiping from page 1 to 2 it stays hidden (arg0 is 1) until
        // page 2 settles.
        if (arg0 >= pics.length - 1) {
            ibStart.setVisibility(View.VISIBLE);
        } else {
            ibStart.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPageSelected(int arg0) {
        setCurDot(arg0);
        // setCurView receives the page just selected, so it sets the pager to the position it
        // already reports.
        setCurView(arg0);
    }

    @Override
    protected void onDestroy() {
        // Listeners are dropped before super.onDestroy; bitmaps are recycled after it, skipping
        // any that are already recycled.
        this.unRegisterSensorManagerListeners();
        this.unRegisterLocationChangeListener();
        super.onDestroy();
        if (bitmapList != null) {
            for (Bitmap bitmap : bitmapList) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            System.gc();
        }
    }
}
