/*
 * Pairs the phone with a sync station in the background. doInBackground opens a LocalSyncClient
 * and reads the station's server info, then either runs a new pairing request or checks an already
 * stored station; the outcome comes back as a Note. Progress text goes to the owning activity's
 * progress dialog, and the final Note goes to its onPairResult. The activity reference is shared
 * by the worker and UI threads and guarded by lock, and setActivity attaches another activity or
 * detaches with null. The worker checks for detach or cancel at several points, aborts the pending
 * request where one exists and returns id -2.
 */
package cz.briretia.simple.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import cz.briretia.simple.R;
import cz.briretia.simple.localsync.DeviceInfo;
import cz.briretia.simple.localsync.LocalSyncClient;
import cz.briretia.util.Note;

final class PairingTask extends AsyncTask<String, String, Note>
{
	/**
	 * Null while no activity is attached; progress and results are then dropped.
	 */
	AuthAct activity;
	Object lock = new Object();
	/**
	 * Last progress text passed to the dialog; stays null until the first update arrives.
	 */
	public String message = null;
	
	@Override
	protected final Note doInBackground(String... params)
	{
		return pairStation(params);
	}
	
	@Override
	protected final void onPostExecute(Note result)
	{
       super.onPostExecute(result);
       if (activity != null)
       {
    	   // When isTaskStopped reports true, the worker's outcome is replaced by id -2 with empty
    	   // text, so the activity sees a stopped task.
    	   if (!isTaskStopped())
    		   activity.onPairResult(result);
    	   else
    		   activity.onPairResult(new Note(-2L, ""));
       }
	}
	
	@Override
	protected final void onProgressUpdate(String... values)
	{
		super.onProgressUpdate(values);
		
		if (activity != null)
	        if (activity.progressDialog != null)
	        {
	        	// Only the first value is shown; pairStation publishes a single string per call.
	        	activity.progressDialog.setMessage(values[0]);
	        	message = values[0];
	        }
	}
    
    public PairingTask(AuthAct activity) 
    {
    	super();
    	
        this.activity = activity;
    }
    
    public final void setActivity(AuthAct activity)
    {
    	synchronized (lock)
    	{
    		this.activity = activity;
		}
    }
    
    /**
     * True once the activity is detached or the task cancelled; the worker polls this to stop
     * early.
     */
    private boolean isTaskStopped()
    {
    	synchronized (lock)
    	{
    		return activity == null || isCancelled();
		}
    }
    
    /**
     * Error text for a failed Note; without a cause it is the exception's own message, or an empty
     * string when that is null. Example: an exception wrapping an IOException with message
     * "timeout" yields "IOException: timeout".
     */
    private static String describeError(Exception ex)
    {
    	if (ex.getCause() != null)
    	{
    		// The cause's class name, and its message when it has one.
    		if (ex.getCause().getMessage() == null)
    			return ex.getCause().getClass().getSimpleName();
    		else
    			return ex.getCause().getClass().getSimpleName() + ": " + ex.getCause().getMessage();
    	}
    	else
    	{
    		if (ex.getMessage() == null)
    			return "";
    		else
    			return ex.getMessage();
    	}
    }
    
    /**
     * Created in pairStation and disconnected in its outer finally whenever it is non-null.
     */
    LocalSyncClient connection = null;
	
