/*
 * Shows a toast for a string resource on the main thread, reusing the single toast held by
 * ToastUtil so a new message replaces the current one instead of stacking.
 */
package com.bradevik.gamecenter.util;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

class ToastResIdShowTask implements Runnable {

    final private int sdkLevel;

    final private int msg;

    final private int len;

    final private Context act;

    ToastResIdShowTask(int sdkLevel, int msg, int len, Context act) {
        this.sdkLevel = sdkLevel;
        this.msg = msg;
        this.len = len;
        this.act = act;
    }

    @Override
    public void run() {
        // The lock on ToastUtil.synObj keeps the text variant from swapping the shared toast
        // mid-update; below API 14 the old toast is cancelled before its text and duration change.
        synchronized (ToastUtil.synObj) {
            if (ToastUtil.toast != null) {
                if (sdkLevel < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    ToastUtil.toast.cancel();
                }
                ToastUtil.toast.setText(msg);
                ToastUtil.toast.setDuration(len);
            } else {
                ToastUtil.toast = Toast.makeText(act, msg, len);
            }
            ToastUtil.toast.show();
        }
    }

}
