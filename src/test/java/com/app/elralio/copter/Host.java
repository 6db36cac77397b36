package com.app.elralio.copter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.app.elralio.copter.activitys.FeatureActivity;
import com.app.elralio.copter.activitys.HomePage2Activity;
import com.app.elralio.copter.activitys.MainActivity;
import com.app.elralio.copter.app.App;
import com.app.elralio.copter.utils.VoiceUtil;
import com.app.elralio.copter.utils.file.ConfigFile;
import com.app.elralio.copter.activitys.camera.service.DownloadService;
import com.app.elralio.copter.thread.AvatarThread;
import com.app.elralio.copter.thread.DataBaseThread;
import com.app.elralio.copter.thread.FollowMeThread;
import com.app.elralio.copter.thread.ParameterThread;
import com.app.elralio.copter.thread.base.BaseThread;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.CameraServer;
import stubs.CatalogServer;
import stubs.ChatServer;
import stubs.WebApiServer;

/**
 * The host's part, as Android does it: the stand-ins on this machine, the launcher activity, and each
 * activity that the app starts, created, resumed and focused in turn as the activity manager would.
 */
public final class Host {
    public static final File WORK = new File("target/standins");
    /** Waits allow this many times the time given, for a slower or busier machine. */
    private static final int SLOW = 3;
    public static WebApiServer web;
    public static ChatServer chat;
    public static CameraServer camera;
    public static CatalogServer catalog;

    private Host() {
    }

