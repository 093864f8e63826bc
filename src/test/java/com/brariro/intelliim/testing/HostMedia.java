package com.brariro.intelliim.testing;

import android.content.Context;
import android.net.Uri;

import com.brariro.intelliim.android.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test helper, the host's part. A device plays the app's raw sounds; Robolectric's media player
 * opens only sources it was told about, so the in-app alert (MyApplication.playAlertSignal) would
 * get no ringtone.
 */
public final class HostMedia {
	private HostMedia() {
	}

	public static void registerAppSounds() {
		Context ctx = RuntimeEnvironment.getApplication();
		Uri alert = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.alert);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, alert), new ShadowMediaPlayer.MediaInfo(500, 0));
	}
}
