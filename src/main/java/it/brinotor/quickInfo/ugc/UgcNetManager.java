/*
 * Fetches user-generated content (UGC) XML for map tiles from a store server, caches it under the
 * app cache directory keyed by ETag, and uploads locally saved XML files. init must succeed before
 * anything else works: it builds the device id, loads the ETag index into mUgcTiles and creates
 * the shared HTTP client, and every public entry point checks mIsInitializated. refreshUGCData
 * turns map extents into zoom-11 tile numbers and queues one request per tile. The single
 * background thread started in the static block waits on mUgcRequests, skips tiles whose ETag
 * matches the index, and downloads the others to a temporary file that it renames and appends to
 * the index. Tile and upload URLs carry the token from doTokenRequest, so refresh and upload first
 * request a token when none is held.
 */
package it.brinotor.quickInfo.ugc;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.android.R;

import it.brinotor.NavManager;
import it.brinotor.ServerSetting;
import it.brinotor.map.MapInfos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UgcNetManager 
{
    /**
     * Error codes passed to the listeners' error callbacks.
     */
    public static final int    NOT_INITIALIZATED_ERROR           = 1;
    public static final int    IO_EXCEPTION_ERROR                = 2;
    public static final int    CLIENT_PROTOCOL_EXCEPTION_ERROR   = 3;
    public static final int    WRONG_SERVER_RESPONSE_HEADER_ERROR= 4;    

    /**
     * Shared by the download thread, the token thread and the upload thread. init builds it on a
     * ThreadSafeClientConnManager, so these threads can execute requests at the same time.
     */
    private static HttpClient  mHttpClient;    
    /**
     * Set from the first line of a successful token response and reset to null on a non-200
     * response. It is embedded in every tile and upload URL.
     */
    private static String      mToken;
    private static String      mDeviceId;

    private static boolean     mIsInitializated  = false;
    private static final String      mStoreURL   = "store.example";
    private static String            mAppVersion;
    private static File              mCacheDir;
    private static File              mUGCPath;
    private static File              mUGCIndex;
    /**
     * Pending tile requests. The list is also the monitor that the download thread waits on and
     * refreshUGCData notifies, so every access is synchronized on it.
     */
    private static Queue<UgcRequest> mUgcRequests = new LinkedList<UgcRequest>();
    private static UgcDownloadThread mUgcDownloader = new UgcDownloadThread();
    
    /**
     * Maps a tile file name to the ETag of the copy on disk. init fills it from the index file and
     * the download thread updates it after each fetch.
     */
    private static HashMap<String, String> mUgcTiles = new HashMap<String, String>(); 
    
    /**
     * Tile callbacks are invoked on the download thread; onUGCDataError is called on the caller's
     * thread when init has not succeeded.
     */
    public interface OnUGCRefreshListener 
    {
        public void onUGCTileLoaded(String filePath);
        public void onUGCTileError(int tilex, int tiley, int ecode);
        public void onUGCDataLoaded();
        public void onUGCDataError(int ecode);
    };
    
    /**
     * Callbacks run on the request thread, except NOT_INITIALIZATED_ERROR, which is reported
     * directly on the caller's thread.
     */
    public interface OnTokenRequestListener
    {
        public void onTokenReceived(String token);
        public void onTokenError(int ecode); 
    }
    
    /**
     * One queued tile download. tilex and tiley name the cache file and are passed back in error
     * callbacks.
     */
    private static class UgcRequest 
    {
        public String url;
        public OnUGCRefreshListener listener;
        public int tilex;
        public int tiley;
    }
    
    /**
     * Every tile number, URL and file name uses zoom 11; for example, tile x=1090, y=757 is stored
     * as "UGC_11x1090y757.xml".
     */
    private static final int ZOOM = 11;
    private static final String UGC_INDEX_FILE_NAME = "ugc_index";
    private static final String UGC_FILE_NAME_FORMAT = "UGC_%dx%dy%d.xml";
        
    /**
     * Single consumer of mUgcRequests, so downloads run one at a time in queue order.
     */
    private static class UgcDownloadThread extends Thread
    {
        public void run()
        {            
            byte[] buffer = new byte[1024];
            
            while(!isInterrupted())
            {                
                UgcRequest request ;
                synchronized (mUgcRequests) 
                {
                    // The thread waits only while the queue is empty. poll can still return null
                    // after a wake-up (for example after refreshUGCData cleared the queue), and a
                    // null request is skipped.
                    if(mUgcRequests.isEmpty())
                    {
                        try 
                        {
                            mUgcRequests.wait();
                            
                        } catch (InterruptedException e) 
                        {                            
                            e.printStackTrace();
                        }
                    }                    
                    request = mUgcRequests.poll();                     
                }
                
                if(request != null)
                {                   
                    // A HEAD request reads the ETag without transferring the body, so an unchanged
                    // tile costs no download.
                    HttpHead headreq = new HttpHead(request.url);
                    try 
                    {
                        HttpResponse resp = mHttpClient.execute(headreq);                       
                        Header etagHeader = resp.getFirstHeader("ETag");                                                                                       
                        
                        if(etagHeader != null)
                        {
                            // Quotes are stripped so the value compares equal to the unquoted form
                            // stored in the index file.
                            String etag = etagHeader.getValue().replace("\"","");                               

                            String ugcFileName = String.format(UGC_FILE_NAME_FORMAT, ZOOM, request.tilex, request.tiley);  
                            String storedEtag = mUgcTiles.get(ugcFileName);
                            
                            // A matching ETag means the file on disk is current. No listener
                            // callback is made in that case.
                            if(storedEtag != null && storedEtag.compareTo(etag) == 0)
                            {
                                Log.e("UGC", "Cached Tile");
                                continue;
                            } 
                            
                            
                            HttpGet getreq = new HttpGet(request.url);                                            
                            HttpResponse res = mHttpClient.execute(getreq);                                            
                            HttpEntity entity = res.getEntity();

                            if(entity != null )
                            {   
                                // The body is written under a fixed temporary name and renamed
                                // only after the copy loop finishes, so the tile's own file name
                                // only ever receives a complete body.
                                File tmpFile = new File(mUGCPath, "tmpugc.xml");
                                
                                FileOutputStream fout = new FileOutputStream(tmpFile);

                                int readed ;                                
                                InputStream is = entity.getContent();
                                // read returns -1 at end of stream; the loop also stops on a
                                // zero-length read.
                                while((readed = is.read(buffer)) > 0 )
                                {                            
                                    fout.write(buffer, 0, readed);
                                }

                                is.close();
                                fout.close();   
                                
                                File outFile = new File(mUGCPath, ugcFileName);
                                tmpFile.renameTo(outFile);
                                
                                // The index is appended rather than rewritten, so a refetched tile
                                // gets a second line. init reads lines in order, so the last ETag
                                // wins in the map.
                                mUgcTiles.put(ugcFileName, etag);
                                
                                // Update index file.
                                try 
                                {
                                    FileWriter writer = new FileWriter(mUGCIndex, true);
                                    writer.append(ugcFileName + " " + etag + "\n");
                                    writer.close();
                                } catch (IOException e) 
                                {                                            
                                    e.printStackTrace();
                                } 
                                
                                if(request.listener != null)
                                {
                                    request.listener.onUGCTileLoaded(outFile.getPath());
                                }
                            }
                            else
                            {
                                if(request.listener != null)
                                {
                                    request.listener.onUGCTileError(request.tilex, request.tiley, WRONG_SERVER_RESPONSE_HEADER_ERROR);
                                }
                            }
                        }
                        else
                        {
                            if(request.listener != null)
                            {
                                request.listener.onUGCTileError(request.tilex, request.tiley, WRONG_SERVER_RESPONSE_HEADER_ERROR);
                            }
                        }
                        
                    } catch (ClientProtocolException e) 
                    {                                
                        if(request.listener != null)
                        {
                            request.listener.onUGCTileError(request.tilex, request.tiley, CLIENT_PROTOCOL_EXCEPTION_ERROR);
                        }
                        e.printStackTrace();
                    } catch (IOException e) 
                    {                                
                        if(request.listener != null)
                        {
                            request.listener.onUGCTileError(request.tilex, request.tiley, IO_EXCEPTION_ERROR);
                        }
                        e.printStackTrace();
                    }
                    catch (Exception e)
                    {
                    }
                    
                }
            }            
        }
    }
    
    /**
     * The downloader starts when the class loads, before init, and blocks on the empty queue until
     * requests arrive.
     */
    static 
    {
        mUgcDownloader.setName("Ugc Downloader Thread");
        mUgcDownloader.start();
    }
    
    /**
     * If getDeviceId returns null, nothing is set up and the class stays uninitialized, so every
     * later call reports NOT_INITIALIZATED_ERROR or returns.
     */
    public static void init(Context context)
    {
        TelephonyManager telman = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String devId = telman.getDeviceId();
                
        if(devId != null)
        {   
            // %20s left-pads the id with spaces to 20 characters, and the spaces then become '0'.
            // For example, "12345" becomes fifteen zeros followed by 12345.
            mDeviceId = String.format("%20s", devId);
            mDeviceId = mDeviceId.replace(' ', '0');                                    

            mAppVersion = context.getResources().getString(R.string.version);
            
            mCacheDir = context.getCacheDir();
            
            mUGCPath = new File(mCacheDir, "UGC");
            if(!mUGCPath.exists())
            {
                mUGCPath.mkdir();
            }
            
            mUGCIndex = new File(mUGCPath,  UGC_INDEX_FILE_NAME);
            
            try
            {
                if(mUGCIndex.exists())
                {
                    String line;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(mUGCIndex)));
                    
                    while((line = reader.readLine()) != null)
                    {
                        String[] pieces = line.split(" ");
                        
                        mUgcTiles.put(pieces[0], pieces[1]);
                    }
                                        
                    reader.close();                    
                }
                else
                {                    
                    mUGCIndex.createNewFile();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
                        
            HttpParams params = new BasicHttpParams();

            // 2-second connect timeout. Only plain http on port 80 is registered, so every URL
            // must use the http scheme.
            HttpConnectionParams.setConnectionTimeout(params, 2000);  

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));    
            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);

            mHttpClient = new DefaultHttpClient(ccm, params);

            mIsInitializated = true;            
        }
    }
    
    public static boolean isInitialized()
    {
        return mIsInitializated;
    }
    
    /**
     * Gate for refreshUGCData. It starts false, so refreshes do nothing until
     * activateUgcNetManager(true) is called.
     */
    private static boolean mIsActive = false;
    
    public static void activateUgcNetManager(boolean active)
    {
        mIsActive = active;
    }
    
    /**
     * Registers the device asynchronously on a new thread and stores the returned token in mToken
     * before notifying the listener.
     */
    public static void doTokenRequest(final OnTokenRequestListener listener)
    {
        if(!mIsInitializated)
        {
            if(listener != null)
            {
                listener.onTokenError(NOT_INITIALIZATED_ERROR);
            }
            return;
        }
        
        Log.e("myre", "token " + (mToken != null ? "present" : "null"));
        
        final OnTokenRequestListener inListener = listener;
        
        Thread http = new Thread(new Runnable() 
        {            
            @Override
            public void run() 
            {
                String url_str = ServerSetting.url(String.format("http://%s/devices/%s/register?appname=%s&version=%s&language=%s&ios=%s",
                            mStoreURL,
                            mDeviceId,
                            "BrinotorViewer",
                            mAppVersion,
                            "en",
                            "4.0.2"));
                                        
                HttpPost req = new HttpPost(url_str);
                req.setHeader("RequestType", "TokenRequest");
                
                try 
                {                  
                    HttpResponse resp = mHttpClient.execute(req);                                   
                    
                    // A non-200 status clears any earlier token, so the next refresh or upload
                    // requests a new one.
                    if(resp.getStatusLine().getStatusCode() != 200)
                    {
                        mToken = null;
                        if(inListener != null)
                        {
                            inListener.onTokenError(WRONG_SERVER_RESPONSE_HEADER_ERROR);
                        }
                    }
                    else
                    {
                        BufferedReader br = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
                                             
                        mToken = br.readLine(); 
                        
                        if(inListener != null)
                        {
                            inListener.onTokenReceived(mToken);
                        }
                        
                        br.close();
                    }
                } catch (ClientProtocolException e) 
                {
                    e.printStackTrace();
                    
                    if(inListener != null)
                    {
                        inListener.onTokenError(CLIENT_PROTOCOL_EXCEPTION_ERROR);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    if(inListener != null)
                    {
                        inListener.onTokenError(IO_EXCEPTION_ERROR);
                    }
                }
            }
        });
        
        http.start();        
    }
    
    /**
     * Converts the visible extents into a range of tile numbers and queues one download per tile.
     */
    public static void refreshUGCData(final MapInfos extents, final OnUGCRefreshListener listener)
    {
        if(!mIsInitializated)
        {
            if(listener != null)
            {
                listener.onUGCDataError(NOT_INITIALIZATED_ERROR);
            }
            return;
        }
        
        if(!mIsActive)
        {
            return;
        }        
                        
        // UGC is fetched only at scales from 0 to 13 meters per pixel. Outside that range the
        // method returns without any callback.
        if(extents.metersPerPixel < 0 || extents.metersPerPixel > 13)
        {
            return;
        }
        
        synchronized (mUgcRequests)
        {
            // Drops pending tiles from an earlier view so only the current extents are downloaded.
            // A request already taken by the thread still completes.
            mUgcRequests.clear();
        }
        
        
        Point lowerleft_px_coord = new Point(extents.west, extents.south);
        Point upperright_px_coord = new Point(extents.east, extents.north);        
                            
        // Without a token, the method requests one and calls itself again with the same extents
        // once it arrives. Token errors are ignored, so no tiles are queued in that case.
        if(mToken == null)
        {
            doTokenRequest(new OnTokenRequestListener() 
            {                
                public void onTokenReceived(final String token) 
                {
                    if(token != null)
                    {
                        refreshUGCData(extents, listener);
                    }
                }

                @Override
                public void onTokenError(int ecode) 
                {}
            });
            return;
        }
        
        Location ll_latlon = NavManager.mMtoLatLong(lowerleft_px_coord);
        Location ur_latlon = NavManager.mMtoLatLong(upperright_px_coord);
        
        // The two Points are reused as output and now hold tile numbers instead of map
        // coordinates.
        latlonToTileNo(ll_latlon, ZOOM, lowerleft_px_coord);
        latlonToTileNo(ur_latlon, ZOOM, upperright_px_coord);   
        
        // Tile y grows southward, so rows run from the upper-right (north) tile to the lower-left
        // (south) tile. For example, lower-left (1090,760) and upper-right (1092,757) queue 3×4 =
        // 12 requests.
        for(int x = lowerleft_px_coord.x; x <= upperright_px_coord.x; ++x)
        {
            for(int y = upperright_px_coord.y; y <= lowerleft_px_coord.y; ++y)
            {            
                synchronized (mUgcRequests) 
                {
                    UgcRequest request = new UgcRequest();
                    request.url = ServerSetting.url(String.format("http://%s/ugc/%d/%d/%d/?token=%s",
                                                mStoreURL, ZOOM, x,y, mToken));
                    request.listener = listener;
                    request.tilex = x;
                    request.tiley = y;
                    
                    mUgcRequests.add(request);                                        
                    // Notifying after each add lets the downloader start on the first tile while
                    // the rest are still being queued.
                    mUgcRequests.notifyAll();
                }
            }
        }       
    }
        
    /**
     * Posts each .xml file lying directly in the cache directory, except names containing
     * "UgcDump.xml". A file is deleted only after the server answers 200, so failed files are
     * retried on the next call.
     */
    public static void uploadUgcData()
    {
        if(!mIsInitializated)
        {                        
            return;
        }
        
        if(!mCacheDir.exists() || !mCacheDir.isDirectory())
        {
            return;
        }
        
        final Runnable uploadAction = new Runnable()
        {
            public void run()
            {
                // Directories, including the UGC tile cache, are skipped, so downloaded tiles are
                // never uploaded.
                for(File f : mCacheDir.listFiles())
                {
                    if(f.isDirectory())
                    {
                        continue;
                    }
                    
                    String name = f.getName();

                    if(!(name.endsWith(".xml")) || (name.contains("UgcDump.xml")))
                    {
                        continue;
                    }
                    
                    String uri = ServerSetting.url(String.format("http://%s/ugc?token=%s", mStoreURL, mToken));

                    HttpEntity entity = new FileEntity(f, "application/xml");

                    HttpPost post = new HttpPost(uri);
                    post.setEntity(entity);

                    try 
                    {
                        HttpResponse response = mHttpClient.execute(post);
                        // Consuming the response body releases the connection back to the shared
                        // manager before the next post.
                        if(response.getEntity() != null) response.getEntity().consumeContent();

                        if(response.getStatusLine().getStatusCode() == 200)
                        {
                            f.delete();
                        }
                    } 
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };
        
        // Without a token, the upload runs on the token thread inside the callback; otherwise it
        // runs on a new thread. In both cases it runs off the caller's thread.
        if(mToken == null)
        {
            doTokenRequest(new OnTokenRequestListener()
            {
                public void onTokenReceived(String token)
                {
                    uploadAction.run();
                }

                public void onTokenError(int errorCode)
                {
                    
                }
            });
                        
        }else
        {
            new Thread(uploadAction).start();
        }
    }
    
    /**
     * Standard Web Mercator tile formula with n = 2^zoom (2048 at zoom 11): x = (lon+180)/360·n
     * and y = (1 − ln(tan φ + sec φ)/π)/2·n. For example, lon 0 gives x = 1024, and lat 0 gives
     * ln(1) = 0, so y = 1024.
     */
    private static void latlonToTileNo(Location coord, int zoom, Point tile_coord)
    {
        float lat_rad = (float)(coord.getLatitude() * Math.PI / 180.0f);
        int n = (int) Math.pow(2.0f, zoom);
        tile_coord.x = (int) (((coord.getLongitude() + 180.0f) / 360.0f) * n);
        tile_coord.y =  (int) (((1.0f - (Math.log(Math.tan(lat_rad) + 1.0f / Math.cos(lat_rad)) / Math.PI)) / 2.0f) * n);
    }
}
