/*
 * Dailymile implementation of AccountService. authorize trades an OAuth code for an access token
 * through OAuthUtils, then loads the username and profile URL from people/me.json; all three are
 * kept in fields and persisted under dailymile_* preference keys. createWorkout posts a JSON entry
 * built from the workout's provider row, reads the new entry id from the Location header, then
 * PUTs the workout's GPX track to that entry. Every request passes the token as an oauth_token
 * query parameter and reuses one lazily created HttpClient. Network and parse errors are logged
 * and turned into -1, false or null rather than thrown.
 */
package se.ixriro.account;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import se.ixriro.AppEdition;
import se.ixriro.gpx.ExportFormat;
import se.ixriro.gpx.TrackExporter;

public final class DailymileAccount
  implements AccountService
{
	public static final Uri BASE_URI = Uri.parse(System.getProperty("ixriro.host.api.dailymile.com", "https://api.dailymile.com"));
  public final static Uri AUTHORIZE_URI = Uri.parse(System.getProperty("ixriro.host.api.dailymile.com", "https://api.dailymile.com") + "/oauth/authorize");
  public final static Uri TOKEN_URI = Uri.parse(System.getProperty("ixriro.host.api.dailymile.com", "https://api.dailymile.com") + "/oauth/token");
  /**
   * Sent both in the authorize URI and again in the token exchange, where the OAuth 2
   * authorization-code flow requires the same value.
   */
  public static final Uri REDIRECT_URI = Uri.parse("x-ixriro://oauth/dailymile");
  
	/**
	 * Non-null exactly when logged in: isLoggedIn, and the return values of authorize and
	 * loadCredentials, all test only this field.
	 */
	private String accessToken = null;
	private String username = null;
	private Uri profileUri = null;
	
	private HttpClient httpClient;
	
	// Uploads the GPX track of a workout to an existing entry; workouts without locations count as done.
	private boolean uploadTrack(Context context, Uri workoutUri, long remoteId)
	{
		boolean success = true;
		
	    String[] projection = { BaseColumns._ID };
	    ContentResolver contentResolver = context.getContentResolver();
	    Uri locationsUri = Uri.withAppendedPath(workoutUri, "locations");
	    Cursor cursor = contentResolver.query(locationsUri, projection, null, null, null);
	    
	    // The cursor only tests that at least one location row exists; TrackExporter reads the
	    // points itself.
	    if (cursor != null && cursor.moveToFirst())
	    {
	      cursor.close();
	      
	      ByteArrayOutputStream gpxStream = new ByteArrayOutputStream();
	      TrackExporter.create(context, workoutUri, ExportFormat.GPX).export(gpxStream);
	      
	      // The whole GPX document is buffered in memory, so input.available() gives the exact
	      // content length for the InputStreamEntity.
	      ByteArrayInputStream input = new ByteArrayInputStream(gpxStream.toByteArray());
	      
	      // Reset to false before the request so that any exception leaves the upload marked as
	      // failed.
	      success = false;
	      try
	      {
	        // For example, remoteId 42 gives entries/42/track.json?oauth_token=<token> under
	        // BASE_URI.
	        Uri targetUri = BASE_URI.buildUpon().appendEncodedPath(String.format("entries/%d/track.json", new Object[] { Long.valueOf(remoteId) })).appendQueryParameter("oauth_token", accessToken).build();
	        
	        Log.d("Ixriro", "entries track uri: " + targetUri.getPath());
	        
	        HttpClient httpClient = getHttpClient();
	        HttpPut httpPut = new HttpPut(targetUri.toString());
	        httpPut.setHeader("Content-Type", "application/gpx+xml");
	        InputStreamEntity entity = new InputStreamEntity(input, input.available());
	        
	        httpPut.setEntity(entity);
	        HttpResponse response = httpClient.execute(httpPut);
	        // Only 201 Created counts as success; any other status, including 200, fails the
	        // upload.
	        if (response.getStatusLine().getStatusCode() == 201)
	        {
	          success = true;
	          
	          HttpEntity responseEntity = response.getEntity();
	          if (responseEntity != null)
	          {
	            Log.d("Ixriro", "Content length: " + responseEntity.getContentLength());
	            
	            responseEntity.consumeContent();
	          }
	          success = true;
	        }
	        else
	        {
	          Log.e("Ixriro", "Request status code error: " + response.getStatusLine().getReasonPhrase());
	          if (response.getEntity() != null) response.getEntity().consumeContent();
	          success = false;
	        }
	      }
	      catch (Exception e)
	      {
	        Log.e("Ixriro", e.getMessage());
	        e.printStackTrace();
	      }
	    }
	    else if (cursor != null)
	    {
	      cursor.close();
	    }
	    return success;
	}

	/**
	 * Builds {"lat","lon","workout":{activity_type, completed_at, distance:{value,units},
	 * duration}}. lat and lon sit at the top level and are present only if the workout has a
	 * location. If the workout row is missing, the object stays empty. A JSONException returns
	 * whatever was added before it was thrown.
	 */
	private static JSONObject buildWorkoutJson(Context context, Uri workoutUri)
	{
	  JSONObject workoutJson = new JSONObject();
	  
	  String[] projection = { "date", "distance", "duration" };
	  ContentResolver contentResolver = context.getContentResolver();
	  Cursor cursor = contentResolver.query(workoutUri, projection, null, null, null);
	  try
	  {
	    if (cursor.moveToFirst())
	    {
	      JSONObject workout = new JSONObject();
	      
	      String[] firstLocationProjection = { "latitude", "longitude" };
	      
	      Uri firstLocationUri = Uri.withAppendedPath(workoutUri, "locations");
	      // The sort string ends in limit 1, so only the location row with the lowest _id is
	      // wanted.
	      Cursor firstLocationCursor = contentResolver.query(firstLocationUri, firstLocationProjection, null, null, "_id asc limit 1");
	      int latitudeColumn = firstLocationCursor.getColumnIndexOrThrow("latitude");
	      int longitudeColumn = firstLocationCursor.getColumnIndexOrThrow("longitude");
	      if (firstLocationCursor.moveToFirst())
	      {
	        workoutJson.put("lat", firstLocationCursor.getDouble(latitudeColumn));
	        workoutJson.put("lon", firstLocationCursor.getDouble(longitudeColumn));
	      }
	      firstLocationCursor.close();
	      
	      workout.put("activity_type", "running");
	      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
	      // completed_at is the stored date plus the duration. For example, date 1,000,000 ms and
	      // duration 1,800,000 ms give 2,800,000 ms, formatted with a numeric zone offset such as
	      // +0100.
	      long dateMillis = cursor.getLong(cursor.getColumnIndex("date")) + cursor.getLong(cursor.getColumnIndex("duration"));
	      workout.put("completed_at", dateFormat.format(new Date(dateMillis)));
	      
	      JSONObject distance = new JSONObject();
	      // The stored distance is divided by 1000 and scaled by the edition's factor. For
	      // example, 5000 gives 5.0 times the factor, labelled kilometers or miles according to
	      // isMetric.
	      distance.put("value", cursor.getLong(cursor.getColumnIndex("distance")) / 1000.0D * AppEdition.getInstance(context).getDistanceFactor());
	      distance.put("units", AppEdition.getInstance(context).isMetric() ? "kilometers" : "miles");
	      workout.put("distance", distance);
	      
	      // Duration is sent in whole seconds: 1,850,500 ms becomes 1850.
	      workout.put("duration", cursor.getLong(cursor.getColumnIndex("duration")) / 1000L);
	      workoutJson.put("workout", workout);
	    }
	  }
	  catch (JSONException e)
	  {
	    Log.e("Ixriro", e.getMessage());
	  }
	  cursor.close();
	  return workoutJson;
	}
	
	private long postWorkout(Context context, Uri workoutUri)
	{
	  // -1 is the failure value that createWorkout checks for.
	  long remoteId = -1L;
	  try
	  {
	    JSONObject workoutJson = buildWorkoutJson(context, workoutUri);
	    Uri targetUri = BASE_URI.buildUpon().appendEncodedPath("/entries.json").appendQueryParameter("oauth_token", accessToken).build();
	    
	    HttpClient httpClient = getHttpClient();
	    HttpPost httppost = new HttpPost(targetUri.toString());
	    httppost.setHeader("Content-Type", "application/json");
	    StringEntity entity = new StringEntity(workoutJson.toString());
	    
	    httppost.setEntity(entity);
	    // Logs the JSON body by reading the entity's content before the request is sent.
	    Log.d("Ixriro", "createRunningWorkout entity: " + StreamUtils.readAll(entity.getContent()));
	    HttpResponse response = httpClient.execute(httppost);
	    if (response.getStatusLine().getStatusCode() == 201)
	    {
	      HttpEntity responseEntity = response.getEntity();
	      if (responseEntity != null)
	      {
	        Log.d("Ixriro", "Content length: " + responseEntity.getContentLength());
	        
	        // The new entry's id is the last path segment of the Location header; a path ending in
	        // entries/42 yields 42. A missing header or a non-numeric segment throws, is caught
	        // below, and leaves -1.
	        String createdActivityPath = response.getFirstHeader("Location").getValue();
	        Log.d("Ixriro", "createdActivityPath: " + createdActivityPath);
	        
	        remoteId = ContentUris.parseId(Uri.parse(createdActivityPath));
	        Log.d("Ixriro", "remoteId: " + remoteId);
	        
	        responseEntity.consumeContent();
	      }
	    }
	    else
	    {
	      Log.e("Ixriro", "Request status code error: " + response.getStatusLine().getReasonPhrase());
	      if (response.getEntity() != null) response.getEntity().consumeContent();
	    }
	  }
	  catch (Exception e)
	  {
	    Log.e("Ixriro", e.getMessage());
	    e.printStackTrace();
	  }
	  return remoteId;
	}
	
	/**
	 * One DefaultHttpClient per account instance, created on first use and shared by every request
	 * method here.
	 */
	private HttpClient getHttpClient()
	{
		if (httpClient == null)
		{
			httpClient = new DefaultHttpClient();
		}
		return httpClient;
	}
	
	/**
	 * Returns whether the profile was read. On any error, username and profileUri keep their
	 * previous values.
	 */
	private boolean fetchProfile()
	{
		boolean fetched = false;
		try {
			Uri targetUri = BASE_URI.buildUpon().appendEncodedPath("/people/me.json")
					.appendQueryParameter("oauth_token", accessToken).build();

			HttpClient httpClient = getHttpClient();
			HttpGet httpget = new HttpGet(targetUri.toString());
			httpget.setHeader("Accept", "application/json");

			HttpResponse response = httpClient.execute(httpget);
			if(response.getStatusLine().getStatusCode() == 200)
			{
				HttpEntity entity = response.getEntity();
				if(entity != null)
				{
					Log.d("Ixriro", "Content length: " + entity.getContentLength());
					
					InputStream responseStream  = entity.getContent();
					JSONTokener responseTokenizer = new JSONTokener(StreamUtils.readAll(responseStream));
					  
					if(responseTokenizer.more()) 
					{
						JSONObject root = (JSONObject)responseTokenizer.nextValue();
						Log.d("Ixriro", "Content: " + root.toString());
						
						// Both keys are required. If username is missing, the JSONException is
						// caught below after profileUri has already been updated.
						profileUri = Uri.parse(root.getString("url"));
						username = root.getString("username");
						fetched = true;
					}
					
					responseStream.close();
					entity.consumeContent();
				}
			}
			else
			{
				Log.e("Ixriro", "Request status code error: " + response.getStatusLine().getReasonPhrase());
				if (response.getEntity() != null) response.getEntity().consumeContent();
			}
		}
		catch (Exception e)
		{
			Log.e("Ixriro", e.getMessage());
			e.printStackTrace();
		}

		return fetched;
	}
	
	/**
	 * Returns the remote entry id only if both the entry post and the track upload succeed;
	 * otherwise it returns -1.
	 */
	public final long createWorkout(Context context, Uri workoutUri)
	{
		long remoteId = postWorkout(context, workoutUri);
		if (remoteId != -1) {
			if (!uploadTrack(context, workoutUri, remoteId)) {
				remoteId = -1;
			}
		}
		return remoteId;
	}
	
	public final Uri getEntryUri(long remoteId)
	{
		// For example, a profile URI ending in /someone with id 42 gives /someone/entries/42.
		// profileUri must first be set by fetchProfile or loadCredentials.
		return profileUri.buildUpon().appendEncodedPath("entries").appendEncodedPath(String.valueOf(remoteId)).build();
	}
	
	public final String getUsername()
	{
		return username;
	}
	
	public final String parseAuthCode(Uri data)
	{
		return data.getQueryParameter("code");
	}
	
	/**
	 * Commits the editor, which also commits anything the caller staged on it, such as
	 * account_type from AccountRegistry.
	 */
	public final boolean saveCredentials(SharedPreferences.Editor editor)
	{
		Log.d("Ixriro", "store");
		editor.putString("dailymile_access_token", accessToken);
		editor.putString("dailymile_username", username);
		editor.putString("dailymile_profile_uri", profileUri.toString());
		return editor.commit();
	}
	
	public final boolean loadCredentials(SharedPreferences prefs)
	{
	  accessToken = prefs.getString("dailymile_access_token", null);
	  // A missing username or profile defaults to an empty value, so only the token decides the
	  // returned login state.
	  username = prefs.getString("dailymile_username", "");
	  profileUri = Uri.parse(prefs.getString("dailymile_profile_uri", ""));
    Log.d("Ixriro", "restore");
	  return accessToken != null;
	}
	
	public final boolean authorize(String authCode)
	{
	  // Performs blocking network requests, the token exchange and then the profile fetch, so
	  // callers should run it from a background thread. A failed exchange sets accessToken to null
	  // and logs out any earlier session.
	  accessToken = OAuthUtils.requestAccessToken(getHttpClient(), 
	  		TOKEN_URI.toString(), 
	  		"YOUR_DAILYMILE_CLIENT_ID", 
	  		"YOUR_DAILYMILE_CLIENT_SECRET", 
	  		authCode, 
	  		REDIRECT_URI.toString());
	  // Without a profile there is no address for entries, so the login fails.
	  if (this.isLoggedIn() && !this.fetchProfile()) {
	  	accessToken = null;
	  }
	  return accessToken != null;
	}
	
	public final boolean authorize(String username, String password)
	{
	  accessToken = OAuthUtils.requestPasswordToken(getHttpClient(), 
	  		TOKEN_URI.toString(), 
	  		"YOUR_DAILYMILE_CLIENT_ID", 
	  		"YOUR_DAILYMILE_CLIENT_SECRET", 
	  		username, 
	  		password);
	  // Without a profile there is no address for entries, so the login fails.
	  if (this.isLoggedIn() && !this.fetchProfile()) {
	  	accessToken = null;
	  }
	  return accessToken != null;
	}
	
	public final boolean isLoggedIn()
	{
		return accessToken != null;
	}
	
	public final boolean clearCredentials(SharedPreferences.Editor editor)
	{
		// Only the token is cleared in memory; username and profileUri keep their values, but
		// isLoggedIn turns false.
		accessToken = null;
		editor.remove("dailymile_access_token");
		editor.remove("dailymile_username");
		editor.remove("dailymile_profile_uri");
		return editor.commit();
	}
	
	public final Uri getAuthorizeUri()
	{
	  return OAuthUtils.buildAuthorizeUri(AUTHORIZE_URI, "YOUR_DAILYMILE_CLIENT_ID", REDIRECT_URI);
	}
	
	public final String getTypeName()
	{
		return "dailymile";
	}
	
	public final Uri getProfileUri()
	{
		return profileUri;
	}
}
