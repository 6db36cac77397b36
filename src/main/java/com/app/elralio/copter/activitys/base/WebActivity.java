package com.app.elralio.copter.activitys.base;

import org.xwalk.core.XWalkView;

/**
 * Base of screens that show a web page in an XWalkView. The subclass sets its layout and assigns
 * mXWalkView; this class pauses, resumes and destroys the view with the activity.
 */
public class WebActivity extends BaseActivity {

    protected XWalkView mXWalkView;

    @Override
    protected void onResume() {
        super.onResume();
        // mXWalkView can still be null when a subclass finished before assigning it, so every
        // lifecycle hook checks it first.
        if (mXWalkView != null) {
            mXWalkView.resumeTimers();
            mXWalkView.onShow();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mXWalkView != null) {
            mXWalkView.pauseTimers();
            mXWalkView.onHide();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mXWalkView != null) {
            mXWalkView.onDestroy();
            // Cleared after destroy so any later lifecycle call skips the destroyed view.
            mXWalkView = null;
        }
    }
}
