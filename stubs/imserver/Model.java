// Stand-in replacement for the app's IM server, for running and testing on this machine.
// Data model: users with rosters, presence and notes (seeded from users.txt), server accounts
// with their devices and configuration, stored message copies and conferences. All in memory.
package imserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Model {
	private Model() {
	}

	static final class User {
		String login, password, name, email, phone, title, company, office, street, city, state, postalCode, country, photo;
		boolean lync;
		String lyncServer;
		/** Buddy key (lower-case email, or an id that is no user here) to its groups. */
		final Map<String, LinkedHashSet<String>> buddies = new LinkedHashMap<>();
		/** Keys of users who asked to add this user. */
		final LinkedHashSet<String> requests = new LinkedHashSet<>();
		final LinkedHashSet<String> groups = new LinkedHashSet<>();
		int status = 2;
		String note;
		int statusTime = now();
		/** Calendar busy times, {start, end} in seconds. */
		List<long[]> busy = new ArrayList<>();

		String key() {
			return email.toLowerCase(Locale.ROOT);
		}
	}

	static final class Device {
		String id, name, platform, cookie;
		int lastActive = now();
		byte[] pushToken;
	}

	static final class Schedule {
		String title, location, remark;
		int startHour, startMinute, endHour, endMinute;
		boolean allDay;
	}

	static final class Account {
		long id;
		User user;
		String type, typeData;
		long revision = 1;
		int created = now();
		int timeoutInactive = 15, timeoutAway = 3, soundMask = 20;
		String soundCal, soundMsg;
		List<Schedule> schedules = new ArrayList<>();
		final Map<String, Device> devices = new LinkedHashMap<>();
	}

	/** One user's copy of a message, with its own sequence from the one global message sequence. */
	static final class Copy {
		long seq;
		int time;
		User owner;
		/** The other party's key for a 1:1 chat, or null in a conference. */
		String peer;
		String conf;
		String from;
		String text;
		boolean system;
	}

	static final class Conf {
		String id, url;
		final LinkedHashSet<String> members = new LinkedHashSet<>();
	}

	static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/** The key of a contact id or sign-in name: without "sip:", lower case. */
	static String key(String id) {
		String k = id == null ? "" : id.trim();
		if (k.regionMatches(true, 0, "sip:", 0, 4))
			k = k.substring(4);
		return k.toLowerCase(Locale.ROOT);
	}

	/** The contact id of a key as seen from an account of the given type: the email for talk, else "sip:" + email. */
	static String cid(String key, String type) {
		return "talk".equals(type) ? key : "sip:" + key;
	}

	/**
	 * Reads the seed: blocks starting with "[login]" followed by "key = value" lines; '#' starts a
	 * comment line. buddies is a comma list of "login-or-email" or "login-or-email:Group1/Group2".
	 */
	static Map<String, User> load(BufferedReader in) throws IOException {
		Map<String, User> users = new LinkedHashMap<>();
		List<String[]> buddyLines = new ArrayList<>();
		User u = null;
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			if (line.startsWith("[") && line.endsWith("]")) {
				u = new User();
				u.login = line.substring(1, line.length() - 1).trim();
				continue;
			}
			int eq = line.indexOf('=');
			if (u == null || eq < 0)
				throw new IOException("bad seed line: " + line);
			String k = line.substring(0, eq).trim(), v = line.substring(eq + 1).trim();
			switch (k) {
			case "email": u.email = v; users.put(u.key(), u); break;
			case "lync": u.lync = v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("true"); break;
			case "status": u.status = Integer.parseInt(v); break;
			case "buddies": case "requests": buddyLines.add(new String[] { u.key(), k, v }); break;
			default: // the other keys are the user's String fields of the same name
				try {
					User.class.getDeclaredField(k).set(u, v);
				} catch (ReflectiveOperationException | IllegalArgumentException e) {
					throw new IOException("unknown seed key: " + k);
				}
			}
		}
		for (String[] b : buddyLines) {
			User owner = users.get(b[0]);
			for (String item : b[2].split(",")) {
				if (item.isBlank()) continue;
				String[] parts = item.trim().split(":", 2);
				User other = find(users, parts[0]);
				String k = other != null ? other.key() : key(parts[0]);
				if (b[1].equals("requests")) {
					owner.requests.add(k);
					continue;
				}
				LinkedHashSet<String> groups = new LinkedHashSet<>();
				if (parts.length > 1)
					for (String g : parts[1].split("/"))
						if (!g.isBlank())
							groups.add(g.trim());
				owner.buddies.put(k, groups);
				owner.groups.addAll(groups);
			}
			owner.groups.remove("#Favorites");
		}
		for (User x : users.values())
			if (x.lync && x.lyncServer == null)
				x.lyncServer = "sip." + x.key().substring(x.key().indexOf('@') + 1) + ":443";
		return users;
	}

	/** A user by email, contact id, sign-in name or "domain\name". */
	static User find(Map<String, User> users, String name) {
		if (name == null) return null;
		String k = key(name);
		User u = users.get(k);
		if (u != null)
			return u;
		String login = k.substring(k.lastIndexOf('\\') + 1);
		for (User x : users.values())
			if (x.login.equalsIgnoreCase(login))
				return x;
		return null;
	}
}
