/*
 * Runs on a short-lived thread started by ToastUtil and only posts a ToastTextShowTask with the
 * same arguments to the main-looper handler.
 */
package com.bradevik.gamecenter.util;

import android.content.Context;

class ToastTextTask implements Runnable {
    final private int sdkLevel;

    final private String msg;

    final private int len;

    final private Context act;

    ToastTextTask(int sdkLevel, String msg, int len, Context act) {
        this.sdkLevel = sdkLevel;
        this.msg = msg;
        this.len = len;
        this.act = act;
    }

    @Override
    public void run() {
        ToastUtil.handler.post(new ToastTextShowTask(sdkLevel, msg, len,
                act));
    }

}
