/*
 * Stand-in for the outside ad library's ad code table, which no registry serves. There is no ad
 * server to ask here, so a load goes from NOT_LOADED to LOADING and then, on a later turn of the
 * main looper, to LOAD_SUCCESS, where it stays.
 */
package com.secrethq.ads.commonAd;

import android.os.Handler;
import android.os.Looper;

public class AdCodeTable {

    public enum ADCODETABLE_STATE {
        NOT_LOADED,
        LOADING,
        LOAD_SUCCESS,
        LOAD_ERROR
    }

    /** How long the stand-in's load takes, in milliseconds. */
    private static final long LOAD_TIME_MS = 300;

    private static AdCodeTable instance;

    private volatile ADCODETABLE_STATE state = ADCODETABLE_STATE.NOT_LOADED;

    public static synchronized AdCodeTable getInstance() {
        if (instance == null) {
            instance = new AdCodeTable();
        }
        return instance;
    }

    public ADCODETABLE_STATE getState() {
        return state;
    }

    public synchronized void load() {
        if (state != ADCODETABLE_STATE.NOT_LOADED) {
            return;
        }
        state = ADCODETABLE_STATE.LOADING;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                state = ADCODETABLE_STATE.LOAD_SUCCESS;
            }
        }, LOAD_TIME_MS);
    }
}
