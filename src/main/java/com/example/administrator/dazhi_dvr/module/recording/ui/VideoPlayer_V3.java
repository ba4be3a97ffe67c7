/*
 * Shows the live camera stream of a device found by a network search and drives its recording,
 * photo and settings screens. At start the native net client and tool are set up and a search is
 * sent; the tool's callbacks become handlerV3 messages, so a search reply leads to a connect
 * request, and a successful connect stores the sid and starts the stream through videoHandlerV3.
 * Recording, photo and mode commands go to the device as Volley GET requests whose XML replies are
 * converted to JSON and read at Function/Status. Two Timers, recreated each time counting starts,
 * drive an elapsed-time label and a blinking recording mark on the main thread. The static
 * unDevice carries the sid used by the search, stream threads and teardown.
 */
package com.example.administrator.dazhi_dvr.module.recording.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.common.constant.Constant;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.common.utils.XmlToJson;
import com.example.administrator.dazhi_dvr.module.sd.ui.SdCard;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.domain.UNDevice;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNJni;
import com.meltelin.un.tool.util.UNLog;
import com.meltelin.un.tool.util.UNTool;
import com.meltelin.un.tool.video.GlViewDec;
import com.meltelin.un.tool.video.UNVideoViewHelper;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

public class VideoPlayer_V3 extends BaseActivity {

	private final String TAG = "StartActivity";
	private ProgressBar mLoadingView;
	private RelativeLayout parentView_v3;
	private RelativeLayout head;
	private RelativeLayout foot;
	private GlViewDec renderView;
	private View tagView;
	private TextView sizeText;
	/**
	 * Display-size mode, kept in 1..6. init applies the same layout as portrait mode 1 directly,
	 * so the field starts at 1 to match, and setVideoSize advances it before applying a mode.
	 */
	private int mCurrentSize = 1;
	/**
	 * Becomes true only when videoHandlerV3 has started the stream; onResume uses it to restart
	 * playback after a pause, so before the first successful connect nothing is restarted.
	 */
	private boolean flagVideo;
	private RadioButton videoStart;
	private RadioButton videoStop;
	private ImageView videotape;
	public static final int CONNECT_REQUEST_CODE = 1000;
	public static final int CONNECT_RESULT_CODE = 1001;
	/**
	 * Static, so the device and its sid are shared by every instance of this activity and are read
	 * from the background threads that start and stop the stream.
	 */
	public static UNDevice unDevice;
	private RadioButton takePhoto;
	private RadioButton videoState;
	private RadioButton photoState;
	private TextView videoText;
	private RadioButton videoSetting;
	private Timer videotape_timer;
	private Timer subsectionTimer;
	private UNVideoViewHelper videoHelper_v3;
	private Handler videoHandlerV3;
	private TextView videoTime;
	/**
	 * Minutes after which the elapsed-time label wraps back to zero; 3 is used until the
	 * getSubsectionTime reply replaces it.
	 */
	private int subsectionTime = 3;
	private Handler timeHandler;
	private Configuration config;
	private DisplayMetrics dm;
	private Resources resources;
	/**
	 * Confirm and cancel labels, filled in init and passed to the two-button dialogs.
	 */
	private String[] mStringBts;
	private Handler handler;
	private View xian_v3;
	
	@Override
	protected int setViewId() {
		return R.layout.video_player_v3;
	}
	/**
	 * 关闭视屏播放页面
	 */
	public void colseRecording_v3(View v) {
		this.finish();
	}

