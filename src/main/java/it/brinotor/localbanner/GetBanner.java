/*
 * Fetches banners through a background GetBannerThread, optionally passing a location, and shows
 * each one in a reusable pop-up dialog. Results come back as BANNER messages on mHandler, which
 * builds the dialog on the thread that created this object. The dialog's buttons report the user's
 * choice back to the thread as a put or delete request. The thread works with one cookie store,
 * which serializeCookieStore writes to a file and restoreCookieStore reloads once. Call
 * startThread before getBanner, delete or moreInfo, since each of those does nothing while no
 * thread exists.
 */
package it.brinotor.localbanner;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.android.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBanner {
	
	private GetBannerThread mThread;
	private BasicCookieStore mCookieStore;
	private Context mContext;
	private LocalBannerPopUp mDialog;
	/**
	 * Created with no Looper argument, so it is bound to the looper of the thread that constructs
	 * GetBanner, and that thread must have one. Only BANNER messages are acted on; NOBANNER and
	 * any other code are ignored.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case LocalBannerCostants.BANNER: createDialog((JSONObject) msg.obj);	break;
			default:
				break;
			}
		}	
	};
	
	public GetBanner(Context context){
		mContext = context;
		mDialog = new LocalBannerPopUp(mContext);
		// On a failed restore the store keeps whatever the restore left in it, normally nothing,
		// so the thread starts without saved cookies.
		if(!restoreCookieStore()){
			if(mCookieStore == null){
				mCookieStore  = new BasicCookieStore();
			}
		} 
	}
	
	
	public void startThread(){
		// A thread is created once and reused until quit clears it. The isAlive check keeps start
		// from being called on a thread that is already running.
		if(mThread == null){
			mThread = new GetBannerThread(mHandler, mCookieStore);
		}
		Log.e("TEHRE", " "+mThread.isAlive()+ " "+mThread.isInterrupted());
		if(!mThread.isAlive()){
			mThread.start();
		}
		
		mThread.waitReady();		
	}

	
	/**
	 * Requests a banner without a position, so the thread receives a null location. Does nothing
	 * before startThread or after quit.
	 */
	public void getBanner(){
		if(mThread != null){
			mThread.getRequest(null);
		}
	}
	
	public void getBanner(Location location){
		if(mThread != null){
			mThread.getRequest(location);
		}
	}
	
	/**
	 * Converts the live cookies to StoreCookie objects and writes them as one LinkedList to
	 * SerializeFile, replacing its contents. If the output stream cannot be opened, the cookies
	 * are still converted but nothing is written. Every error is logged and swallowed, so callers
	 * cannot tell whether the save succeeded.
	 */
	public void serializeCookieStore(){
		ObjectOutputStream oos;
		Log.e("serializeCookieStore", "serializeCookieStore");
		oos = null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(LocalBannerCostants.SerializeFile));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		Log.e("serializeCookieStore", "serializeCookieStore2");
		try {
			LinkedList <StoreCookie> cookies = parseInformation();
			if(oos != null){
				oos.writeObject(cookies);
			}
		} catch (IOException e2) {
			e2.printStackTrace();
		} finally {
			if(oos != null){
				try {
					oos.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		} 
		Log.e("serializeCookieStore", "serializeCookieStore3");
	}
	
	private  void printInformation(String name){
		Log.e("printInformation", "printInformation: "+ (mCookieStore == null));
		if(mCookieStore != null){
			List<Cookie> cookies = mCookieStore.getCookies();
			for(int i = 0;  i < cookies.size(); i++){
				Log.e(name, "name "+cookies.get(i).getName());
				Log.e(name, "value "+cookies.get(i).getValue());
				Log.e(name, "Version "+cookies.get(i).getVersion());
				Log.e(name, "path "+cookies.get(i).getPath());
				Log.e(name, "Domain "+cookies.get(i).getDomain());
				Log.e(name, "exp "+ cookies.get(i).getExpiryDate());
			}

		}
	}
	/**
	 * Copies the name, value, domain, path, version and expiry of each cookie into a StoreCookie,
	 * keeping the store's order. Returns an empty list when there is no store, so an empty list is
	 * still written in that case.
	 */
	private  LinkedList<StoreCookie> parseInformation(){
		LinkedList <StoreCookie>  mList = new LinkedList<StoreCookie>();
		if(mCookieStore != null){
			List<Cookie> cookies = mCookieStore.getCookies();
			for(int i = 0;  i < cookies.size(); i++){
				StoreCookie  storeCookie = new GetBanner.StoreCookie(cookies.get(i).getName(), cookies.get(i).getValue(), cookies.get(i).getDomain(),
						cookies.get(i).getPath(), cookies.get(i).getVersion(), cookies.get(i).getExpiryDate());
				mList.add(storeCookie);
			}
		}
		return mList;
	}
	
	/**
	 * Reads the list written by serializeCookieStore and adds a rebuilt BasicClientCookie for each
	 * entry to the current store, creating the store if needed. Returns false on a missing,
	 * corrupt or unreadable file. On success it deletes the file and returns true, so a saved set
	 * of cookies is restored at most once and must be serialized again to survive another restart.
	 */
	public boolean restoreCookieStore(){
		if(mCookieStore == null){
			mCookieStore  = new BasicCookieStore();
		}
		ObjectInputStream ois;
		try {
			ois = new ObjectInputStream(new FileInputStream(LocalBannerCostants.SerializeFile));
			if(ois == null){
				return false;
			}
			List<StoreCookie> storedCookies = null;
			try {
				@SuppressWarnings("unchecked")
				LinkedList<StoreCookie> mCookies = (LinkedList<StoreCookie>) ois.readObject();
				storedCookies = mCookies;
				if(storedCookies != null){
					for(int i = 0; i < storedCookies.size(); i++){
						BasicClientCookie mCookie = new BasicClientCookie(storedCookies.get(i).name, storedCookies.get(i).value);
						mCookie.setVersion(storedCookies.get(i).version);
						mCookie.setDomain( storedCookies.get(i).domain);
						mCookie.setPath(storedCookies.get(i).path);
						mCookie.setExpiryDate(storedCookies.get(i).exoDate);
						// addCookie replaces an existing cookie with the same name, domain and
						// path, so restoring into a non-empty store merges entries instead of
						// duplicating them.
						mCookieStore.addCookie(mCookie);
					}
				}

			}catch (OptionalDataException e) {
				e.printStackTrace(); return false;
			} catch (ClassNotFoundException e) {
				e.printStackTrace(); return false;
			} catch (IOException e) {
				e.printStackTrace(); return false;
			}finally{
				if(ois != null){
					try {
						ois.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}	
		} catch (StreamCorruptedException e) {
			e.printStackTrace(); return false;
		} catch (FileNotFoundException e) {
			e.printStackTrace(); return false;
		} catch (IOException e) {
			e.printStackTrace(); return false;
		} 
		// the stored cookies are consumed once restored
		if(LocalBannerCostants.SerializeFile != null && LocalBannerCostants.SerializeFile.exists()){
			LocalBannerCostants.SerializeFile.delete();
		}
		return true;
	}
	
	/**
	 * Fills and shows the pop-up from the banner JSON. title, message and id are required, and
	 * without any of them no dialog is shown. link and show_in_app are optional and default to
	 * null and false; with no link, more info only reports the choice and opens nothing.
	 */
	private void createDialog(JSONObject jsonBannerObject){
		String title 		= null;
		String message 		= null;
		String id 			= null;
		String url 			= null;
		boolean showInApp	= false;
		try {
			title = jsonBannerObject.getString("title");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			message = jsonBannerObject.getString("message");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		try {
			id = jsonBannerObject.getString("id");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		if(title == null || message == null || id == null){
			return ;
		}
		// Final copies let the click listeners below capture these values.
		final String mId = id;
		
		try {
			url = jsonBannerObject.getString("link");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			showInApp = jsonBannerObject.getBoolean("show_in_app");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	
		final String mUrl = url;
		final boolean mShowInApp = showInApp;
		
		TextView titleView = (TextView) mDialog.findViewById(R.id.title);
        titleView.setText(title);
		TextView messageView = (TextView) mDialog.findViewById(R.id.message);
		messageView.setText(message);
        Button moreInfoButton = (Button) mDialog.findViewById(R.id.moreinfobutton);        
		// If the layout lacks either button, the method returns before show and the dialog stays
		// hidden.
		if(moreInfoButton == null){
			return ;
		}
		moreInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {            	
            	moreInfo(mId, mUrl, mShowInApp);
            	mDialog.dismiss();
            }
        });
		
        Button cancelButton = (Button) mDialog.findViewById(R.id.cancelbutton);
        if(cancelButton == null){
        	return ;
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	delete(mId);
            	mDialog.dismiss();
            }
        });
        try{
        mDialog.show();
        }catch(WindowManager.BadTokenException e){
        	// the window is no longer available, the banner is not shown
        }
        
	}
	
	/**
	 * Asks the thread to delete the banner with this id; the cancel button calls this.
	 */
	public void delete(String id){
		if(mThread != null){
			mThread.deleteRequest(id);
		}
	}	
	
	
	/**
	 * Reports interest in the banner through putRequest, then opens its link. The link opens even
	 * when no thread exists.
	 */
	public void moreInfo(String id, String mUrl, boolean mShowInApp){
		if(mThread != null){
			mThread.putRequest(id);
		}
		showMoreInfo(mUrl, mShowInApp);
	}

	private void showMoreInfo(String url, boolean showInApp){
		if(url == null || url.equalsIgnoreCase("")){
			return ;
		}
		if(!url.startsWith("http://") && !url.startsWith("https://")){
			url = "http://".concat(url);
		}
		if(showInApp){
			LocalBannerDialog banner = new LocalBannerDialog(mContext, url);
			banner.show();
		}else{
			Intent intent = new Intent("android.intent.action.VIEW");
			Uri uri = Uri.parse(url);
			if (uri.getScheme() == null){ 
				uri = Uri.parse(url);
			}
			intent.setData(uri);
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * Stops the thread and drops the reference, so the next startThread builds a new one.
	 */
	public void quit(){
		if(mThread != null){
			mThread.quit();
		}
		mThread = null;
	}
	
	/**
	 * Serializable snapshot of one cookie's fields, and the form in which cookies are kept in the
	 * file. The fixed serialVersionUID keeps previously written files readable as long as the
	 * fields stay compatible.
	 */
	private static class StoreCookie implements Serializable{
		private static final long serialVersionUID = 1L;
		String name;
		String value;
		String domain;
		String path;
		int version;
		/**
		 * Expiry date, which is null for a cookie that has none.
		 */
		Date exoDate;
		
		public  StoreCookie(String name,String value,String domain,String path, int version, Date data){
			this.name=name;
			this.version=version;
			this.value=value;
			this.domain=domain;
			this.path=path;
			this.exoDate=data;
		}

	}
}
