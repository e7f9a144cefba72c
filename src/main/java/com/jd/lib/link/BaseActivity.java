/*
 * Lays out every screen of the module: onCreate inflates activity_base, finds the title buttons
 * and text views, then adds the subclass's createContentView() at index 0 of base_ui_container,
 * below whatever children that container already holds. From onResume to onPause a
 * NetChangeReceiver built on this activity listens for CONNECTIVITY_ACTION. Subclasses must call
 * super.onCreate before using the button and text fields, which stay null until then.
 */
package com.jd.lib.link;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jd.lib.link.service.devicesocket_service.NetChangeReceiver;
import com.jd.lib.link.utils.NetworkUtils;
import com.jd.lib.link.view.HtmlTitleButton;
import com.jd.lib.link.view.LoadingDialog;

/**
 * The module's screens: the content of createContentView() under the title bar (button1..4, a
 * title and a description line), with a loading view and a network-error view over it. While a
 * screen is shown it follows the network through a NetChangeReceiver.
 */
public abstract class BaseActivity extends Activity {

    /**
     * The simple name of the runtime subclass, so log lines name the concrete screen rather than
     * BaseActivity.
     */
    protected final String TAG = getClass().getSimpleName();
    protected BaseActivity activity;
    protected Context context;
    protected HtmlTitleButton leftButton, backButton, button2, button3, rightButton, settingButton;
    protected TextView titleView, descView;
    private NetChangeReceiver netChangeReceiver;
    private LoadingDialog progress;

    protected abstract View createContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        context = this;
        setContentView(R.layout.activity_base);
        // button1 is reachable as both leftButton and backButton, and button4 as both rightButton
        // and settingButton; a subclass's `v == backButton` test matches the same view whichever
        // name it set up.
        leftButton = backButton = (HtmlTitleButton) findViewById(R.id.button1);
        button2 = (HtmlTitleButton) findViewById(R.id.button2);
        button3 = (HtmlTitleButton) findViewById(R.id.button3);
        rightButton = settingButton = (HtmlTitleButton) findViewById(R.id.button4);
        titleView = (TextView) findViewById(R.id.title);
        descView = (TextView) findViewById(R.id.desc);
        ((FrameLayout) findViewById(R.id.base_ui_container)).addView(createContentView(), 0,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is made on each resume; because onPause unregisters it and nulls the
        // field, at most one is registered while the screen is in front.
        netChangeReceiver = new NetChangeReceiver(this);
        registerReceiver(netChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws for a receiver that isn't registered, so the null check
        // together with the reset to null keeps a repeated pause from unregistering twice.
        if (netChangeReceiver != null) {
            unregisterReceiver(netChangeReceiver);
            netChangeReceiver.clearActivity();
            netChangeReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses a still-showing dialog before the window goes away, since a dialog left
        // showing on a destroyed activity leaks its window.
        hideProgress();
        super.onDestroy();
    }

    /**
     * Subclasses may override this to point showLoading and hideLoading at another view; the id
     * must exist in the screen's hierarchy, or findViewById returns null.
     */
    public int getLoadingViewId() {
        return R.id.layout_loading;
    }

    public void showLoading() {
        findViewById(getLoadingViewId()).setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        findViewById(getLoadingViewId()).setVisibility(View.GONE);
    }

    /** A loading dialog over the whole screen. */
    public void showProgress() {
        // The dialog is made once and reused; show is skipped while finishing, because showing a
        // dialog on a finishing activity can throw a BadTokenException.
        if (progress == null) progress = new LoadingDialog(this);
        if (!isFinishing()) progress.show();
    }

    public void hideProgress() {
        // Calls made before showProgress, or while nothing is showing, do nothing.
        if (progress != null && progress.isShowing()) progress.dismiss();
    }

    public void setNetErrorVisibility(int visibility) {
        findViewById(R.id.layout_loaddata_fail).setVisibility(visibility);
    }

    /** Shows the network-error view while there is no network. */
    public void checkNetwork() {
        // With no network available the error view becomes VISIBLE; once the network is back, the
        // next call sets it to GONE.
        setNetErrorVisibility(NetworkUtils.isNetworkAvailable(this) ? View.GONE : View.VISIBLE);
    }

    /** Reloads what the screen shows; screens that load data override it. */
    public void refreshOnResume() {
    }

    public View findChildView(View parent, int id) {
        return parent.findViewById(id);
    }
}
