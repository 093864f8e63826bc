/*
 * Maps a contact's integer status to a priority, a label and a drawable, using the favorite
 * variant of the icon when asked. Any status outside the table falls back to priority 9, the
 * Unknown label and the plain unknown icon.
 */
package com.brariro.intelliim.db;

import com.brariro.intelliim.android.R;

public class PresenceStatus {
	/**
	 * Priority is 0 for a pending request, 1 for the online states, and 9 for the unknown,
	 * offline, invite and invisible states.
	 */
	private static class StatusEntry {
		int priority;
		String label;
		int icon;
		int favoriteIcon;

		public StatusEntry(int priority, String label, int icon, int favoriteIcon) {
			super();
			this.priority = priority;
			this.label = label;
			this.icon = icon;
			this.favoriteIcon = favoriteIcon;
		}
	}

	// Indexed by the contact's status value.
	private static StatusEntry statuses[] = {
			new StatusEntry(9, "Unknown", R.drawable.presence_icon_unknown, R.drawable.favorite_icon_unknown),
			new StatusEntry(9, "Offline", R.drawable.presence_icon_offline, R.drawable.favorite_icon_offline),
			new StatusEntry(1, "Available", R.drawable.presence_icon_available, R.drawable.favorite_icon_available),
			new StatusEntry(1, "Idle", R.drawable.presence_icon_idle, R.drawable.favorite_icon_idle),
			new StatusEntry(1, "Busy", R.drawable.presence_icon_busy, R.drawable.favorite_icon_busy),
			new StatusEntry(1, "Busy", R.drawable.presence_icon_busy, R.drawable.favorite_icon_busy),
			new StatusEntry(1, "Away", R.drawable.presence_icon_away, R.drawable.favorite_icon_away),
			new StatusEntry(1, "Do Not Disturb", R.drawable.presence_icon_dnd, R.drawable.favorite_icon_dnd),
			new StatusEntry(1, "Be Right Back", R.drawable.presence_icon_brb, R.drawable.favorite_icon_brb),
			new StatusEntry(0, "Request", R.drawable.presence_icon_request, R.drawable.presence_icon_request),
			new StatusEntry(9, "Invite has been Sent", R.drawable.presence_icon_unknown, R.drawable.favorite_icon_unknown),
			new StatusEntry(9, "Invite has Failed", R.drawable.presence_icon_unknown, R.drawable.favorite_icon_unknown),
			new StatusEntry(9, "Invite was Declined", R.drawable.presence_icon_unknown, R.drawable.favorite_icon_unknown),
			new StatusEntry(9, "Invisible", R.drawable.presence_icon_unknown, R.drawable.favorite_icon_unknown),
	};

	/**
	 * With 14 entries, valid statuses run from 0 to 13: status 2 gives 1, and status 14 gives 9.
	 */
	public static int getStatusPriority(int status) {
		return (status < 0 || status >= statuses.length) ? 9 : statuses[status].priority;
	}

	/**
	 * Out-of-range statuses ignore isFavorite; status 9, Request, shows the same request icon
	 * either way.
	 */
	public static int getStatusIcon(int status, boolean isFavorite) {
		return (status < 0 || status >= statuses.length) ? R.drawable.presence_icon_unknown : (isFavorite) ? statuses[status].favoriteIcon : statuses[status].icon;
	}

	/**
	 * Statuses 4 and 5 both read Busy, while 14 or -1 read Unknown.
	 */
	public static String getStatusLabel(int status) {
		return (status < 0 || status >= statuses.length) ? "Unknown" : statuses[status].label;
	}

}
