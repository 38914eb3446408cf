/*
 * Fetches a URL with an HTTP GET and returns the body as one string, or null when the status is
 * not 200 or any exception occurs; the client is shut down in every case.
 */
package cz.briretia.common.announcement.download;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Stahuje textové podklady z internetu
 */
public final class Downloader
{
	/**
	 * Stáhne z internetu nějaká data
	 * @param url URL ke stažení
	 * @return stažená data
	 */
	public static String download(String url)
	{
		StringBuilder everything = new StringBuilder();

		// getting
		BasicHttpParams httpParams = new BasicHttpParams();
		// Connecting may take up to 20 seconds, and each read may wait up to 10 seconds for data.
		HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpClient client = new DefaultHttpClient(httpParams);
		HttpGet request = new HttpGet(url);

		try 
		{
			HttpResponse response = client.execute(request);

			int statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200 returns null before the body is read; the finally block
			// still shuts the client down.
			if (statusCode != 200)
			{
				Log.e("AnnouncementService", "Failed to download file, status code " + statusCode);
				return null;
			}

			InputStream responseStream = response.getEntity().getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "utf-8"));
			String line;
			// readLine drops line terminators, so the lines are joined with no separator between
			// them.
			while ((line = reader.readLine()) != null) 
			{
				everything.append(line);
			}
		} 
		catch (Exception e) 
		{
			Log.e("AnnouncementService", "Failed to download file", e);
			return null;
		}
		finally
		{
			// closes the connection and its response stream
			client.getConnectionManager().shutdown();
		}

		return everything.toString();
	}
}
