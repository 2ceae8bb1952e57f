/*
 * Single-value enum; STREAM is the only player type.
 */
package com.mivorio.dev662530.app753284;

/**
 * How the audio screens play their tracks, as kept by {@link PodcastPreferences}.
 */
public enum PlayerType
{
	STREAM
}