   	/**
   	 * params are host, port and a stored station id as strings; an id above 0 that matches a row
   	 * selects verification of that station, otherwise a new pairing is attempted. Note ids
   	 * returned: -1 with error text, -2 for stopped, already paired or not accepted, -100 when an
   	 * existing pairing got a new host or port, a negative request status passed through, 0 for a
   	 * verified station, or the request id for a new pairing.
   	 */
   	private Note pairStation(String... params) 
    {
		// The worker uses only the application context, read once under the lock, so a later
		// setActivity(null) does not reach it.
		Context context;
		synchronized (lock)
		{
			if (activity == null)
				return new Note(-1L, "");
			context = activity.getApplicationContext();
		}
        StationRecord actualLocalStation = null;
        
        try
        {
	        try
	        {
		        // Over USB a fixed local port is used, and the host and port from params are not
		        // used for the connection.
		        if (UsbService.isUsbRunning(context))
		        	connection = new LocalSyncClient(context, "6999");
		        else
		        	connection = new LocalSyncClient(context, params[0], params[1]);
	        }
	        catch (Exception ex)
	        {
	        	return new Note(-1L, describeError(ex));
	        }
	       
	        long stationId = Long.parseLong(params[2]);
	        
	        if (stationId > 0)
	        {
		        Cursor myCur = null;
			
		        try 
		        {
		        	myCur = SyncDb.queryStation(context,
							StationRecord.COLUMNS, null, null, stationId);
						
					// A missing row leaves actualLocalStation null, so an unknown id falls through
					// to a fresh pairing.
					if (myCur.getCount() > 0)
					{
						myCur.moveToFirst();
						
						actualLocalStation = new StationRecord();
						actualLocalStation.readFrom(myCur);
					}
	        	}
	        	finally 
		    	{
		    		if (myCur != null)
		    			myCur.close();
		    	}
	        }
        
        	DeviceInfo info = null;
        	
	    	try 
	    	{
				publishProgress(context.getString(R.string.connecting) + " ..." );
				info = connection.getServerInfo();
			} 
	    	catch (org.xmlrpc.client.XmlRpcException ex) 
	    	{
	    		return new Note(-1L, describeError(ex));
			}
        
	    	if (actualLocalStation == null)
	    	{
        		// On a nonzero server status the uid field is returned as the error text.
        		if (info.status != 0)
        			return new Note(-1L, info.uid);
        		
        		// Any protocol version other than 37 is refused with the proto_differs message.
        		if (info.protocolVersion != 37L)
        			return new Note(-1L, context.getString(R.string.proto_differs));

        		// No request exists yet, so -1 is passed as the request id to abort.
        		if (isTaskStopped()) //cancelled
        		{
        			try
        			{
	        			connection.abortRequest(-1L, "");
        			}
        			catch (org.xmlrpc.client.XmlRpcException ex)
        			{	
        			}
        			
        			return new Note(-2L, null);
        		}
        		
        		Cursor myCur = null;
        		
    			try 
    			{
    				// A stored station with the same uid means this phone is already paired with
    				// it.
    				myCur = SyncDb.queryStations(context,
    						StationRecord.COLUMNS, "uid=?",
    						new String[] { info.uid });
    				
    				if (myCur.getCount() > 0)
    				{
    					myCur.moveToFirst();
    					
    					// The stored address is compared only off USB, since the USB connection
    					// did not use the host and port from params.
    					if (!UsbService.isUsbRunning(context))
    					{
	    					try
	    					{
			    				StationRecord oldStation = new StationRecord();
				    			oldStation.readFrom(myCur);
				    			
			    				// Port is compared as text, so a stored 8080 matches "8080" but
			    				// not "08080"; a mismatch rewrites host and port and returns -100.
			    				if (!oldStation.host.equals(params[0]) || !String.valueOf(oldStation.port).equals(params[1]))
			    				{
			    					ContentValues values = new ContentValues();
		            				values.put("host", params[0]);
		            				values.put("port", Integer.parseInt(params[1]));
		            					
		            				SyncDb.updateStation(context, values, null, null, oldStation.rowId);
		            				
	    			    			return new Note(-100L, context.getString(R.string.already_paired_updated));	
			    				}
	    					}
	    					catch (Exception ex)
	    					{
	    						// An update failure is only logged; the result then falls back to
	    						// the plain already-paired -2 note.
	    						Log.e("LocalSync", "could not update station information", ex);
	    					}
    					}
	    				
	    				return new Note(-2L, context.getString(R.string.already_paired));
	    			}
    			}
    			finally
    			{
    				if (myCur != null)
	    				myCur.close();
    			}
    			
    			long requestid = -1;
    			
    			try
    			{
    				requestid = connection.pairDevice();
    			}
    			catch (org.xmlrpc.client.XmlRpcException ex)
    			{
    				return new Note(-1L, describeError(ex));
    			}
    			
    			if (isTaskStopped()) 
    			{
    				try
        			{
	        			connection.abortRequest(requestid, "");
        			}
        			catch (org.xmlrpc.client.XmlRpcException ex)
        			{	
        			}
        			
        			return new Note(-2L, null);
    			}
    			
    			publishProgress(context.getString(R.string.waiting) + " ..." );
    			
    			// poll the request state once a second until it is accepted, refused or times out
    			int status = -1;
    			// Twenty polls with one-second sleeps cap the wait at about 20 seconds; the loop
    			// ends early on status 1 or a negative status.
    			for (int i = 0; i < 20; i++)
    			{
	    			try
	    			{
	    				status = connection.getRequestStatus(requestid);
	    			}
	    			catch (org.xmlrpc.client.XmlRpcException ex)
	    			{
	    				return new Note(-1L, describeError(ex));
	    			}
	    			
	    			if (isTaskStopped())
	    			{
	    				try
	        			{
		        			connection.abortRequest(requestid, "");
	        			}
	        			catch (org.xmlrpc.client.XmlRpcException ex)
	        			{	
	        			}
	    				
	    				return new Note(-2L, null);
	    			}
	    			
	    			if (status < 0 || status == 1)
	    				break;
	    			
	    			try 
	    			{
						// An interrupt during the sleep is handled like a stop: the request is
						// aborted and -2 returned.
						Thread.sleep(1000);
					} 
	    			catch (InterruptedException e1) 
					{
	    				try
	        			{
		        			connection.abortRequest(requestid, "");
	        			}
	        			catch (org.xmlrpc.client.XmlRpcException ex)
	        			{	
	        			}
						
						return new Note(-2L, null);
					}
    			}
    			
    			if (status == 1)
    			{
    				Note result = null;
    				
    				try 
    				{
						// Commits the accepted request; its result feeds only the fallback below.
						result = connection.commitRequest(requestid);
	    				
	    				Note pairedInfo = new Note(requestid, info.uid);
						pairedInfo.host = params[0];
	    				pairedInfo.port = params[1];
	    				pairedInfo.name = info.name;
	    				
	    				// Fields of the request result are copied only while the new note has no
	    				// positive id.
	    				if (pairedInfo.id <= 0)
	    				{
	    					pairedInfo.id = result.id;
	    					pairedInfo.text = result.text;
	    				}
	    				
	    				return pairedInfo;
					}
    				catch (org.xmlrpc.client.XmlRpcException ex)
					{
						// A failed commit still carries the request id, with the error as text.
						return new Note(requestid, describeError(ex));
					}
    			}
    			else if (status < 0)
    			{
    				// A negative status is passed through as the note id.
    				return new Note(status, null);
    			}
    			else
    			{
    				// Any other status still present after the last poll: the request is aborted
    				// and reported as -2.
    				try
        			{
	        			connection.abortRequest(requestid, "");
        			}
        			catch (org.xmlrpc.client.XmlRpcException ex)
        			{	
        			}
    				
    	    		return new Note(-2L, null);
    			}
    		}
	    	else
	    	{
	    		// The station at this address must report the uid stored for the chosen station;
	    		// otherwise the different_pc message is returned.
	    		if (!actualLocalStation.uid.equals(info.uid))
	    			return new Note(-1L, context.getString(R.string.different_pc));
	    		
	    		try
	    		{
	    			// A negative request id for this phone's uid (type 10) means the station does not
	    			// know this phone.
	    			long requestId = connection.initiateSync(SyncDb.getUid(context), 10, 1).id;
	            		
	            	if (requestId < 0)
	            		return new Note(-1L, context.getString(R.string.different_pc));
            	}
            	catch (org.xmlrpc.client.XmlRpcException ex)
    			{
    				return new Note(-1L, describeError(ex));
    			}
                
	    		// Id 0 is returned for a verified existing station, with host, port and name
	    		// filled as for a new pairing.
	    		Note pairedInfo = new Note(0L, info.uid);
	    		pairedInfo.host = params[0];
	    		pairedInfo.port = params[1];
	    		pairedInfo.name = info.name;
	    		
	    		return pairedInfo;
    		}
        }
    	finally
    	{
    		// Runs on every return path after the try, including the early error returns.
    		if (connection != null)
    			connection.disconnect();
    	}
	}
    
    @Override
    protected final void onCancelled()
    {
    	super.onCancelled();
    }
}
