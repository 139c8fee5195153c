package se.ixriro.account;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Interface to the runkeeper.com web service.
 */
public final class RunkeeperAccount implements AccountService {
	/** URI for uploading activities to runkeeper.com */
	public static final Uri API_URI = Uri.parse(System.getProperty("ixriro.host.api.runkeeper.com", "http://api.runkeeper.com"));

	/** The authorization page; where the user grants access to this application */
    public static final Uri AUTHORIZE_URI = Uri.parse(System.getProperty("ixriro.host.runkeeper.com", "https://runkeeper.com") + "/apps/authorize");

    /** API endpoint for exchanging the auth code for an access token */
    public static final Uri TOKEN_URI = Uri.parse(System.getProperty("ixriro.host.runkeeper.com", "https://runkeeper.com") + "/apps/token");

    /** Redirect URI; where runkeeper.com redirects after the user has authorized access */
    public static final Uri REDIRECT_URI = Uri.parse("x-ixriro://oauth/runkeeper");

    private HttpClient httpClient;

    /** Authentication token */
    private String accessToken = null;

    /** Account username */
    private String username = null;

    /** Profile URI, required to compute workout URIs */
    private Uri profileUri = null;

    /**
     * Returns a series of GPS coordinates representing the specified workout.
     *
     * @param context Context whose content resolver loads the GPS points.
     * @param workoutUri URI of the workout to be used.
     * @return A {@link JSONArray} with GPS coordinates.
     */
    private static JSONArray getLocationsJson(Context context, Uri workoutUri) {
        JSONArray gpsTrace = null;
        JSONObject gpsPoint = null;
        String[] locationProjection = new String[] { "latitude", "longitude", "altitude", "time" };
        Uri locationsUri = Uri.withAppendedPath(workoutUri, "locations");
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(locationsUri, locationProjection, null, null, null);
        int latColumn = cursor.getColumnIndexOrThrow("latitude");
        int lonColumn = cursor.getColumnIndexOrThrow("longitude");
        int altColumn = cursor.getColumnIndexOrThrow("altitude");
        int timeColumn = cursor.getColumnIndexOrThrow("time");

        try {
            if (cursor.moveToFirst()) {
                gpsTrace = new JSONArray();
                long startTime = cursor.getLong(timeColumn);

                do {
                    gpsPoint = new JSONObject();
                    gpsPoint.put("longitude", cursor.getDouble(lonColumn));
                    gpsPoint.put("latitude", cursor.getDouble(latColumn));
                    gpsPoint.put("altitude", (int)cursor.getDouble(altColumn));
                    gpsPoint.put("timestamp", (cursor.getLong(timeColumn) - startTime) / 1000);
                    gpsPoint.put("type", "gps");
                    gpsTrace.put(gpsPoint);
                } while (cursor.moveToNext());

                if (gpsTrace.length() > 0) {
                    gpsTrace.getJSONObject(gpsTrace.length() - 1).put("type", "end");
                    gpsTrace.getJSONObject(0).put("type", "start");
                }
            }
        } catch (JSONException e) {
            Log.e("Ixriro", e.getMessage());
        }

        cursor.close();

        return gpsTrace;
    }

    /**
     * Returns a JSON object describing an activity/workout.
     *
     * @param context Context whose content resolver loads the workout data.
     * @param workoutUri URI of the workout to be used.
     * @return JSON object describing the workout.
     */
    private static JSONObject buildActivityJson(Context context, Uri workoutUri) {
        JSONArray gpsArray = getLocationsJson(context, workoutUri);
        JSONObject activity = new JSONObject();

        String[] projection = new String[] { "date", "distance", "duration" };

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(workoutUri, projection, null, null, null);

        try {
            if (c.moveToFirst()) {
                activity.put("type", "Running");

                SimpleDateFormat dateFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss",
                    Locale.US);

                activity.put("start_time",
                    dateFormat.format(new Date(c.getLong(c.getColumnIndex("date")))));
                activity.put("total_distance", c.getLong(c.getColumnIndex("distance")));
                activity.put("duration", c.getLong(c.getColumnIndex("duration")) / 1000);
                activity.put("notes", "");

                if (gpsArray != null) {
                    activity.put("path", gpsArray);
                }
            }
        } catch (JSONException e) {
            Log.e("Ixriro", e.getMessage());
        }
        c.close();

