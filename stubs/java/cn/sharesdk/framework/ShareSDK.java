// Stand-in for ShareSDK's ShareSDK (cn.sharesdk.framework): no network; it keeps what was shared.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareSDK {

    /** One share that a platform reported complete. */
    public static class Shared {
        public final String platform;
        public final String title;
        public final String text;
        public final String imagePath;

        Shared(String platform, String title, String text, String imagePath) {
            this.platform = platform;
            this.title = title;
            this.text = text;
            this.imagePath = imagePath;
        }
    }

    /** The shares of this run, oldest first. */
    public static final List<Shared> SHARED = Collections.synchronizedList(new ArrayList<Shared>());

    public static void initSDK(Context context) {
    }

    public static Platform getPlatform(String name) {
        return new Platform(name);
    }
}
