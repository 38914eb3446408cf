/*
 * Helpers that start DirectSyncService for the app's station accounts and report why syncing
 * cannot run. requestSyncAll and requestSyncAuthority fan out over every account of the type, and
 * requestSyncAll also over each listed authority. Both end in requestSyncDelayed, which decides
 * whether to start the service. Availability checks combine Wi-Fi, hotspot and a running
 * UsbService. getSyncProblem adds a query for an enabled station and yields a user-facing message,
 * or null.
 */
package cz.briretia.simple.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import cz.briretia.simple.R;

import java.lang.reflect.Method;

public final class SyncUtils
{
    /**
     * Authorities requested by requestSyncAll, in this order, for each account.
     */
    public static String[] syncProviders = new String[] { "cz.briretia.simple.providers.notesprovider", "cz.briretia.simple.providers.tasksprovider", "cz.briretia.simple.providers.categoriesprovider", "cz.briretia.simple.providers.deadprovider2", "cz.briretia.simple.providers.deadprovider3", "com.android.contacts" };
    
    public static void requestSyncAll(Context context, boolean changed)
	{
		Account[] accounts = AccountManager.get(context).getAccountsByType("cz.briretia.simple.sync");
		
		for (Account a : accounts)
			for (String s : syncProviders)
				requestSyncAccount(context, a, s, changed);
	}
	
	public static void requestSyncAuthority(Context context, String authority)
	{
		Account[] accounts = AccountManager.get(context).getAccountsByType("cz.briretia.simple.sync");
		
		for (Account a : accounts)
			requestSyncAccount(context, a, authority, true);
	}
	
	public static void requestSyncAccount(Context context, Account account, String authority, boolean instant)
	{
		// Delay 0; the instant flag still decides whether the service is started.
		requestSyncDelayed(context, account, authority, 0, instant);
	}
	
	public static void requestSyncDelayed(Context context, Account account, String authority, long delay, boolean instant)
	{
		// The service starts when global auto-sync is off, auto-sync is on for this account and
		// authority, USB is running, or the caller forces it. The account is used only for this
		// check, and the intent carries just authority and delay.
		if (!ContentResolver.getMasterSyncAutomatically() || ContentResolver.getSyncAutomatically(account, authority) || UsbService.isUsbRunning(context) || instant)
		{
			Intent i = new Intent(context, DirectSyncService.class);
			i.putExtra("AUTHORITY", authority);
			i.putExtra("DELAY", delay);
			context.startService(i);
		}
	}
	
	public static boolean hasAccounts(Context ctx)
	{
		return AccountManager.get(ctx).getAccountsByType("cz.briretia.simple.sync").length != 0;
	}
	
	private static boolean isHotspotEnabled(Context ctx)
	{
		try
		{
			WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			// isWifiApEnabled is a hidden WifiManager method reached by reflection; any failure,
			// such as the method being absent, yields false.
			Method method = wifi.getClass().getDeclaredMethod("isWifiApEnabled");
			method.setAccessible(true);
			return (Boolean)method.invoke(wifi);
		}
		catch (Throwable ignored)
		{
		}
		
		return false;
	}
	
	public static boolean isNetworkAvailable(Context context)
	{
		boolean available = false;
		
		try
		{
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Only the Wi-Fi network counts, and it must be both available and connected; a null
			// NetworkInfo throws and is logged as unavailable.
			NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			available = ni.isAvailable();
			available &= ni.isConnected();
		}
		catch (Exception ex)
		{
			Log.e("LocalSync", "could not get wifi state", ex);
			available = false;
		}
		
		// An active hotspot counts as a network even without a Wi-Fi connection.
		available = available || isHotspotEnabled(context);
	
	    return available;
	}
	
	public static boolean isWifiOrUsbAvailable(Context context)
	{
		return isNetworkAvailable(context) || UsbService.isUsbRunning(context);
	}
	
	private static boolean hasEnabledStation(Context ctx)
	{
		boolean result = false;
		
		Cursor c = null;
    	
    	try
    	{
			// A station qualifies only with enabled = 1 and a non-null, non-empty syncena;
			// moveToFirst is true when at least one row matches, and a query error yields false.
			c = SyncDb.queryStations(ctx, StationRecord.COLUMNS, "enabled is not null and enabled = 1 and syncena is not null and syncena<>\"\"", null);
			result = c.moveToFirst();
		}
    	catch (Exception e)
    	{
			Log.e("LocalSync", "could not query stations", e);
		}
		finally
		{
			if (c != null)
				c.close();
		}
		
		return result;
	}
	
	public static String getSyncProblem(Context ctx)
	{
		// Connectivity is checked first, so without Wi-Fi or USB the station message is never
		// returned.
		if (!isWifiOrUsbAvailable(ctx))
			return ctx.getString(R.string.no_wifiorusb);
		else if (!hasEnabledStation(ctx))
			return ctx.getString(R.string.no_stationenable);
		
		return null;
	}
}
