// Stand-in for ShareSDK's Platform (cn.sharesdk.framework): a share target that records shares in ShareSDK.SHARED.
package cn.sharesdk.framework;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class Platform {

    public static final int SHARE_IMAGE = 2;

    private static final int ACTION_SHARE = 9;

    private final String name;
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Completes when the image file exists (and records the share), otherwise reports the
     * missing file as the error.
     */
    public void share(ShareParams params) {
        if (params.imagePath != null && new File(params.imagePath).isFile()) {
            ShareSDK.SHARED.add(new ShareSDK.Shared(name, params.title, params.text,
                    params.imagePath));
            if (listener != null) {
                listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
            }
        } else if (listener != null) {
            listener.onError(this, ACTION_SHARE, new FileNotFoundException(params.imagePath));
        }
    }

    /** What to share. */
    public static class ShareParams {
        private String title;
        private String text;
        private String imagePath;
        private int shareType;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        /**
         * The share type is kept but share never reads it; ShareSDK uses it to choose what kind of
         * content is shared, such as SHARE_IMAGE.
         */
        public void setShareType(int shareType) {
            this.shareType = shareType;
        }
    }
}
