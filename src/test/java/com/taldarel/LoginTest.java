/*
 * Drives the Authenticate screen against the fake portal with fixture accounts. Each test submits
 * credentials, waits on the main looper with idleUntil for background replies, and then checks the
 * next activity started, the ids PTDUser stored, or the toast shown on failure. The last two tests
 * cover a stored login that skips the form until the app version changes, and logout clearing the
 * stored client and token.
 */
package com.taldarel;

import static com.taldarel.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void clientWithOneTrainerLandsOnTheSchedule() throws Exception {
		portal();
		// This client has exactly one trainer, so no trainer dialog appears and login goes
		// straight on to MainActivity.
		Authenticate login = submitLogin("anna@example.com", "anna123");
		Intent next = nextStarted(login);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// PTDUser is read back from the activity's storage. The user and client ids are both 101
		// here because the logged-in user is the client.
		PTDUser user = new PTDUser(login);
		assertEquals(101, user.getUserId());
		assertEquals(101, user.getClientId());
		assertEquals(7, user.getTrainerId());
		// The login screen finishes itself after a success, so Back cannot return to the form.
		assertTrue(login.isFinishing());
	}

	@Test
	public void wrongPasswordSaysNoUserAndStays() throws Exception {
		portal();
		Authenticate login = submitLogin("anna@example.com", "wrong");
		// The reply arrives through background work, so the toast exists only after the looper has
		// been idled until it appears.
		idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry, there is no user"));
		// A failed login starts no activity and leaves the form open for another try.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void noConnectionGivesTheInternetToast() throws Exception {
		portal();
		SSLSocketFactory usual = HttpsURLConnection.getDefaultSSLSocketFactory();
		SSLContext trustsNothing = SSLContext.getInstance("TLS");
		trustsNothing.init(null, new javax.net.ssl.TrustManager[0], null);
		// Same failing-TLS setup as in FileHelperTest. It is restored in finally so that a failed
		// assertion cannot leave every later HTTPS call broken.
		HttpsURLConnection.setDefaultSSLSocketFactory(trustsNothing.getSocketFactory());
		try {
			Authenticate login = submitLogin("anna@example.com", "anna123");
			idleUntil(() -> ShadowToast.getLatestToast() != null);
			assertEquals("There was a problem with your internet connection", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(login).getNextStartedActivity());
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(usual);
		}
	}

	@Test
	public void aReplyCutOffMidwayGivesTheInternetToast() throws Exception {
		// dropNextReply makes the portal cut off its next answer. A partial reply must produce the
		// same connection toast as no connection at all, not a parse failure.
		portal().dropNextReply = true;
		Authenticate login = submitLogin("anna@example.com", "anna123");
		idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("There was a problem with your internet connection", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void clientWithTwoTrainersPicksOne() throws Exception {
		portal();
		Authenticate login = submitLogin("ben@example.com", "ben123");
		// A client with two trainers gets an AlertDialog to pick one, and login waits on that
		// choice before starting anything.
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		assertEquals("Tina Moss", dialog.getListView().getAdapter().getItem(1).toString());
		// Picking position 1 stores that trainer's id (8) and the matching client id (102). A
		// client therefore has a different client id for each trainer.
		dialog.getListView().performItemClick(null, 1, 1);
		Intent next = nextStarted(login);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(8, new PTDUser(login).getTrainerId());
		assertEquals(102, new PTDUser(login).getClientId());
	}

	@Test
	public void trainerRegistersForPushAndGoesToTheClientChoice() throws Exception {
		fitnessportal.Portal portal = portal();
		Authenticate login = submitLogin("tom@example.com", "tom123");
		Intent next = nextStarted(login);
		assertEquals(TrainerSelector.class.getName(), next.getComponent().getClassName());
		// Trainer login registers for push messages and keeps the registration id in the
		// "com.taldarel" preferences. The portal files the same id under trainer id 7, so the two
		// must match.
		String regId = login.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE).getString(Authenticate.PROPERTY_REG_ID, "");
		assertTrue(regId.startsWith(login.SENDER_ID));
		assertEquals(regId, portal.regIds.get(7));
		assertEquals(7, new PTDUser(login).getTrainerId());
	}

	@Test
	public void storedLoginSkipsTheFormUntilANewVersion() throws Exception {
		PTDUser user = loggedIn("anna@example.com", "anna123");
		// With a stored login, a fresh Authenticate skips the form and forwards to
		// TrainerSelector.
		Authenticate again = Robolectric.buildActivity(Authenticate.class).setup().get();
		assertEquals(TrainerSelector.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

		// commit() writes synchronously, so the next activity already sees a
		// lastLoggedInVersionCode one below the build's. That mismatch makes the form show again
		// and clears the stored token.
		user.prefs.edit().putInt("lastLoggedInVersionCode", BuildConfig.VERSION_CODE - 1).commit();
		Authenticate upgraded = Robolectric.buildActivity(Authenticate.class).setup().get();
		assertNull(shadowOf(upgraded).getNextStartedActivity());
		assertNotNull(upgraded.findViewById(R.id.loginButton));
		assertEquals("", user.getToken());
	}

	@Test
	public void logoutFromAScreenOpensTheEmptyForm() throws Exception {
		loggedIn("anna@example.com", "anna123");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Logout clears the stored client id and token before opening an empty Authenticate, and
		// finishes MainActivity.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Authenticate.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		PTDUser user = new PTDUser(RuntimeEnvironment.getApplication());
		assertEquals(0, user.getClientId());
		assertEquals("", user.getToken());
	}
}
