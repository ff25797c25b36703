package com.taldarel;

import static com.taldarel.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void clientWithOneTrainerLandsOnTheSchedule() throws Exception {
		portal();
		Authenticate login = submitLogin("anna@example.com", "anna123");
		Intent next = nextStarted(login);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		PTDUser user = new PTDUser(login);
		assertEquals(101, user.getUserId());
		assertEquals(101, user.getClientId());
		assertEquals(7, user.getTrainerId());
		assertTrue(login.isFinishing());
	}
}
