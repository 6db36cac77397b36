package com.app.elralio.copter;

import com.app.elralio.copter.activitys.HomePage2Activity;
import com.app.elralio.copter.activitys.MainActivity;
import com.app.elralio.copter.utils.file.ConfigFile;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The README's start: the stand-ins, then the app as Android starts it, from the launcher to home.
 * Not a test of the default run (its name matches no surefire pattern): mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @BeforeClass
    public static void standIns() throws Exception {
        Host.startStandIns();
    }

    @Test
    public void start() {
        System.out.println(Host.screen(Host.launch()));
        Host.follow(MainActivity.class, 30000);
        if (!new File(ConfigFile.CONFIG_SD_PATH, ConfigFile.GPS_ZIP_FILE).exists()) {
            // First start: the user accepts the offered download of the config files.
            Host.dialogWith(R.id.tvDownload, 30000).findViewById(R.id.tvDownload).performClick();
        }
        Host.follow(HomePage2Activity.class, 60000);
        Host.dialogWith(R.id.tvEnter, 10000);
    }
}
