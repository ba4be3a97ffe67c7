/*
 * Demo screen that drives device discovery and connection through the UNTool singleton. onCreate
 * registers a callback and queues a search after 1 s. The callback maps each reply's IOCTRL type
 * to a handler message, and the handler runs the chain search reply, connect request, connect
 * reply, refresh on its own thread. A search that finds nothing and a connect that fails each
 * queue another search 1 s later. Buttons open the video and connect screens, tear the tool down,
 * or request a config once a device has a valid sid.
 */
package com.meltelin.un.tool.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meltelin.un.tool.R;
import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.domain.UNDevice;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNLog;
import com.meltelin.un.tool.util.UNTool;

import java.io.UnsupportedEncodingException;

public class StartActivity extends Activity implements View.OnClickListener {
	
	private final String TAG = "StartActivity";
	
	private Button btnGoVideo;
	private Button btnQRCode;
	private Button btnExit;
	private Button btnConfig;
	
	private TextView tvSid;
	
	public static final int CONNECT_REQUEST_CODE = 1000;
	public static final int CONNECT_RESULT_CODE	= 1001;
	
	//接收消息类型
	private static final int OPT_REFRESH_DEVICE 		= 0;
	private static final int OPT_TOTAL_EXIT 			= 1;
	//发送消息
	private static final int SEND_SEARCH_DEVICE 		= 101;
	private static final int SEND_CONNECT_DEVICE 		= 102;
	private static final int SEND_IOCTRL_MSG 			= 103;
	//响应消息
	private static final int RESP_SEARCH_DEVICE 		= 201;
	private static final int RESP_CONNECT_DEVICE_SUCCESS= 202;
	private static final int RESP_CONNECT_DEVICE_FAIL	= 203;
	
