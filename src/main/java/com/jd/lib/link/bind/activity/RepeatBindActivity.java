/*
 * Tells the user a device is already bound to another account. It shows the first bound user, the
 * device name and the feed id taken from a WiFiScanModel passed in the "params" extra. Part of the
 * support tip text becomes a tappable span that opens the dialer. Callers enter through start,
 * which packs the model as a Parcelable for onCreate to read back.
 */
package com.jd.lib.link.bind.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.jd.lib.link.BaseActivity;
import com.jd.lib.link.R;
import com.jd.smart.jdlink.config.model.WiFiScanModel;

/**
 * 设备重复绑定了。请联系客服
 */

public class RepeatBindActivity extends BaseActivity implements View.OnClickListener {

    public static void start(BaseActivity activity, WiFiScanModel wiFiScanModel) {
        Intent intent = new Intent(activity, RepeatBindActivity.class);
        // The cast selects the Parcelable overload of putExtra, matching getParcelableExtra in
        // onCreate.
        intent.putExtra("params", (Parcelable) wiFiScanModel);
        activity.startActivity(intent);
    }

    @Override
    protected View createContentView() {
        return View.inflate(this, R.layout.activity_repeatbind_layout, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView userName = (TextView) findViewById(R.id.tv_user_name);
        TextView deviceName = (TextView) findViewById(R.id.tv_device_name);
        TextView deviceId = (TextView) findViewById(R.id.tv_device_id);
        WiFiScanModel wiFiScanModel = (WiFiScanModel) getIntent().getParcelableExtra("params");
        // Only the first bound user is shown, so the array must hold at least one entry.
        userName.setText(wiFiScanModel.getBind_users()[0]);
        deviceName.setText(wiFiScanModel.getName());
        deviceId.setText(wiFiScanModel.getFeedid());
        titleView.setText("查看设备账号");
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(this);
        leftButton.setImage("drawable_back");
        TextView tel = (TextView) findViewById(R.id.tv_tel);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps.
        tel.setMovementMethod(LinkMovementMethod.getInstance());
        String contentString = getResources().getString(R.string.add_device_repeat_bind_tips2);
        SpannableString spannableString = new SpannableString(contentString);
        // The span runs from the first '4' through the last '2' in the string. For example, text
        // "ab4x2c" would mark "4x2". The same substring is stored as the view's tag for dialing.
        spannableString.setSpan(new TelClickableSpan(), contentString.indexOf("4"), contentString.lastIndexOf("2") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tel.setText(spannableString);
        tel.setTag(contentString.substring(contentString.indexOf("4"), contentString.lastIndexOf("2") + 1));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button1) {
            onBackPressed();
        }
    }

    private class TelClickableSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            // The tag set in onCreate is the number. ACTION_VIEW on a tel: URI opens the dialer
            // with it filled in rather than placing the call.
            String tel = (String) widget.getTag();
            Intent dialIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + tel));
            startActivity(dialIntent);
        }
    }
}
