/*
 * Test screen for a traffic plugin: onCreate builds a TrafficImp, loads it with this activity, and
 * only issues requests when that load returned null. Button clicks send position or name queries
 * whose callbacks go to doTrafficInfo, which appends a formatted report to the text box, or to
 * doException, which shows a toast. The front-traffic flag is saved across recreation, so a
 * rebuilt activity can restart the front request and onDestroy knows whether to stop it before
 * unloading the plugin.
 */
package com.plugin.sdcardapk.newrttc;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.autonavi.xmgd.middleware.plugin.interfaces.ITrafficPlugin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class MainActivity2 extends Activity {
	private ITrafficPlugin mTrafficPlugin;
	private Button mBtn1, mBtn2, mBtn3, mBtn4;
	private EditText mEditText1;

	/**
	 * Non-null means the load failed; every request path checks for null first.
	 */
	private String mLoadResult = null;
	/**
	 * True once requestFrontTraffic has been issued from this screen.
	 */
	private boolean mIsFrontLaunch = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		initViews();
		// offer the context for using
		mTrafficPlugin = new TrafficImp();
		mLoadResult =  mTrafficPlugin.load(this, null);

		// Only a recreated activity restarts the front request, and only when it was running
		// before.
		if (savedInstanceState != null) {
			mIsFrontLaunch = savedInstanceState.getBoolean("mIsFrontLaunch");
			if (mLoadResult == null && mIsFrontLaunch) {
				mTrafficPlugin.requestFrontTraffic(null);
			}
		}

		// Buttons 1, 2 and 4 are hidden, so btn3 is the only request button a user can press.
		mBtn1.setVisibility(View.GONE);
		mBtn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mLoadResult == null){
					mTrafficPlugin.requestFrontTraffic(null);
				}
			}
		});
		mBtn2.setVisibility(View.GONE);
		mBtn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		mBtn3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mLoadResult == null){
					// Fixed coordinates with a 500f radius; both callback methods forward to this
					// activity's handlers.
					mTrafficPlugin.requestTrafficByPosition(118.186064, 24.489446, 500f,
							new ITrafficPlugin.ITrafficCallback() {

								@Override
								public void onTrafficInfo(Bundle info) {
									doTrafficInfo(info);
								}

								@Override
								public void onException(int exceptionType) {
									doException(exceptionType);
								}
							});

					// The flag keeps repeated clicks from starting the front request more than
					// once.
					if (!mIsFrontLaunch) {
						mIsFrontLaunch = true;
						mTrafficPlugin.requestFrontTraffic(null);
					}
				}
			}
		});
		mBtn4.setVisibility(View.GONE);
		mBtn4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mLoadResult == null){
					mTrafficPlugin.requestTrafficByName("610100", "唐延路",
							new ITrafficPlugin.ITrafficCallback() {

								@Override
								public void onTrafficInfo(Bundle info) {
									doTrafficInfo(info);
								}

								@Override
								public void onException(int exceptionType) {
									doException(exceptionType);
								}
							});
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("mIsFrontLaunch", mIsFrontLaunch);
	}

	/**
	 * A null bundle is ignored and leaves the text box unchanged.
	 */
	private void doTrafficInfo(Bundle bundle) {
		if (bundle != null) {
			String resultFlag = bundle.getString("resultflag");
			String timestamp = bundle
					.getString("timestamp");
			String batchtime = bundle
					.getString("batchtime");

			@SuppressWarnings("unchecked")
			List<String> roadList = (List<String>) bundle
					.getSerializable("trafficlist");
			String url = bundle.getString("url");

			// A missing key gives -1, which falls to the unknown label; for example, 2 picks the
			// hotspot label.
			int callbackType = bundle.getInt("callbacktype", -1);

			String ct = "";
			if (callbackType == 0) {
				ct = "前方路况类型";
			} else if (callbackType == 1) {
				ct = "周边路况类型";
			} else if (callbackType == 2) {
				ct = "热点路况类型";
			} else {
				ct = "未知路况类型";
			}

			StringBuilder sb = new StringBuilder("");
			CharSequence currentTime = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
			sb.append("服务器返回信息时间：").append(currentTime).append("\n");
			sb.append("Callback Type:").append(ct).append("\n");
			sb.append("Result Flag: " + resultFlag + "\n");
			sb.append("timestamp: " + timestamp + "\n");
			sb.append("Batchtime: " + batchtime + "\n");
			sb.append("TrafficInfo: \n");
			// A missing list prints the literal "null" instead of an index list.
			if (roadList != null) {
				for (int i = 0; i < roadList.size(); i++) {
					sb.append(i + ":" + roadList.get(i) + "\n");
				}
			} else {
				sb.append("null\n");
			}

			sb.append("url: " + url).append("\n");

			// Reports are appended, so earlier results stay visible above the new one.
			mEditText1.append("\n");
			mEditText1.append(sb.toString());
		}

	}

	// exception codes reported by the traffic plugin callback
	private void doException(int exceptionType) {
		// Matches Integer.MIN_VALUE, MIN_VALUE + 1 and MIN_VALUE + 2; any other code shows
		// nothing.
		switch (exceptionType) {
		case Integer.MIN_VALUE:
			Toast.makeText(this, "网络异常！", Toast.LENGTH_LONG).show();
			break;
		case -2147483647:
			Toast.makeText(this, "请开启GPS！", Toast.LENGTH_LONG).show();
			break;
		case -2147483646:
			Toast.makeText(this, "未知错误！", Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {

		// The front request is stopped before unload, and only when this screen started it.
		if (mIsFrontLaunch) {
			mTrafficPlugin.stopFrontTrafficRequest();
		}
		
		mTrafficPlugin.unload();
		super.onDestroy();
	}

	 /**
	  * Opens the file in append or overwrite mode as requested; write errors are printed rather
	  * than thrown, and close failures are silently dropped.
	  */
	 public void writeFile(String f,byte[] array,boolean append)
	 {
	   FileOutputStream fos = null;
	   try
	   {
	     fos=new FileOutputStream(f,append);
	     fos.write(array);
	     fos.flush();
	   }
	   catch (Exception e)
	   {
	     e.printStackTrace();
	   }
	   finally
	   {
	     if (fos!=null)
	     {
	       try
	       {
	    	   fos.close();
	       }
	       catch (IOException e)
	       {
	       }
	     }
	   }
	 }

	/**
	 * Must run before the listeners are attached in onCreate, which use these fields directly.
	 */
	private void initViews() {
		mBtn1 = (Button) this.findViewById(R.id.btn1);
		mBtn2 = (Button) this.findViewById(R.id.btn2);
		mBtn3 = (Button) this.findViewById(R.id.btn3);
		mBtn4 = (Button) this.findViewById(R.id.btn4);
		mEditText1 = (EditText) this.findViewById(R.id.text111);
	}
}
