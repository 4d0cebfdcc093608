/*
 * Declares the reports a BasePlayer sends to its screen; each method is one kind of report, and
 * the screen implements all of them.
 */
package com.obdera.baseplayer.listener;

/**
 * Callbacks of a BasePlayer to its screen.
 */
public interface PlayerListener {

    /** Once a second while playing. */
    boolean onProgressUpdate();

    /** 0 when buffering starts, 100 when it ends. */
    void onBufferingProgress(int state);

    void onPrepared();

    void onSeekComplete();

    void onCompletion();

    /** Player events (codes such as -2 surface destroyed, -3 surface created). */
    boolean onEvent(int what);
}
