/*
 * On an uncaught exception, writes the stack trace followed by OS and device details to the
 * private file "stack.trace", then passes the crash to the handler that was default before. On a
 * later run, sendMailWithDump reads that file, offers it through an e-mail chooser and deletes it,
 * so a report is offered once per crash.
 */
package de.torlerel.AndroidTools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultUEH;
	private Context context = null;
	private static String email = "bugreport@mail.example";
	public MyUncaughtExceptionHandler (Context app) {
		// Captures whichever handler is the default at construction. Building this before
		// installing it, as initActivity does, chains to the earlier handler rather than to
		// itself.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		context = app;
	}
	/**
	 * If no trace file exists, openFileInput throws and the exception is ignored. The delete below
	 * runs whether or not sending succeeded.
	 */
	public static void sendMailWithDump(Context context) {
		try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(context.openFileInput("stack.trace")))) {
			String trace = "";
			String line;
			while ((line = reader.readLine()) != null) {
				trace = trace + line + "\n";
			}
			// An empty file offers no mail.
			if (trace != null & trace.length() > 0) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				String subject = "Error report " + getSoftwareVersion(context);
				String txt = "Please help to improve the application \nand send this error report of the last bug \nto our e-mail address.\n Thank you\n";
				String body = txt + ":" + "\n\n" + trace + "\n\n" + txt;

				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
				sendIntent.putExtra(Intent.EXTRA_TEXT, body);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				sendIntent.setType("message/rfc822");
				context.startActivity(Intent.createChooser(sendIntent, "Title:"	+ subject));
			}
		} catch (Exception e) {
			// nichts tun
		}
		try {
			context.deleteFile("stack.trace");
		} catch (Exception e) {
			// nichts tun
		}
	}


	/**
	 * Returns "package version", or "" if the package info cannot be read.
	 */
	private static String getSoftwareVersion(Context context){
		String ret = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			ret = context.getPackageName() + " " + packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("MyUncaughtException", "Package name not found", e);
		}catch (Exception e) {
		}
		return ret;
	}
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		e.printStackTrace();
		try {
			// MODE_PRIVATE overwrites any earlier file, so only the latest crash is kept.
			FileOutputStream trace = context.openFileOutput("stack.trace", Context.MODE_PRIVATE);
			trace.write("--------- Start stacktrace ---------\n\n".getBytes());
			PrintStream err = new PrintStream(trace);
			e.printStackTrace(err);
			trace.write("--------- End stacktrace ---------\n\n".getBytes());

			String tmp;
			tmp = "OS-Version=" + Build.VERSION.SDK_INT + " / "+ Build.VERSION.RELEASE + "\n" ;
			trace.write(tmp.getBytes());
			tmp = "System    =" +Build.MANUFACTURER +" "+ Build.MODEL + "\n";
			trace.write(tmp.getBytes());

			trace.close();
		} catch (Exception e1) {
			// do nothing
		}
		// Handing the crash on keeps the platform's normal crash behaviour after the trace is
		// saved.
		defaultUEH.uncaughtException(t, e);
	}

}
