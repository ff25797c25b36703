package com.taldarel;

import static org.junit.Assert.*;

import com.taldarel.support.TimeHelper;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;

public class TimeHelperTest {

	@Test
	public void theLocalTimestampAddsDaylightSavingOnlyInItsSeason() {
		TimeZone usual = TimeZone.getDefault();
		// An hour ahead of UTC, with an hour's daylight saving for one day six months from now.
		int season = (Calendar.getInstance().get(Calendar.MONTH) + 6) % 12;
		TimeZone.setDefault(new SimpleTimeZone(3600000, "Test", season, 1, 0, 0, season, 2, 0, 0));
		try {
			TimeHelper time = new TimeHelper();
			assertEquals(time.currentTimestamp() + 3600, time.timestampUTCHere(), 1);
		} finally {
			TimeZone.setDefault(usual);
		}
	}
}
