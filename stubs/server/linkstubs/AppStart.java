/*
 * The start command (see the README): runs the app's launcher, HomeActivity, under Robolectric,
 * the Android host here, with the smart-cloud and push stand-ins on 127.0.0.1 and a user signed in as the
 * host app would. It prints the texts on the screen and saves a screenshot to target/home.png.
 */
package linkstubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jd.lib.link.LinkApplication;
import com.jd.lib.link.R;
import com.jd.lib.link.Wait;
import com.jd.lib.link.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        SmartCloud cloud = new SmartCloud().start();
        PushServer push = new PushServer(cloud);
        try {
            cloud.addUserDevice("101", "客厅台灯", 1, "user1", "1");
            cloud.addUserDevice("102", "厨房冰箱", 1, "user1", "0");
            cloud.addUserDevice("103", "空气净化器", 1, "user1", "1");
            cloud.messages.put("user1", 2);
            HostUser.signIn(LinkApplication.getAppContext(), "user1", "tgt1", "sys1");
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            ListView list = (ListView) home.findViewById(R.id.listView);
            Wait.until("the device list", () -> list.getChildCount() == 3);
            View root = home.getWindow().getDecorView();
            print(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/home.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/home.png");
        } finally {
            push.stop();
            cloud.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
