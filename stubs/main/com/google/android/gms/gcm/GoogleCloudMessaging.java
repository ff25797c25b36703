/*
 * Stand-in for Google Cloud Messaging (play-services-gcm is not served here, and push messaging
 * is a service these machines lack): register gives a registration id made for the sender, and
 * no message ever arrives from it. Pushed messages are sent to the app's receiver as the
 * com.google.android.c2dm.intent.RECEIVE broadcast.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		return senderIds[0] + ":" + UUID.randomUUID();
	}
}
