package com.jd.lib.link.utils;

import com.jd.lib.link.image.ImageOptions;

/** The image options the device lists use. */
public class DisplayOptions {

    private static final ImageOptions DEFAULT = new ImageOptions.Builder()
            .setCacheInMemory(true).setCacheOnDisk(true).build();

    public static ImageOptions getDefault() {
        return DEFAULT;
    }
}
