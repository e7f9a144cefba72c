/*
 * Stand-in for the host app's resource ids (the host app is not available here): the one id this
 * module looks up, the header of the pull-to-refresh list, which this module's resources declare.
 */
package com.jingdong.common;

public final class R {
    public static final class id {
        public static final int pull_header_layout = com.jd.lib.link.R.id.pull_header_layout;
    }
}
