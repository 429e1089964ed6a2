package com.selbevia.midunovel.view;

/**
 * The host's callbacks of the splash ad (FoxShView): those of an ad view, and the countdown's end.
 */
public interface FoxShListener extends FoxListener {

    /** The countdown ran out; the splash goes on to the next Activity. */
    void onTimeOut();
}
