/*
 * Inflates both steps against the pager, wires the next and done buttons, then hands the two views
 * to FeatureAdapter in that order, so the list order alone decides which page each step is.
 */
package com.app.elralio.copter.activitys;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.adapter.FeatureAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The two-step guide: pages guide_step1 and guide_step2 in a pager. Next on the first page turns
 * to the second; done on the second closes the guide.
 */
public class GuideActivity extends BaseActivity {

    private ViewPager viewpager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_page);
        viewpager = (ViewPager) findViewById(R.id.viewpager);

        LayoutInflater inflater = LayoutInflater.from(this);
        // The pager is passed as parent with attachToRoot false, so layout params resolve against
        // it while FeatureAdapter.instantiateItem does the adding; an attached view would already
        // have a parent there.
        View step1 = inflater.inflate(R.layout.guide_step1, viewpager, false);
        View step2 = inflater.inflate(R.layout.guide_step2, viewpager, false);
        step1.findViewById(R.id.btn_next_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 1 is step2 only because it is added second to the list below.
                viewpager.setCurrentItem(1);
            }
        });
        step2.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        List<View> views = new ArrayList<View>();
        views.add(step1);
        views.add(step2);
        viewpager.setAdapter(new FeatureAdapter(views));
    }
}
