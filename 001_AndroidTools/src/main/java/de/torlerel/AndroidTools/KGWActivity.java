/*
 * An Activity base class: subclasses call initActivity to install the crash handler, and the
 * static okMessageBox shows a modal dialog with a single OK button.
 */
package de.torlerel.AndroidTools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import de.torlerel.AndroidLicense.R;

public class KGWActivity extends Activity{
	protected void initActivity(){
		// catch the Error-Message
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(this));
	}
	public void okMessageBox(String msg){
		KGWActivity.okMessageBox(msg, this);
	}
	public static void okMessageBox(String msg, Activity ac){
		AlertDialog.Builder builder = new AlertDialog.Builder(ac);
		builder.setMessage(msg);
		// Not cancelable, so the dialog closes only through the OK button.
		builder.setCancelable(false);
		builder.setPositiveButton(ac.getString(R.string.BOK),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
