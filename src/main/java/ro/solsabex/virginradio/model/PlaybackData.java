/*
 * Holds one playable item, either the live stream or a podcast episode, and converts it to and
 * from MediaMetadataCompat. Two constructors fill the fields from PlayerData or a PodcastItem. The
 * metadata constructor reads them back from the standard description plus the custom KEY_TIME and
 * KEY_LIVE entries that asMetadata writes. Live state travels through metadata as a long, 1 or 0.
 */
package ro.solsabex.virginradio.model;

import android.net.Uri;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

public class PlaybackData {

	/**
	 * Custom metadata keys, also written by PlayerData.asMetadata, so both producers stay readable
	 * by the static helpers below.
	 */
	public static final String KEY_LIVE = "live_player";
	public static final String KEY_TIME = "live_time";

	private String id;
	private String url;
	private String image;
	private CharSequence title;
	private CharSequence track;
	private CharSequence artist;
	private boolean live;
	private CharSequence description;
	private String time;

	/**
	 * Live case: the url is the 64 stream and the time is the schedule. The description is built
	 * as artist + " - " + track, so artist A and track B give "A - B", and a null part appears as
	 * "null". The id stays null.
	 */
	public PlaybackData(String title, PlayerData data) {
		this.title = data.title;
		live = true;
		url = data.http_stream_64;
		image = data.song_img;
		artist = data.artist;
		track = data.track;
		description = artist + " - " + track;
		time = data.schedule;
	}
	/**
	 * Podcast case: the title is the caller's value, and both track and description are the
	 * episode name. Time and artist stay null.
	 */
	public PlaybackData(String title, PodcastItem item) {
		this.title = title;
		live = false;
		url = item.url;
		image = item.imagine;
		track = item.name;
		description = track;
		id = item.id;
	}

	/**
	 * Standard fields come through the description. A missing media or icon URI becomes a null
	 * string. Time, artist and live are read from the raw metadata by the static helpers.
	 */
	public PlaybackData(MediaMetadataCompat metadata) {
		MediaDescriptionCompat description = metadata.getDescription();

		id = description.getMediaId();

		Uri mediaUri = description.getMediaUri();
		url = mediaUri != null ? mediaUri.toString() : null;

		Uri iconUri = description.getIconUri();
		image = iconUri != null ? iconUri.toString() : null;

		title = description.getTitle();

		track = description.getSubtitle();
		this.description = description.getDescription();

		time = getTime(metadata);
		artist = getArtist(metadata);
		live = isLive(metadata);
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public String getImage() {
		return image;
	}

	public CharSequence getTitle() {
		return title;
	}

	public CharSequence getTrack() {
		return track;
	}

	public CharSequence getArtist() {
		return artist;
	}

	public CharSequence getDescription() {
		return description;
	}

	public String getTime() {
		return time;
	}

	public boolean isLive() {
		return live;
	}

	/**
	 * Each field goes under the key that the metadata constructor reads back. The live flag is
	 * stored as 1 or 0.
	 */
	public MediaMetadataCompat asMetadata() {
		return new MediaMetadataCompat.Builder()
			.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
			.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, url)
			.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
			.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, track)
			.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
			.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, description)
			.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, image)
			.putString(KEY_TIME, time)
			.putLong(KEY_LIVE, live ? 1 : 0)
			.build();
	}

	@Override
	public String toString() {
		return "PlaybackData{" +
			"id='" + id + '\'' +
			", url='" + url + '\'' +
			", image='" + image + '\'' +
			", time='" + time + '\'' +
			", title=" + title +
			", artist=" + artist +
			", track=" + track +
			", live=" + live +
			", description=" + description +
			'}';
	}

	public static PlaybackData fromMetadata(MediaMetadataCompat metadata) {
		return new PlaybackData(metadata);
	}

	/**
	 * These helpers accept null metadata and then return null, or false for isLive. isLive is true
	 * only for the stored value 1, and getLong gives 0 for a missing key.
	 */
	public static String getTime(MediaMetadataCompat metadata) {
		return metadata != null ? metadata.getString(KEY_TIME) : null;
	}

	public static boolean isLive(MediaMetadataCompat metadata) {
		return metadata != null && metadata.getLong(KEY_LIVE) == 1;
	}

	public static CharSequence getArtist(MediaMetadataCompat metadata) {
		return metadata != null ? metadata.getText(MediaMetadataCompat.METADATA_KEY_ARTIST) : null;
	}

}
