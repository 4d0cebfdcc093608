/*
 * Single-method contract that BasePlayer.stop() calls to free the player.
 */
package com.obdera.baseplayer;

public interface PlaybackControl {
    void release();
}
