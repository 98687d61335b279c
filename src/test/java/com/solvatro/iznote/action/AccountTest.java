/*
 * Drives the app's account features end to end under Robolectric: registering, logging in and out,
 * the forgotten and changed password, the region and the head image. Each test builds MainActivity
 * and opens its account tab with openMe. It follows every screen change by starting the next
 * activity from the intent the previous one recorded, because Robolectric records started
 * activities without running them. Form values are set straight into views and buttons are
 * clicked, then server answers are awaited with ServerUsers.waitFor on a toast text or on an
 * activity finishing. Results are checked in the shown views, in CommonUtil.getUser and in the
 * preferences file read by sp().
 */
package com.solvatro.iznote.action;

import static com.solvatro.iznote.action.ServerUsers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.solvatro.iznote.R;
import com.solvatro.iznote.TestServer;
import com.solvatro.iznote.util.CommonUtil;
import com.solvatro.iznote.util.HttpPaths;
import com.solvatro.iznote.util.StaticUtil;

import ecom.android.camera.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Kept as a controller, not just the activity, so tests can call pause().resume(). After that
	 * the tab shows the user that another activity just stored.
	 */
	private ActivityController<MainActivity> main;
	/**
	 * The built MainActivity. click, sp and the view lookups all go through it, so openMe must run
	 * before any of them.
	 */
	private Activity me;

	@Before
	public void setUp() {
		TestServer.get();
	}


	/** The main screen on its "Me" tab. */
	private void openMe() {
		// setup() takes the activity through create, start and resume, so its views exist as soon
		// as it returns.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		me = main.get();
		me.findViewById(R.id.heee).performClick();
		// Runs the work the click posted to the main looper, so the tab's views are in place
		// before anything reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		me.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void fill(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	private SharedPreferences sp() {
		// Opens the file named by the preferences_file_key string in mode 0, which is
		// Context.MODE_PRIVATE. The stored location and head-image URL are read from this file.
		return me.getSharedPreferences(me.getString(R.string.preferences_file_key), 0);
	}

	private static <T extends Activity> T start(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Registers through RegisterActivity, which also logs the new user in. */
	private static RegisterActivity register(Intent intent, String name, String pwd) throws Exception {
		final RegisterActivity reg = start(RegisterActivity.class, intent);
		fill(reg, R.id.register_email, name + "@example.com");
		fill(reg, R.id.register_username, name);
		fill(reg, R.id.register_pwd, pwd);
		fill(reg, R.id.register_repwd, pwd);
		reg.findViewById(R.id.register_btn).performClick();
		// Finishing is the sign of success here. A refused form keeps the activity open, so
		// callers must pass values that meet every check.
		waitFor(() -> reg.isFinishing());
		return reg;
	}

	private static LoginActivity login(Intent intent, String name, String pwd) throws Exception {
		final LoginActivity login = start(LoginActivity.class, intent);
		fill(login, R.id.login_username, name);
		fill(login, R.id.login_pwd, pwd);
		// Counting toasts before the click lets the wait also end on a refused login, which shows
		// a new toast and keeps the activity open instead of finishing.
		final int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.login_btn).performClick();
		waitFor(() -> login.isFinishing() || ShadowToast.shownToastCount() > toasts);
		return login;
	}

	private void changeRegion(String region) throws Exception {
		// The location entry needs a logged-in user, since without one the click only toasts
		// no_login. Callers therefore log in first.
		click(R.id.mine_location);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.edittextdialog_content)).setText(region);
		dialog.findViewById(R.id.edittextdialog_queding).performClick();
		// The reset_address toast marks the server's answer. Waiting on it keeps later checks from
		// reading the location too early.
		waitFor(() -> me.getString(R.string.reset_address).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void registerFromMeCreatesTheUserAndLogsIn() throws Exception {
		openMe();
		assertEquals(me.getString(R.string.mine_login), text(me, R.id.tv_login));
		click(R.id.tv_login);
		// The login label's click only records an intent. LoginActivity is started from that
		// intent, and its register link is followed the same way.
		LoginActivity login = start(LoginActivity.class, shadowOf(me).getNextStartedActivity());
		login.findViewById(R.id.login_register).performClick();
		register(shadowOf(login).getNextStartedActivity(), "ann", "secret1");
		assertEquals(me.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
		// Pause and resume make the tab reread the stored user: the name shows and the login label
		// turns into back_arrow.
		main.pause().resume();
		assertEquals("ann", text(me, R.id.mine_name));
		assertEquals(me.getString(R.string.back_arrow), text(me, R.id.tv_login));
	}

	@Test
	public void registerChecksTheFormInOrder() {
		RegisterActivity reg = start(RegisterActivity.class, null);
		// One activity is reused and all four fields are replaced for each row, so each row breaks
		// one rule while the earlier rules pass. The rows show the order of the checks. A
		// 5-character and a 17-character password both give wrong_pwd, the 17-character one even
		// with repeat "x", so length is checked before the repeat. A valid password with a
		// 5-character repeat gives wrong_pwd before unequal_pwd is reached.
		String[][] steps = {
				// email, user name, password, repeat -> message
				{ "", "bob", "secret1", "secret1", reg.getString(R.string.null_email) },
				{ "bob@", "bob", "secret1", "secret1", reg.getString(R.string.wrong_email) },
				{ "bob@example.com", "", "secret1", "secret1", reg.getString(R.string.null_username) },
				{ "bob@example.com", "bob", "", "secret1", reg.getString(R.string.null_pwd) },
				{ "bob@example.com", "bob", "12345", "12345", reg.getString(R.string.wrong_pwd) },
				{ "bob@example.com", "bob", "12345678901234567", "x", reg.getString(R.string.wrong_pwd) },
				{ "bob@example.com", "bob", "secret1", "", reg.getString(R.string.null_repwd) },
				{ "bob@example.com", "bob", "secret1", "12345", reg.getString(R.string.wrong_pwd) },
				{ "bob@example.com", "bob", "secret1", "secret2", reg.getString(R.string.unequal_pwd) } };
		for (String[] s : steps) {
			fill(reg, R.id.register_email, s[0]);
			fill(reg, R.id.register_username, s[1]);
			fill(reg, R.id.register_pwd, s[2]);
			fill(reg, R.id.register_repwd, s[3]);
			reg.findViewById(R.id.register_btn).performClick();
			assertEquals(s[4], ShadowToast.getTextOfLatestToast());
		}
		// None of the refused forms finishes the activity or logs anyone in, so the stored user is
		// still the visitor.
		assertFalse(reg.isFinishing());
		assertEquals(StaticUtil.USER_VISITOR, CommonUtil.getUser(reg).getUsername());
	}

	@Test
	public void loginStoresTheUserAndLogoutShowsTheVisitor() throws Exception {
		// Registering with a null intent logs cat in before MainActivity is built, so openMe shows
		// the logged-in tab.
		register(null, "cat", "secret1");
		openMe();
		// The region is saved on the server while cat is logged in, so the later login can bring
		// it back after logout removes it from the device.
		changeRegion("杭州");
		click(R.id.tv_login); // log out
		// Logout resets the stored user to the visitor and the name and label to their visitor
		// texts. It also drops the location from both the view and the preferences.
		assertEquals(StaticUtil.USER_VISITOR, CommonUtil.getUser(me).getUsername());
		assertEquals(StaticUtil.USER_VISITOR, text(me, R.id.mine_name));
		assertEquals(me.getString(R.string.mine_login), text(me, R.id.tv_login));
		assertEquals("", text(me, R.id.location));
		assertNull(sp().getString(StaticUtil.USER_LOCATION, null));

		click(R.id.tv_login);
		Intent toLogin = shadowOf(me).getNextStartedActivity();
		// A wrong password keeps the activity open and shows the toast text checked below.
		assertFalse(login(toLogin, "cat", "wrong").isFinishing());
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertTrue(login(toLogin, "cat", "secret1").isFinishing());
		assertEquals("cat", CommonUtil.getUser(me).getUsername());
		// The location was null after logout and only the login ran since, so it came back with
		// the login answer.
		assertEquals("杭州", sp().getString(StaticUtil.USER_LOCATION, null));
		main.pause().resume();
		assertEquals("cat", text(me, R.id.mine_name));
		assertEquals("杭州", text(me, R.id.location));
		assertEquals(me.getString(R.string.back_arrow), text(me, R.id.tv_login));
	}

	@Test
	public void forgottenPasswordOfAKnownEmail() throws Exception {
		register(null, "dan", "secret1");
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.login_forgetpwd).performClick();
		final ForgetPwdActivity forget = start(ForgetPwdActivity.class, shadowOf(login).getNextStartedActivity());
		// An address nobody registered keeps the screen open, and the test waits on that exact
		// toast.
		fill(forget, R.id.forgetpwd_email, "nobody@example.com");
		forget.findViewById(R.id.forgetpwd_btn).performClick();
		waitFor(() -> "该邮箱未注册".equals(ShadowToast.getTextOfLatestToast()));
		fill(forget, R.id.forgetpwd_email, "dan@example.com");
		forget.findViewById(R.id.forgetpwd_btn).performClick();
		waitFor(() -> forget.isFinishing());
		assertEquals(forget.getString(R.string.forgetpwd_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changedPasswordIsTheOneTheServerAccepts() throws Exception {
		openMe();
		click(R.id.mine_repwdtv);
		assertEquals(me.getString(R.string.no_login), ShadowToast.getTextOfLatestToast());
		register(null, "eve", "secret1");
		main.pause().resume();
		click(R.id.mine_repwdtv);
		final ResetPwdActivity reset = start(ResetPwdActivity.class, shadowOf(me).getNextStartedActivity());
		// The first click below has a repeat that differs from the new password. Once the repeat
		// is fixed, the second click reaches the server, which refuses secret0 as the old
		// password.
		fill(reset, R.id.resetpwd_oldpwd, "secret0");
		fill(reset, R.id.resetpwd_pwd, "secret2");
		fill(reset, R.id.resetpwd_repwd, "secret3");
		reset.findViewById(R.id.resetpwd_btn).performClick();
		fill(reset, R.id.resetpwd_repwd, "secret2");
		reset.findViewById(R.id.resetpwd_btn).performClick();
		waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		fill(reset, R.id.resetpwd_oldpwd, "secret1");
		reset.findViewById(R.id.resetpwd_btn).performClick();
		waitFor(() -> reset.isFinishing());
		assertEquals(me.getString(R.string.reset_pwd_success), ShadowToast.getTextOfLatestToast());
		// Read before the two logins below, to compare with what the later successful login
		// stores.
		String kept = CommonUtil.getUser(me).getPassword();
		// The old password no longer logs in and the new one does, so the change reached the
		// server.
		assertFalse(login(null, "eve", "secret1").isFinishing());
		assertTrue(login(null, "eve", "secret2").isFinishing());
		// the device keeps the password as the server gives it at login
		assertEquals(CommonUtil.getUser(me).getPassword(), kept);
	}

	@Test
	public void regionIsSentKeptAndShown() throws Exception {
		openMe();
		click(R.id.mine_location);
		assertEquals(me.getString(R.string.no_login), ShadowToast.getTextOfLatestToast());
		register(null, "fay", "secret1");
		main.pause().resume();
		changeRegion("上海");
		assertEquals("上海", text(me, R.id.location));
		assertEquals("上海", sp().getString(StaticUtil.USER_LOCATION, null));
	}

	@Test
	public void regionAnswerAfterTheScreenIsGoneShowsNothing() throws Exception {
		register(null, "hal", "secret1");
		openMe();
		// Looked up while the activity still exists, so its private field can still be read after
		// destroy.
		final Fragment mine = main.get().getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof MineFragment).findFirst().get();
		click(R.id.mine_location);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.edittextdialog_content)).setText("广州");
		dialog.findViewById(R.id.edittextdialog_queding).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The screen goes away while the region request may still be running.
		main.pause().stop().destroy();
		// Reads the private field mRunner by reflection and waits until the fragment clears it.
		// The location must still be stored even though no view is left to show it.
		waitFor(() -> ReflectionHelpers.getField(mine, "mRunner") == null);
		assertEquals("广州", sp().getString(StaticUtil.USER_LOCATION, null));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void headImageFromCameraOrGalleryIsCroppedUploadedAndKept() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openMe();
		click(R.id.headImg);
		// Before a login, tapping the head image starts LoginActivity instead of offering a
		// picture source.
		assertEquals(LoginActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
		register(null, "gus", "secret1");
		main.pause().resume();

		// the camera, then the crop and the upload
		click(R.id.headImg);
		// Item 0 of the source dialog is the camera. Item 1, used further down, is the gallery.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent camera = shadowOf(me).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// No camera runs. The test writes an 800×1200 JPEG where the intent's EXTRA_OUTPUT points,
		// then reports RESULT_OK with no data intent.
		jpeg(new File(shot.getPath()), 800, 1200);
		shadowOf(me).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(me).getNextStartedActivityForResult().intent;
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		assertEquals(shot, crop.getData());
		// CropImage really runs from the crop intent. Its output, named by the crop intent's own
		// EXTRA_OUTPUT, must be 600×600 even though the shot was 800×1200.
		CropImage cropper = start(CropImage.class, crop);
		Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap head = BitmapFactory.decodeFile(cropped.getPath());
		assertEquals(600, head.getWidth());
		assertEquals(600, head.getHeight());
		// The cropper's own result code and intent are handed back to the tab, which then uploads
		// the picture and toasts on success.
		shadowOf(me).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(shot.getPath()).exists());
		final String url = sp().getString(StaticUtil.USER_HEADIMAGE_URL, "");
		// The stored URL must lie under HttpPaths.WEB_URL and serve a body as long as the cropped
		// file, which ties the upload to the crop's output.
		assertTrue(url, url.startsWith(HttpPaths.WEB_URL));
		try (InputStream in = new URL(url).openStream()) {
			assertEquals(new File(cropped.getPath()).length(), in.readAllBytes().length);
		}
		final ImageView headImg = (ImageView) me.findViewById(R.id.headImg);
		// Glide fades from the placeholder to the loaded picture
		waitFor(() -> headImg.getDrawable() instanceof TransitionDrawable
				&& ((TransitionDrawable) headImg.getDrawable()).getDrawable(1) instanceof GlideDrawable);
		// the server keeps it: it comes back at the next login
		sp().edit().clear().commit();
		// The preferences were cleared with commit(), which writes at once, so the URL checked
		// below can only come from this login's answer.
		login(null, "gus", "secret1");
		assertEquals(url, sp().getString(StaticUtil.USER_HEADIMAGE_URL, null));

		// the gallery: its picture's file comes from the media provider
		final File picked = new File(me.getCacheDir(), "picked.jpg");
		jpeg(picked, 900, 700);
		// A ContentProvider defined here answers every query with one DATA row. It gives the
		// picked file's path when the address's authority is "media" and null for any other
		// authority, which the document case below relies on.
		ContentProvider media = new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
				c.addRow(new Object[] { "media".equals(u.getAuthority()) ? picked.getPath() : null });
				return c;
			}
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		};
		ShadowContentResolver.registerProviderInternal("media", media);
		click(R.id.headImg);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent pick = shadowOf(me).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The gallery answers with a content address under "media". The tab looks the file up
		// through the provider, so the crop intent carries the file URI of picked.jpg, not the
		// content address.
		shadowOf(me).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		crop = shadowOf(me).getNextStartedActivityForResult().intent;
		assertEquals(Uri.fromFile(picked), crop.getData());

		// a document picker's address has no file path: the crop reads the picture through the address
		ShadowContentResolver.registerProviderInternal("docs", media);
		click(R.id.headImg);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		pick = shadowOf(me).getNextStartedActivityForResult().intent;
		Uri doc = Uri.parse("content://docs/document/image%3A7");
		shadowOf(me).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(doc));
		assertEquals(doc, shadowOf(me).getNextStartedActivityForResult().intent.getData());
	}

	private static void jpeg(File f, int w, int h) throws Exception {
		// Creates the parent folders first, since neither the camera path nor the cache folder has
		// to exist yet. Only the width and height of the blank picture matter to the tests.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}
}
