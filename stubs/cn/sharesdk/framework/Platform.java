// Stand-in for ShareSDK's Platform, which no public registry serves: share() sends nothing; it
// records what it is asked to share in the static list "shared", in order, for tests to read.
package cn.sharesdk.framework;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class Platform {
    public static final List<ShareParams> shared = new ArrayList<ShareParams>();

    private final String name;

    Platform(String name) {
        this.name = name;
    }

    public void share(ShareParams params) {
        params.platform = name;
        shared.add(params);
    }

    /** What is to be shared; platform is filled in by share(). */
    public static class ShareParams {
        public String platform;
        public String title;
        public String text;
        public String url;
        public Bitmap imageData;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setImageData(Bitmap imageData) {
            this.imageData = imageData;
        }
    }
}
