package com.bradevik.gamecenter.util;

import android.content.Context;

class ToastTextTask implements Runnable {
    final private int lever;

    final private String msg;

    final private int len;

    final private Context act;

    ToastTextTask(int lever, String msg, int len, Context act) {
        this.lever = lever;
        this.msg = msg;
        this.len = len;
        this.act = act;
    }

    @Override
    public void run() {
        ToastUtil.handler.post(new ToastTextShowTask(lever, msg, len,
                act));
    }

}
