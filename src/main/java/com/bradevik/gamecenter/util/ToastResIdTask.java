package com.bradevik.gamecenter.util;

import android.content.Context;

class ToastResIdTask implements Runnable {
    final private int lever;

    final private int msg;

    final private int len;

    final private Context act;

    ToastResIdTask(int lever, int msg, int len, Context act) {
        this.lever = lever;
        this.msg = msg;
        this.len = len;
        this.act = act;
    }

    @Override
    public void run() {
        ToastUtil.handler.post(new ToastResIdShowTask(lever, msg, len,
                act));
    }

}