	/**
	 * Static, so it outlives this activity instance. respSearchDevice creates it with sid -1, and
	 * the connect replies replace that sid.
	 */
	public static UNDevice unDevice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_start);
	    
	    btnGoVideo = findViewById(R.id.go_video);
	    btnQRCode = findViewById(R.id.qrcode);
	    btnExit = findViewById(R.id.exitall);
	    btnConfig = findViewById(R.id.get_config);
	    
	    tvSid = findViewById(R.id.sid);
	    
	    btnGoVideo.setOnClickListener(this);
	    btnQRCode.setOnClickListener(this);
	    btnExit.setOnClickListener(this);
	    btnConfig.setOnClickListener(this);
	    
	    UNTool.getInstance().initTool(this);
		UNTool.getInstance().setCallbackListener(callbackListener);
	   
		// Only the first search is queued here. Later searches are queued by respSearchDevice when
		// none is found and by respConnectDevFail.
		handler.sendEmptyMessageDelayed(SEND_SEARCH_DEVICE, 1000);
	}	
	
	@Override
	protected void onResume() {
		super.onResume();

	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		UNTool.getInstance().setCallbackListener(null);
		// Removing every pending message ends the 1 s search retry chain. Clearing the listener
		// keeps UNTool replies from posting to a dead activity.
		handler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.exitall) {
			exitall();
		} else if(id == R.id.go_video) {
			goVideo();
		} else if(id == R.id.qrcode) {
			createQRCode();
		} else if (id == R.id.get_config) {
			// A config request needs a connected device. Its sid comes from the connect reply and
			// stays -1 until a connect succeeds.
			if(unDevice == null || unDevice.getSid() < 0) {//尚未连接设备
				return;
			}
			// Type 41012 is sent with no payload. A reply of type 41013 comes back through the
			// callback's default branch and reaches respGetConfig.
			IOCtrlMessage ioctrlMsg = new IOCtrlMessage(unDevice.getSid(),
					41012, null, 0);
			Message msg = handler.obtainMessage();
			msg.what = SEND_IOCTRL_MSG;
			msg.obj = ioctrlMsg;
			handler.sendMessage(msg);	
		}
	}
	
	private void createQRCode() {
		Intent intent = new Intent(this, ConnectFragmentActivity.class);
		startActivityForResult(intent, CONNECT_REQUEST_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Both the request code and the custom result code must match. The tool is then torn down
		// after a 500 ms delay.
		if(requestCode == CONNECT_REQUEST_CODE  && resultCode == CONNECT_RESULT_CODE) {
			UNLog.debug_print(0, TAG, "onActivityResult here!");
			handler.sendEmptyMessageDelayed(OPT_TOTAL_EXIT, 500);
		}		
	}
	
	private void exitall() {
		UNLog.debug_print(0, TAG, "exitall");
		UNTool.getInstance().deInitTool(this);
	}
	
	private void goVideo() {
		Log.e(TAG, "goVideo");
		Intent intent = new Intent(this, ShowVideoActivity.class);
		startActivity(intent);
	}
	
	/**
	 * A Handler built with no Looper argument binds to the constructing thread's Looper. Every
	 * request and reply step, and the reads and writes of hasSearchedDev and unDevice, therefore
	 * run one at a time on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case OPT_REFRESH_DEVICE: 
					refreshDevice();
					break;
				case OPT_TOTAL_EXIT:
					exitall();
					break;
				case SEND_SEARCH_DEVICE:
					// Once exactly one device has been found, scheduled searches do nothing until
					// its connect fails.
					if(!hasSearchedDev) {//未搜索到设备
						UNTool.getInstance().sendSearchDevice();
					}			
					break;
				case SEND_CONNECT_DEVICE:
					sendConnectDevice((UNDevice)msg.obj);
					break;
				case SEND_IOCTRL_MSG:
					sendIOCtrlMsg((IOCtrlMessage)msg.obj);
					break;
				case RESP_SEARCH_DEVICE:
					respSearchDevice((IOCtrlReturnMsg)msg.obj);
					break;
				case RESP_CONNECT_DEVICE_SUCCESS:
					respConnectDevSuccess((IOCtrlReturnMsg)msg.obj);
					break;
				case RESP_CONNECT_DEVICE_FAIL:
					respConnectDevFail((IOCtrlReturnMsg)msg.obj);
					break;	
				case 41013:
					respGetConfig((IOCtrlReturnMsg)msg.obj);
					break;
				// Callback types not mapped to a RESP_ constant are posted with their raw value,
				// so a reply of type 2468 finishes this activity.
				case 2468:
					finish();
					break;
				default:
					break;
			}
	    }
	};
	
	/**
	 * Set true only by a search reply that counts exactly one device. Set false again when a reply
	 * counts zero devices or when a connect fails.
	 */
	private boolean hasSearchedDev = false;
	private void refreshDevice() {
		UNLog.debug_print(0, TAG, "refreshDevice devices = " + unDevice);

		if(unDevice != null) {
			tvSid.setText(unDevice.getUid());
		}
	}

	private void sendConnectDevice(UNDevice device) {
		UNLog.debug_print(0, TAG, "sendConnectDevice() device = " + device);
		
		UNTool.getInstance().sendConnectDevice(device.getUid(), device.getPassword());	
	}
	
	private void sendIOCtrlMsg(IOCtrlMessage ioctlMsg) {
		UNLog.debug_print(0, TAG, "sendIOCtrlMsg() ioctlMsg = " + ioctlMsg);
		
		UNTool.getInstance().sendIOCtrlMsg(ioctlMsg);
	}
	
	private void respSearchDevice(IOCtrlReturnMsg rtnMsg) {
		UNLog.debug_print(0, TAG, "respSearchDevice()");
		
		// The device count is the payload length divided by one record's size. For example, a
		// length of twice the size gives 2, and leftover bytes are dropped by the integer
		// division. Only the record at offset 0 is parsed below.
		int num = rtnMsg.getLen() / UNIOCtrlDefs.LanSearchInfo.getTotalSize();
		UNLog.debug_print(0, TAG, "the num of devices is " + num);
		if(num == 0) {//未搜索到设备
			UNLog.debug_print(3, TAG, "respSearchDevice() returnMsg to num == 0!");
			
			hasSearchedDev = false;
			// Queues the next retry. The SEND_SEARCH_DEVICE case runs it only while hasSearchedDev
			// is false.
			handler.sendEmptyMessageDelayed(SEND_SEARCH_DEVICE, 1000); //延时再搜素设备
		} else {
			if(num == 1) {//找到一个设备，则不需要继续往下去搜索设备
				hasSearchedDev = true;
				// Drops any search queued before this reply arrived, since a device is now in
				// hand.
				if(handler.hasMessages(SEND_SEARCH_DEVICE)) {
					handler.removeMessages(SEND_SEARCH_DEVICE);
				}
			}
			String uid = "";
			String ip = "";
			int port = -1;
			UNIOCtrlDefs.LanSearchInfo info = new UNIOCtrlDefs.LanSearchInfo(rtnMsg.getData(), 0);
			UNLog.debug_print(0, TAG, "respSearchDevice() info = " + info);
			
			try {
				// String.trim() strips leading and trailing chars up to U+0020, which includes NUL
				// padding in the fixed-size byte field.
				uid = new String(info.UID, "UTF-8").trim();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				UNLog.debug_print(3, TAG, "respSearchDevice() uid 2 String error!");
			}
			
			// On an empty uid no device is built, no connect is sent and no further search is
			// queued from this path.
			if(uid == null || "".equals(uid)) {
				UNLog.debug_print(3, TAG, "respSearchDevice() uid null error!");
				return;
			}
			
			try {
				ip = new String(info.IP, "UTF-8").trim();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				UNLog.debug_print(0, TAG, "respSearchDevice() ip 2 String error!");
			}
			
			// Built with password "12345", sid -1 (the not-connected mark tested in onClick), port
			// -1 and state 0. It replaces any earlier device.
			unDevice = new UNDevice(uid, "12345", -1, ip, port, 0);
			
			Message msg = handler.obtainMessage();
			msg.what = SEND_CONNECT_DEVICE;
			msg.obj = unDevice;
			handler.sendMessage(msg);	//发送连接设备
		}
	}
	
	private void respConnectDevSuccess(IOCtrlReturnMsg rtnMsg) {
		UNLog.debug_print(0, TAG, "respConnectDevSuccess() rtnMsg = " + rtnMsg);
		
		// The sid from the reply becomes valid here, which enables the config button, and state
		// becomes 2 before the label is refreshed.
		unDevice.setSid(rtnMsg.getSid());
		unDevice.setState(2);
		
		handler.sendEmptyMessage(OPT_REFRESH_DEVICE);
	}
	
	private void respConnectDevFail(IOCtrlReturnMsg rtnMsg) {
		UNLog.debug_print(0, TAG, "respConnectDevFail() rtnMsg = " + rtnMsg);
		
		// The sid from the failed reply is stored too. onClick only rejects a sid below 0.
		unDevice.setSid(rtnMsg.getSid());
		
		// A scheduled search only runs while hasSearchedDev is false.
		hasSearchedDev = false;
		handler.sendEmptyMessageDelayed(SEND_SEARCH_DEVICE, 1000); //延时再搜素设备
	}
	
	private void respGetConfig(IOCtrlReturnMsg rtnMsg) {
		UNLog.debug_print(0, TAG, "respGetConfig() rtnMsg = " + rtnMsg);
		
		// The reply payload is parsed into the config structure, and the result is only logged.
		UNIOCtrlDefs.AW_cdr_net_config config = new UNIOCtrlDefs.AW_cdr_net_config(rtnMsg.getData());
		UNLog.debug_print(0, TAG, "respGetConfig() \n config = " + config);
	}
	
	private UNTool.UNToolCallbackListener callbackListener = new UNTool.UNToolCallbackListener() {
		@Override
		public void handleUNToolCallback(IOCtrlReturnMsg rtnMsg) {
			UNLog.debug_print(0, TAG, "handleUNToolCallback() type = " + rtnMsg.getIOCTRLType());
			Message msg = handler.obtainMessage();
			msg.obj = rtnMsg;
			msg.what = -1;
			switch (rtnMsg.getIOCTRLType()) {
				case 12322:
					msg.what = RESP_SEARCH_DEVICE;
					//取消重复搜索设备消息
					if(handler.hasMessages(SEND_SEARCH_DEVICE)) {
						handler.removeMessages(SEND_SEARCH_DEVICE);
					}
					break;
				case 12289:
					msg.what = RESP_CONNECT_DEVICE_SUCCESS;
					break;
				case 12290:
					msg.what = RESP_CONNECT_DEVICE_FAIL;	
					break;			
				default:
					// Unmapped types are forwarded with the raw type as msg.what. That is how
					// 41013 and 2468 reach their cases in handleMessage.
					msg.what = rtnMsg.getIOCTRLType();	
					break;
			}
			if(msg.what != -1) {		
				handler.sendMessage(msg);
			}
			
		}
	};

}
