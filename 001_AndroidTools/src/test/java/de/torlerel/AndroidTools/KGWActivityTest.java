/*
 * Checks two KGWActivity helpers. okMessageBox shows a dialog that ignores Back and closes only
 * through its OK button. initActivity installs MyUncaughtExceptionHandler as the default handler
 * for uncaught exceptions.
 */
package de.torlerel.AndroidTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KGWActivityTest {
	private final KGWActivity activity = Robolectric.buildActivity(KGWActivity.class).setup().get();

	@Test
	public void okMessageBoxClosesOnlyThroughOk() {
		activity.okMessageBox("Hallo");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hallo", shadowOf(dialog).getMessage());
		// Back must not cancel the dialog.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("OK", ok.getText().toString());
		ok.performClick();
		// The looper is idled so that any work posted by the click has run before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void initActivityInstallsTheCrashHandler() {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		try {
			activity.initActivity();
			assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler);
		} finally {
			// The default handler is process-wide, so it is put back for the tests that follow.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
