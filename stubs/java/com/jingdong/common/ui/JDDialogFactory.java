/*
 * Stand-in for the host app's dialog factory (the host app is not available here): the styles
 * this module calls, each a JDDialog with its texts and buttons.
 */
package com.jingdong.common.ui;

import android.content.Context;

public class JDDialogFactory {

    private static final JDDialogFactory INSTANCE = new JDDialogFactory();

    public static JDDialogFactory getInstance() {
        return INSTANCE;
    }

    /** A message and one button. */
    public JDDialog createJdDialogWithStyle1(Context context, String message, String button) {
        return new JDDialog(context, null, message, button, null);
    }

    /** A title and two buttons. */
    public JDDialog createJdDialogWithStyle2(Context context, String title, String left, String right) {
        return new JDDialog(context, title, null, left, right);
    }

    /** A title, a message and one button. */
    public JDDialog createJdDialogWithStyle5(Context context, String title, String message, String button) {
        return new JDDialog(context, title, message, button, null);
    }

    /** A title, a message and two buttons. */
    public JDDialog createJdDialogWithStyle6(Context context, String title, String message, String left, String right) {
        return new JDDialog(context, title, message, left, right);
    }
}
