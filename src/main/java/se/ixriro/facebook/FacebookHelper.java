/*
 * Keeps one Facebook session for the whole process and opens the feed-post dialog. On its first
 * call, getSession builds the session from the token and expiry that LoginActivity stored in the
 * "ixriro" preferences. Every later caller gets that same object, whatever activity it passes.
 * publishStory packs a JSON attachment and an action link into a Bundle and hands them to the
 * session's "stream.publish" dialog.
 */
package se.ixriro.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.android.Facebook;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FacebookHelper {

	/**
	 * The Facebook API
	 */
	public static Facebook session = null;

	/**
	 * Creates or re-uses a Facebook authorization session
	 * 
	 * @param activity
	 *            the activity to create the session for
	 * @return the Facebook session
	 */
	public static Facebook getSession(final Activity activity) {
		if (session == null) {
			session = new Facebook("YOUR_FACEBOOK_APP_ID");
			final SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("ixriro", Context.MODE_PRIVATE);
			// A missing token reads as null and a missing expiry as 0.
			session.setAccessToken(prefs.getString("facebook_authorization_token", null));
			session.setAccessExpires(prefs.getLong("facebook_expires", 0));
			session.isSessionValid();
		}
		return session;
	}

	/**
	 * Opens the dialog for posting to the user's Facebook news feed
	 * 
	 * @param facebookSession
	 *            the session to create the post for
	 * @param text
	 *            the text message to post
	 */
	public static void publishStory(final Facebook facebookSession, final Context context,
			final String text, Uri uri) {

		try {
			Bundle params = new Bundle();

			JSONObject attachment = new JSONObject();
			attachment.put("name", "I'm a ixriro!");
			attachment.put("description", text);
			// Without a uri the link falls back to the site address.
			attachment.put("href", uri != null ? uri.toString() : "http://www.joggingtracker.example");

			JSONArray media = new JSONArray();
			JSONObject iconJson = new JSONObject();
			iconJson.put("type", "image");
			iconJson.put("src", "http://joggingtracker.example/images/misc/app_icon.png");
			iconJson.put("href", "http://www.joggingtracker.example");
			media.put(iconJson);

			attachment.put("media", media);

			// The action links are passed as a ready-made JSON array string rather than built with
			// JSONArray.
			String actionLinks = "[{\"text\":\"Get the app\",\"href\":\"https://market.android.com/details?id=se.ixriro\"}]";
			params.putString("action_links", actionLinks);
			params.putString("attachment", attachment.toString());
			// The listener ignores every outcome, so the caller never learns whether the post was
			// made.
			facebookSession.dialog(context, "stream.publish", params, new NoOpFacebookListener());
		} catch (final Exception e) {
			// Any exception, such as a JSONException from put, is printed and swallowed.
			System.out.println(e.getMessage());
		}
	}
}
