/*
 * One chat message. The id is transient, so serializers that honor the modifier skip it, and
 * ChatMessageList fills it from the map key. Equality and hashing use only id, user_id and
 * message, so nickname, avatar, image and created never affect comparison.
 */
package ro.solsabex.virginradio.model.chat;

import java.util.Date;

public class ChatMessageItem {

	public String user_id;
	public String nickname;
	public String message;
	public ChatMessageDate created;
	public String avatar;
	public String image;
	public transient String id;

	/**
	 * Pairs a Date with a preformatted hour-minute string. getTime dereferences the date, so a
	 * null date throws NullPointerException.
	 */
	public static class ChatMessageDate {
		private Date created;
		private String hourMinuteFormat;

		public ChatMessageDate(Date created, String hourMinuteFormat) {
			this.created = created;
			this.hourMinuteFormat = hourMinuteFormat;
		}

		public long getTime() {
			return created.getTime();
		}

		public String getHourMinuteFormat() {
			return hourMinuteFormat;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ChatMessageItem)) return false;

		ChatMessageItem that = (ChatMessageItem) o;

		if (id != null ? !id.equals(that.id) : that.id != null) return false;
		if (user_id != null ? !user_id.equals(that.user_id) : that.user_id != null) return false;
		return message != null ? message.equals(that.message) : that.message == null;

	}

	@Override
	public int hashCode() {
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + (user_id != null ? user_id.hashCode() : 0);
		result = 31 * result + (message != null ? message.hashCode() : 0);
		return result;
	}
}
