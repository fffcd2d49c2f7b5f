/*
 * Static entry points that Unity code calls to read device and app details, show dialogs and
 * toasts, schedule local notifications, and send results back to named Unity objects. Nearly every
 * method works through UnityPlayer.currentActivity, so the Unity activity must exist before any
 * call. The dialog methods store their dialog in lastDialog so DismissLastPopup can close it
 * later. Button and cancel handlers report the user's choice through SendUnityMessage. Scheduled
 * notifications share the notificationID counter, and most getters catch every exception and
 * return a fallback string.
 */
package com.melvinor.androidnative;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerProxyActivity;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

// class for Android/Unity interaction

public class Bridge 
{

	/**
	 * Set by CheckHandler from MainActivity.activity, and only while it is still null.
	 */
	public static MainActivity		activity = null;

	/**
	 * Created lazily by CheckHandler and bound to the main looper, so anything posted to it runs
	 * on the UI thread.
	 */
	private static Handler			handler;
	private ServiceConnection		serviceConnection;
	/**
	 * Holds only the most recently shown dialog; showing a new one replaces the reference, so
	 * DismissLastPopup can reach only the newest.
	 */
	static AlertDialog				lastDialog = null;
	
	/**
	 * Used both as the notification id and as the PendingIntent request code, then incremented, so
	 * each notification gets its own slot and intent instead of replacing the previous one.
	 */
	static int		notificationID = 0;

    /**
     * A BitmapDrawable's own bitmap is returned directly; any other drawable is drawn onto a new
     * ARGB bitmap at its intrinsic size, which must be positive because createBitmap rejects zero
     * or negative dimensions.
     */
    static Bitmap drawableToBitmap (Drawable drawable) {

		Bitmap bitmap;
	
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }
	
        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
	
