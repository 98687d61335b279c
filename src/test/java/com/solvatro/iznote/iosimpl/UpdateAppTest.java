/*
 * Checks the app's update flow under Robolectric against TestServer. Before each test a small temp
 * file is set as the download for version "1.1". The check owned by MainActivity or
 * SettingActivity is read by reflection and polled until it finishes, and the download
 * notification with id 102 is polled until it can be auto-cancelled. The tests cover accepting the
 * update with a matching signature, an archive whose package info was never registered, and the
 * don't-remind box, which silences the startup check but not the settings check.
 */
package com.solvatro.iznote.iosimpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.TestServer;
import com.solvatro.iznote.action.MainActivity;
import com.solvatro.iznote.action.SettingActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private File apk;

	@Before
	public void newerVersion() throws Exception {
		// Seven known bytes are written so the install test can compare the downloaded file with
		// this one byte for byte.
		apk = File.createTempFile("iznote", ".apk");
		Files.write(apk.toPath(), new byte[] { 'P', 'K', 3, 4, 1, 2, 3 });
		TestServer.setVersion("1.1", 2, apk);
	}

	/** Lets the check run until it has finished (and shown its dialog, if any); returns the dialog or null. */
	private static Dialog checked(Activity a, String field) throws InterruptedException {
		// field names the activity's UpdateApp field, uApp in MainActivity and ua in
		// SettingActivity; up to 500 rounds of 10 ms, about 5 s, then it goes on even if not
		// finished.
		UpdateApp ua = ReflectionHelpers.getField(a, field);
		for (int i = 0; i < 500 && !ua.isFinished(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle runs what the finished check posted, such as showing its dialog; a dialog
		// that exists but is not showing counts as none.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	private static String text(Dialog d) {
		return ((TextView) d.findViewById(R.id.textviewdialog_content)).getText().toString();
	}

	private Notification downloaded() throws InterruptedException {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = null;
		// Polls up to about 5 s for notification 102 to carry FLAG_AUTO_CANCEL, the test's sign of
		// a finished download, and returns the last value seen, which may be null or still in
		// progress.
		for (int i = 0; i < 500; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			n = shadowOf(nm).getNotification(102);
			if (n != null && (n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
				break;
			}
		}
		return n;
	}

	@Test
	public void newerVersionAtStartDownloadsAndOffersTheInstall() throws Exception {
		// the device reads the downloaded archive as this app, signed with the installed app's key
		PackageManager pm = ctx.getPackageManager();
		// The same single signature goes on the installed package and on the archive info
		// registered for the download path in the external cache, so the two match.
		Signature[] key = { new Signature("0a0b0c0d") };
		shadowOf(pm).getInternalMutablePackageInfo(ctx.getPackageName()).signatures = key;
		PackageInfo archive = new PackageInfo();
		archive.packageName = ctx.getPackageName();
		archive.signatures = key;
		shadowOf(pm).setPackageArchiveInfo(ctx.getExternalCacheDir() + File.separator + "IZNote.apk", archive);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog ask = checked(main, "uApp");
		assertEquals("检测到最新版本，是否更新?", text(ask));
		// The confirm button of the question dialog starts the download.
		ask.findViewById(R.id.textviewdialog_queding).performClick();

		Notification n = downloaded();
		assertEquals("下载完成", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("点击安装", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// The notification's pending intent must open the downloaded file as a package archive,
		// and that file must hold exactly the bytes written in setup.
		Intent install = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void anArchiveNotSignedAsThisAppIsNotOffered() throws Exception {
		// No archive info is registered for the download path, so the file isn't recognised as
		// this app and the notification reports failure.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		checked(main, "uApp").findViewById(R.id.textviewdialog_queding).performClick();
		Notification n = downloaded();
		assertEquals("下载失败！", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
	}

	@Test
	public void dontRemindSilencesThatVersionAtStartNotInSettingsWhichSaysWhenNothingIsNewer() throws Exception {
		Dialog ask = checked(Robolectric.buildActivity(MainActivity.class).setup().get(), "uApp");
		// Ticking the don't-remind box and cancelling silences this version; reset clears the
		// latest dialog so the next check's null result can't be the old dialog.
		ask.findViewById(R.id.cb_notixing).performClick();
		ask.findViewById(R.id.textviewdialog_quxiao).performClick();
		ShadowDialog.reset();
		assertNull(checked(Robolectric.buildActivity(MainActivity.class).setup().get(), "uApp"));

		// The check from settings ignores that choice and still offers the same version.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.tv_checkupdate).performClick();
		assertEquals("检测到最新版本，是否更新?", text(checked(settings, "ua")));

		// With TestServer set to version 1.0, code 1, the settings check reports that nothing is
		// newer.
		TestServer.setVersion("1.0", 1, null);
		ShadowDialog.reset();
		settings.findViewById(R.id.tv_checkupdate).performClick();
		assertEquals("当前已经是最新版本！", text(checked(settings, "ua")));
	}
}
