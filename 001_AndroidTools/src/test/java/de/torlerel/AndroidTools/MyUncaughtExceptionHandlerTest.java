/*
 * Follows one crash through MyUncaughtExceptionHandler. It writes the trace to stack.trace in the
 * app's files and passes the throwable on to the handler that was the default when it was built.
 * sendMailWithDump then offers the saved trace by mail and deletes the file, so a second call
 * finds nothing and starts no activity.
 */
package de.torlerel.AndroidTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MyUncaughtExceptionHandlerTest {
	@Test
	public void crashIsSavedHandedOnAndOfferedByMailOnce() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Throwable[] handedOn = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Installed before the handler is built, so this lambda is the one the crash must be
		// handed on to; the one-element array lets the lambda record it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		RuntimeException crash = new RuntimeException("boom");
		try {
			new MyUncaughtExceptionHandler(activity).uncaughtException(Thread.currentThread(), crash);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertSame(crash, handedOn[0]);
		String trace = new String(Files.readAllBytes(activity.getFileStreamPath("stack.trace").toPath()),
				StandardCharsets.UTF_8);
		// (?s) lets .* span the trace's lines: the file opens with the start marker and the
		// exception's toString, and OS-Version with further details follows the end marker.
		assertTrue(trace.matches("(?s)--------- Start stacktrace ---------\n\njava.lang.RuntimeException: boom\n.*"
				+ "--------- End stacktrace ---------\n\nOS-Version=35 .*"));

		MyUncaughtExceptionHandler.sendMailWithDump(activity);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual send intent as its EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " message/rfc822", mail.getAction() + " " + mail.getType());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("java.lang.RuntimeException: boom"));
		assertFalse(activity.getFileStreamPath("stack.trace").exists());

		// The first call deleted the file, so this one must start nothing.
		MyUncaughtExceptionHandler.sendMailWithDump(activity);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
