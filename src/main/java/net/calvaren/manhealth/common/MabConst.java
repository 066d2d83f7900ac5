package net.calvaren.manhealth.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

/**
 * Sharing through the system chooser (Intent.ACTION_SEND, plain text).
 */
public class MabConst {
	private final static String TAG = MabConst.class.getName();

	/**
	 * Shares content with a remote image. Only text is sent, so the image URL is not attached.
	 */
	public static void initShareContext(Activity activity, String content, String title,
			String targetUrl, String imageUrl) {
		Log.d(TAG, "initShareContext - title: " + title + ", url: " + targetUrl + ", image: " + imageUrl);
		share(activity, content, title, targetUrl);
	}

	/**
	 * Shares content with a drawable image. Only text is sent, so the drawable is not attached.
	 */
	public static void initShareContext(Activity activity, String content, String title,
			String targetUrl, int imageResId) {
		Log.d(TAG, "initShareContext - title: " + title + ", url: " + targetUrl + ", image res: " + imageResId);
		share(activity, content, title, targetUrl);
	}

	private static void share(Activity activity, String content, String title, String targetUrl) {
		if (activity == null) {
			return;
		}

		StringBuilder text = new StringBuilder();
		if (content != null && content.length() > 0) {
			text.append(content);
		}
		else if (title != null) {
			text.append(title);
		}
		if (targetUrl != null && targetUrl.length() > 0) {
			if (text.length() > 0) {
				text.append('\n');
			}
			text.append(targetUrl);
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		if (title != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());

		try {
			activity.startActivity(Intent.createChooser(intent, title));
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "no activity can share", e);
		}
	}
}
