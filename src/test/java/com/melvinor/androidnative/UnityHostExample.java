/*
 * Runs a script of Bridge calls against a live MainActivity, one call per line. For each line it
 * first snapshots the latest dialog, the latest toast and the number of posted notifications. It
 * then acts on the line, drains the main looper and prints only what changed since the snapshot.
 * call() chooses a Bridge method by name and argument count through reflection and turns the text
 * fields into parameter values.
 */
package com.melvinor.androidnative;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Does Unity's part, and the player's, for the start command:
//   mvn -q test -Dtest=UnityHostExample -Dcalls=FILE
// It launches MainActivity as Android does, then reads FILE, one call a line, "Method|arg|arg...",
// and calls that Bridge method as Unity's AndroidJavaClass does. The lines "tap|positive",
// "tap|negative" and "back" press the showing dialog's button or cancel it; "wait|MS" waits.
// After each line it prints what appeared on screen.

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run() throws Exception
	{
		// setup() runs onCreate, which sets MainActivity.activity; the notification manager is
		// read from it on the next line.
		Robolectric.buildActivity(MainActivity.class).setup();
		NotificationManager notificationManager =
			(NotificationManager) MainActivity.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls"))))
		{
			if (line.isBlank())
				continue;
			
			// A limit of -1 keeps trailing empty fields, so "Method|" passes one empty-string
			// argument and the argument count still matches.
			String[] parts = line.split("\\|", -1);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			Toast toast = ShadowToast.getLatestToast();
			int posted = shadowOf(notificationManager).getAllNotifications().size();
			
			System.out.println("> " + line);
			switch (parts[0])
			{
			case "tap":
				// Any word other than "positive" presses the negative button.
				dialog.getButton(parts[1].equals("positive") ? DialogInterface.BUTTON_POSITIVE
						: DialogInterface.BUTTON_NEGATIVE).performClick();
				break;
			case "back":
				dialog.onBackPressed();
				break;
			case "wait":
				// Sleeping gives timer threads time to post; a notification that appears during
				// the wait is reported under the wait line.
				Thread.sleep(Long.parseLong(parts[1]));
				break;
			default:
				call(parts);
			}
			// Runs the tasks posted to the main thread, so dialogs and toasts created there exist
			// before the comparison.
			shadowOf(Looper.getMainLooper()).idle();
			
			AlertDialog newDialog = ShadowAlertDialog.getLatestAlertDialog();
			// Compared by identity: a line that shows no new dialog prints nothing here.
			if (newDialog != dialog)
				System.out.println("  dialog: " + shadowOf(newDialog).getTitle() + " / " + shadowOf(newDialog).getMessage());
			if (ShadowToast.getLatestToast() != toast)
				System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
			// Prints only the notifications added since this line's snapshot.
			for (Notification notification : notifications.subList(posted, notifications.size()))
				System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}
	
	static void call(String[] parts) throws Exception
	{
		// Takes the first public method, inherited ones included, whose name and argument count
		// match.
		for (Method method : Bridge.class.getMethods())
		{
			Class<?>[] types = method.getParameterTypes();
			if (!method.getName().equals(parts[0]) || types.length != parts.length - 1)
				continue;
			
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; i++)
			{
				String text = parts[i + 1];
				// long parameters are parsed from the text; a Message parameter gets the number as
				// its what field; every other parameter receives the raw string.
				args[i] = (types[i] == long.class) ? Long.valueOf(text)
						: (types[i] == Message.class) ? Message.obtain(null, Integer.parseInt(text)) : text;
			}
			
			// Each instance method gets a fresh Bridge.
			Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : new Bridge(), args);
			System.out.println(parts[0] + " -> " + (method.getReturnType() == void.class ? "void" : result));
			return;
		}
		// A line matching no method ends the run with this exception.
		throw new NoSuchMethodException("Bridge." + parts[0] + " with " + (parts.length - 1) + " arguments");
	}
}
