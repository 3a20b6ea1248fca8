/*
 * Lists playback commands, each tied to a command string, and finds a state from that string.
 */
package com.ralroza.sansui.common

enum class PlayState(val cmdStr: String) {
    PREVIOUS("PREVIOUS"),
    PLAY("play"),
    NEXT("next"),
    PAUSE("pause"),
    STOP("stop");

    companion object {
        fun getPlayState(cmdStr: String): PlayState? {
            for (state in PlayState.values()) {
                // The match is case-sensitive: "PREVIOUS" finds PREVIOUS, but "previous" or any
                // unknown string returns null.
                if (state.cmdStr == cmdStr) {
                    return state
                }
            }
            return null
        }
    }
}
