/*
 * Shows the circle-of-friends layout and injects its views with xUtils; ButtonClick is bound to an
 * empty id list.
 */
package com.app.elralio.copter.activitys;

import android.os.Bundle;
import android.view.View;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**朋友圈页面
 */
public class CircleOfFriendsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_of_friends);
		// Injection must follow setContentView so annotated members find their views.
		ViewUtils.inject(this);
	}
	
	@OnClick({})
    public void ButtonClick(View v) {
        switch (v.getId()) {

        }
    }
}