        return bitmap;
    }

	public static String ReturnString()
	{
		return "Static StringFromJar";
	}
	
	public static int ReturnInt()
	{
		return 1234567890;
	}
	
	public String ReturnInstanceString()
	{
		return "Instance StringFromJar";
	}
	
	public int ReturnInstanceInt()
	{
		return 987654321;
	}
	
	/**
	 * Reads versionName from the app's own PackageInfo and returns an empty string if the lookup
	 * fails.
	 */
	public static String GetVersionName()
	{
		String versionNameS = "";
		
		try
		{
			PackageManager manager = UnityPlayer.currentActivity.getPackageManager();
		    PackageInfo info = manager.getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
		    versionNameS = info.versionName;
		}
		catch ( Exception e )
		{
			
		}
		
		return versionNameS;		
	}
	
	/**
	 * the carrier name
	 * 
	 * @return CARRIER NAME
	 */
	public static String GetCarrierName() {
		
		String carrierName = "";
		
		try
		{
			final TelephonyManager manager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(
					Context.TELEPHONY_SERVICE);
			carrierName = (manager != null) ? manager.getNetworkOperatorName() : "";
		}
		catch ( Exception e )
		{
			
		}
		
		return carrierName;
	}
	
	public static String GetOSVersion() {

		String os_version = "";
		
		try
		{
			os_version = Build.VERSION.RELEASE;
		}
		catch ( Exception e )
		{
		}
		
		return os_version;
	}
	
	public static String GetDeviceManufacturer() {

		String device_manufacturer = "";
		
		try
		{
			device_manufacturer = Build.MANUFACTURER;
		}
		catch ( Exception e )
		{
		}
		
		return device_manufacturer;
	}
	
	/**
	 * Gives the locale's country name in English, for example "France" for a fr_FR locale; a
	 * locale with no country yields an empty name, and that case and any exception both fall back
	 * to "United States".
	 */
	public static String GetCountry() {

		String country = "United States";
		
		try
		{
			country = UnityPlayer.currentActivity.getResources().getConfiguration().locale.getDisplayCountry(Locale.US);
			if ( (country == null) || (country.length() <= 0) )
			{
				country = "United States";
			}
		} catch ( Exception e ) {
		}
		
		return country;
		
	}
	
	/**
	 * Tries three sources in order, and the prefix tells the caller which one answered: SIM
	 * country (for example "simCountry:us"), then network country (skipped on CDMA phones), then
	 * the locale's three-letter code (for example "localeCountry:USA").
	 */
	public static String GetCountryISO() {

		String country = "exception";

		try {
			
			TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(
					Context.TELEPHONY_SERVICE);

			if (telephonyManager != null) {
				
				String isoCountry = telephonyManager.getSimCountryIso();
				if ((isoCountry != null) && (isoCountry.length() > 0)) {
					return "simCountry:" + isoCountry;
				}
				// Only non-CDMA phones query the network country; a CDMA phone without a SIM
				// country goes straight to the locale.
				if ((telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)) {
					isoCountry = telephonyManager.getNetworkCountryIso();
					if ((isoCountry != null) && (isoCountry.length() > 0)) {
						return "networkCountry:" + isoCountry;
					}
				}
			}

			// fall back to the locale's country
			String localeCountry = UnityPlayer.currentActivity.getResources().getConfiguration().locale
					.getISO3Country();
			if ((localeCountry == null) || (localeCountry.length() <= 0)) {
				country = "default:US";
			}
			else {
				country = "localeCountry:" + localeCountry;
			}
			
		} catch (Exception e) {
		}

		// Still "exception" when anything above throws, including getISO3Country, which throws
		// MissingResourceException when no three-letter code exists.
		return country;

	}
	
	public static void ShowPopup(String title, String message)
	{
		System.out.println("Bridge::ShowPopup");
	}
	
	/**
	 * Cancelling the dialog and pressing OK both send okCallback, so the Unity side receives the
	 * same message whichever way the dialog closes.
	 */
	public static void ShowAlertView(String title, String message, String okText, final String objectName, final String okCallback)
	{
		System.out.println("Bridge::ShowAlertView");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Bridge.SendUnityMessage(objectName, okCallback, "");
			}
		});
		
		builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				Bridge.SendUnityMessage(objectName, okCallback, "");
			}
		});
		
		AlertDialog alertDialog = builder.create();
		
		// The dialog's views exist only after show(), so the title and message text views are
		// looked up afterward.
		alertDialog.show();
		
		// Center the message
		TextView message_tv = (TextView)alertDialog.findViewById(android.R.id.message);
		if (message_tv!=null)
			message_tv.setGravity(Gravity.CENTER);
		
		// center the title
		int id = UnityPlayer.currentActivity.getResources().getIdentifier("alertTitle", "id", "android");
		TextView title_tv = (TextView)alertDialog.findViewById(id);
		if (title_tv!=null)
			title_tv.setGravity(Gravity.CENTER);
		
		lastDialog = alertDialog;

	}
	
	/**
	 * Only the positive button sends okCallback; both the negative button and cancelling by back
	 * or outside touch send cancelCallback.
	 */
	public static void ShowYesNoPopup(String title, String message, String okText, String cancelText, final String objectName, final String okCallback, final String cancelCallback)
	{
		System.out.println("Bridge::ShowYesNoPopup");

		AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Bridge.SendUnityMessage(objectName, cancelCallback, "");
			}
		});
		
		builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				Bridge.SendUnityMessage(objectName, okCallback, "");
			}
		});
		builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				Bridge.SendUnityMessage(objectName, cancelCallback, "");
			}
		});
		
		AlertDialog alertDialog = builder.create();
		
		alertDialog.show();
		
		// Center the message
		TextView message_tv = (TextView)alertDialog.findViewById(android.R.id.message);
		if (message_tv!=null)
			message_tv.setGravity(Gravity.CENTER);
		
		// center the title
		int id = UnityPlayer.currentActivity.getResources().getIdentifier("alertTitle", "id", "android");
		TextView title_tv = (TextView)alertDialog.findViewById(id);
		if (title_tv!=null)
			title_tv.setGravity(Gravity.CENTER);
		
		lastDialog = alertDialog;
	}
	
	/**
	 * Closes the stored dialog only if it is still showing; a dismiss failure is logged, and the
	 * reference is cleared in every case.
	 */
	public static void DismissLastPopup()
	{
		try
		{
			if ( lastDialog != null )
		  	{
		  		if ( lastDialog.isShowing() )
		  		  	{
		  			lastDialog.dismiss();
		  		  	}
		  	}
		}
		catch ( Exception e )
		{
			System.out.println("Bridge::DismissLastPopup Exception " + e.getMessage());
		}
		
		lastDialog = null;
	}
	
	/**
	 * Show a pop-up toast.
	 * 
	 * @param message
	 */
	public static void ShowToast(String message)
	{
		Toast toast = Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * deltaTime is in milliseconds from now: 60000 fires one minute later, and a zero or negative
	 * value makes Timer run the task immediately.
	 */
	public static void SendNotification(final String title, final String message, long deltaTime, final String iconName)
	{
		System.out.println("Bridge::SendNotification with icon " + iconName + " deltaMS:" + deltaTime);

		Date fireTime = new Date(System.currentTimeMillis() + deltaTime);
		// Each call starts its own Timer, so createNotification runs on that timer's background
		// thread, not the main thread. The timer is cancelled after its one task, ending its thread.
		final Timer timer = new Timer();
		
		TimerTask timerTask = new TimerTask()
		{
			 @Override
			 public void run()
			 {
				 createNotification(title, message, iconName);
				 timer.cancel();
			 }
		};
		
		timer.schedule(timerTask, fireTime);
	}
	
	/**
	 * Synchronized on the class because each scheduled notification runs on its own timer thread,
	 * and the read-notify-increment of notificationID must not interleave.
	 */
	static synchronized void createNotification(final String title, final String message, final String iconName)
	{		
		NotificationManager mNotificationManager =
			    (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		
		String packageName = UnityPlayer.currentActivity.getPackageName();
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(UnityPlayer.currentActivity);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(message);
		mBuilder.setWhen(System.currentTimeMillis());
		
		int iconId = 0;
		// Resolves iconName as a drawable in this app's package; getIdentifier returns 0 when no
		// drawable has that name.
		iconId = UnityPlayer.currentActivity.getResources().getIdentifier(iconName, "drawable", packageName);
		
		
		int forcedIconId = 0;

		forcedIconId = UnityPlayer.currentActivity.getResources().getIdentifier("android.graphics.drawable.BitmapDrawable@42a423e8", "drawable", packageName);
		
		System.out.println("iconId:" + iconId + " forcedIconId:" + forcedIconId);
		
		Bitmap largeIcon = null;
		
		try
		{
	        PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
	        
	        // The large icon comes from a fixed other package; if that package is not installed,
	        // NameNotFoundException is caught and largeIcon stays null, so the notification is
	        // built without a large icon.
	        ApplicationInfo gameApp = packageManager.getApplicationInfo("com.melvinor.snoopyssugardrop", 0);
	        Drawable gameIcon = packageManager.getApplicationIcon(gameApp);
	        largeIcon = drawableToBitmap(gameIcon);

		}
		catch (PackageManager.NameNotFoundException exception)
		{
			System.out.println("Bridge::SendNotification NameNotFoundException " + exception.getMessage());
		}
		
	    // Tapping the notification launches UnityPlayerProxyActivity in a new task, and
	    // setAutoCancel removes the notification once it has been tapped.
	    Intent notificationIntent = new Intent(UnityPlayer.currentActivity, UnityPlayerProxyActivity.class);
	    
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    
	    PendingIntent contentIntent = PendingIntent.getActivity(UnityPlayer.currentActivity, notificationID, notificationIntent, 0);
	      
		mBuilder.setSmallIcon(iconId);
		mBuilder.setLargeIcon(largeIcon);
		mBuilder.setContentIntent(contentIntent);
		mBuilder.setAutoCancel(true);
		
		System.out.println("iconId:" + iconId);
		 
		Notification notification = mBuilder.build();

	    mNotificationManager.notify(notificationID, notification);
	    
	    notificationID++;
	}
	
	/**
	 * ACCELEROMETER_ROTATION is 0 when auto-rotate is off, which counts as locked; a missing
	 * setting defaults to 0 and also reports locked, while an exception reports unlocked.
	 */
	public static boolean IsRotationLocked()
	{
		boolean locked = false;
		
		try
		{
			// Is auto-rotation locked?
			int autoRotating = Settings.System.getInt(
					UnityPlayer.currentActivity.getContentResolver(),
			        Settings.System.ACCELEROMETER_ROTATION, 0);
			
			if ( autoRotating == 0 )
			{
				locked = true;
			}
			
		}
		catch (Exception e )
		{
			System.out.println("Bridge::IsRotationLocked Exception " + e.getMessage());
		}
		
		return locked;
	}
	
	public static void TestUnityMessage(String objectName, String methodName, String parameterText)
	{
		SendUnityMessage(objectName, methodName, parameterText);
	}
	
	/**
	 * An empty object or method name is logged and the message dropped; otherwise UnitySendMessage
	 * calls the named method on the named Unity object, passing parameterText.
	 */
	public static void SendUnityMessage(String objectName, String methodName, String parameterText)
	{
		
		if ( (objectName.isEmpty()) || (methodName.isEmpty()) )
		{
			System.out.println("Bridge::SendUnityMessage obj empty...");
		}
		else
		{
			System.out.println("Bridge::SendUnityMessage to " + objectName);
			
			UnityPlayer.UnitySendMessage(objectName, methodName, parameterText);
		}
	}
	
	public static void SendMessageToHandler()
	{
		System.out.println("Bridge::SendMessageToHandler");
	}
	
	public boolean handleMessage (Message msg)
	{
		System.out.println("Bridge::handleMessage");
		
		int what = msg.what;
		
		return true;

	}
	
	/**
	 * Lazy setup that fills handler and activity only while they are null, so repeated calls leave
	 * existing values in place.
	 */
	static void CheckHandler()
	{
		if (handler == null)
		{
			System.out.println("Bridge::CheckHandler create new handler");
			
			handler = new Handler (Looper.getMainLooper());
		}
		
		if (activity == null)
		{
			System.out.println("Bridge::CheckHandler get MainActivity");
			
			activity = MainActivity.activity;
		}
	}


}
