/*
 * Adapts an RTTConnector traffic service to the ITrafficPlugin interface, with three request
 * kinds: a periodic front-traffic listener, a one-shot lookup by position, and a one-shot lookup
 * by named hotspot. load must succeed first; it stores the context and resources, derives a user
 * id from the device and builds the connector and a handler, and every request returns an error
 * text until then. Each request runs on its own worker thread, which posts a Message whose what is
 * 0, 1 or 2 to the handler. doHandleMessage then clears that kind's busy flag and passes either a
 * Bundle or an error code to the stored callback.
 */
package com.plugin.sdcardapk.newrttc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.autonavi.xmgd.middleware.plugin.interfaces.ITrafficPlugin;
import com.rttstudio.rttapi.NetworkException;
import com.rttstudio.rttapi.RTTConnector;
import com.rttstudio.rttapi.TrafficInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class TrafficImp implements ITrafficPlugin {
	
	private RTTConnector mRTTConnector;
	private boolean hasLoadPlugin = false;
	private Context mContext;
    private Resources mRes;
    
    private String mUserID;
	private double mLon;
	private double mLat;
	private float mRadius;
	private String mAdminCode;
	private String mHotSpotId;
    
    /**
     * Callbacks are stored by the request methods and read later by doHandleMessage, so a newer
     * request of the same kind replaces the target of any result still pending.
     */
    private ITrafficCallback mFrontTrafficCallback;
    private ITrafficCallback mAroundTrafficCallback;
    private ITrafficCallback mHotSpotTrafficCallback;
    
    /**
     * Built in load with Handler's no-argument constructor, so it binds to the Looper of the
     * thread that called load, and all callbacks run on that thread.
     */
    private TrafficHandler handler;
    
    private final String TAG = "TrafficImp";
    private boolean showLog = false;
    
    private static final int MIN_DELAY_TIME = 60 * 1000; // the minimum delayTime(ms) of FrontTraffic Listener: 1 minute
    private static final int MAX_DELAY_TIME = 10 * 60 * 1000; // the maximum delayTime(ms) of FrontTraffic Listener: 10 minutes
    
    /**
     * Looper of the thread running the front listener; stopFrontTrafficRequest quits it, which
     * ends that thread's Looper.loop.
     */
    private Looper mLooper;
    
    /**
     * Hotspot table parsed once from an asset and cached; it stays null if parsing fails, so the
     * next lookup parses again.
     */
    private List<HotSpotTrafficInfo> mHotSpotList;
    
    /**
     * These busy flags block a second request of the same kind until doHandleMessage receives that
     * kind's first result.
     */
    private boolean isFrontTrafficRequesting = false; // the flag of FrontTraffic request
    private boolean isAroundTrafficRequesting = false; // the flag of AroundTraffic request
    private boolean isHotSpotTrafficRequesting = false; // the flag of HotSpotTraffic request
    
    private boolean hasFrontTafficListenerSet = false; // the flag to indicate if FrontTrafficListener has been set
    
	/**
	 * Returns null until load succeeds. A null locale falls back to the resources' configured
	 * locale. Matching uses Locale.equals, so only exact simplified or traditional Chinese locales
	 * get a Chinese text, and a locale such as zh_HK gets the English one.
	 */
	public String getDescription(Locale aLocale) {
		if(!hasLoadPlugin){
			return null;
		}
		String ret = null;
		Locale locale = aLocale;
		if(locale == null){
			locale = mRes.getConfiguration().locale;
		}
		if(locale.equals(Locale.SIMPLIFIED_CHINESE)){
			ret = "实时交通播报";
		}else if(locale.equals(Locale.TRADITIONAL_CHINESE)){
			ret = "實時交通播報";
		}else {
			ret = "Real Traffic Broadcast";
		}
		return ret;
	}
	
	public String getTitle(Locale aLocale) {
		if(!hasLoadPlugin){
			return null;
		}
		String ret = null;
		Locale locale = aLocale;
		if(locale == null){
			locale = mRes.getConfiguration().locale;
		}
		if(locale.equals(Locale.SIMPLIFIED_CHINESE)){
			ret = "实时交通播报";
		}else if(locale.equals(Locale.TRADITIONAL_CHINESE)){
			ret = "實時交通播報";
		}else {
			ret = "Real Traffic Broadcast";
		}
		return ret;
	}
	
	@Override
	public String load(Context context, Resources resources) {
		String result = null;
		
		if(!hasLoadPlugin){
			if(showLog){
				Log.i(TAG, "[TrafficImp]---Start to load---");
			}
			if(context == null){
				result = "Fail to load plugin!\nreason:Argument error!";
				return result;
			}
			mContext = context;
			if (resources != null) {
	            mRes = resources;
	        } else {
	            mRes = mContext.getResources();
	        }
			
			mUserID = getDeviceId(mContext);
			if(mUserID == null || "".equals(mUserID)){
				result = "Unable to get unique device identifier!";
			}else{
				if(showLog){
					Log.i(TAG, "mUserID = " + mUserID);
				}
				// The connector and handler survive unload, so a later load reuses them and does
				// not build new ones.
				if(mRTTConnector == null){
		           try {
					mRTTConnector = RTTConnector.getInstance(mContext, mUserID);
				} catch (IllegalArgumentException ex) {
					result = ex.getMessage();
					return result;
				}
		        }
				if(handler == null){
					handler = new TrafficHandler(this);
				}
				// With the connector non-null here, this marks the plugin usable for every request
				// method.
				if(mRTTConnector != null){
					hasLoadPlugin = true;
				}
				if(showLog){
					Log.i(TAG, "[TrafficImp]---Success to load---");
				}
			}
		}
		return result;
	}
	
	public void setLogFlag(boolean flag){
		showLog = flag;
	}
	
	@Override
	public String unload() {
		if(hasLoadPlugin){
			if(showLog){
				Log.i(TAG, "[TrafficImp]---Start to unload---");
			}
			// A running front listener is stopped, so no callback follows the unload.
			stopFrontTrafficRequest();
			mContext = null;
			mRes = null;
			hasLoadPlugin = false;
			if(showLog){
				Log.i(TAG, "[TrafficImp]---Success to unload---");
			}
		}
		return null;
	}

	@Override
	public String requestFrontTraffic(ITrafficCallback aCallback) {
		String result = null;
		
		if(!hasLoadPlugin){
			result = "Unable to request front traffic!\nreason:Fail to load plugin!";
		}else if(isFrontTrafficRequesting){
			Locale locale = mRes
                    .getConfiguration().locale;
			if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
	            result = "路况请求处理中，请稍后重试！";
	        } else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
	            result = "正在處理路況請求，請稍後重試！";
	        } else {
	            result = "Traffic task is processing, Please try again later!";
	        }
		}else{
			mFrontTrafficCallback = aCallback;
			if(mFrontTrafficCallback != null){
				isFrontTrafficRequesting = true;
				
			}
			FrontRequestThread frontRequestThread = new FrontRequestThread();
			new Thread(frontRequestThread).start();
		}
		return result;
	}
	
	/**
	 * FrontRequestThread<br>
	 * implements Runnable and the method of run().
	 * used in requesting FrontTraffic
	 */
	
	class FrontRequestThread implements Runnable{

		/**
		 * Blocks in Looper.loop until stopFrontTrafficRequest quits mLooper, so the thread lives
		 * as long as the listener.
		 */
		@Override
		public void run() {
			// The previous request is stopped before mLooper is taken by this thread's looper.
			if(hasFrontTafficListenerSet){
				stopFrontTrafficRequest();
			}
			Looper.prepare();
			mLooper = Looper.myLooper();
			if(mRTTConnector != null){
				try{
					hasFrontTafficListenerSet = true;
					if(mFrontTrafficCallback == null){
						mRTTConnector.startFrontTrafficListener(null);
					}else{
						// The listener's results are posted with what 0, which routes them to the
						// front callback.
						mRTTConnector.startFrontTrafficListener(new RTTConnector.FrontTrafficListener() {
							@Override
							public void onReceiveMessage(TrafficInfo aTrafficInfo) {
								Message msg = new Message();
								msg.what = 0;
								msg.obj = aTrafficInfo;
								if(handler != null){
									handler.sendMessage(msg);
								}
							}
						});
					}
				}catch(UnsupportedOperationException e){
					if(showLog){
						e.printStackTrace();
						Log.i(TAG, "[TrafficImp]FrontRequestThread UnsupportedOperationException\n" + e.getMessage());
					}
					
					Message msg = new Message();
					msg.obj = null;
					msg.what = 0;
					// This error code differs from the ones the other request threads send, so the
					// callback's onException can tell them apart.
					msg.arg1 = -2147483647;
					if(handler != null){
						handler.sendMessage(msg);
					}
				}
			}
			Looper.loop();
		}
	}
	
	@Override
	public void stopFrontTrafficRequest() {
		if(mLooper != null){
			mLooper.quit();
			mLooper = null;
		}
		if(hasFrontTafficListenerSet){
			if(mRTTConnector != null){
				mRTTConnector.stopFrontTrafficListener();
			}
		}
		hasFrontTafficListenerSet = false;
	}
	
	@Override
	public String requestTrafficByName(String aCityName, String aName,
			ITrafficCallback aCallback) {
		String result = null;
		
		if(!hasLoadPlugin){
			result = "Unable to request hotspot traffic!\nreason:Fail to load plugin!";
		}else if(isHotSpotTrafficRequesting){
			Locale locale = mRes
                    .getConfiguration().locale;
			if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
	            result = "路况请求处理中，请稍后重试！";
	        } else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
	            result = "正在處理路況請求，請稍後重試！";
	        } else {
	            result = "Traffic task is processing, Please try again later!";
	        }
		}else{
			mHotSpotTrafficCallback = aCallback;
			mAdminCode = aCityName;
			mHotSpotId = getHotSpotIdByName("abc.xml",mAdminCode,aName);
			if(showLog){
				Log.i(TAG, "[TrafficImp]requestTrafficByName 热点id mHotSpotId = " + mHotSpotId);
			}
			if(mHotSpotId == null || "".equals(mHotSpotId)){
				result = "Unable to find the hotspot!";
			}else{
				isHotSpotTrafficRequesting = true;
				HotRequestThread hotRequestThread = new HotRequestThread();
				new Thread(hotRequestThread).start();
			}
		}
		return result;
	}
	
	@Override
	public String requestTrafficByPosition(double aLon, double aLat,
			float aRadius, ITrafficCallback aCallback) {
		String result = null;
		
		if(!hasLoadPlugin){
			result = "Unable to request around traffic!\nreason:Fail to load plugin!";
		}else if(isAroundTrafficRequesting){
			Locale locale = mRes
                    .getConfiguration().locale;
			if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
	            result = "路况请求处理中，请稍后重试！";
	        } else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
	            result = "正在處理路況請求，請稍後重試！";
	        } else {
	            result = "Traffic task is processing, Please try again later!";
	        }
		}else{
			mLon = aLon;
			mLat = aLat;
			mRadius = aRadius;
			mAroundTrafficCallback = aCallback;
			isAroundTrafficRequesting = true;
			AroundRequestThread aroundRequestThread = new AroundRequestThread();
			new Thread(aroundRequestThread).start();
		}
		return result;
	}
	
	/**
	 * Clamps the period to between one and ten minutes before passing it to the connector: 30000
	 * becomes 60000, and 900000 becomes 600000.
	 */
	public void setFrontTrafficPeriod(int aDelayTime) {
		if(!hasLoadPlugin){
			return;
		}
		
		int delayTime = aDelayTime;
		if(delayTime < MIN_DELAY_TIME){
			delayTime = MIN_DELAY_TIME;
		}
		if(delayTime > MAX_DELAY_TIME){
			delayTime = MAX_DELAY_TIME;
		}
		if(mRTTConnector != null){
			mRTTConnector.setFrontTrafficPeriod(delayTime);
		}
	}
	
	/**
	 * AroundRequestThread<br>
	 * implements Runnable and the method of run().
	 * used in requesting AroundTraffic
	 */
	
	class AroundRequestThread implements Runnable{
		private static final int MAX_RETRY_COUNT = 3;
    	/**
    	 * One Message is shared by every attempt, but each run sends it only once, on success or
    	 * on the final failure.
    	 */
    	private Message msg = new Message();
    	private int count = 0;
    	
    	/**
		 * requestTrafficByXY
		 */
    	
		private void requestTrafficByXY() {
			if(mRTTConnector != null){
				try {
					TrafficInfo trafficInfo = mRTTConnector.requestTrafficByXY(mLon,mLat,mRadius);
					msg.obj = trafficInfo;
					msg.what = 1;
					if(handler != null){
						handler.sendMessage(msg);
					}
				} catch (NetworkException ex) {
					count++;
					if (count <= MAX_RETRY_COUNT) {
						reRequestTrafficByXY();
					} else {
						if(showLog){
							ex.printStackTrace();
							Log.i(TAG, "[TrafficImp]AroundRequestThread NetworkException\n" + ex.getMessage());
						}
						msg.obj = null;
						msg.what = 1;
						msg.arg1 = Integer.MIN_VALUE;
						if(handler != null){
							handler.sendMessage(msg);
						}
					}
				}
			}else{
				// This code, sent when there is no connector, is also used by the hotspot thread.
				msg.obj = null;
				msg.what = 1;
				msg.arg1 = -2147483646;
				if(handler != null){
					handler.sendMessage(msg);
				}
			}
		}
		
		private void reRequestTrafficByXY(){
			requestTrafficByXY();
		}
		
		@Override
		public void run() {
			requestTrafficByXY();
		}
	}
	
	/**
	 * HotRequestThread<br>
	 * implements Runnable and the method of run().
	 * used in requesting HotSpotTraffic
	 */
	
	class HotRequestThread implements Runnable{
		@Override
		public void run() {
			Message msg = new Message();
			if(mRTTConnector != null){
				try {
					TrafficInfo trafficInfo = mRTTConnector.requestTrafficByID(mAdminCode,mHotSpotId);
					msg.obj = trafficInfo;
					msg.what = 2;
					if(handler != null){
						handler.sendMessage(msg);
					}
				} catch (NetworkException ex) {
					if(showLog){
						ex.printStackTrace();
						Log.i(TAG, "[TrafficImp]HotRequestThread NetworkException\n" + ex.getMessage());
					}
					msg.obj = null;
					msg.what = 2;
					msg.arg1 = Integer.MIN_VALUE;
					if(handler != null){
						handler.sendMessage(msg);
					}
				}
			}else{
				msg.obj = null;
				msg.what = 2;
				msg.arg1 = -2147483646;
				if(handler != null){
					handler.sendMessage(msg);
				}
			}
		}
	}
	
	/**
	 * Tries the telephony device id first, then Build.SERIAL, then the Wi-Fi MAC address. A null
	 * or empty value moves on to the next source, and null is returned if all three fail.
	 */
	private String getDeviceId(Context context){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		if(imei == null || imei.length() <= 0){
			imei = getSerialNumber();
		}
		if(imei == null || imei.length() <= 0){
			imei = getMacAddr(context);
		}
		return imei;
	}
	
	@SuppressLint("NewApi")
	private String getSerialNumber(){
		String serial = null;
		// Build.SERIAL exists from API 9, and NoSuchFieldError covers runtimes without the field.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			try {
				serial = Build.SERIAL;
			} catch (NoSuchFieldError ex) {
				
			}
		}
		return serial;
	}
	
	/**
	 * get the unique id of MAC address
	 * @param context
	 * @return the id of MAC address
	 */
	
	private String getMacAddr(Context context){
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String macAddr = null;
		if(wifi != null){
			WifiInfo info = wifi.getConnectionInfo();
			
			if(info != null){
				macAddr = info.getMacAddress();
				if(macAddr != null){
					// Colons are removed, so "00:11:22:33:44:55" becomes "001122334455".
					macAddr = macAddr.trim().replaceAll(":", "");
				}
			}
		}
		return macAddr;
	}
	
	/**
	 * Overwrites the file, or appends when append is true. Any failure is printed and not
	 * rethrown, and the stream is closed in finally.
	 */
	private void writeFile(String filePath, byte[] buffer, boolean append) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(filePath, append);
			out.write(buffer);
			out.flush();		
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * TrafficHandler<br>
	 * extends the Handler and implements the method handleMessage(Message msg).
	 */
	
	private static class TrafficHandler extends Handler{
		/**
		 * A WeakReference lets the plugin be garbage-collected while messages are still queued;
		 * messages that arrive after that are dropped.
		 */
		private final WeakReference<TrafficImp> mInstance;
		
		public TrafficHandler(TrafficImp imp) {
			mInstance = new WeakReference<TrafficImp>(imp);
		}
		
		@Override
		public void handleMessage(Message msg) {
            TrafficImp instance = mInstance.get();
            if (instance != null) {
            	instance.doHandleMessage(msg);
            }
		}
	}
	
	/**
	 * Dispatches a traffic result (0: front, 1: around, 2: hotspot) to its callback.
	 */
	
	private synchronized void doHandleMessage(Message msg) {
		ITrafficCallback trafficCallback = null;
		int msgWhat = msg.what;
		switch(msgWhat){
		case 0:
			isFrontTrafficRequesting = false;
			trafficCallback = mFrontTrafficCallback;
			break;
		case 1:
			isAroundTrafficRequesting = false;
			trafficCallback = mAroundTrafficCallback;
			break;
		case 2:
			isHotSpotTrafficRequesting = false;
			trafficCallback = mHotSpotTrafficCallback;
			break;
		}
		TrafficInfo trafficInfo = (TrafficInfo)msg.obj;
		
		if(msg.arg1 != 0){
			if(trafficCallback != null){
				trafficCallback.onException(msg.arg1);
			}
		}else{
			Bundle bundle = new Bundle();
			if(trafficInfo != null){
	        	
	        	bundle.putInt("callbacktype", msgWhat);
	        	bundle.putString("resultflag", trafficInfo.getResultFlag());
	        	bundle.putString("timestamp", trafficInfo.getTimestamp());
	        	bundle.putString("batchtime", trafficInfo.getBatchtime());
	        	bundle.putSerializable("trafficlist", (Serializable)trafficInfo.getTrafficList());
	        	
	        	bundle.putSerializable("url", trafficInfo.getUrl());
	        	
	        }else{
	        	bundle.putInt("callbacktype", msgWhat);
	        }
	        if(trafficCallback != null){
		        trafficCallback.onTrafficInfo(bundle);
	        }
		}
	}
	
	/**
	 * @return hot spot id, or null if none matches
	 */
	
	private String getHotSpotIdByName(String xmlPath,String aAdminCode, String aName){
		if(aName == null || "".equals(aName) || aAdminCode == null || "".equals(aAdminCode)){
			return null;
		}
		
		String hotSpotId = null;
		
		InputStream is = null;
		if(mHotSpotList == null){
			try {
				is = mRes.getAssets().open(xmlPath);
				mHotSpotList = XmlParser.parseXMLbySAX(is);
			} catch (Exception ex) {
				if(showLog){
					ex.printStackTrace();
					Log.i(TAG, "[TrafficImp]getHotSpotIdByName Exception\n" + ex.getMessage());
				}
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						
					}
				}
			}
		}
		
		if(mHotSpotList != null){
			for(HotSpotTrafficInfo info : mHotSpotList){
				if(aAdminCode.equals(info.getAdminCode()) && aName.equals(info.getHotSpotName())){
					hotSpotId = info.getHotSpotId();
					break;
				}
			}
		}
		return hotSpotId;
	}
}
