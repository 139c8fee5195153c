/*
 * Reads a stream into a String line by line with the platform default charset, dropping line
 * breaks, so "a\nb" becomes "ab". The stream is always closed. An IOException is logged and the
 * text read so far is returned.
 */
package se.ixriro.account;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class StreamUtils
{
	public static String readAll(InputStream stream)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		StringBuilder sb = new StringBuilder();
		try
		{
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		}
		catch (IOException e)
		{
			Log.e("Ixriro", e.getMessage());
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				Log.e("Ixriro", e.getMessage());
			}
		}
		return sb.toString();
	}
}
