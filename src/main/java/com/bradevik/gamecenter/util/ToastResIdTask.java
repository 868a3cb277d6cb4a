/*
 * Runs on a short-lived thread started by ToastUtil and only forwards its arguments to
 * ToastResIdShowTask, which it posts to the main-looper handler where toasts can be shown.
 */
package com.bradevik.gamecenter.util;

import android.content.Context;

class ToastResIdTask implements Runnable {
    final private int sdkLevel;

    final private int msg;

    final private int len;

    final private Context act;

    ToastResIdTask(int sdkLevel, int msg, int len, Context act) {
        this.sdkLevel = sdkLevel;
        this.msg = msg;
        this.len = len;
        this.act = act;
    }

    @Override
    public void run() {
        ToastUtil.handler.post(new ToastResIdShowTask(sdkLevel, msg, len,
                act));
    }

}
