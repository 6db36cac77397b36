/*
 * Fills a list with six copies of the same widget. Tapping any copy toggles its own detail icon
 * between shown and hidden, and this activity serves as the click listener for all six.
 */
package com.app.elralio.copter.activitys;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class MorePlayActivity extends BaseActivity implements View.OnClickListener{

    @ViewInject(R.id.content)
    LinearLayout content;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_play);
        ViewUtils.inject(this);
        initContent();

    }

    private void initContent(){
        // With no parent given, the root's layout attributes from XML are not used; the
        // LinearLayout applies its default ones in addView.
        View view=LayoutInflater.from(this).inflate(R.layout.more_play_page_widget,null);
        // Every copy shares this listener, and onClick uses the tapped view to tell them apart.
        view.setOnClickListener(this);
        content.addView(view);
        View view1=LayoutInflater.from(this).inflate(R.layout.more_play_page_widget,null);
        view1.setOnClickListener(this);
        content.addView(view1);
        View view2=LayoutInflater.from(this).inflate(R.layout.more_play_page_widget,null);
        view2.setOnClickListener(this);
        content.addView(view2);
        View view3=LayoutInflater.from(this).inflate(R.layout.more_play_page_widget,null);
        view3.setOnClickListener(this);
        content.addView(view3);
        View view4=LayoutInflater.from(this).inflate(R.layout.more_play_page_widget,null);
        view4.setOnClickListener(this);
        content.addView(view4);
        View view5=LayoutInflater.from(this).inflate(R.layout.more_play_page_widget,null);
        view5.setOnClickListener(this);
        content.addView(view5);


    }
    @OnClick({})
    public void ButtonClick(View v){
        switch (v.getId()){

        }
    }

    @Override
    public void onClick(View v) {
        ImageView detail_icon=(ImageView)v.findViewById(R.id.detail_icon);
        if(detail_icon!=null){
            // Uses INVISIBLE rather than GONE, so the icon keeps its space and the row does not
            // change size when toggled.
            if(detail_icon.getVisibility()==View.VISIBLE)
                detail_icon.setVisibility(View.INVISIBLE);
            else
                detail_icon.setVisibility(View.VISIBLE);
        }
    }
}
