/*
 * Handles push messages delivered by Google Cloud Messaging, where each intent's message type
 * decides whether a notification is posted. Send errors and server-side deletions are reported as
 * text built from the extras, while ordinary messages are posted only when they carry a "message"
 * extra. sendNotification stores the text in GlobalVars.mensajeUsuario, then builds an
 * expanded-text notification that opens MainActivity when tapped. After handling, the wake lock
 * held through GcmBroadcastReceiver is released.
 */
package com.dranefen.taxiscootrafun;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dranefen.objetos.GlobalVars;

public class GcmIntentService extends IntentService {
	
	/**
	 * A single fixed ID, so every notification posted here replaces the previous one rather than
	 * stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	
	public GcmIntentService() {
		super("GcmIntentService");
	}

	static final String TAG = "GCMDemo";

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				sendNotification("Deleted messages on server: " + extras.toString());
			// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				
				Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
				// Post notification of received message.
				if(extras.get("message") != null){
					String receivedMessage=extras.get("message").toString(); 
					sendNotification(extras.get("message").toString());
					Log.i(TAG, "Received: " + receivedMessage);
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	// This is just one simple example of what you might choose to do with
	// a GCM message.
	private void sendNotification(String msg) {
		
		
		// Shared static field that each call overwrites, so only the most recently notified text
		// stays available to other code.
		GlobalVars.mensajeUsuario=msg;
		mNotificationManager = (NotificationManager)
		this.getSystemService(Context.NOTIFICATION_SERVICE);
		Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Intent i=new Intent(GcmIntentService.this,MainActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for MainActivity and
		// refreshes its extras each time.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		Bitmap imgIcono=BitmapFactory.decodeResource(getResources(), 
	        R.drawable.logoutaxi);
		
		
		// Auto-cancel removes the notification when tapped, the vibration pattern alternates 500
		// ms pauses and 500 ms buzzes, and the light blinks blue 500 ms on and 500 ms off.
		NotificationCompat.Builder mBuilder =
		new NotificationCompat.Builder(getApplicationContext())
		.setAutoCancel(true)
		.setSound(defaultSoundUri)
		.setLights(Color.BLUE, 500, 500)
		.setVibrate(new long[] { 500, 500, 500, 500})
		.setSmallIcon(R.drawable.ic_launcher)
		.setLargeIcon(imgIcono);
		// Big text style shows the full message when expanded, under a fixed title and summary
		// taken from string resources.
		NotificationCompat.BigTextStyle bigTextStyle = new   NotificationCompat.BigTextStyle();
              bigTextStyle.setBigContentTitle(this.getString(R.string.utaxiMensaje01));
              bigTextStyle.bigText(msg);
              bigTextStyle.setSummaryText(this.getString(R.string.utaxiMensaje03));
              mBuilder.setStyle(bigTextStyle);
              mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
		mBuilder.setContentIntent(contentIntent);
		
        


		
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
