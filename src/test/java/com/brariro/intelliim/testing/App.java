package com.brariro.intelliim.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.brariro.intelliim.android.NewMicrosoftCommunicatorActivity;
import com.brariro.intelliim.android.R;
import com.brariro.intelliim.android.SyncHelper;
import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.ChatRooms;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.serial.SocketConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs the app as a device would under Robolectric: the server stand-in, the route to
 * its photo files and the host's key store first, then the launcher activity that the manifest names.
 */
public final class App {
	private App() {
	}

	/** Points the app at the server stand-in; call before anything loads SocketConnection. */
	public static void prepare() throws Exception {
		TestServer.use();
		ServerFiles.install();
		InMemoryAndroidKeyStore.install();
		freshProcess();
	}

	/**
	 * A device starts the app in a new process; Robolectric keeps the app's statics from one test to
	 * the next. So the last test's connection goes as when the app goes to the background (its
	 * keep-alive ends now), the database helper opens this test's database, and the calendar
	 * notifier starts anew.
	 */
	private static void freshProcess() throws Exception {
		SocketConnection.extendKeepAlive(0);
		await(() -> !SocketConnection.isActive(), 10000);
		Field helper = DatabaseHelper.class.getDeclaredField("instance");
		helper.setAccessible(true);
		helper.set(null, null);
		DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		// The calendar notifier thread and its observer belong to the last test's process.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("CalendarNotifier")) {
				thread.stop();
			}
		}
		Field registered = SyncHelper.class.getDeclaredField("registered");
		registered.setAccessible(true);
		registered.set(null, false);
		Field nextCheck = SyncHelper.class.getDeclaredField("nextCheck");
		nextCheck.setAccessible(true);
		nextCheck.set(null, 0L);
	}

	@SuppressWarnings("unchecked")
	public static Activity launch() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper until the condition holds; false after the timeout. */
	public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/**
	 * Adds an OCS account as a user does: the Add Account entry's editor (NewMicrosoftCommunicatorActivity,
	 * no extras), user (as typed there: an email or domain\login, 4 characters at least), password, server
	 * and name typed in, then its Save menu item; the editor closes. Waits until the server has signed
	 * it in (its roster stored: its own contact, then the statuses, and the rooms of the messages that the server
	 * holds for it) and returns its acctKey; 0 if that never came.
	 */
	public static long addAccount(String user, String password) throws Exception {
		ActivityController<NewMicrosoftCommunicatorActivity> screen = Robolectric.buildActivity(NewMicrosoftCommunicatorActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NewMicrosoftCommunicatorActivity.class)).setup();
		Activity editor = screen.get();
		((EditText) editor.findViewById(R.id.userInput)).setText(user);
		((EditText) editor.findViewById(R.id.passwordInput)).setText(password);
		((EditText) editor.findViewById(R.id.serverInput)).setText("cwa.example.com");
		((EditText) editor.findViewById(R.id.nameInput)).setText("OCS - " + user);
		shadowOf(editor).clickMenuItem(R.id.save_button);
		if (editor.isFinishing())
			screen.pause().stop().destroy();
		long[] key = new long[1];
		await(() -> {
			Account a = Account.findByTypeAndUser("ocs", user);
			key[0] = a != null && a.myContactKey != 0 && a.updSequenceStatus > 0 ? a.acctKey : 0;
			return key[0] != 0;
		}, 20000);
		// The messages that the server holds for the user come after the roster, a room at a time.
		for (String m : TestServer.get().messages(user)) {
			String room = m.substring(0, m.indexOf(' '));
			await(() -> key[0] == 0 || ChatRooms.findRoomKey(key[0], room.startsWith("conf:") ? room : "sip:" + room) != 0, 10000);
		}
		return key[0];
	}

	/** Draws the activity's window (action bar included) into a PNG file. */
	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