        return activity;
    }

    public RunkeeperAccount() {
    }

    private HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new DefaultHttpClient();
        }

        return httpClient;
    }

	/**
	 * {@inheritDoc}
	 *
     */
	@Override
	public String parseAuthCode(Uri callbackUri) {
		return callbackUri.getQueryParameter("code");
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public boolean authorize(String authCode) {
		accessToken = OAuthUtils.requestAccessToken(
				getHttpClient(), TOKEN_URI.toString(), "YOUR_RUNKEEPER_CLIENT_ID",
				"YOUR_RUNKEEPER_CLIENT_SECRET", authCode, REDIRECT_URI.toString());

		// Without a profile there is no address for entries, so the login fails.
		if (isLoggedIn() && !fetchProfile()) {
			accessToken = null;
		}

		return accessToken != null;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public boolean authorize(String username, String password) {
		accessToken = OAuthUtils.requestPasswordToken(
				getHttpClient(), TOKEN_URI.toString(), "YOUR_RUNKEEPER_CLIENT_ID",
				"YOUR_RUNKEEPER_CLIENT_SECRET", username, password);

		// Without a profile there is no address for entries, so the login fails.
		if (isLoggedIn() && !fetchProfile()) {
			accessToken = null;
		}

		return accessToken != null;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public boolean isLoggedIn() {
		return accessToken != null;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public boolean loadCredentials(SharedPreferences settings) {
        accessToken = settings.getString("runkeeper_access_token", null);
        username = settings.getString("runkeeper_username", "");
        profileUri = Uri.parse(settings.getString("runkeeper_profile_uri", ""));

        Log.d("Ixriro", "restore");

        return accessToken != null;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public boolean saveCredentials(final SharedPreferences.Editor settings) {
        Log.d("Ixriro", "store");

        settings.putString("runkeeper_access_token", accessToken);
        settings.putString("runkeeper_username", username);
        settings.putString("runkeeper_profile_uri", profileUri.toString());

        return settings.commit();
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public boolean clearCredentials(final SharedPreferences.Editor settings) {
        accessToken = null;
        settings.remove("runkeeper_access_token");
        settings.remove("runkeeper_username");
        settings.remove("runkeeper_profile_uri");

        return settings.commit();
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public Uri getAuthorizeUri() {
		return OAuthUtils.buildAuthorizeUri(AUTHORIZE_URI, "YOUR_RUNKEEPER_CLIENT_ID",
			REDIRECT_URI);
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public long createWorkout(Context ctx, Uri workoutUri) {
        long remoteId = -1;

        try {
            JSONObject activity = buildActivityJson(ctx, workoutUri);

            Uri fitnessActivitiesUri = Uri.withAppendedPath(API_URI, "fitnessActivities");

            HttpClient httpClient = getHttpClient();
            HttpPost httpPost = new HttpPost(fitnessActivitiesUri.toString());
            httpPost.setHeader("Content-Type", "application/vnd.com.runkeeper.NewFitnessActivity+json");
            httpPost.setHeader("Authorization", "Bearer " + accessToken);

            StringEntity entity = new StringEntity(activity.toString());
            httpPost.setEntity(entity);

            Log.d("Ixriro", "createRunningWorkout entity: " + StreamUtils.readAll(entity.getContent()));
            HttpResponse response = httpClient.execute(httpPost);

			if (response.getStatusLine().getStatusCode() != 201) {
				Log.e("Ixriro", "Request status code error: " + response.getStatusLine().getReasonPhrase());
				if (response.getEntity() != null) response.getEntity().consumeContent();
			} else {
				HttpEntity httpEntity = response.getEntity();

				if (httpEntity != null) {
					Log.d("Ixriro", "Content length: " + httpEntity.getContentLength());

					Header locationHeader = response.getFirstHeader("Location");
					String createdActivityPath = locationHeader.getValue();
					Log.d("Ixriro", "createdActivityPath: " + createdActivityPath);
					Uri createdActivityUri = Uri.parse(createdActivityPath);
					remoteId = ContentUris.parseId(createdActivityUri);
					Log.d("Ixriro", "remoteId: " + remoteId);

					httpEntity.consumeContent();
				}
			}
        } catch (Exception e) {
            Log.e("Ixriro", e.getMessage());
            e.printStackTrace();
        }

        return remoteId;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public Uri getEntryUri(long remoteId) {
		return profileUri.buildUpon().appendEncodedPath("activity")
			.appendEncodedPath(String.valueOf(remoteId)).build();
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public Uri getProfileUri() {
		return profileUri;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public String getTypeName() {
		return "runkeeper";
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public String getUsername() {
		return username;
	}
	

    private boolean fetchProfile() {
        boolean fetched = false;
        try {
            Uri profileUri = Uri.withAppendedPath(API_URI, "profile");

            HttpClient httpClient = getHttpClient();
            HttpGet httpGet = new HttpGet(profileUri.toString());
            httpGet.setHeader("Accept", "application/vnd.com.runkeeper.Profile+json");
            httpGet.setHeader("Authorization", "Bearer " + accessToken);
            HttpResponse response = httpClient.execute(httpGet);

			if (response.getStatusLine().getStatusCode() != 200) {
				Log.e("Ixriro", "Request status code error: " + response.getStatusLine().getReasonPhrase());
				if (response.getEntity() != null) response.getEntity().consumeContent();
			} else {
				HttpEntity httpEntity = response.getEntity();

				if (httpEntity != null) {
					Log.d("Ixriro", "Content length: " + httpEntity.getContentLength());
					InputStream is = httpEntity.getContent();

                    JSONTokener tokenizer = new JSONTokener(StreamUtils.readAll(is));

                    if (tokenizer.more()) {
                        JSONObject jsonObject = (JSONObject)tokenizer.nextValue();
                        Log.d("Ixriro", "Content: " + jsonObject.toString());

                        this.profileUri = Uri.parse(jsonObject.getString("profile"));
                        username = jsonObject.getString("name");
                        fetched = true;
                    }

					is.close();
					httpEntity.consumeContent();
				}
			}
        } catch (Exception e) {
            Log.e("Ixriro", e.getMessage());
            e.printStackTrace();
        }

        return fetched;
    }

}
