/*
 * Robolectric tests that call Bridge's static and instance methods the way Unity would, then check
 * the results through Android shadows and through standard output, where
 * UnityPlayer.UnitySendMessage prints every message meant for Unity. Before each test, launch()
 * resets Bridge's shared statics, captures System.out and builds MainActivity, whose onCreate
 * registers the activity with UnityPlayer, MainActivity and Bridge. Dialog tests show a popup,
 * then press a button or back through press(), which drains the main looper so callbacks run
 * before the assertions. Notifications arrive on a timer thread, so that test polls the shadow
 * NotificationManager instead of asserting at once.
 */
package com.melvinor.androidnative;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerProxyActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest
{
	/**
	 * Collects everything printed during one test; toUnity() reads it back.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Holds the real System.out so restoreOut() can put it back; otherwise later tests would keep
	 * printing into this test's buffer.
	 */
	private PrintStream stdout;
	private MainActivity activity;

	@Before
	public void launch()
	{
		// Bridge's statics outlive a test in Robolectric's sandbox: start each as a new process would.
		Bridge.activity = null;
		Bridge.lastDialog = null;
		// The notification test expects ids 0 then 1, so a counter left over from an earlier test
		// would shift both.
		Bridge.notificationID = 0;
		stdout = System.out;
		// Output is redirected before the activity is built, so anything printed during launch is
		// captured as well.
		System.setOut(new PrintStream(out, true));
		// setup() runs onCreate, which sets UnityPlayer.currentActivity and MainActivity.activity,
		// and through Bridge.CheckHandler makes Bridge.activity point at this same instance.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void restoreOut()
	{
		System.setOut(stdout);
	}

	/** The messages that reached Unity, as the UnityPlayer stand-in prints them. */
	private List<String> toUnity()
	{
		// Keeps only the lines UnitySendMessage writes, for example "Unity <- Game.OnTest(hello)",
		// and ignores any other output.
		return out.toString().lines().filter(line -> line.startsWith("Unity <- ")).collect(Collectors.toList());
	}

	private ShadowTelephonyManager telephony()
	{
		// The shadow lets tests set the operator name, SIM and network country, and phone type
		// that Bridge reads.
		return shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
	}

	/**
	 * Button 0 means the back key (cancel); the DialogInterface button constants are all negative,
	 * so 0 cannot clash with them.
	 */
	private static AlertDialog press(int button)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (button == 0)
			dialog.onBackPressed();
		else
			dialog.getButton(button).performClick();
		// Runs the tasks posted by the click or cancel, so the Unity message is printed before the
		// caller inspects toUnity().
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void appStartMakesTheLaunchedActivityKnown()
	{
		assertSame(activity, MainActivity.activity);
		assertSame(activity, Bridge.activity);
		assertSame(activity, UnityPlayer.currentActivity);
	}

	@Test
	public void interopCheck()
	{
		assertEquals("Static StringFromJar", Bridge.ReturnString());
		assertEquals(1234567890, Bridge.ReturnInt());
		assertEquals("Instance StringFromJar", new Bridge().ReturnInstanceString());
		assertEquals(987654321, new Bridge().ReturnInstanceInt());
		Bridge.TestUnityMessage("Game", "OnTest", "hello");
		assertEquals(List.of("Unity <- Game.OnTest(hello)"), toUnity());
	}

	@Test
	public void versionNameIsTheManifestsOrEmpty()
	{
		assertEquals("1.0", Bridge.GetVersionName());
		// With no current activity, GetVersionName returns an empty string instead of throwing.
		UnityPlayer.currentActivity = null;
		assertEquals("", Bridge.GetVersionName());
	}

	@Test
	public void deviceInfo()
	{
		telephony().setNetworkOperatorName("Carrier");
		ShadowBuild.setVersionRelease("9");
		ShadowBuild.setManufacturer("Maker");
		assertEquals("Carrier", Bridge.GetCarrierName());
		assertEquals("9", Bridge.GetOSVersion());
		assertEquals("Maker", Bridge.GetDeviceManufacturer());
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void countryFromSimThenNetworkThenLocale()
	{
		// With no SIM or network country set, the country name comes from the fr-FR locale.
		assertEquals("France", Bridge.GetCountry());
		telephony().setSimCountryIso("it");
		telephony().setNetworkCountryIso("de");
		// SIM country wins over network country; an empty SIM country falls through to the
		// network; a CDMA phone skips the network and uses the locale's three-letter code "FRA".
		// The prefix names the source that answered.
		assertEquals("simCountry:it", Bridge.GetCountryISO());
		telephony().setSimCountryIso("");
		assertEquals("networkCountry:de", Bridge.GetCountryISO());
		telephony().setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		assertEquals("localeCountry:FRA", Bridge.GetCountryISO());
	}

	@Test
	@Config(qualifiers = "fr")
	public void countryDefaultsWithoutOne()
	{
		// The "fr" qualifier has no region, so both methods fall back to the US. Without an
		// activity the name still resolves, but the ISO call answers "exception".
		assertEquals("United States", Bridge.GetCountry());
		assertEquals("default:US", Bridge.GetCountryISO());
		UnityPlayer.currentActivity = null;
		assertEquals("United States", Bridge.GetCountry());
		assertEquals("exception", Bridge.GetCountryISO());
	}

	@Test
	public void alertButtonAndCancelBothSendOk()
	{
		Bridge.ShowAlertView("Title", "Text", "OK", "Game", "OnOk");
		AlertDialog dialog = press(DialogInterface.BUTTON_POSITIVE);
		// press() returns the latest dialog, which must be the one Bridge kept in lastDialog.
		assertSame(dialog, Bridge.lastDialog);
		assertEquals("Title", shadowOf(dialog).getTitle());
		assertEquals("Text", shadowOf(dialog).getMessage());
		assertEquals(Gravity.CENTER, ((TextView) dialog.findViewById(android.R.id.message)).getGravity());
		Bridge.ShowAlertView("Title", "Text", "OK", "Game", "OnOk");
		// Cancelling the alert with back also sends the OK callback, which is why two identical
		// messages are expected.
		press(0);
		assertEquals(List.of("Unity <- Game.OnOk()", "Unity <- Game.OnOk()"), toUnity());
	}

	@Test
	public void yesNoSendsOkOrCancel()
	{
		for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, 0 })
		{
			Bridge.ShowYesNoPopup("Title", "Text", "Yes", "No", "Game", "OnYes", "OnNo");
			press(button);
		}
		// Positive sends the yes method; negative and back both send the no method.
		assertEquals(List.of("Unity <- Game.OnYes()", "Unity <- Game.OnNo()", "Unity <- Game.OnNo()"), toUnity());
	}

	@Test
	public void dismissClosesAndForgetsTheLastDialog()
	{
		Bridge.ShowAlertView("Title", "Text", "OK", "Game", "OnOk");
		AlertDialog dialog = Bridge.lastDialog;
		Bridge.DismissLastPopup();
		assertFalse(dialog.isShowing());
		assertNull(Bridge.lastDialog);
		// A second dismiss, with no dialog left, does nothing, and neither dismiss reaches Unity.
		Bridge.DismissLastPopup();
		assertNull(Bridge.lastDialog);
		assertTrue(toUnity().isEmpty());
	}

	@Test
	public void toastShowsTheText()
	{
		Bridge.ShowToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void notificationsArePostedLaterUnderTheNextId() throws Exception
	{
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Taken before the call, so first.when being at least sent + 300 shows that the 300 ms
		// delay took effect.
		long sent = System.currentTimeMillis();
		// A snapshot of the existing threads, so that the new thread named "Timer-…" found
		// afterwards is the one SendNotification started.
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		Bridge.SendNotification("Lives", "Come back", 300, "app_icon");
		Thread timer = Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> !running.contains(thread) && thread.getName().startsWith("Timer-")).findFirst().get();
		Notification first = awaitNotification(manager, 0);
		// Its timer thread ends once the notification is posted.
		timer.join(5000);
		assertFalse(timer.isAlive());
		assertTrue(first.when >= sent + 300);
		assertEquals("Lives", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName()),
				first.getSmallIcon().getResId());
		// The notification must cancel itself when tapped.
		assertNotEquals(0, first.flags & Notification.FLAG_AUTO_CANCEL);
		Intent opens = shadowOf(first.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerProxyActivity.class.getName(), opens.getComponent().getClassName());
		// The tap opens Unity's proxy activity in a new task, with that flag and no other.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opens.getFlags());
		// There is no large icon until the game package is installed.
		assertNull(first.getLargeIcon());

		// The game app, once installed, lends its icon as the large icon.
		PackageInfo game = new PackageInfo();
		game.packageName = "com.melvinor.snoopyssugardrop";
		shadowOf(activity.getPackageManager()).installPackage(game);
		shadowOf(activity.getPackageManager()).setApplicationIcon(game.packageName,
				new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		Bridge.SendNotification("Lives", "Come back", 0, "app_icon");
		// Id 1 shows that the counter advanced; a zero delay still goes through the timer, so this
		// also waits.
		assertNotNull(awaitNotification(manager, 1).getLargeIcon());
	}

	private static Notification awaitNotification(NotificationManager manager, int id) throws InterruptedException
	{
		// Polls up to 100 times, 50 ms apart (about 5 s), then returns whatever is there, possibly
		// null, which makes the caller's assertions fail.
		for (int tries = 0; tries < 100 && shadowOf(manager).getNotification(id) == null; tries++)
			Thread.sleep(50);
		return shadowOf(manager).getNotification(id);
	}

	@Test
	public void rotationLockedUnlessAutoRotateIsOn()
	{
		// The setting is unset at first, and that counts as locked. 0 means locked and 1 means
		// unlocked. With no activity, the answer is false.
		assertTrue(Bridge.IsRotationLocked());
		Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		assertTrue(Bridge.IsRotationLocked());
		Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		assertFalse(Bridge.IsRotationLocked());
		UnityPlayer.currentActivity = null;
		assertFalse(Bridge.IsRotationLocked());
	}

	@Test
	public void unityMessagesNeedBothNames()
	{
		Bridge.SendUnityMessage("Game", "OnScore", "42");
		Bridge.SendUnityMessage("", "OnScore", "1");
		Bridge.SendUnityMessage("Game", "", "2");
		assertEquals(List.of("Unity <- Game.OnScore(42)"), toUnity());
		// An empty object or method name drops the message silently, but a null object name
		// throws.
		assertThrows(NullPointerException.class, () -> Bridge.SendUnityMessage(null, "OnScore", "3"));
	}
}
