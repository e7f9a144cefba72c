/*
 * Runnable that reports a playback change, made of a play state, a play mode and a resource info
 * string, to each cloud callback on the api.
 */
package com.solvirio.dingdong.ai;

class PlayStateTask implements Runnable {
    final DingDongApi api;
    private final int playState;
    private final int playMode;
    private final String resInfo;

    PlayStateTask(final DingDongApi api, int playState, int playMode, String resInfo) {
        this.api = api;
        this.playState = playState;
        this.playMode = playMode;
        this.resInfo = resInfo;
    }

    @Override
    public void run() {
        // All three values go to each callback in turn while mCloudLock is held.
        synchronized (this.api.mCloudLock) {
            for (int i = 0; i < this.api.mIDDCloudCallbackList.size(); i++) {
                this.api.mIDDCloudCallbackList.get(i).onPlayStateChange(this.playState, this.playMode, this.resInfo);
            }
        }
    }
}
