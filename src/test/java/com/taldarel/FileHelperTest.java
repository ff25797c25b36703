/*
 * Checks four FileHelper behaviours against the Robolectric application context: which server
 * replies count as errors, reads of missing files, map and list files that round-trip through
 * storage, and the "noInternet" result of a failed POST. JUnit makes a new test object for each
 * method, so every test gets its own FileHelper.
 */
package com.taldarel;

import static org.junit.Assert.*;

import com.taldarel.support.FileHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {

	FileHelper files = new FileHelper(RuntimeEnvironment.getApplication());

	@Test
	public void repliesWithErrorsOrNotJsonCountAsErrors() {
		// Only a JSON reply with an empty errors array passes. An error entry, an HTML body and
		// the bare "noInternet" marker all count as errors, so callers can treat a failed post
		// like a rejected one.
		assertFalse(files.hasErrors("{\"errors\":[],\"clients\":[]}"));
		assertTrue(files.hasErrors("{\"errors\":[\"Unknown client\"]}"));
		assertTrue(files.hasErrors("<html>Server error</html>"));
		assertTrue(files.hasErrors("noInternet"));
	}

	@Test
	public void aFileThatCantBeReadGivesProb() {
		// A missing file comes back as the string "prob" instead of an exception, and callers must
		// compare against it.
		assertEquals("prob", files.readFromFile("never_written.txt"));
		Map<String, String> save = new LinkedHashMap<>();
		save.put("set_id", "1");
		// The ampersand and equals sign check that the map file keeps values with separator-like
		// characters intact when it is read back.
		save.put("record", "a & b = c");
		files.writeMapToFile(save, "queued");
		assertEquals(save, files.readMapFromFile("queued"));
	}

	@Test
	public void savedListsStartEmptyAndKeepEachValueOnce() {
		assertArrayEquals(new String[0], files.loadArray("recordsToServer"));
		files.addToSavedArrayNoDuplicate("a", "recordsToServer");
		files.addToSavedArrayNoDuplicate("b", "recordsToServer");
		// Adding a value that is already there moves it to the end instead of keeping two copies:
		// [a] becomes [a, b] and then [b, a].
		files.addToSavedArrayNoDuplicate("a", "recordsToServer");
		assertArrayEquals(new String[] {"b", "a"}, files.loadArray("recordsToServer"));
		// saveArray replaces the whole stored list, not just appending to it.
		files.saveArray(new String[] {"c"}, "recordsToServer");
		assertArrayEquals(new String[] {"c"}, files.loadArray("recordsToServer"));
	}

	@Test
	public void aFailedPostGivesNoInternet() throws Exception {
		javax.net.ssl.SSLSocketFactory usual = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
		// A TLS context with an empty trust-manager array, installed as the default, makes the
		// HTTPS handshake fail. The finally block restores the usual factory so later tests in the
		// same JVM can still connect.
		javax.net.ssl.SSLContext trustsNothing = javax.net.ssl.SSLContext.getInstance("TLS");
		trustsNothing.init(null, new javax.net.ssl.TrustManager[0], null);
		javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(trustsNothing.getSocketFactory());
		try {
			AppTestSupport.portal();
			assertEquals("noInternet", files.postToServer(new LinkedHashMap<>()));
		} finally {
			javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(usual);
		}
	}
}
