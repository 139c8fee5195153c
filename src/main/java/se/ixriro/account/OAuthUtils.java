/*
 * Helpers for the OAuth 2 authorization-code flow. buildAuthorizeUri makes the browser URI the
 * user is sent to. requestAccessToken later posts the returned code to the token endpoint and
 * extracts access_token from the JSON reply; requestPasswordToken does the same with OAuth 2's
 * password grant. All are stateless; the caller supplies the client id, secret, redirect URI and
 * HttpClient.
 */
package se.ixriro.account;

import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class OAuthUtils
{
  public static Uri buildAuthorizeUri(Uri authorizeUri, String clientId, Uri redirectUri)
  {
    Uri.Builder builder = authorizeUri.buildUpon();
    // Uri.Builder appends the parameters in order and encodes them, giving
    // ?client_id=...&response_type=code&redirect_uri=<encoded redirect>.
    builder.appendQueryParameter("client_id", clientId);
    builder.appendQueryParameter("response_type", "code");
    builder.appendQueryParameter("redirect_uri", redirectUri.toString());
    return builder.build();
  }
  
  public static String requestAccessToken(HttpClient httpClient, String url, String clientId, String clientSecret, String authCode, String redirectUriString)
  {
    // Form fields for the token exchange; redirect_uri must be the same string that was used in
    // the authorize URI.
    List<NameValuePair> formParams = new ArrayList<NameValuePair>(5);
    formParams.add(new BasicNameValuePair("grant_type", "authorization_code"));
    formParams.add(new BasicNameValuePair("code", authCode));
    formParams.add(new BasicNameValuePair("client_id", clientId));
    formParams.add(new BasicNameValuePair("client_secret", clientSecret));
    formParams.add(new BasicNameValuePair("redirect_uri", redirectUriString));
    return requestToken(httpClient, url, formParams);
  }
  
  public static String requestPasswordToken(HttpClient httpClient, String url, String clientId, String clientSecret, String username, String password)
  {
    List<NameValuePair> formParams = new ArrayList<NameValuePair>(5);
    formParams.add(new BasicNameValuePair("grant_type", "password"));
    formParams.add(new BasicNameValuePair("username", username));
    formParams.add(new BasicNameValuePair("password", password));
    formParams.add(new BasicNameValuePair("client_id", clientId));
    formParams.add(new BasicNameValuePair("client_secret", clientSecret));
    return requestToken(httpClient, url, formParams);
  }
  
  private static String requestToken(HttpClient httpClient, String url, List<NameValuePair> formParams)
  {
    String accessToken = null;
    try
    {
      HttpPost httpPost = new HttpPost(url);
      httpPost.setHeader("Accept", "application/json");
      httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
      
      UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(formParams);
      Log.d("Ixriro", "entity: " + formEntity.toString());
      
      httpPost.setEntity(formEntity);
      HttpResponse response = httpClient.execute(httpPost);
      // Only HTTP 200 is accepted. Any other status, an empty body, a reply that is not a JSON
      // object, or a missing access_token key all end with null, the last two through exceptions
      // caught below.
      if (response.getStatusLine().getStatusCode() == 200)
      {
        HttpEntity responseEntity = response.getEntity();
        if (responseEntity != null)
        {
          Log.d("Ixriro", "Content length: " + responseEntity.getContentLength());
          
          InputStream responseStream = responseEntity.getContent();
          JSONTokener responseTokenizer = new JSONTokener(StreamUtils.readAll(responseStream));
          if (responseTokenizer.more())
          {
            JSONObject root = (JSONObject)responseTokenizer.nextValue();
            
            accessToken = root.getString("access_token");
          }
          // readAll has already closed this stream. consumeContent releases the connection back to
          // the shared client.
          responseStream.close();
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
    return accessToken;
  }
}
