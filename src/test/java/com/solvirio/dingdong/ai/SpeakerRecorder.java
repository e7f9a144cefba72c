/*
 * Turns each speaker SDK cloud callback into one text line in events. Tests wait for an exact line
 * with await, or for a prefix plus a substring with awaitStart; count tallies exact lines. Most
 * lines follow the pattern "name code info", for example "select 0 vb2" or "reset 0 reset SN2".
 */
package com.solvirio.dingdong.ai;

import com.jd.lib.link.Wait;
import com.jd.lib.link.utils.BaseDeviceController;
import com.solvirio.dingdong.wifi.VBoxInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What the speaker SDK reported to its cloud callback, one line an event. */
public class SpeakerRecorder extends BaseDeviceController {
    /**
     * Callbacks append from SDK threads; contains locks the list itself, while the stream reads
     * below take the lock explicitly.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onConnected() {
        events.add("connected");
    }

    @Override
    public void onInitResult(int ret, String errinfo) {
        events.add("init " + ret);
    }

    @Override
    public void onQryVBoxResult(List<VBoxInfo> list) {
        StringBuilder ids = new StringBuilder("boxes");
        // A null list yields just "boxes"; two boxes give "boxes vb1/SN1 vb2/SN2".
        if (list != null) for (VBoxInfo info : list) ids.append(' ').append(info.vboxid).append('/').append(info.sn);
        events.add(ids.toString());
    }

    @Override
    public void onSelectVboxResult(int ret, String errinfo) {
        events.add("select " + ret + " " + errinfo);
    }

    @Override
    public void onResetResult(int ret, String errinfo) {
        events.add("reset " + ret + " " + errinfo);
    }

    @Override
    public void onGetSingerInfo(int ret, String errinfo) {
        events.add("singer " + ret + " " + errinfo);
    }

    @Override
    public void onQueryVboxState(String vboxId, int isconnect) {
        events.add("query " + vboxId + " " + isconnect);
    }

    @Override
    public void onSetParamResult(String name, String value) {
        events.add("set " + name + " " + value);
    }

    @Override
    public void onGetParamResult(String name, String value) {
        events.add("get " + name + " " + value);
    }

    @Override
    public void onMessage(String message) {
        events.add("message " + message);
    }

    public void await(String event) {
        // Only an exact line satisfies the wait, so "init 0" does not match "init 1".
        Wait.until(event, () -> events.contains(event));
    }

    public void awaitStart(String prefix, String part) {
        Wait.until(prefix + "..." + part, () -> {
            synchronized (events) {
                // The prefix must start the line and the part may appear anywhere, as with "singer
                // 0 " and "Singer One".
                return events.stream().anyMatch(e -> e.startsWith(prefix) && e.contains(part));
            }
        });
    }

    public long count(String event) {
        synchronized (events) {
            // Counts exact matches, which lets tests compare "connected" events before and after a
            // drop.
            return events.stream().filter(event::equals).count();
        }
    }
}
