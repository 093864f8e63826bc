package com.brariro.intelliim.serial;

import static org.junit.Assert.assertTrue;

import com.brariro.intelliim.android.MyApplication;
import com.brariro.intelliim.msgs.MsgApnsTokenUpdate;
import com.brariro.intelliim.testing.App;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Frames as SocketConnection writes them ('A' with the id, 'S' without) are read by the server's
 * DataReader; its echo comes back through the app's reader (DataReader.readObject) to the handler,
 * which stores the token.
 */
@RunWith(RobolectricTestRunner.class)
public class WireFormatTest {

	@Before
	public void prepare() throws Exception {
		App.prepare();
	}

	private static String storedToken() {
		return MyApplication.getAppPrefs().getString("gcm.tokenId", null);
	}

	@Test
	public void framesWrittenBySocketConnectionAreReadBack() throws Exception {
		App.launch();
		// On connect the app registers its push token, which the server echoes; wait for that first.
		String registered = GoogleCloudMessaging.getInstance(MyApplication.getAppContext()).register();
		assertTrue(App.await(() -> registered.equals(storedToken()), 20000));

		char[] big = new char[70000];	// over 64 KB: the frame length needs its upper bytes
		Arrays.fill(big, 'x');
		String[] tokens = { "Grüße ✓ " + -1L, "end" + new String(big) };
		for (int i = 0; i < tokens.length; i++) {
			MsgApnsTokenUpdate msg = new MsgApnsTokenUpdate();
			msg.deviceToken = tokens[i].getBytes("UTF-8");
			assertTrue(i == 0 ? SocketConnection.sendWithId(0x7FFFFFFF01L, msg) : SocketConnection.send(msg));
			String expected = tokens[i];
			assertTrue(App.await(() -> expected.equals(storedToken()), 10000));
		}
	}
}
