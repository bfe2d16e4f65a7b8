/*
 * Live-stream info as received, which can be turned into media metadata in the same key layout
 * that PlaybackData reads. Equality and hashing cover all nine fields.
 */
package ro.solsabex.virginradio.model;

import android.support.v4.media.MediaMetadataCompat;

import java.io.Serializable;

import ro.solsabex.virginradio.util.Utils;

public class PlayerData implements Serializable {

	public String track;
	public String artist;
	public String song_img;
	public String http_stream_64;
	public String http_stream_48;
	public String title;
	public String description;
	public String schedule;
	public String image;

	/**
	 * Unlike PlaybackData's live constructor, the description here is the raw description field
	 * rather than "artist - track". The icon is image, not song_img, the media id is null, and
	 * live is always 1.
	 */
	public MediaMetadataCompat asMetadata() {
		return new MediaMetadataCompat.Builder()
			.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, null)
			.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, http_stream_64)
			.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
			.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, track)
			.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
			.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, description)
			.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, image)
			.putString(PlaybackData.KEY_TIME, schedule)
			.putLong(PlaybackData.KEY_LIVE, 1)
			.build();
	}

	/**
	 * Compares each of the nine fields through Utils.equals, in a fixed order, and returns false
	 * at the first mismatch.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || !(o instanceof PlayerData)) {
			return false;
		}

		PlayerData other = (PlayerData) o;

		if (!Utils.equals(http_stream_64, other.http_stream_64)) {
			return false;
		}

		if (!Utils.equals(http_stream_48, other.http_stream_48)) {
			return false;
		}

		if (!Utils.equals(title, other.title)) {
			return false;
		}

		if (!Utils.equals(description, other.description)) {
			return false;
		}

		if (!Utils.equals(schedule, other.schedule)) {
			return false;
		}

		if (!Utils.equals(artist, other.artist)) {
			return false;
		}

		if (!Utils.equals(track, other.track)) {
			return false;
		}

		if (!Utils.equals(song_img, other.song_img)) {
			return false;
		}

		if (!Utils.equals(image, other.image)) {
			return false;
		}

		return true;
	}

	/**
	 * Combines exactly the fields that equals compares, in the same order, with the usual
	 * multiplier of 31. The int arithmetic simply wraps on overflow.
	 */
	@Override
	public int hashCode() {
		int result = Utils.hashCode(http_stream_64);
		result = 31 * result + Utils.hashCode(http_stream_48);
		result = 31 * result + Utils.hashCode(title);
		result = 31 * result + Utils.hashCode(description);
		result = 31 * result + Utils.hashCode(schedule);
		result = 31 * result + Utils.hashCode(artist);
		result = 31 * result + Utils.hashCode(track);
		result = 31 * result + Utils.hashCode(song_img);
		result = 31 * result + Utils.hashCode(image);
		return result;
	}

	@Override
	public String toString() {
		return "PlayerData{" +
			"track='" + track + '\'' +
			", artist='" + artist + '\'' +
			", song_img='" + song_img + '\'' +
			", http_stream_64='" + http_stream_64 + '\'' +
			", http_stream_48='" + http_stream_48 + '\'' +
			", title='" + title + '\'' +
			", description='" + description + '\'' +
			", schedule='" + schedule + '\'' +
			", image='" + image + '\'' +
			'}';
	}

}
