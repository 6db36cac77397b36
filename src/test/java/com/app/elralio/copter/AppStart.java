package com.app.elralio.copter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the stand-ins, then the app as Android starts it, from the launcher to home.
 * Not a test of the default run (its name matches no surefire pattern): mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends Host.Fixture {
    @Test
    public void start() {
        Host.launchToHome();
        // The first start's disclaimer holds tvEnter; the wait allows 10 s times the slow factor,
        // so 30 s.
        Host.dialogWith(R.id.tvEnter, 10000);
    }
}
