/*
 * Robolectric tests of the add-device screens against a local SmartCloud stub: the product model
 * list, the list of products waiting to be added, and the handler for scanned QR codes. Each test
 * signs in user1 and starts the stub with two products, the type-1 lamp P1 and the type-3 sensor
 * P3, then stops it afterwards. Network replies arrive on other threads, so the tests poll with
 * Wait.until. The wifi helper makes the shadowed ConnectivityManager report Wi-Fi as connected or
 * not.
 */
package com.jd.lib.link.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jd.lib.link.LinkApplication;
import com.jd.lib.link.R;
import com.jd.lib.link.Wait;
import com.jd.lib.link.bind.activity.BindActivity;
import com.jd.lib.link.bind.activity.ProductModelListActivity;
import com.jd.lib.link.bind.activity.QRCodeHandlerActivity;
import com.jd.lib.link.bind.activity.WaitAddModelListActivity;
import com.jd.lib.link.common.activity.CommonBridgeActivity;
import com.jd.lib.link.common.activity.CommonWebActivity;
import com.jingdong.common.ui.JDDialog;

import linkstubs.HostUser;
import linkstubs.SmartCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

    private final Context context = LinkApplication.getAppContext();
    private SmartCloud cloud;

    @Before
    public void setUp() throws Exception {
        HostUser.signIn(context, "user1", "tgt1", "sys1");
        // The started stub is kept so that the tests can read and change its products, waiting
        // lists and functions, and so that tearDown can stop it.
        cloud = new SmartCloud().start();
        cloud.addProduct("P1", "Lamp", 1, 2);
        cloud.addProduct("P3", "Sensor", 3, 1);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Sets the Wi-Fi entry to connected or disconnected. Only a connected entry becomes the active
     * network, so with false the active network is left as it was.
     */
    private void wifi(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        if (connected) shadowOf(manager).setActiveNetworkInfo(info);
    }

    private static int count(ListView list) {
        // The list view wraps its adapter in a HeaderViewListAdapter. The wrapped count is
        // therefore the number of product rows, leaving out header and footer rows. A list with no
        // adapter yet counts 0.
        return list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    @Test
    public void listsTheProductsAndATapClaimsAndStartsTheBind() throws Exception {
        // Wi-Fi is off, so tapping the lamp below brings the Wi-Fi prompt instead of a bind.
        wifi(false);
        ProductModelListActivity activity = Robolectric.buildActivity(ProductModelListActivity.class).setup().get();
        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listView)).getRefreshableView();
        // Two rows, one for each product the stub serves.
        Wait.until("the products", () -> count(list) == 2);

        // the sensor (type 3) needs no Wi-Fi: it is claimed and its bind starts
        list.performItemClick(list, 2, 2);
        // Position 2 is the sensor because position 0 is the list header. The test waits until
        // P3's num field in the stub reads 0 after the claim.
        Wait.until("the claim", () -> cloud.products.get("P3").optInt("num") == 0);
        // getNextStartedActivity takes the intent off the queue, so later checks in this test see
        // only later starts.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BindActivity.class.getName(), started.getComponent().getClassName());

        // the lamp (type 1) asks for Wi-Fi first
        list.performItemClick(list, 1, 1);
        // Checked right after the click with no Wait, so the prompt must appear without any
        // network round trip.
        assertEquals(context.getString(R.string.prompt_needwifi_toadd),
                ((JDDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString());

        // the footer row is no model and takes no tap; its link opens the page
        assertTrue(!list.getAdapter().isEnabled(3));
        // toknow is the link in the footer; clicking it starts CommonWebActivity.
        activity.findViewById(R.id.toknow).performClick();
        assertEquals(CommonWebActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theWaitingListShowsItsProductsOrItsEmptyText() throws Exception {
        // The stub has no waiting entries yet, so the screen shows its empty layout.
        WaitAddModelListActivity empty = Robolectric.buildActivity(WaitAddModelListActivity.class).setup().get();
        Wait.until("the empty text", () -> empty.findViewById(R.id.empty_data_layout).isShown());

        // Adds P1 to user1's waiting list directly in the stub. A second activity is then built so
        // that the list is fetched with the entry in place.
        cloud.waiting.computeIfAbsent("user1", k -> new ArrayList<>()).add(cloud.products.get("P1"));
        WaitAddModelListActivity full = Robolectric.buildActivity(WaitAddModelListActivity.class).setup().get();
        final ListView list = ((PullToRefreshListView) full.findViewById(R.id.listView)).getRefreshableView();
        Wait.until("the waiting product", () -> count(list) == 1);
    }

    private Intent scanned(String qr) {
        return new Intent(context, QRCodeHandlerActivity.class).putExtra("qrString", qr);
    }

    /**
     * A code's JSON travels Base64-encoded in the b or d query parameter. NO_WRAP keeps newlines
     * out of the URL.
     */
    private static String payload(String json) {
        return Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void aQrCodeOpensItsProductsBindItsPageOrAnError() throws Exception {
        // Wi-Fi is connected, unlike in the list test, so the lamp's code can lead on to the bind
        // screen.
        wifi(true);
        QRCodeHandlerActivity product = Robolectric.buildActivity(QRCodeHandlerActivity.class,
                scanned("https://qr.example/q?b=" + payload("{\"product_uuid\":\"P1\"}"))).setup().get();
        // The handler finishes itself once it has started the next screen, which follows a network
        // reply, so the test waits for it.
        Wait.until("the bind screen", () -> product.isFinishing());
        Intent bind = shadowOf(product).getNextStartedActivity();
        assertEquals(BindActivity.class.getName(), bind.getComponent().getClassName());

        // A d code carries a URL and passes it on to CommonBridgeActivity. No Wait is used, so
        // this happens without a network call.
        QRCodeHandlerActivity page = Robolectric.buildActivity(QRCodeHandlerActivity.class,
                scanned("https://qr.example/q?d=" + payload("{\"url\":\"http://127.0.0.1:18080/page\"}"))).setup().get();
        Intent bridge = shadowOf(page).getNextStartedActivity();
        assertEquals(CommonBridgeActivity.class.getName(), bridge.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/page", bridge.getStringExtra("url"));

        // a bind reply without its product is an error
        cloud.functions.put("bindByQrCode", (body, pin) -> SmartCloud.ok(null));
        // The override holds for the rest of this test only, since every test starts a new stub.
        QRCodeHandlerActivity noProduct = Robolectric.buildActivity(QRCodeHandlerActivity.class,
                scanned("https://qr.example/q?b=" + payload("{\"product_uuid\":\"P1\"}"))).setup().get();
        Wait.until("the bind error", () -> ShadowDialog.getLatestDialog() instanceof JDDialog
                && ((JDDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString().equals(noProduct.getString(R.string.qrcode_error)));

        // A string that is not a URL at all gets the not-supported message.
        QRCodeHandlerActivity bad = Robolectric.buildActivity(QRCodeHandlerActivity.class, scanned("not a code")).setup().get();
        Wait.until("the error dialog", () -> ShadowDialog.getLatestDialog() instanceof JDDialog
                && ((JDDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString().equals(bad.getString(R.string.qrcode_no_support)));
        // The screen stays open behind the error dialog instead of finishing.
        assertTrue(!bad.isFinishing());
    }
}
