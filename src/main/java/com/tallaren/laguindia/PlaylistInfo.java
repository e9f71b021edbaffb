package com.tallaren.laguindia;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Descriptive fields that a playlist shares with the expander that builds it. Each screen's
 * playlist manager carries its own ones over when a list is expanded; all are saved with the list.
 */
abstract class PlaylistInfo {
	String description, author, folder;
	String currentTrack, playMode, trackPosition, settings;
	String dateAdded, serno;
	String copyright, artwork;
	String nonStreamTrackInterval, shoutcastTrackTypeIndex, seriesTrackData, seriesTrackSettings;
	String imageUrl, shareMessage;
	String genre, artist;

	static final List<Field> FIELDS = new ArrayList<Field>();

	static {
		for (Field field : PlaylistInfo.class.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				FIELDS.add(field);
			}
		}
	}

	void copyInfo(PlaylistInfo from) {
		try {
			for (Field field : FIELDS) {
				field.set(this, field.get(from));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