	public void videoSize_v3(View v) {
		setVideoSize();
	}
	/**
	 * 控制视频大小
	 */
	private void setVideoSize() {
		// Reads the current screen size on every call, so the same mode gives different pixel
		// sizes in portrait and landscape.
		DisplayMetrics screenVideo = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(screenVideo);
		int screenWidth = screenVideo.widthPixels;
		int screenHeigh = screenVideo.heightPixels;
		// Cycles the mode 1→2→…→6 and then back to 1; the switch below picks the layout for the
		// new value.
		if (mCurrentSize < 6) {
			mCurrentSize++;
		} else {
			mCurrentSize = 1;
		}
		// The surface buffer stays 640x386 whatever the mode, so only the layout params below
		// change how large the picture is drawn.
		renderView.getHolder().setFixedSize(640, 386);
		ViewGroup.LayoutParams layoutParams = renderView.getLayoutParams();
		// The else branch covers landscape.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			switch (mCurrentSize) {
			case 1:
				sizeText.setText(R.string.video_player_best_fit);
				layoutParams.width = screenWidth;
				// Example: a 1080x1920 portrait screen gives width 1080 and height (int)(1920 /
				// 2.95) = 650, the same size init sets at start.
				layoutParams.height = (int) (screenHeigh / 2.95);
				break;
			case 2:
				sizeText.setText(R.string.video_player_fit_horizontal);
				layoutParams.width = screenWidth;
				layoutParams.height = screenHeigh / 3;
				break;
			case 3:
				sizeText.setText(R.string.video_player_fit_vertical);

				// Traced on a 1080x1920 screen this gives width 3186 and height 1920, a view wider
				// than the screen.
				layoutParams.width = (int) (screenWidth * 2.95);
				layoutParams.height = screenHeigh;
				break;
			case 4:
				sizeText.setText(R.string.video_player_16x9);
				layoutParams.width = screenWidth;
				layoutParams.height = (int) (screenHeigh / 3.16);
				break;
			case 5:
				sizeText.setText(R.string.video_player_4x3);
				layoutParams.width = screenWidth;
				layoutParams.height = (int) (screenHeigh / 2.37);
				break;
			case 6:
				sizeText.setText(R.string.video_player_original);
				layoutParams.width = (int) (screenWidth / 1.69);
				layoutParams.height = (int) (screenHeigh / 4.97);
				break;
			default:
				break;
			}
		} else {
			switch (mCurrentSize) {
			case 1:
				sizeText.setText(R.string.video_player_best_fit);
				// Example: a 1920x1080 landscape screen gives width (int)(1920 / 1.07) = 1794 and
				// full height 1080.
				layoutParams.width = (int) (screenWidth / 1.07);
				layoutParams.height = screenHeigh;
				break;
			case 2:
				sizeText.setText(R.string.video_player_fit_horizontal);
				layoutParams.width = screenWidth;
				layoutParams.height = (int) (screenHeigh * 1.07);
				break;
			case 3:
				sizeText.setText(R.string.video_player_fit_vertical);

				layoutParams.width = (int) (screenWidth / 1.07);
				layoutParams.height = screenHeigh;
				break;
			case 4:
				sizeText.setText(R.string.video_player_16x9);
				layoutParams.width = screenWidth;
				layoutParams.height = screenHeigh;
				break;
			case 5:
				sizeText.setText(R.string.video_player_4x3);
				layoutParams.width = (int) (screenWidth / 1.33);
				layoutParams.height = screenHeigh;
				break;
			case 6:
				sizeText.setText(R.string.video_player_original);
				layoutParams.width = screenWidth / 3;
				layoutParams.height = (int) (screenHeigh / 2.8);
				break;
			default:
				break;
			}
		}
		// The params object is changed in place, so setting it back is what makes the view lay out
		// again; invalidate then redraws it.
		renderView.setLayoutParams(layoutParams);
		renderView.invalidate();
	}

	@Override
	protected void findView() {
		parentView_v3 = findViewById(R.id.show_video_v3);
		mLoadingView = findViewById(R.id.video_loading_progress_v3);
		sizeText = findViewById(R.id.size_text_v3);
		videoStart = findViewById(R.id.video_start_v3);
		videoStop = findViewById(R.id.video_stop_v3);
		takePhoto = findViewById(R.id.take_photo_v3);

		videoState = findViewById(R.id.video_state_v3);
		photoState = findViewById(R.id.photo_state_v3);
		videoSetting = findViewById(R.id.video_settings_v3);
		videotape = findViewById(R.id.on_videotape_v3);
		videoText = findViewById(R.id.video_text_v3);
		videoTime = findViewById(R.id.time_v3);
		head = findViewById(R.id.head_v3);
		foot = findViewById(R.id.foot_v3);
		tagView = findViewById(R.id.tag_view_v3);
		xian_v3 = findViewById(R.id.xian_v3);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void init() {
		// Paired with jni_deInitNetClient in onDestroy; it runs before the tool is set up and the
		// search is sent.
		UNJni.jni_initNetClient();
		flagVideo = false;// 是否开启视频
		DisplayMetrics screen = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(screen);
		int widthPixels = screen.widthPixels;
		int heightPixels = screen.heightPixels;
		// The helper is built on parentView_v3, which findView must already have set; renderView
		// is the view it exposes.
		videoHelper_v3 = new UNVideoViewHelper(this, parentView_v3);
		renderView = videoHelper_v3.mRenderView;
		renderView.getHolder().setFixedSize(640, 386);
		ViewGroup.LayoutParams renderViewLayoutParams = renderView.getLayoutParams();
		renderViewLayoutParams.width = widthPixels;
		// Same formula as portrait mode 1 in setVideoSize, which is why mCurrentSize starts at 1.
		renderViewLayoutParams.height = (int) (heightPixels / 2.95);
		renderView.setLayoutParams(renderViewLayoutParams);
		renderView.invalidate();
		UNTool.getInstance().initTool(this);
		// The first LAN search runs 1 s after start. handlerV3 is a
		// field initialiser, so it already exists here.
		handlerV3.sendEmptyMessageDelayed(SEND_SEARCH_DEVICE, 1000);
		// Any message reaching this handler, whatever its what value, hides the spinner, starts
		// the stream and marks flagVideo; refreshDevice is the sender once a connect has
		// succeeded.
		videoHandlerV3 = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				hideLoading();
				playVideo();
				flagVideo = true;

			}
		};
		resources = getResources();
		config = resources.getConfiguration();
		dm = resources.getDisplayMetrics();
		mStringBts = new String[2];
		mStringBts[0] = getString(R.string.queding);
		mStringBts[1] = getString(R.string.quxiao);
		// When the extra is "true" the videoStart button, the one shown while recording, is shown
		// in place of videoStop.
		String flag = getIntent().getStringExtra("flag");
		if (flag.equals("true")) {
			videoStop.setVisibility(View.GONE);
			videoStart.setVisibility(View.VISIBLE);
		}
		// Timers exist from the start so the stop paths and onDestroy can cancel them even when
		// counting never began.
		subsectionTimer = new Timer();
		videotape_timer = new Timer();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Asks the device for the segment length so the elapsed-time label wraps at the right
		// minute.
		getSubsectionTime();
	}
	/**
	 * 获取分段录像时间
	 */
	private void getSubsectionTime() {
		String url = "http://192.168.1.254/?custom=1&cmd=3033";
		StringRequest request = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						JSONObject jsonObject = XmlToJson
								.convertXml2Json(response);
						try {
							int value = jsonObject.getJSONObject("Function")
									.getInt("Value");
							// Maps the reply's Value to minutes, e.g. Value 3 gives 5; any other
							// value keeps the previous subsectionTime, and a reply without
							// Function/Value is only logged.
							switch (value) {
							case 0:
								subsectionTime = 1;
								break;
							case 1:
								subsectionTime = 2;
								break;
							case 2:
								subsectionTime = 3;
								break;
							case 3:
								subsectionTime = 5;
								break;
							case 4:
								subsectionTime = 10;
								break;
							default:
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		VLCApplication.queue.add(request);

	}
	/**
	 * 播放视频
	 */

	private void playVideo() {
		// Runs on a new thread and reads unDevice's sid, so it only makes sense after
		// respConnectDevSuccess has stored that sid.
		new Thread(new Runnable() {
			@Override
			public void run() {
				UNTool.getInstance().sendStartVideoStream(videoHelper_v3,
						unDevice.getSid());
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the stream that onPause stopped, but only once a connect has started it at
		// least once.
		if (flagVideo) {
			playVideo();
		}
		parentView_v3.setKeepScreenOn(true);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CONNECT_REQUEST_CODE
				&& resultCode == CONNECT_RESULT_CODE) {
			UNLog.debug_print(0, TAG, "onActivityResult here!");
			// Posts OPT_TOTAL_EXIT to handlerV3 half a second later when the connect screen
			// returns the matching request and result codes.
			handlerV3.sendEmptyMessageDelayed(OPT_TOTAL_EXIT, 500);
		}
	}
	/**
	 * Message codes for handlerV3: 0 and 1 for local steps, 1xx for outgoing requests, 2xx for
	 * replies; raw callback types such as 2468 and 41013 are forwarded with their own value, so
	 * they must not reuse these numbers.
	 */
	private static final int OPT_TOTAL_EXIT = 1;
	private static final int OPT_REFRESH_DEVICE = 0 ;
	private static final int SEND_SEARCH_DEVICE = 101 ;
	private static final int SEND_CONNECT_DEVICE = 102 ;
	private static final int SEND_IOCTRL_MSG = 103 ;
	private static final int RESP_SEARCH_DEVICE = 201 ;
	private static final int RESP_CONNECT_DEVICE_SUCCESS = 202 ;
	private static final int RESP_CONNECT_DEVICE_FAIL = 203 ;
	/**
	 * 刷新设备
	 */
	private void refreshDevice() {
		// Reached through OPT_REFRESH_DEVICE after a successful connect; with a device present it
		// wakes videoHandlerV3, which starts playback.
		UNLog.debug_print(0, TAG, "refreshDevice devices = " + unDevice);

		if (null != unDevice) {
			videoHandlerV3.sendEmptyMessage(OPT_TOTAL_EXIT);
		}
	}
	/**
	 * 发送连接
	 * @param device
	 */
	private void sendConnectDevice(UNDevice device) {
		
		UNLog.debug_print(0, TAG, "sendConnectDevice() device = " + device );
		
		// The connect reply comes back later through callbackListener as type 12289 or 12290 and
		// is handled by respConnectDevSuccess or respConnectDevFail.
		UNTool.getInstance().sendConnectDevice(device.getUid(), device.getPassword());
	}

	private void sendIOCtrlMsg(IOCtrlMessage ioctlMsg) {
		
		UNLog.debug_print(0, TAG, "sendIOCtrlMsg() ioctlMsg = " + ioctlMsg);
		
		UNTool.getInstance().sendIOCtrlMsg(ioctlMsg);
	}
	/**
	 * 刷新设备条目
	 * @param rtnMsg
	 */
	private void respSearchDevice(IOCtrlReturnMsg rtnMsg) {
		
		UNLog.debug_print(0, TAG, "respSearchDevice()" );
		
		// The reply holds whole search records back to back, so the count is its length over one
		// record's size; e.g. a length of three record sizes gives 3.
		int num = rtnMsg.getLen() / UNIOCtrlDefs.LanSearchInfo.getTotalSize();
		UNLog.debug_print(0, TAG, "the num of devices is " + num );
		// No device found: clear the gate and search again in one second, repeating until a reply
		// holds at least one record.
		if(0 == num) {
			UNLog.debug_print(3, TAG, "respSearchDevice() returnMsg to num == 0!");
			this.hasSearchedDev = false;
			this.handlerV3.sendEmptyMessageDelayed(SEND_SEARCH_DEVICE, 1000);
		} else {
			// Exactly one device stops further searches; with two or more, only the first record
			// is still used below and hasSearchedDev keeps its value.
			if(1 == num) {
				this.hasSearchedDev = true;
				if(this.handlerV3.hasMessages(SEND_SEARCH_DEVICE)) {
					this.handlerV3.removeMessages(SEND_SEARCH_DEVICE);
				}
			}
			String uid = "";
			String ip = "";
			int port = -1;
			// Offset 0 selects the first record in the reply.
			UNIOCtrlDefs.LanSearchInfo info = new UNIOCtrlDefs.LanSearchInfo(rtnMsg.getData(), 0);
			UNLog.debug_print(0, TAG, "respSearchDevice() info = " + info);
			try {
				// trim also removes NUL bytes at the ends, since it drops every char up to U+0020,
				// so padding in the field does not reach the uid.
				uid = new String(info.UID,"UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				UNLog.debug_print(3, TAG, "respSearchDevice() uid 2 String error!");
			}
			// An empty uid ends here without a connect and without scheduling another search.
			if(null != uid && !"".equals(uid)) {
				try {
					ip = new String(info.IP,"UTF-8").trim();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					UNLog.debug_print(0, TAG, "respSearchDevice() ip 2 String error!");
				}
				// Replaces the static device with a fixed password, an unknown sid of -1 and port
				// -1; the real sid is filled in by the connect reply.
				unDevice = new UNDevice(uid, "12345", -1, ip, port, 0);
				// The connect is posted through handlerV3 rather than called directly, so it runs
				// after this reply has been handled.
				Message msg = handlerV3.obtainMessage();
				msg.what = SEND_CONNECT_DEVICE;
				msg.obj = unDevice;
				handlerV3.sendMessage(msg);
			} else {
				UNLog.debug_print(3, TAG, "respSearchDevice() uid null error!");
			}
		}
	}
	/**
	 * 返回链接成功
	 * @param rtnMsg
	 */
	private void respConnectDevSuccess(IOCtrlReturnMsg rtnMsg) {
	
		UNLog.debug_print(0, TAG, "respConnectDevSuccess() rtnMsg = " + rtnMsg);
		
		// The sid is stored before OPT_REFRESH_DEVICE is sent, so the stream thread started
		// afterwards reads the connected sid; state 2 is set on the same object.
		unDevice.setSid(rtnMsg.getSid());
		unDevice.setState(2);
		this.handlerV3.sendEmptyMessage(OPT_REFRESH_DEVICE);
	}
	/**
	 * 返回链接失败
	 * @param rtnMsg
	 */
	private void respConnectDevFail(IOCtrlReturnMsg rtnMsg) {
		
		UNLog.debug_print(0, TAG, "respConnectDevFail() rtnMsg = " + rtnMsg);
		
		// The sid is stored even on failure, and a new search is scheduled 1 s later.
		// SEND_SEARCH_DEVICE only sends a search while hasSearchedDev is false, so it is cleared.
		unDevice.setSid(rtnMsg.getSid());
		this.hasSearchedDev = false;
		this.handlerV3.sendEmptyMessageDelayed(SEND_SEARCH_DEVICE, 1000);
	}
	
	private void respGetConfig(IOCtrlReturnMsg rtnMsg) {
		
		UNLog.debug_print(0, TAG, "respGetConfig() rtnMsg = " + rtnMsg);
		
		// The config is parsed only to be logged; nothing else reads it.
		UNIOCtrlDefs.AW_cdr_net_config config = new UNIOCtrlDefs.AW_cdr_net_config(rtnMsg.getData());
		
		UNLog.debug_print(0, TAG, "respGetConfig() \n config = " + config );
		
	}
	
	/**
	 * Gate for SEND_SEARCH_DEVICE: true once a single device has been found, so stray delayed
	 * search messages do nothing.
	 */
	private boolean hasSearchedDev = false;
	
	/**
	 * Created in the field initialiser when the activity is constructed; every search, connect and
	 * reply step passes through this one handler, so they run one at a time in posting order.
	 */
	Handler handlerV3 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case OPT_REFRESH_DEVICE:
				refreshDevice();
				break;
			case SEND_SEARCH_DEVICE:
				// A search is only sent while no device has been found; respSearchDevice and
				// respConnectDevFail clear the gate to allow another.
				if(!hasSearchedDev) {
					UNTool.getInstance().sendSearchDevice();
				} 
				break;
			case SEND_CONNECT_DEVICE:
				sendConnectDevice((UNDevice) msg.obj);
				break;
			case SEND_IOCTRL_MSG:
				sendIOCtrlMsg((IOCtrlMessage) msg.obj);
				break;
			case RESP_SEARCH_DEVICE:
				respSearchDevice((IOCtrlReturnMsg) msg.obj);
				break;
			case RESP_CONNECT_DEVICE_SUCCESS:
				respConnectDevSuccess((IOCtrlReturnMsg) msg.obj);
				break;
			case RESP_CONNECT_DEVICE_FAIL:
				respConnectDevFail((IOCtrlReturnMsg) msg.obj);
				break;
			// Callback types outside the mapped ones arrive here with their raw value as what, via
			// the default branch of callbackListener.
			case 2468:
				// exit current activity
				finish();
				break;
			case 41013 :	//获取配置
				respGetConfig((IOCtrlReturnMsg) msg.obj);
				break;
			default:
				break;
			}
		}
	};
	
	
	

	/**
	 * Turns each tool callback into a handlerV3 message, so the reply is handled on the thread
	 * that owns handlerV3's looper rather than the one that delivered the callback.
	 */
	private UNTool.UNToolCallbackListener callbackListener = new UNTool.UNToolCallbackListener() {
		@Override
		public void handleUNToolCallback(IOCtrlReturnMsg rtnMsg) {
			
			UNLog.debug_print(0, TAG, "handleUNToolCallback() type = " + rtnMsg.getIOCTRLType());
			Message msg = handlerV3.obtainMessage();
			msg.obj = rtnMsg;
			// -1 marks "nothing to send"; the switch below always replaces it, so a message is
			// dropped only when the callback type is itself -1.
			msg.what = -1;
			switch(rtnMsg.getIOCTRLType()){
			case 12289:
				msg.what = RESP_CONNECT_DEVICE_SUCCESS;
				break;
			case 12290:
				msg.what = RESP_CONNECT_DEVICE_FAIL;
				break;
			case 12322:
				msg.what = RESP_SEARCH_DEVICE;
				// A search reply has arrived, so any still pending delayed search is removed
				// before the reply is processed.
				if(handlerV3.hasMessages(SEND_SEARCH_DEVICE)) {
					handlerV3.removeMessages(SEND_SEARCH_DEVICE);
				}
				break;
			default:
				// Unmapped types are forwarded with their own value, e.g. type 41013 becomes what
				// 41013 and reaches respGetConfig.
				msg.what = rtnMsg.getIOCTRLType();
				break;
			}
			if(-1 != msg.what) {
				handlerV3.sendMessage(msg);
			}
		}
	};

	@Override
	protected void initEvents() {
		// The search sent from init is answered through this listener, so it has to be registered
		// before that reply comes in.
		UNTool.getInstance().setCallbackListener(callbackListener);
		// Blink handler: 1 shows the recording mark and 2 hides it; the messages come from the
		// videotape_timer task in onLuXiang.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					videotape.setVisibility(View.VISIBLE);
					break;
				case 2:
					videotape.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}

		};

		// Runs once per subsectionTimer tick on the main thread, advancing the minute:second
		// counter shared with the start and stop paths.
		timeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				second++;
				if (second == 60) {
					second = 0;
					minute++;
				}
				// Values are not zero-padded, so 2 minutes 5 seconds shows as "2:5".
				videoTime.setText(minute + ":" + second);
				// The label shows the segment length before wrapping; with subsectionTime 3, after
				// "2:59" comes "3:0", then minute is reset and the next tick shows "0:1".
				if (minute == subsectionTime) {
					minute = 0;
				}
			}
		};
		// Asks the device whether it is recording so the buttons and counters match its state when
		// the screen opens.
		isonRecording();

	}

	@Override
	protected void loadData() {

	}

	private void showLoading() {
		mLoadingView.setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		mLoadingView.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the stream whenever the screen leaves the foreground; onResume starts it again
		// when flagVideo is set.
		stopVideo();

		parentView_v3.setKeepScreenOn(false);
	}

	private void stopVideo() {
		// Stream stop also runs on its own thread and uses the sid stored in unDevice. Before any
		// search has found a device there is no stream to stop.
		if (unDevice == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				UNTool.getInstance().sendStopVideoStream(unDevice.getSid());
			}
		}).start();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopVideo();
		// Teardown runs in reverse of setup: stream stop, tool release, disconnect of the stored
		// sid, then the net client, and last the timers.
		UNTool.getInstance().deInitTool(this);
		if (unDevice != null) {
			UNJni.jni_disConnectDevice(unDevice.getSid());
		}
		UNJni.jni_deInitNetClient();
		// Cancelling a Timer that a stop path already cancelled has no further effect.
		subsectionTimer.cancel();
		videotape_timer.cancel();
		parentView_v3.setKeepScreenOn(false);
	}
	/**
	 * switch language
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only the "en" preference changes the locale; any other value, including the default
		// "cn", leaves the configuration as it is.
		String language = PreferenceUtil.getString("language", "cn");
		if (language.equals("en")) {
			config.locale = Locale.ENGLISH;
			resources.updateConfiguration(config, dm);
		}
		// Landscape hides the header, footer and the two tag views so the video takes the screen;
		// portrait shows them again.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			tagView.setVisibility(View.GONE);
			xian_v3.setVisibility(View.GONE);
			head.setVisibility(View.GONE);
			foot.setVisibility(View.GONE);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			tagView.setVisibility(View.VISIBLE);
			xian_v3.setVisibility(View.VISIBLE);
			head.setVisibility(View.VISIBLE);
			foot.setVisibility(View.VISIBLE);
		}
		// setVideoSize advances the mode, so stepping back first re-applies the current mode for
		// the new orientation; from 1 it goes to 0 and returns to 1.
		mCurrentSize--;
		setVideoSize();
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * 在2形态与1形态间切换
	 * @param v
	 */
	public void onAnyway_v3(View v) {
		// Requests the opposite orientation; the layout change itself is then done in
		// onConfigurationChanged.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	/**
	 * sd card.
	 * @param v
	 */
	public void videoSdCard_v3(View v) {
		// Element 1 of Status equal to 1 is treated as recording in progress, the same test
		// isonRecording uses before it starts the counters.
		StringRequest request = new StringRequest(Request.Method.GET, Constant.CHECK_STATE, new Listener<String>() {
			@Override
			public void onResponse(String response) {
				JSONObject jsonObject = XmlToJson.convertXml2Json(response);
				try {

					int status = jsonObject.getJSONObject("Function").getJSONArray("Status").getInt(1);
					if (status == 1) {
						final NormalDialog dialog = new NormalDialog(VideoPlayer_V3.this);
						dialog.title(getString(R.string.tishi_xinxi));
						dialog.isTitleShow(true).cornerRadius(5)
								.content(getString(R.string.jiluyiwenjian)).contentGravity(Gravity.CENTER)
								.btnTextSize(15.5f, 15.5f).widthScale(0.85f).btnText(mStringBts).show();
						dialog.setCanceledOnTouchOutside(false);
						dialog.setOnBtnClickL(new OnBtnClickL() {
							@Override
							public void onBtnClick() {
								dialog.dismiss();
								// Confirming stops recording first and opens the card screen only
								// once the device reports the stop succeeded.
								stopVideoAndInSdCard();
							}
						}, new OnBtnClickL() {
							@Override
							public void onBtnClick() {
								dialog.dismiss();
							}
						});
					} else {
						// Not recording: the buttons are set to the idle state and the card screen
						// opens without a stop request.
						videoStart.setVisibility(View.GONE);
						videoStop.setVisibility(View.VISIBLE);
						Intent intent = new Intent(VideoPlayer_V3.this, SdCard.class);
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(VideoPlayer_V3.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
			}
		});
		VLCApplication.queue.add(request);
	}
	/**
	 * 停止录像并跳转到SD卡页面
	 */
	private void stopVideoAndInSdCard() {
		StringRequest stopRequest = new StringRequest(Request.Method.GET, Constant.STOP_MOVIE_RECORD,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						JSONObject jsonObject = XmlToJson.convertXml2Json(response);
						try {
							int status = jsonObject.getJSONObject("Function").getInt("Status");
							if (status == 0) {
								// The stop succeeded, so both counters end and the mark is hidden
								// before the card screen opens.
								subsectionTimer.cancel();
								videotape_timer.cancel();
								videotape.setVisibility(View.GONE);
								videoStart.setVisibility(View.GONE);
								videoStop.setVisibility(View.VISIBLE);
								Intent intent = new Intent(VideoPlayer_V3.this, SdCard.class);
								startActivity(intent);
							} else {
								Toast.makeText(VideoPlayer_V3.this, R.string.stopvideoshibai, Toast.LENGTH_SHORT)
										.show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(VideoPlayer_V3.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
					}
				});
		VLCApplication.queue.add(stopRequest);
	}
	/**
	 * videotape set.
	 * @param v
	 */
	public void setRecording_v3(View v) {
		// Same check-then-confirm flow as videoSdCard_v3, but the target screen is SetRecording.
		StringRequest request = new StringRequest(Request.Method.GET, Constant.CHECK_STATE, new Listener<String>() {
			@Override
			public void onResponse(String response) {
				JSONObject jsonObject = XmlToJson.convertXml2Json(response);
				try {

					int status = jsonObject.getJSONObject("Function").getJSONArray("Status").getInt(1);
					if (status == 1) {
						final NormalDialog dialog = new NormalDialog(VideoPlayer_V3.this);
						dialog.title(getString(R.string.tishi_xinxi));
						dialog.isTitleShow(true).cornerRadius(5)
								.content(getString(R.string.jinruluxiangset)).contentGravity(Gravity.CENTER)
								.btnTextSize(15.5f, 15.5f).widthScale(0.85f).btnText(mStringBts).show();
						dialog.setCanceledOnTouchOutside(false);
						dialog.setOnBtnClickL(new OnBtnClickL() {
							@Override
							public void onBtnClick() {
								dialog.dismiss();
								stopVideoAndSetRecording();
							}
						}, new OnBtnClickL() {
							@Override
							public void onBtnClick() {
								dialog.dismiss();
							}
						});
					} else {
						videoStart.setVisibility(View.GONE);
						videoStop.setVisibility(View.VISIBLE);
						Intent intent = new Intent(VideoPlayer_V3.this, SetRecording.class);
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(VideoPlayer_V3.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
			}
		});
		VLCApplication.queue.add(request);
	}
	/**
	 * 停止录像并设置录像
	 */
	private void stopVideoAndSetRecording() {
		StringRequest stopRequest = new StringRequest(Request.Method.GET, Constant.STOP_MOVIE_RECORD,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						JSONObject jsonObject = XmlToJson.convertXml2Json(response);
						try {
							int status = jsonObject.getJSONObject("Function").getInt("Status");
							if (status == 0) {
								// Recording stopped: end the counters and hide the mark before
								// opening the recording settings.
								subsectionTimer.cancel();
								videotape_timer.cancel();
								videotape.setVisibility(View.GONE);
								videoStart.setVisibility(View.GONE);
								videoStop.setVisibility(View.VISIBLE);
								Intent intent = new Intent(VideoPlayer_V3.this, SetRecording.class);
								startActivity(intent);
							} else {
								Toast.makeText(VideoPlayer_V3.this, R.string.stopvideoshibai, Toast.LENGTH_SHORT)
										.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(VideoPlayer_V3.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
					}
				});
		VLCApplication.queue.add(stopRequest);
	}
	/**
	 * 屏幕左面显示 设置和拍照 切换
	 * @param v
	 */
	public void videoOrPhoto_v3(View v) {
		switch (v.getId()) {
		case R.id.video_state_v3:
			checkStateAndSetState();
			break;
		case R.id.photo_state_v3:
			// Switches only the on-screen controls to photo mode; no request goes to the device
			// until the photo button is pressed.
			videoText.setText(R.string.paizhaotext);
			videoSetting.setVisibility(View.GONE);
			photoState.setVisibility(View.GONE);
			videoState.setVisibility(View.VISIBLE);
			videoStop.setVisibility(View.GONE);
			videoStart.setVisibility(View.GONE);
			takePhoto.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	/**
	 * 校验录像并设置状态
	 */
	private void checkStateAndSetState() {
		// Both branches switch the controls back to video mode and differ only in which record
		// button is shown, chosen by whether the device reports recording.
		StringRequest request = new StringRequest(Request.Method.GET, Constant.CHECK_STATE, new Listener<String>() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
			@Override
			public void onResponse(String response) {
				JSONObject jsonObject = XmlToJson.convertXml2Json(response);
				try {
					int status = jsonObject.getJSONObject("Function").getJSONArray("Status").getInt(1);
					if (status == 1) {
						videoText.setText(R.string.show_text);
						videoSetting.setVisibility(View.VISIBLE);
						videoState.setVisibility(View.GONE);
						photoState.setVisibility(View.VISIBLE);
						takePhoto.setVisibility(View.GONE);
						videoStop.setVisibility(View.GONE);
						videoStart.setVisibility(View.VISIBLE);
					} else {
						videoText.setText(R.string.show_text);
						videoSetting.setVisibility(View.VISIBLE);
						videoState.setVisibility(View.GONE);
						photoState.setVisibility(View.VISIBLE);
						takePhoto.setVisibility(View.GONE);
						videoStart.setVisibility(View.GONE);
						videoStop.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(VideoPlayer_V3.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
			}
		});
		VLCApplication.queue.add(request);

	}
	/**
	 * 录像或拍照
	 * @param v
	 */
	public void videoOperation_v3(View v) {
		switch (v.getId()) {
		// videoStop is the button shown while idle, so tapping it starts recording; videoStart is
		// shown while recording, so tapping it stops.
		case R.id.video_stop_v3:
			videoStart();
			break;
		case R.id.video_start_v3:
			videoStop(videoStop, videoStart);
			break;
		case R.id.take_photo_v3:
			// The button stays disabled through the whole stop, photo-mode, capture and video-mode
			// chain; the failure branches and changeVideoMode enable it again.
			takePhoto.setEnabled(false);
			stopVideoToTakePhoto();
			break;
		default:
			break;
		}
	}
	/**
	 * 停止录像并拍照
	 */
	private void stopVideoToTakePhoto() {
		StringRequest stopRequest = new StringRequest(Request.Method.GET, Constant.STOP_MOVIE_RECORD,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						JSONObject jsonObject = XmlToJson.convertXml2Json(response);
						try {
							int status = jsonObject.getJSONObject("Function").getInt("Status");
							// A photo is only taken after recording has stopped; the counters end
							// here and the chain continues with the mode change.
							if (status == 0) {
								subsectionTimer.cancel();
								videotape_timer.cancel();
								videotape.setVisibility(View.GONE);
								changePhotoModeAndTakePhoto();
							} else {
								takePhoto.setEnabled(true);
								Toast.makeText(VideoPlayer_V3.this, R.string.stopvideoshibai, Toast.LENGTH_SHORT)
										.show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						takePhoto.setEnabled(true);
						Toast.makeText(VideoPlayer_V3.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
					}
				});
		VLCApplication.queue.add(stopRequest);
	}
	/**
	 * 改变照片模式并拍照
	 */
	private void changePhotoModeAndTakePhoto() {
		// The spinner covers the mode change and the capture; takePhoto or the failure branches
		// here hide it.
		showLoading();
		StringRequest TakePhotoModeRequest = new StringRequest(Request.Method.GET, Constant.MODE_PHOTO,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						JSONObject jsonObject = XmlToJson.convertXml2Json(response);
						try {
							int status = jsonObject.getJSONObject("Function").getInt("Status");
							if (status == 0) {
								takePhoto();
							} else {
								hideLoading();
								takePhoto.setEnabled(true);
								Toast.makeText(VideoPlayer_V3.this, R.string.photomodeshibai, Toast.LENGTH_SHORT)
										.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideLoading();
						takePhoto.setEnabled(true);
						Toast.makeText(VideoPlayer_V3.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
					}
				});
		VLCApplication.queue.add(TakePhotoModeRequest);
	}
	/**
	 * 停止录像
	 */
	private void videoStop(final RadioButton stop, final RadioButton start) {
		StringRequest stopRequest = new StringRequest(Request.Method.GET, Constant.STOP_MOVIE_RECORD,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						JSONObject jsonObject = XmlToJson.convertXml2Json(response);
						try {
							int status = jsonObject.getJSONObject("Function").getInt("Status");
							// The stop succeeded: counters end and the buttons swap to the idle
							// state.
							if (status == 0) {
								subsectionTimer.cancel();
								videotape_timer.cancel();
								videotape.setVisibility(View.GONE);
								start.setVisibility(View.GONE);
								stop.setVisibility(View.VISIBLE);
							} else {
								Toast.makeText(VideoPlayer_V3.this, R.string.stopvideoshibai, Toast.LENGTH_SHORT)
										.show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(VideoPlayer_V3.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
					}
				});
		VLCApplication.queue.add(stopRequest);
	}
	/**
	 * 开始录像
	 */
	private void videoStart() {
		StringRequest startRequest = new StringRequest(Request.Method.GET, Constant.START_MOVIE_RECORD,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						JSONObject jsonObject = XmlToJson.convertXml2Json(response);
						try {
							int status = jsonObject.getJSONObject("Function").getInt("Status");
							if (status == 0) {
								// A cancelled java.util.Timer cannot schedule new tasks, so fresh
								// Timers are made before onLuXiang; the counters restart at 0:0.
								subsectionTimer = new Timer();
								videotape_timer = new Timer();
								minute = 0;
								second = 0;
								onLuXiang();
								videoStop.setVisibility(View.GONE);
								videoStart.setVisibility(View.VISIBLE);
							} else {
								videoStop.setVisibility(View.VISIBLE);
								videoStart.setVisibility(View.GONE);
								Toast.makeText(VideoPlayer_V3.this, R.string.kaisiluxiangshibai, Toast.LENGTH_SHORT)
										.show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(VideoPlayer_V3.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
					}
				});
		VLCApplication.queue.add(startRequest);
	}
	/**
	 * 拍照
	 */
	private void takePhoto() {
		StringRequest request = new StringRequest(Request.Method.GET, Constant.TAKE_PHOTO, new Listener<String>() {
			@Override
			public void onResponse(String response) {
				JSONObject jsonObject = XmlToJson.convertXml2Json(response);
				try {
					int status = jsonObject.getJSONObject("Function").getInt("Status");
					if (status == 0) {
						hideLoading();
						// The device is switched back to video mode whether the capture succeeded
						// or not, and also on a network error below.
						changeVideoMode();
						final NormalDialog dialog = new NormalDialog(VideoPlayer_V3.this);
						dialog.title(getString(R.string.paizhao));
						dialog.content(getString(R.string.paizhaochenggon)).btnNum(1)
								.cornerRadius(5).contentGravity(Gravity.CENTER).btnTextSize(15.5f, 15.5f).widthScale(0.85f)
								.btnText(getString(R.string.queding)).show();
						dialog.setCanceledOnTouchOutside(false);
						dialog.setOnBtnClickL(new OnBtnClickL() {
							@Override
							public void onBtnClick() {
								dialog.dismiss();
							}
						});
					} else {
						hideLoading();
						changeVideoMode();
						final NormalDialog dialog = new NormalDialog(VideoPlayer_V3.this);
						dialog.title(getString(R.string.paizhao));
						dialog.content(getString(R.string.paizhaoshibai)).btnNum(1)
								.cornerRadius(5).contentGravity(Gravity.CENTER).btnTextSize(15.5f, 15.5f).widthScale(0.85f)
								.btnText(getString(R.string.queding)).show();
						dialog.setCanceledOnTouchOutside(false);
						dialog.setOnBtnClickL(new OnBtnClickL() {
							@Override
							public void onBtnClick() {
								dialog.dismiss();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideLoading();
				changeVideoMode();
				Toast.makeText(VideoPlayer_V3.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
			}
		});
		VLCApplication.queue.add(request);
	}
	/**
	 * 改变视频模式
	 */
	private void changeVideoMode() {
		StringRequest request = new StringRequest(Request.Method.GET, Constant.MODE_VIDEO, new Listener<String>() {
			@Override
			public void onResponse(String response) {
				JSONObject jsonObject = XmlToJson.convertXml2Json(response);
				try {
					int status = jsonObject.getJSONObject("Function").getInt("Status");
					if (status == 0) {
						takePhoto.setEnabled(true);
						// New Timers are always made, but counting restarts only when
						// VLCApplication.getWifiSsid() returns 1; otherwise they stay idle until
						// another start.
						subsectionTimer = new Timer();
						videotape_timer = new Timer();
						if (VLCApplication.getWifiSsid() == 1) {
							minute = 0;
							second = 0;
							onLuXiang();
						}
					} else {
						takePhoto.setEnabled(true);
						Toast.makeText(VideoPlayer_V3.this, R.string.videomodeshibai, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				takePhoto.setEnabled(true);
				Toast.makeText(VideoPlayer_V3.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
			}
		});
		VLCApplication.queue.add(request);
	}
	/**
	 * Elapsed-time counters shared by timeHandler and the start paths, which reset both before
	 * each start.
	 */
	private int second = 0;
	private int minute = 0;
	/**
	 * 录像
	 */
	private void onLuXiang() {
		// Both tasks first run one second after scheduling and then every second; they run on the
		// Timer threads, so all view changes are posted to the main-thread handlers.
		subsectionTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				timeHandler.sendEmptyMessage(1);
			}
		}, 1000, 1000);
		videotape_timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// The visibility is read on the timer thread and the opposite state is posted, so
				// the mark flips once per second.
				if (videotape.getVisibility() == View.GONE)
					handler.sendEmptyMessage(1);
				else if (videotape.getVisibility() == View.VISIBLE)
					handler.sendEmptyMessage(2);
			}
		}, 1000, 1000);
	}
	/**
	 * 校验录像录像状态
	 */
	private void isonRecording() {
		StringRequest request = new StringRequest(Request.Method.GET, Constant.CHECK_STATE, new Listener<String>() {
			@Override
			public void onResponse(String response) {
				JSONObject jsonObject = XmlToJson.convertXml2Json(response);
				try {
					int status = jsonObject.getJSONObject("Function").getJSONArray("Status").getInt(1);
					// The device is already recording: show the recording button and count from
					// zero, not from the device's own elapsed time.
					if (status == 1) {
						videoStop.setVisibility(View.GONE);
						takePhoto.setVisibility(View.GONE);
						videoStart.setVisibility(View.VISIBLE);
						subsectionTimer = new Timer();
						videotape_timer = new Timer();
						minute = 0;
						second = 0;
						onLuXiang();
					} else {
						takePhoto.setVisibility(View.GONE);
						videoStart.setVisibility(View.GONE);
						videoStop.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(VideoPlayer_V3.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
			}
		});
		VLCApplication.queue.add(request);

	}

}