    /** Starts the stand-ins once for the JVM, each on its folder under target/standins. */
    public static synchronized void startStandIns() throws IOException {
        if (web != null) {
            return;
        }
        File files = new File(WORK, "web");
        copyTree(Paths.get("stubs/server/data/files"), files.toPath());
        web = WebApiServer.start(8080, files);
        chat = ChatServer.start(52510, 52550, web::passwordOf, web::nickOf);
        File dcim = new File(WORK, "camera");
        dcim.mkdirs();
        camera = CameraServer.start(8081, dcim);
        catalog = CatalogServer.start(8082, new File("stubs/server/data/catalog"));
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** From the launcher to home; a first start accepts the offered config download. */
    public static HomePage2Activity launchToHome() {
        System.out.println(screen(launch()));
        follow(MainActivity.class, 30000);
        if (!new File(ConfigFile.CONFIG_SD_PATH, ConfigFile.GPS_ZIP_FILE).exists()) {
            dialogWith(R.id.tvDownload, 30000).findViewById(R.id.tvDownload).performClick();
        }
        return follow(HomePage2Activity.class, 60000);
    }

    /** From the launcher to home; a first start also accepts the disclaimer and skips the guides. */
    public static HomePage2Activity home() {
        HomePage2Activity home = launchToHome();
        Dialog d = dialog();
        if (d != null && d.findViewById(R.id.tvEnter) != null) {
            d.findViewById(R.id.tvEnter).performClick();
            d.findViewById(R.id.cbEnter).performClick();
            d.findViewById(R.id.tvEnter).performClick();
            for (int skip : new int[]{R.id.ibSkip1, R.id.ibSkip2, R.id.ibSkip3, R.id.ibSkip4, R.id.ibSkip5}) {
                click(home, skip);
            }
        }
        return home;
    }

    /** What each job test starts from: the stand-ins on this machine, and a new process of the app. */
    public abstract static class Fixture {
        @BeforeClass
        public static void standIns() throws IOException {
            startStandIns();
        }

        @Before
        public void newProcess() {
            Host.newProcess();
        }
    }

    /**
     * A new process of the app: no event bus is left of an earlier test's (its main thread poster
     * may wait for a message that the looper reset dropped), nor the voice's single instance (it
     * would speak through an earlier test's engine and activity), and the worker threads that each
     * test's App started would take this process's jobs too. The earlier ones keep waiting on the
     * queues they had; the newest worker of each kind, this process's, is woken onto a new one.
     * The Bluetooth watch of an earlier test's App is cancelled, and an earlier copter link goes:
     * either would toast on this process's screens when the link it saw last is gone.
     */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().equals("java.util.TimerThread")) {
                for (Object task : (Object[]) ReflectionHelpers.getField(ReflectionHelpers.getField(t, "queue"), "queue")) {
                    if (task != null && task.getClass().getEnclosingClass() == App.class
                            && ReflectionHelpers.getField(task, "this$0") != App.context) {
                        ((TimerTask) task).cancel();
                    }
                }
            }
        }
        ReflectionHelpers.setStaticField(VoiceUtil.class, "util", ReflectionHelpers.callConstructor(VoiceUtil.class));
        Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
        Object[][] workers = {{DataBaseThread.class, BaseThread.class, "DB_queue"},
                {ParameterThread.class, ParameterThread.class, "Parameter_queue"},
                {AvatarThread.class, AvatarThread.class, "Sensor_queue"},
                {FollowMeThread.class, FollowMeThread.class, "Follow_queue"}};
        for (Object[] worker : workers) {
            Thread newest = null;
            for (Map.Entry<Thread, StackTraceElement[]> t : threads.entrySet()) {
                for (StackTraceElement frame : t.getValue()) {
                    if (frame.getClassName().equals(((Class<?>) worker[0]).getName()) && frame.getMethodName().equals("run")
                            && (newest == null || t.getKey().getId() > newest.getId())) {
                        newest = t.getKey();
                    }
                }
            }
            if (newest != null) {
                ReflectionHelpers.setStaticField((Class<?>) worker[1], (String) worker[2], new LinkedBlockingQueue<>());
                newest.interrupt();
            }
        }
        CopterSteps.off();
    }

    /** What the activity manager does with a finished activity (start() leaves them created). */
    public static void gone(Activity a) {
        Instrumentation i = ShadowInstrumentation.getInstrumentation();
        i.callActivityOnPause(a);
        i.callActivityOnStop(a);
        i.callActivityOnDestroy(a);
    }

    /** The manifest's launcher, created the way the launcher starts it. */
    public static Activity launch() {
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(main == null ? new Intent(RuntimeEnvironment.getApplication(), FeatureActivity.class) : main);
    }

    /**
     * The manifest's service, created once for the application as the system would on its first
     * start or bind; each start request the app has made is delivered to it.
     */
    public static DownloadService service() {
        Application app = RuntimeEnvironment.getApplication();
        if (serviceApp != app) {
            serviceApp = app;
            service = Robolectric.buildService(DownloadService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                    service.onBind(new Intent(app, DownloadService.class)));
        }
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(started, 0, 1);
        }
        return service;
    }

    private static Application serviceApp;
    private static DownloadService service;

    /** Creates, starts, resumes and focuses the activity of the intent. */
    public static Activity start(Intent intent) {
        service();
        // Frames are drawn as the clock goes on (see pause), not all at once: the app's endless
        // animations would otherwise never let the looper go idle.
        ShadowChoreographer.setPaused(true);
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            pause(20);
            if (controller.get().getWindow().getDecorView().getViewRootImpl() != null) {
                controller.windowFocusChanged(true);
            }
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity that the app has started, or null. */
    public static Intent nextStarted() {
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts each activity that the app starts in turn until one of the given class shows. */
    public static <T extends Activity> T follow(Class<T> until, long millis) {
        long end = System.currentTimeMillis() + SLOW * millis;
        while (System.currentTimeMillis() < end) {
            Intent next = nextStarted();
            if (next == null) {
                pause(20);
                continue;
            }
            Activity shown = start(next);
            System.out.println(screen(shown));
            if (until.isInstance(shown)) {
                return until.cast(shown);
            }
        }
        throw new AssertionError("no " + until.getSimpleName() + " within " + millis + " ms");
    }

    /** Runs the main looper's due tasks until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + SLOW * millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given real time pass, on the main looper's clock too, as on a device. */
    public static void pause(long millis) {
        idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        service();
    }

    public static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        }
        v.performClick();
        idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The dialog showing on top, or null. */
    public static Dialog dialog() {
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Waits for a showing dialog that holds the view id, prints it and returns it. */
    public static Dialog dialogWith(int id, long millis) {
        waitUntil("a dialog with " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id),
                () -> dialog() != null && dialog().findViewById(id) != null, millis);
        Dialog d = dialog();
        StringBuilder sb = new StringBuilder("== dialog ==");
        texts(d.getWindow().getDecorView(), sb);
        System.out.println(sb);
        return d;
    }

    /** The screen's name and the texts of its visible views. */
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==");
        texts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("\n  ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
