/*
 * Runs an Android bound service that downloads files over HTTP. Each download is kept as one row
 * in the URL provider and one or more byte-range rows in the parts provider. addLink probes a URL,
 * records its length, Last-Modified and Range support, and splits it into parts. checkDownload
 * starts a DownloadTask for each queued part, ordered by priority. Each task streams into a part
 * file named path plus part number, saves progress, watches for a pause and retries failures up to
 * a limit. Two ResultReceivers share one RemoteViews notification: NotificationProgress redraws it
 * per status, and CompleteReceiver joins the part files once every byte is stored.
 */
package ir.dralevel.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;
import android.widget.Toast;

import ir.dralevel.data.DBHelper;
import ir.dralevel.data.PreferenceManager;
import ir.dralevel.io.IOUtils;
import ir.dralevel.logic.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class DownloadService extends Service {


    /**
     * Preference keys read through PreferenceManager together with the matching defaults below.
     */
    public static final String PREFNAME_MAX_DOWNLOAD_COUNT         = "MAX_DOWNLOAD_COUNT";
    public static final String PREFNAME_MAX_ERROR_COUNT         = "MAX_ERROR_COUNT";
    public static final String PREFNAME_DOWNLOAD_PARTS     = "DOWNLOAD_PARTS";
    public static final String PREFNAME_SCHEDULE            = "SCHEDULE";
    
    
    
    /**
     * checkDownload starts more work while the count of DOWNLOADING rows is at most this value.
     */
    public static final int PREFNAME_MAX_DOWNLOAD_COUNT_DEFAULT   = 2;
    public static final int    PREFNAME_MAX_ERROR_COUNT_DEFAULT = 100;    
    /**
     * One part means each download is fetched as a single byte range unless the preference raises
     * it.
     */
    public static final int   PREFNAME_DOWNLOAD_PARTS_DEFAULT = 1;
    /**
     * When true, CompleteReceiver calls checkDownload(0) after each finished file so the next
     * queued download starts.
     */
    public static final boolean  PREFNAME_SCHEDULE_DEFAULT=true;

    /**
     * Prefix of the broadcast action built for the resume button of a failed download.
     */
    public static final String EXTRA_DOWNLOAD_SERVICE_ACTION   = "DOWNLOAD_SERVICE_ACTION";
    /**
     * Bundle key under which the download id travels to NotificationProgress.
     */
    public static final String EXTRA_DOWNLOAD_SERVICE_BUNDLE_ID  = "DOWNLOAD_SERVICE_BUNDLE_ID";
    /**
     * Bundle key under which a finished download's id travels to CompleteReceiver.
     */
    public  static final String COMPLETE="COMPLETE";
    /**
     * AddlinkTask returns this on success; onPostExecute shows any other result as a toast.
     */
    public  static  final String NO_ERROR="NO_ERROR";
    


    ProgressDialog mProgressDialog;
    /**
     * One RemoteViews and one Notification are shared by all downloads, and each notify posts them
     * under NotificationId plus the download id, so any view not set for the current download
     * keeps the last value set.
     */
    RemoteViews contentView;
    Notification notification;
    NotificationManager mManager;
    /**
     * Result codes: CODE_COMPLETE goes to CompleteReceiver and CODE_PROGRESS goes to
     * NotificationProgress.
     */
    public static final int CODE_COMPLETE=1;
    public static final int CODE_PROGRESS=2;
    
    public static final int NotificationId=777000;//Base notification id, offset by the download id
    public static boolean            PROGRESSTHREAD=false;
    
    
   
	/**
	 * A bundle holding CODE_ERROR under BUNDEL_ERROR makes NotificationProgress switch to the
	 * finished layout.
	 */
	public static int                CODE_ERROR=3;	
	public static String BUNDEL_ERROR="BUNDEL_ERROR";
	public static int COUNTER_DOWNLOAD=0;

    public static final int SLEEPTIME = 1500;

    private final IBinder mBinder = new DownloadBinder();
    public static final String DATABASE_NAME = "idm.db";
    private static final int VERSION_DATABASE = 1;
    /**
     * The Handlers are created with the service on its main thread, so both receivers run there
     * even when a background DownloadTask calls send.
     */
    NotificationProgress progress= new NotificationProgress(new Handler());
    CompleteReceiver      receiver=new CompleteReceiver(new Handler());
    
    
    @Override
    public void onCreate()
    {
    	// Builds the single shared notification with the custom layout; its content intent is an
    	// empty broadcast until completion or error replaces it.
    	mManager= (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        
        notification = new Notification(R.drawable.download_arrow, "new download", System.currentTimeMillis());
        contentView = new RemoteViews(getPackageName(), R.layout.download_notification);
        notification.contentView = contentView;
        Intent notificationIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, 16);
        notification.contentIntent = contentIntent;
        super.onCreate();
    }
    @Override
    public IBinder onBind(Intent intent)
    {
    	return mBinder;
    }
    
    
    /**
     * Starts queued downloads; idInPut 0 selects any queued download, and any other value selects
     * only that id.
     */
    public void checkDownload(int idInPut)
    {
        
        // Counts the downloads currently marked DOWNLOADING, to compare against the limit from
        // preferences.
        String where = "status in ( " + Download_Status.DOWNLOADING.ordinal()  + ")";
    	
		
		Cursor curl = getContentResolver().query(UrlsContentProvider.getCONTENT_URI(this),
		                                         new String[]
		{
		"count(id) as count"
		},
		                                         where, null, null); 
		PreferenceManager pm= new PreferenceManager(this);
		int maxDownload=pm.get(PREFNAME_MAX_DOWNLOAD_COUNT, PREFNAME_MAX_DOWNLOAD_COUNT_DEFAULT);
		int count=0;
		// An empty cursor leaves count at 0, so the limit check passes.
		if (curl.moveToFirst())
		{
			count = curl.getInt(curl.getColumnIndex("count"));
		}
        if (curl !=null)
        {
        	curl.close();
		}
        
		// With the default limit of 2, new work is started while 0, 1 or 2 downloads are running.
		if(count<=maxDownload)
		{
			where = "status in ( " + Download_Status.PAUSE.ordinal() + " , " + Download_Status.START.ordinal() +"," + Download_Status.ERROR.ordinal() + ","+ Download_Status.ERRORPAUSE.ordinal() + ")" ;
			// Restricts the candidates to the one requested download; PAUSE, START, ERROR and
			// ERRORPAUSE rows are all eligible.
			if(idInPut!=0)
			{
				where = "(" + where+ ") AND id = " +idInPut;
			}
		      // Candidates are sorted by priority ascending; addLink gives each new link the
		      // largest priority plus one, so earlier links start first.
		      Cursor cx = getContentResolver().query(UrlsContentProvider.getCONTENT_URI(this),
		                                             new String[]
		{
				  "resume", 
				  "length", 
				  "parts",
				  "path",   
				  "url",
				  "id",
		},
		                                             where, null, "priority"); 


			
			// No candidates means nothing is started.
			if (cx.moveToFirst())
			{	
				ContentValues value=new ContentValues();
				// The row whose id equals idInPut is marked DOWNLOADING here; each DownloadTask
				// also marks its own row when it begins.
				value.put("status", Download_Status.DOWNLOADING.ordinal());
				where ="id =  " + idInPut;
				getContentResolver().update(UrlsContentProvider.getCONTENT_URI(this), value, where, null);
				
				do
				{
				String  url = cx.getString(cx.getColumnIndex("url"));
			    int    id = cx.getInt(cx.getColumnIndex("id"));
			    String  path = cx.getString(cx.getColumnIndex("path"));
			    // Resume mode is stored as a Download_Resume ordinal and passed on as that number.
			    Download_Resume  resume=Download_Resume.values()[cx.getInt(cx.getColumnIndex("resume"))];	 
                where = "status in ( " + Download_Status.PAUSE.ordinal() + " , " + Download_Status.START.ordinal() +"," + Download_Status.ERROR.ordinal() + "," + Download_Status.ERRORPAUSE.ordinal() + ")" ;
	               // The same status list now selects this download's parts that are not complete
	               // or running.
	               if(id!=0)
	               {
					    
					  where = "(" +where+ ") AND id = " + id ;
				   }
				      // Each matching part gets its own DownloadTask, identified by url, base
				      // path, part number, resume mode and id.
				      Cursor c = getContentResolver().query(PartsContentProvider.getCONTENT_URI(this),
				                                            new String[]
				{
							"part"
				},
				                                            where, null, null);
				      
				      if (c.moveToFirst())
				      {
				        do
				        {
				    		
				        	int p = c.getInt(c.getColumnIndex("part"));
				    		
				    		    download(url, path, p, resume.ordinal(), id);
				    
				        }
				        while (c.moveToNext());
				    }
				    
				    c.close();
			     // count is not changed inside the loop, so the loop ends when cx has no more
			     // rows.
			     if(cx.moveToNext()==false)
			     {
			       break;
			     }
				}
				while (count<=maxDownload);
				cx.close();
			}
		}
		
	}
    
  /**
   * Arguments are packed as strings in the order DownloadTask reads them: url, base path, part,
   * resume ordinal and id.
   */
  private void download(String urlToDownload, String path, int part, int resume, int id) {
	    DownloadTask   task=new DownloadTask();
	    task.execute(new String[] {urlToDownload, path, "" + part,"" + resume,"" + id});  
	  }

  /**
   * Handles CODE_COMPLETE on the main thread; it joins the parts only when the stored bytes add up
   * to the file length.
   */
  private class CompleteReceiver extends ResultReceiver
  {

	public CompleteReceiver(Handler handler) {
		super(handler);
		
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		 super.onReceiveResult(resultCode, resultData);
		 
		 if(resultCode==CODE_COMPLETE)
		 {
			 
			// The id comes from the COMPLETE key that DownloadTask and NotificationProgress both
			// fill.
			int id=resultData.getInt(COMPLETE);
		    String where ="id = "+  id;
		    Cursor info = getContentResolver().query(UrlsContentProvider.getCONTENT_URI(DownloadService.this),
		                                             new String[]
		                                             {
		    		"length"
		    		,"path","parts","url"
		                                             },
		                                             where, null, null);
		    // A missing URL row skips all work, but the info cursor is still closed.
		    if(info.moveToFirst())
		    {
		    	int length=info.getInt(info.getColumnIndex("length"));
		    	int parts=info.getInt(info.getColumnIndex("parts"));
		    	String path=info.getString(info.getColumnIndex("path"));
		    	String url=info.getString(info.getColumnIndex("url"));

		    	where ="id = "+  id;
		    	   // Sums the bytes saved for every part of this download.
		    	   Cursor cpart = getContentResolver().query(PartsContentProvider.getCONTENT_URI(DownloadService.this),
	                       new String[] {"sum(dwonloaded) as sum" },
	                       where, null, null);
		    	   if (cpart.moveToFirst())
				   {
		    		   int downloaded=cpart.getInt(cpart.getColumnIndex("sum"));
		    		   // Each part sends CODE_COMPLETE when it finishes, so only the call after
		    		   // the last part's bytes are saved finds the sum equal to length; earlier
		    		   // calls do nothing.
		    		   if(downloaded==length)
		    		   {
		    			   List<InputStream> inStreams = new LinkedList<InputStream>();



		    			   try
		    			   {
		    				 // The download is marked COMPLETE before the part files are joined.
		    				 ContentValues value= new ContentValues();
		   					 value.put("status", Download_Status.COMPLETE.ordinal());
		   					 where ="id =  " +id;
		   					getContentResolver().update(UrlsContentProvider.getCONTENT_URI(DownloadService.this), value, where, null);


		   					// Part files are named path plus the part number, so "movie.mp4" with
		   					// 3 parts reads "movie.mp41" to "movie.mp43", opened in part order.
		   					if(parts!=1)
		    			   {
		   					 for (int i = 1; i <= parts; i++)
		   					 {
		   						 

		                                 // A missing part file throws here and sends the whole
		                                 // download to the catch below.
		                                 inStreams.add(new FileInputStream(path + i));


		   					 }

		    				 // Any file already at the final path is removed before
		    				 // DBHelper.joinFiles writes the parts into it; the part files are
		    				 // deleted afterwards.
		    				 new File(path).delete();
		    				 DBHelper.joinFiles(getApplicationContext(), path, inStreams);
		    				 for (int i = 1; i <= parts; i++)
		    				 {
		    					 new File(path + i).delete();
		    				 }
		    			   }
		    				 else
		    				 {
	                              // A single part is renamed from path plus "1" to the final path
	                              // instead of being copied.
	                              File from = new File(path + "1");
	                              File to = new File(path);
	                              from.renameTo(to);
	                              
		    				 }

	                         // Switches the notification to its finished layout; a length of
	                         // 5242880 bytes shows as "5.0 MB".
	                         contentView.setInt(R.id.layoutProgress, "setVisibility", android.view.View.INVISIBLE);
	                         contentView.setInt(R.id.layoutComplete, "setVisibility", android.view.View.VISIBLE);
	                         contentView.setTextViewText(R.id.txtComplete, path+" (" + roundTwoDecimals(length / 1024.0 / 1024.0) + " MB)");
                            // Announces the finished url with an action made of the package name,
                            // a period and a string resource.
                            Intent iBroad=new Intent();
	    				 	iBroad.putExtra(getString(R.string.EXTRA_DOWNLOAD_COMPELTE_URL) , url);
	    				 	iBroad.setAction(getPackageName() + "." + getString(R.string.EXTRA_DOWNLOAD_ACTION));
	    				    sendBroadcast(iBroad);
	    				    
	                           // The MIME type comes from the file extension and is null when the
	                           // extension is unknown.
	                           MimeTypeMap myMime = MimeTypeMap.getSingleton();
	                           Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);
	                           String mimeType = myMime.getMimeTypeFromExtension(IOUtils.getFileExtension(path));
	                           newIntent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
	                           newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                           // Tapping the notification now opens the finished file with an app
	                           // that can show it.
	                           PendingIntent pi = PendingIntent.getActivity(DownloadService.this, 0,
	                                                                        newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	                           notification.contentIntent = pi;
	                           mManager.notify(NotificationId + id, notification);
			    			   PreferenceManager pm= new PreferenceManager(DownloadService.this);
		    				   
		   					where = "status in ( " + Download_Status.DOWNLOADING.ordinal() + ")";
		    	    	     Cursor   cursor= DownloadService.this.getContentResolver().query(UrlsContentProvider.getCONTENT_URI(DownloadService.this),
		    	    	                                             new String[] {"id"}, where, 
		    	    	                                             null,null); 
		    	    	   if (cursor!=null)
		    	    	   {
		    	    		  cursor.close(); 
		    	    	   }
	     			    			// With the schedule preference on, the next queued downloads
	     			    			// are started.
	     			    			if(pm.get(PREFNAME_SCHEDULE,PREFNAME_SCHEDULE_DEFAULT))
	     			    			{
	     			    				checkDownload(0);
	     			    				
	     			    			}
		                       
		    			   }
		    			   catch (Exception e)
		    			   {
		    				   // The file could not be assembled: the download is marked ERROR and
		    				   // reported as a failed part is, with its error notification.
		    				   ContentValues value= new ContentValues();
		    				   value.put("status", Download_Status.ERROR.ordinal());
		    				   where ="id =  " +id;
		    				   getContentResolver().update(UrlsContentProvider.getCONTENT_URI(DownloadService.this), value, where, null);
		    				   Bundle errorData = new Bundle();
		    				   errorData.putInt(EXTRA_DOWNLOAD_SERVICE_BUNDLE_ID, id);
		    				   errorData.putInt(BUNDEL_ERROR, CODE_ERROR);
		    				   progress.send(CODE_PROGRESS, errorData);
		    			   }
		    			   
		    		   }
		    	   } 
		    	   cpart.close();
		    }
            info.close(); 
		 }
	    
	}
	  
  }

  

  
  public double roundTwoDecimals(double d)
  {
          // "#.##" keeps at most two decimals and drops trailing zeros: 1.23456 gives 1.23 and
          // 2.50 gives 2.5. DecimalFormat rounds half-even by default, so 0.125 gives 0.12. The
          // separator is a period in every locale, so the text parses back.
          DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
          return Double.valueOf(twoDForm.format(d));
  }
  
  /**
   * Downloads one part into its own file on a background thread; it returns 0 when paused by the
   * user and 1 after completion or failure.
   */
  private class DownloadTask extends AsyncTask<String, Integer, Long>
  {
    
	@Override
	    protected Long doInBackground(String... params) 
	    {
		  	int        id=0;
	    	Long result = Long.valueOf(0);
	        String urlToDownload = params[0];
	        int part= Integer.valueOf(params[2]);
	        int startPosition = 0, endPosition = 0, mStartByte = 0;
	        // The part file is the base path with the part number appended, for example
	        // "movie.mp4" and part 2 give "movie.mp42".
	        String path = params[1] + part;
	        Download_Resume resume= Download_Resume.values()[Integer.valueOf(params[3])];
	        id=Integer.valueOf(params[4]);
	      
	      
	      BufferedInputStream  in = null;
	      RandomAccessFile raf = null;
	     
	      try
	      {
	    	  
	    	  // Both the URL row and every part row of this download are marked DOWNLOADING before
	    	  // the network is touched.
	    	  ContentValues value = new ContentValues();
	     	 value.put("status",  Download_Status.DOWNLOADING.ordinal());
	     	 String where = "id =  " + id;
	     	 getContentResolver().update(UrlsContentProvider.getCONTENT_URI(DownloadService.this), value, where, null);
	     	 
	     	 Download_Status  status=Download_Status.DOWNLOADING;
		    	  value = new ContentValues();
			     	 value.put("status", status.ordinal());
			     	 where = "id =  " + id;
			     	 getContentResolver().update(PartsContentProvider.getCONTENT_URI(DownloadService.this), value, where, null);
	    	  URL url = new URL(urlToDownload);
	          URLConnection connection = url.openConnection();
	          connection.connect();
	          // The request actually read is this second connection, which is opened unconnected
	          // so a Range header can still be set.
	          HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        
	        
	          where ="id =  " + id + " AND part = " + part;
	  
	          // Reads this part's saved byte count and its absolute start and end; without a row,
	          // all three stay 0.
	          Cursor cpart = getContentResolver().query(PartsContentProvider.getCONTENT_URI(DownloadService.this),
	                       new String[] {"dwonloaded","start","end" },
	                       where, null, null);
             if (cpart.moveToFirst())
             {
            	 startPosition = cpart.getInt(cpart.getColumnIndex("dwonloaded"));
            	 mStartByte = cpart.getInt(cpart.getColumnIndex("start"));
            	 endPosition= cpart.getInt(cpart.getColumnIndex("end"));
			}
            cpart.close();
	        
	              // mStartByte becomes the absolute offset of the next byte: start 10001 with 4096
	              // saved gives 14097.
	              mStartByte+=startPosition;
	              
	              if(resume==Download_Resume.YES)
	              {
	            	  // The header reads "bytes=<start + saved>-<end>", both inclusive. For example,
	            	  // 4096 bytes saved of the part 10001-20000 asks for "bytes=14097-20000". It
	            	  // is sent only when the server advertised "Accept-Ranges: bytes".
	            	  String byteRange = mStartByte + "-" + endPosition;
	            	  conn.setRequestProperty("Range", "bytes=" + byteRange);
	              }
	              else
	              {
	            	  // Without ranges the server sends the whole file, so the part starts again.
	            	  startPosition = 0;
	              }
	                
	              conn.connect();
	              // The response code is read to complete the request; its value is not checked.
	              conn.getResponseCode();
	              
	              in = new BufferedInputStream(conn.getInputStream());
	        

	        raf = new RandomAccessFile(path, "rw");
	        // The part file is reopened and positioned at the saved byte count (0 without ranges), so
	        // a resumed part continues after the bytes already written. "rw" creates the file when
	        // it is missing.
	        raf.seek(startPosition);


	        // Each read fills at most BUFFER_SIZE (10240) bytes, so 100 reads cover at most
	        // 1024000 bytes between checkpoints.
	        byte data[] = new byte[BUFFER_SIZE];
	        int numRead;
	        int counter = 0;
	        while ((numRead = in.read(data, 0, BUFFER_SIZE)) != -1)
	        {
	        	counter=counter+1;
	          raf.write(data, 0, numRead);
	          startPosition+=numRead;
	          mStartByte+=numRead;
	          // every 100 buffers: report progress, save it and check for a pause request
	          if (counter == 100)
	          {
	        		 // The progress bundle carries only the id; NotificationProgress reads
	        		 // everything else from the database.
	        		 Bundle resultData = new Bundle();
	        		 resultData.putInt(EXTRA_DOWNLOAD_SERVICE_BUNDLE_ID, id);
		         progress.send(CODE_PROGRESS, resultData);
	        	  counter = 0;
	          	  // Saves the byte count so a later resume seeks past it, and resets error_count
	          	  // to 0 because bytes are arriving again.
	          	  value = new ContentValues();
	           	 value.put("dwonloaded", startPosition);
	           	 where = "id =  " + id + " AND part = " + part;
	           	 getContentResolver().update(PartsContentProvider.getCONTENT_URI(DownloadService.this), value, where, null);
	        	  value = new ContentValues();
	      			 value.put("error_count", 0);
	      			 where = "id =  " + id;
	      			getContentResolver().update(UrlsContentProvider.getCONTENT_URI(DownloadService.this), value, where, null);
	          	  where ="url = ?";
	          	   // The pause flag is read from the URL row by url, with the url bound as a
	          	   // selection argument.
	          	   Cursor curl = getContentResolver().query(UrlsContentProvider.getCONTENT_URI(DownloadService.this),
	                       new String[] {"status" },
	                       where, new String[] {urlToDownload}, null);
	             if (curl.moveToFirst())
	             {
	            	 status = Download_Status.values()[curl.getInt(curl.getColumnIndex("status"))];
	             }
	             curl.close();
	              // A pause stores the byte count and marks the part PAUSE, then returns 0; the
	              // finally block still closes both streams.
	              if(status==Download_Status.PAUSE)
	              {
	            	  
	            	   value = new ContentValues();
		           	 value.put("dwonloaded", startPosition);
		           	 value.put("status", Download_Status.PAUSE.ordinal());
		           	 where = "id =  " + id + " AND part = " + part;
		           	 getContentResolver().update(PartsContentProvider.getCONTENT_URI(DownloadService.this), value, where, null);

	            	 
	            	  
	            	  result=0L;
	            	  return  result;
	              }
                 
	          
			
	          }
	        }
	        

	       
	        // End of stream: the part is marked COMPLETE with its final byte count.
	        value = new ContentValues();
  			 value.put("dwonloaded", startPosition);
  			 value.put("status",Download_Status.COMPLETE.ordinal() );
  			 where ="id =  " + id + " AND part = " + part;  
  			getContentResolver().update(PartsContentProvider.getCONTENT_URI(DownloadService.this), value, where, null);
  			where ="id =  " + id +" AND status NOT IN("  + Download_Status.COMPLETE.ordinal()  +") "; 
  			  Cursor cx = getContentResolver().query(PartsContentProvider.getCONTENT_URI(DownloadService.this),
	                       new String[] {"dwonloaded"},
	                       where, null, null);	
  			if (!cx.moveToFirst())
  			{
  				  value = new ContentValues();
  				   value.put("status", Download_Status.COMPLETE.ordinal());
  				   where ="id =  " + id; 
  				  getContentResolver().update(UrlsContentProvider.getCONTENT_URI(DownloadService.this), value, where, null);
  			}
  			  	// The bundle has no id, so getInt returns 0 and NotificationProgress looks up id
  			  	// 0.
  			  	Bundle resultData = new Bundle();
  			  	progress.send(CODE_PROGRESS, resultData);
  			  	
               // CODE_COMPLETE is sent for every finished part; CompleteReceiver checks the byte
               // total itself.
               Bundle resultDataComplete = new Bundle();
			    resultDataComplete.putInt(COMPLETE, id); 			   				    
			     receiver.send(CODE_COMPLETE, resultDataComplete);
  			
			 cx.close();
	      }
	      catch (Exception e)
	      {
	           // Any failure, from the network or the database, marks this part and the whole
	           // download ERRORPAUSE.
	           ContentValues value = new ContentValues();
	     	 value.put("status",  Download_Status.ERRORPAUSE.ordinal());
	     	 String where = "id =  " + id + " AND part = " + part;
	     	 getContentResolver().update(PartsContentProvider.getCONTENT_URI(DownloadService.this), value, where, null);

	     	 	 value = new ContentValues();
    			 value.put("status", Download_Status.ERRORPAUSE.ordinal());

    			 where = "id =  " + id;
    			 getContentResolver().update(UrlsContentProvider.getCONTENT_URI(DownloadService.this), value, where, null);
	      	 
    	    	      where = "id =  " + id+" AND status in ("  + Download_Status.ERRORPAUSE.ordinal()  +")";
    	     // The error count is read only while the row is still ERRORPAUSE; otherwise nothing
    	     // further happens.
    	     Cursor   cp= getContentResolver().query(UrlsContentProvider.getCONTENT_URI(DownloadService.this),
    	                                             new String[] {  "error_count" }, where, 
    	                                             null,null);   	     
    	     if(cp.moveToFirst())
    	     {
	    	     int errorcount=cp.getInt(cp.getColumnIndex("error_count"));
	    	     PreferenceManager pm= new PreferenceManager(DownloadService.this);
				int errormax=pm.get(PREFNAME_MAX_ERROR_COUNT, PREFNAME_MAX_ERROR_COUNT_DEFAULT);	     
              
	    	     // Below the limit (default 100), the count goes up by one and checkDownload(id)
	    	     // starts that download's unfinished parts again, this one included.
	    	     if(errorcount<errormax)
	    	     {
	    	    	 value = new ContentValues();
	    			 value.put("error_count", errorcount+1);
	    			 where = "id =  " + id;
	    			 getContentResolver().update(UrlsContentProvider.getCONTENT_URI(DownloadService.this), value, where, null);			 			
	    			 checkDownload(id);
	    	     }
	    	     else
	    	     {
	    	    	    // At the limit, the download and all its parts become ERROR and the
	    	    	    // notification is told to show the failure.
	    	    	    value = new ContentValues();
		    			 value.put("status", Download_Status.ERROR.ordinal());
		    			 where = "id =  " + id;
		    			 getContentResolver().update(UrlsContentProvider.getCONTENT_URI(DownloadService.this), value, where, null);
		    			 
		    			 value = new ContentValues();
		       			 value.put("status", Download_Status.ERROR.ordinal());
		       			 where = "id =  " + id;
		       			 getContentResolver().update(PartsContentProvider.getCONTENT_URI(DownloadService.this), value, where, null);
		                  
		                 Bundle resultData = new Bundle();
		                 resultData.putInt(EXTRA_DOWNLOAD_SERVICE_BUNDLE_ID, id);
		                 resultData.putInt(BUNDEL_ERROR, CODE_ERROR);
	 			         progress.send(CODE_PROGRESS, resultData);	
		    			
	    	     }
	    	     		    			 

    	    
	
    		
    	     }
    	          	 cp.close();
	   

	  
	          
	      }
	      
	      finally
	      {
	        // Close failures are ignored so that closing one stream cannot skip closing the other.
	        if (raf != null)
	        {
		        try
		        {
		        	 
		          raf.close();
		        }
		        catch (IOException ignore)
		        {
		          
		        }
	        }
	        if (in != null)
	        {
	          try
	          {
	        	  
	            in.close();
	          }
	          catch (IOException ignore)
	          {
	        
	          }
	        }
	      }
		  
	      	// Reached after completion or a handled failure; only the pause path returns 0.
	      	result=1L;
	   
	      return result;
	    }
	 

    

    
    }
  /**
   * Queues a link on a background task; when start is true, its download begins as soon as it is
   * recorded.
   */
  public void addLink(String mainUrl, String path, boolean start)
  {
	  AddlinkTask  task=new AddlinkTask();
      task.execute(new String[] {mainUrl,path,start + ""});
  }
  /**
   * Probes a URL, then either refreshes a stored row whose Last-Modified changed or inserts a new
   * row, and returns NO_ERROR or a message for the user.
   */
  private class AddlinkTask extends AsyncTask<String, String, String>
  {
	  String link;
	  @Override
	protected String doInBackground(String... params)
	{
		  String result = NO_ERROR;
			  link = params[0];
		      String path=params[1];
		      boolean start=Boolean.valueOf(params[2]);
		      // A link that IOUtils.existUrl rejects is reported as "Not Found" followed by the
		      // link, and nothing is stored.
		      if (IOUtils.existUrl(link) == false)
		      {
		    	  
		        result = "Not Found\n" + link;
		      }
		      else
		      {
		    	  try
		    	  {
		        URL url = new URL(link);
		        URLConnection connection = url.openConnection();
		        connection.connect();
		        PreferenceManager pm= new PreferenceManager(DownloadService.this);
		        // getContentLength is -1 when the server sends no length, which is below
		        // MIN_LENGHT_FILE, so such files also use one part.
		        int parts=pm.get(PREFNAME_DOWNLOAD_PARTS, PREFNAME_DOWNLOAD_PARTS_DEFAULT);
			    int  fileLength = connection.getContentLength();
			    if (fileLength < MIN_LENGHT_FILE)
			    {
			        parts = 1;
			    }	
			  String  lastModified =connection.getHeaderField("Last-Modified");
			  int id=0,priority=0;
		      
		      Download_Resume resume= Download_Resume.NO;
		      String sresume =connection.getHeaderField("Accept-Ranges");
		      // Only "Accept-Ranges: bytes" enables resuming with Range requests. Anything else,
		      // including a missing header, leaves resume at NO and the link in one part, since
		      // only a Range request can fetch less than the whole file.
		      if ("bytes".equals(sresume))
		      {
		        resume = Download_Resume.YES;
		      }
		      else
		      {
		        parts = 1;
		      }
		     
		      
		      
		      // Looks for an earlier row with the same url to decide between refresh and insert.
		      Cursor cUrl = getContentResolver().query(UrlsContentProvider.getCONTENT_URI(DownloadService.this),
	                                                    new String[] {"length", "status"
	                                                    ,"lastmodified","id"    }, "url = ?", 
	                                                    new String[] {link},null);	
		    if (cUrl.moveToFirst() == true)
		      {
		    	 String lastModifiedseaved= cUrl.getString(cUrl.getColumnIndex("lastmodified"));
		         // TextUtils.equals treats two null values as equal, so a server without
		         // Last-Modified reports a stored link as a duplicate.
		         if(TextUtils.equals(lastModified, lastModifiedseaved)==false)
		         {
		        	 
                   
		        	 // The stored row keeps its id, path and priority but takes the new length,
		        	 // part count, date, START status and resume mode.
		        	 id=cUrl.getInt(cUrl.getColumnIndex("id"));
		        	 String where = "id = " + id;
		        	 ContentValues value = new ContentValues();
	                 value.put("length",    fileLength);
	                 value.put("parts",    parts);
	                 value.put("adddate", DownUtils.getLocalDate());
	                 value.put("status", Download_Status.START.ordinal());
	                 value.put("lastmodified", lastModified);
		        	 value.put("resume", resume.ordinal());
		        	 getContentResolver().update(UrlsContentProvider.getCONTENT_URI(DownloadService.this), value, where, null); 
			          

	              	 where = "id = " + id;
	              	 // Old part rows are deleted before the new split is inserted, so no stale
	              	 // range survives a changed part count.
	              	 getContentResolver().delete(PartsContentProvider.getCONTENT_URI(DownloadService.this), where, null);
	              	 int len=fileLength;
			             
	              	 for (int p = 1; p <= parts; p++)
	              	 {
	              	   // Split as a new link is: length 30000 in 3 parts gives 0-10000, 10001-20000
	              	   // and 20001-30000. The product is int arithmetic and must stay below
	              	   // Integer.MAX_VALUE.
	              	   int s = p != 1 ? (p - 1) * len / parts + 1 : 0;
	              	   int e = p * len / parts;
		              	value = new ContentValues();
			     			 value.put("id", id);
			     			 value.put("part", p);
		     		 		 value.put("start", s);
		     		 		 value.put("end", e);
		     	   			 // Refreshed parts start as PAUSE with 0 bytes saved, which
		     	   			 // checkDownload treats as queued.
		     	   			 value.put("status", Download_Status.PAUSE.ordinal());
		     	   			value.put("dwonloaded",0);
		     	   			getContentResolver().insert(PartsContentProvider.getCONTENT_URI(DownloadService.this), value);
		              }					          	
		         
		      }
		         else
		         {
		    	result= getString(R.string.string_duplicate_link);  
		         }
		         cUrl.close();
		      }
		      else
		      {
		         cUrl.close();
		         // The new id and priority are one more than the stored maxima, so a new link
		         // sorts last in checkDownload's order.
		         Cursor max = getContentResolver().query(UrlsContentProvider.getCONTENT_URI(DownloadService.this),
                                                               new String[] {"MAX(id) AS maxid","MAX(priority) AS maxpriority" }, 
                                                               null, null,null);
		         if (max.moveToFirst() == true)
		         {
		        	 id=max.getInt(max.getColumnIndex("maxid"))+1; 
                     priority=max.getInt(max.getColumnIndex("maxpriority"))+1; 
		         }
		         
		         
		         
                 max.close();   	 
		         ContentValues value = new ContentValues();
		         value.put("id",id);
		         value.put("url", link);
	              value.put("path", path);
	              value.put("length", fileLength);
	              value.put("parts", parts);
	              value.put("adddate", DownUtils.getLocalDate());
	              value.put("priority",priority);
	              value.put("status", Download_Status.START.ordinal());
	              value.put("lastmodified", lastModified);
                  value.put("resume", resume.ordinal());
	              getContentResolver().insert(UrlsContentProvider.getCONTENT_URI(DownloadService.this), value);
	              int s = 0,e=0; 
	              String where = "id = " + id;
	              // Removes any part rows already held under the new id before inserting its
	              // split.
	              getContentResolver().delete(PartsContentProvider.getCONTENT_URI(DownloadService.this), where, null);
	          
		          // Same split as the refresh path, for example 30000 bytes in 3 parts gives
		          // 0-10000, 10001-20000 and 20001-30000, with status START.
		          for (int p = 1; p <= parts; p++)
		          {
		        	   s=0;
		        	  if(p!=1)
		        	  {
		        		   s = (p - 1) * fileLength/ parts +1;
		        	  }
		         
		           e = p * fileLength / parts;
			           value = new ContentValues();
			 			 value.put("id", id);
		     			 value.put("part", p);
	     		 		 value.put("start", s);
	     		 		 value.put("end", e);
	     	   			 value.put("status", Download_Status.START.ordinal());
	     	   			value.put("dwonloaded", 0);
	     	   			getContentResolver().insert(PartsContentProvider.getCONTENT_URI(DownloadService.this), value);
		         
		          
		        }
           
		        
		    
                
		      }
        // id is the refreshed or inserted row; a duplicate keeps the id read from its row but is
        // started only if start is true.
        if(start==true)
          checkDownload(id);
		  }
		  catch(Exception ex)
		  {
			  // Any failure while probing or storing becomes the returned message.
			  result=ex.getMessage();
		  }
		      }
		return result;
	}
      
	@Override
	protected void onPostExecute(String result)
	{
		// onPostExecute runs on the main thread, so the toast can be shown here.
		if(!result.equals(NO_ERROR))
      {
			Toast.makeText(DownloadService.this, result, Toast.LENGTH_LONG).show();	
      }
	
		super.onPostExecute(result);
	}

	  }

  /**
   * Bound clients call getService to reach addLink and checkDownload directly.
   */
  public class DownloadBinder extends Binder
  {
    public DownloadService getService()
    {
      return DownloadService.this;
    }
  }

	/**
	 * Files shorter than this many bytes are never split.
	 */
	public static final int MIN_LENGHT_FILE=10000;


	/**
	 * Statuses are stored by ordinal in both providers, so reordering these constants changes the
	 * meaning of saved rows.
	 */
	public enum Download_Status
	{
		START, DOWNLOADING, COMPLETE, PAUSE, ERROR,ERRORPAUSE;
	}

	/**
	 * Stored by ordinal in the resume column: 0 is NO and 1 is YES.
	 */
	public  enum Download_Resume
	{
		NO, YES;
	}
	/**
	 * Read buffer size in bytes, 10240.
	 */
	private static int BUFFER_SIZE = 10 * 1024;
/**
 * Opens the downloads database from the assets copy named idm.db at version 1.
 */
public static DBHelper getDataBase(Context context) throws Exception{

        return DBHelper.createFromAssets(context,DATABASE_NAME, VERSION_DATABASE, true, DATABASE_NAME);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();


    }
	  /**
	   * Redraws the shared notification for CODE_PROGRESS according to the stored status of the
	   * download in the bundle.
	   */
	  private class NotificationProgress extends ResultReceiver 
	  {


		  public NotificationProgress(Handler handler)
	    {
		  
	      super(handler);
		  
	    }
	  
	    @Override
	    protected void onReceiveResult(int resultCode, Bundle resultData)
	    {
	    	
	      super.onReceiveResult(resultCode, resultData);
	      Double sumall=0D;
	      // Other result codes skip the redraw but still run the query at the end.
	      if (resultCode == CODE_PROGRESS)
	      {
	        try
	        {
	        	// A bundle without an id yields 0, which matches no row, so no redraw happens.
	        	int id=resultData.getInt(EXTRA_DOWNLOAD_SERVICE_BUNDLE_ID);
	        	String where = "id = " + id;
	          Cursor info = getContentResolver().query(UrlsContentProvider.getCONTENT_URI(DownloadService.this),
	                                                   new String[] {"length","id", "path", "status" }, 
	                                                   where, null,null);

	          if (info.moveToFirst())
	          {
	              long  e=0;   
	              double  rate=0;
	        	  do
	              {
	              	 Download_Status status= Download_Status.values()[info.getInt(info.getColumnIndex("status"))];
	              	 int idUpdate=info.getInt(info.getColumnIndex("id"));
	              	
	              	 String  path=info.getString(info.getColumnIndex("path"));
	              	 // Length in MB, for example 5242880 bytes gives 5.0.
	              	 sumall = (info.getInt(info.getColumnIndex("length")))/1024.0/1024.0;

	                        	

	              	 Cursor   cursor= null;
	              	 // START, COMPLETE and PAUSE rows match no case and leave the notification
	              	 // unchanged.
	              	 switch (status)
	              	 {
		              	case DOWNLOADING:
		              		where = "id = " + idUpdate;
		              	    // Total bytes saved across all parts of this download.
		              	    cursor = getContentResolver().query(PartsContentProvider.getCONTENT_URI(DownloadService.this),
			                                                          new String[] {" sum( dwonloaded ) as sumdownloaded " }, where, 
			                                                          null,null);
			           if (cursor.moveToFirst() == true)
			           {  e=System.currentTimeMillis(); 
			              Long slicetime=0L;
			              int slicedownload=0;
			        	  int sumDownloaded = cursor.getInt(cursor.getColumnIndex("sumdownloaded"));
			        	  if(sumDownloaded==sumall)
			        	  {
			        		  Bundle resultDataComplete = new Bundle();
		    			      resultDataComplete.putInt(COMPLETE, idUpdate);
			    			     
		    			      receiver.send(CODE_COMPLETE, resultDataComplete);
			        	
			        		  
			        	  }
			        	  else
			        	  {
			        		  
				        	   where = "id = " + idUpdate;
					           // slicetime and slicedownload hold the previous sample, so the
					           // speed covers only the time since the last redraw.
					           Cursor cx = getContentResolver().query(UrlsContentProvider.getCONTENT_URI(DownloadService.this),
				                                                                         new String[] { "slicetime", "slicedownload" },
				                                                                         where, 
				                                                                         null,null);  
					           if (cx.moveToFirst()== true)
					           {
					        	   try
					        	   {
							          slicedownload=cx.getInt(cx.getColumnIndex("slicedownload"));
							          slicetime=cx.getLong(cx.getColumnIndex("slicetime")); 
					        	   }
					        	   catch (Exception ex)
					        	   {
					        		   ex.getMessage();
					        	   }
						       }
					           if(cx!=null)
					           {
					        	   cx.close(); 
					           }
					        	    	         
					           // Bytes since the last sample in KB over seconds elapsed: 1048576
					           // more bytes in 2000 ms gives 1024 / 2.0 = 512.
					           rate= ( (sumDownloaded-slicedownload))/1024.0   /  ((e-slicetime)/1000.0)    ;
		                                                  	                                                                           
					           ContentValues value = new ContentValues();
				    		   // The current sample replaces the stored one for the next redraw.
				    		   value.put("slicetime",e);
 				    			 value.put("slicedownload",sumDownloaded);
				    			 String where1 = "id =  " + idUpdate;
				    			 getContentResolver().update(UrlsContentProvider.getCONTENT_URI(DownloadService.this), value, where1, null); 
				    	        
	     			    			              
	     			              
	     			              contentView.setInt(R.id.layoutProgress, "setVisibility", android.view.View.VISIBLE);
	     			              contentView.setInt(R.id.layoutComplete, "setVisibility", android.view.View.INVISIBLE);
	     			              // Percent is MB saved over MB total, truncated by the cast: 2.5
	     			              // MB of 5.0 MB gives 50.
	     			              contentView.setProgressBar(R.id.progress_bar, 100, (int) (((sumDownloaded / 1024.0 / 1024.0 / sumall) * 100)), false);
	     	                      contentView.setTextViewText(R.id.txtPercent, (int) (((sumDownloaded / 1024.0 / 1024.0 / sumall) * 100)) + "%");              
	                              // The path is followed directly by the "saved MB / total MB
	                              // (rate)kb/sec" text.
	                              contentView.setTextViewText(R.id.txtLink,path+ roundTwoDecimals(sumDownloaded / 1024.0 / 1024.0) + " MB /"
                                                                                                                 + roundTwoDecimals(sumall) + " MB ("
                                                                                                                 + roundTwoDecimals(rate) + ")kb/sec");
	     	                             
	     	                                               
	     	                      mManager.notify(NotificationId + idUpdate, notification);
			        	  }
		        	  
			           }
			           
			           
			           cursor.close();
				          
	              	
	                   break;
	              	 case ERRORPAUSE:
	              				
	     	              // ERRORPAUSE keeps the progress layout and shows how many retries have
	     	              // been counted.
	     	              contentView.setInt(R.id.layoutProgress, "setVisibility", android.view.View.VISIBLE);
	     	 	          contentView.setInt(R.id.layoutComplete, "setVisibility", android.view.View.INVISIBLE);
	     	 	         where = "id = " + idUpdate;
							           Cursor tx = getContentResolver().query(UrlsContentProvider.getCONTENT_URI(DownloadService.this),
		                                                                         new String[] { "error_count"},
		                                                                         where, 
		                                                                         null,null);    
							           int errorcount=0;
							          if (tx.moveToFirst()== true)
							          {
							        	   try
							        	   {
									          errorcount=tx.getInt(tx.getColumnIndex("error_count"));

								        }
							        	   catch (Exception ex)
							        	   {
							        		   ex.getMessage();
							        	   }
								       }
							          if (tx!=null)
							          {
							        	  tx.close();
							          }
					                     contentView.setTextViewText(R.id.txtPercent, getString(R.string.string_error_count) + " " + errorcount);              
                                         contentView.setTextViewText(R.id.txtLink,path);
	 	          
	 	          
	 	          				mManager.notify(NotificationId + idUpdate, notification);
	              	 break;
	              	 
	              	  
					case ERROR:
						  // Inside this inner class getClass() is NotificationProgress's class, so
						  // the action is the prefix followed by that class name.
						  Intent  data = new Intent(EXTRA_DOWNLOAD_SERVICE_ACTION + getClass().getName());
					      data.putExtra(EXTRA_DOWNLOAD_SERVICE_BUNDLE_ID, idUpdate);
					      // Extras do not tell PendingIntents apart, so every download in ERROR
					      // shares this one PendingIntent, and FLAG_UPDATE_CURRENT leaves it
					      // carrying the latest id.
					      PendingIntent pi = PendingIntent.getBroadcast(
					    		  DownloadService.this,
					              0 ,
					    		  data,
					    		  PendingIntent.FLAG_UPDATE_CURRENT);

	                      // The finished layout with its button switched to the resume image is
	                      // shown for a failed download.
	                      contentView.setInt(R.id.layoutProgress, "setVisibility", android.view.View.INVISIBLE);
	                      contentView.setInt(R.id.layoutComplete, "setVisibility", android.view.View.VISIBLE);
	                      contentView.setOnClickPendingIntent(R.id.btnOpen, pi);                      
	                      contentView.setInt(R.id.btnOpen, "setImageResource", R.drawable.download_resume);
	                      notification.contentIntent = pi;
	                      mManager.notify(NotificationId + idUpdate, notification);
	                      where = "status in ( " + Download_Status.DOWNLOADING.ordinal() + ")";
		    	    	     Cursor   cursor3= DownloadService.this.getContentResolver().query(UrlsContentProvider.getCONTENT_URI(DownloadService.this),
		    	    	                                             new String[] {"id"}, where, 
		    	    	                                             null,null);
		    	    	  
		    	    	   
		    	    	   
		    	    	   if(cursor3!=null)
		    	    	   cursor3.close();

	                      
					}
	              	 }
	               
					while(info.moveToNext());
					
					if(info!=null)
					{
						info.close(); 
					}
	          }
	          // An error flag from DownloadTask or CompleteReceiver switches to the finished
	          // layout after the status redraw.
	          if(resultData!=null)
	          {
	        	  if(resultData.getInt(BUNDEL_ERROR)==CODE_ERROR)
	        	  {
		                contentView.setInt(R.id.layoutProgress, "setVisibility", android.view.View.INVISIBLE);
		                contentView.setInt(R.id.layoutComplete, "setVisibility", android.view.View.VISIBLE);
	        	  }
	        	  
	          }
	          
	          
	          
	          
	          
	        }         
	        catch (Exception ex)
	        {
	        	// Any failure while redrawing abandons this update; the next CODE_PROGRESS will
	        	// try again.
	        	return;
	        }
	        
	      }

	     
	        try
 		    {
		    	     String  where = "status" + " " + " in ( " + Download_Status.DOWNLOADING.ordinal() + ")";
		    	     Cursor   info= getContentResolver().query(UrlsContentProvider.getCONTENT_URI(DownloadService.this),
		    	                                             new String[] {"length","id", "path", "status" }, where, 
		    	                                             null,null);	
		    	    
		    	
		    
		    	     if(info!=null)
		    	     info.close(); 
	           
 		    } 
 		    catch(Exception ex)
 		    {
 		     
 		    }
	    }

	     

	   
		
	    
	  }
	}
