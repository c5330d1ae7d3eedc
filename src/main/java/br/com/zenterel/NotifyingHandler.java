/*
 * Turns incoming push messages into a system notification that opens the splash screen. onMessage
 * saves the given context in a field, decodes the alert extra through Util.decodeMessage and
 * passes the text to notify, which builds the notification with that saved context. Delete and
 * error callbacks do nothing.
 */
package br.com.zenterel;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import br.com.zenterel.activitys.SplashActivity;
import br.com.zenterel.utils.Util;

import org.jboss.aerogear.android.unifiedpush.MessageHandler;

public class NotifyingHandler implements MessageHandler {

	public static final NotifyingHandler instance = new NotifyingHandler();
	/**
	 * Fixed ID, so each new message replaces the notification already shown rather than adding
	 * another.
	 */
	public static final int NOTIFICATION_ID = 1;
	
	private Context context;

	@Override
	public void onMessage(Context ctx, Bundle extras) {
		// notify reads this field, so it must be set before that call.
		this.context = ctx;
		
		String data =  extras.getString("alert");
		
		String message = Util.decodeMessage(data);

		notify(message);
	}

	@Override
	public void onDeleteMessage(Context ctx, Bundle extras) {
		// no operation
	}

	@Override
	public void onError() {
		// no operation
	}

	private void notify(String message) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent notificationIntent = new Intent(context, SplashActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
						.putExtra("alert", message);
		
		// With request code 0 every notification shares one PendingIntent; this flag swaps in the
		// newest alert extra.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, flags);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.logo_zenterel_simples)
				.setContentTitle("Zenterel na mão")
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setContentText(message);
		
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
