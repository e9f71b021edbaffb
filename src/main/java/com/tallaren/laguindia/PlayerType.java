package com.tallaren.laguindia;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
	STREAM
}
