/*
 * Stand-in for the host app's sign-in: it keeps the signed-in user in SharedPreferences
 * "pref_user", where this module reads it.
 */
package linkstubs;

import android.content.Context;

public class HostUser {

    public static void signIn(Context context, String pin, String tgt, String sysId) {
        context.getSharedPreferences("pref_user", Context.MODE_PRIVATE).edit()
                .putString("pin", pin).putString("tgt", tgt).putString("sys_id", sysId).commit();
    }
}
