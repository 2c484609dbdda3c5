/*
 * Main screen activity that keeps five layout-declared fragments and shows one at a time. The
 * bottom radio tabs, the cloud button and the back key switch between them. It also runs the
 * Bluetooth link held in static state on MusicApplication. On start it asks for the adapter to be
 * enabled, creates and starts the chat service, and connects either to a bonded device found by
 * name or to one picked in DeviceListActivity. A broadcast receiver updates the Bluetooth icon and
 * volume slider and posts box ids to a server. The vertical slider drives the phone's stream or
 * stepped device commands depending on musicMode, and a Handler hides it after five seconds.
 */
package com.garvilin.music.ui.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garvilin.music.BluetoothChatService;
import com.garvilin.music.DeviceListActivity;
import com.garvilin.music.R;
import com.garvilin.music.app.MusicApplication;
import com.garvilin.music.network.AjaxCallBack;
import com.garvilin.music.network.AjaxParams;
import com.garvilin.music.network.FinalHttp;
import com.garvilin.music.utils.CommonUtils;
import com.garvilin.music.utils.Constant;
import com.garvilin.music.view.VerticalSeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * 主页
 * 
 */
public class MainFragment extends FragmentActivity {

	// 标题
	private TextView label_title;

	// 碎片集合
	private List<Fragment> fragments = new ArrayList<Fragment>();

	// 底部标签ID
	static final int[] MAIN_TAB_IDS = { R.id.rb_tab_music, R.id.rb_tab_talk,
			R.id.rb_tab_localmusic, R.id.rb_tab_myinfo };

	// 申明碎片ID
	private static final int[] FRAGMENT_IDS = { R.id.fragment_home, R.id.fragment_talk, R.id.fragment_loalmusic,R.id.fragment_myinfo,R.id.fragment_cloudmusic };
	// 消息提示Text
	private TextView tv_notf_notice_num, tv_notf_feedback_num,
			tv_notf_im_num;
	
	
	/**
	 * Debug switch; while true, onActivityResult logs every result code at debug level.
	 */
	private static final boolean D = true; // 调试程序认为为真
	
	
	//cureentlay显示
	private int curentlay=0;//屏幕显示 0:主页 1.语音对讲  2.本地音乐 3.我的信息  4. 云音乐
	
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	private static String EXTRA_DEVICE_ADDRESS = "device_address";//设备地址

	public static final int MESSAGE_STATE_CHANGE = 1;//状态改变
	public static final int MESSAGE_READ = 2;//蓝牙数据读取
	public static final int MESSAGE_WRITE = 3;//蓝牙数据写
	public static final int MESSAGE_DEVICE_NAME = 4;//设备名称
	public static final int MESSAGE_TOAST = 5;//吐司提示
	private static final String TAG = "BluetoothChat";//Log TAG
	
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";//吐司提示

	private ImageView bleBtn =null;//蓝牙图示
	private ImageView voiceBtn =null;//音量开关
	private ImageView cloudBtn =null;
	private VerticalSeekBar voiceSeekBar =null;//音量调节

	/**
	 * Code of the only message EffectInVisiableHandler handles. Each show or touch of the slider
	 * cancels any pending one and posts a new one 5000 ms ahead, so the slider hides 5 s after the
	 * last interaction.
	 */
	private final int MOBILE_QUERY=1;
	/**
	 * Created in onStart, so resetTime and the volume button depend on onStart having run first.
	 */
	private EffectInVisiableHandler mtimeHandler;
	
	
	private boolean canAdjustVolume=false;
	
	// 初始化碎片
	private void initMapFragment() {
		// Field initialisers run before onCreate, so mapTab already exists here although it is
		// declared further down.
		mapTab.put("home", R.id.fragment_home);
	}

	private final HashMap<String, Integer> mapTab = new HashMap<String, Integer>();

	// 设置标题
	public void setTitle(String ttl) {
		// Cuts from the last dot, so "song.mp3" becomes "song". A leading dot is kept, so ".mp3"
		// stays whole, and a name with no dot is shown as is; label_title must already be set by
		// onCreate.
		int lastDot = ttl.lastIndexOf(".");
		if (lastDot > 0) {
			ttl = ttl.substring(0, lastDot);
		}
		
		label_title.setText(ttl);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initMapFragment();
		// Must come before initView and every findViewById, since the fragments and buttons are
		// looked up in this inflated layout.
		setContentView(R.layout.fragment_main);

		label_title = (TextView) this.findViewById(R.id.label_title);
		
		initView();
		// Registered once for the whole life, before the early finish below, as onDestroy unregisters it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.garvilin.music.broadcast");
		registerReceiver(mBroadcastReceiver, intentFilter);

		// 获得本地默认蓝牙适配器
		MusicApplication.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (MusicApplication.mBluetoothAdapter == null) {
			// Ends the activity before the Bluetooth, cloud and volume controls get their
			// listeners, since each of them relies on the shared adapter.
			Toast.makeText(this, "蓝牙不适用", Toast.LENGTH_LONG).show();
			finish();
			return;
		}	
			
			bleBtn = (ImageView) this.findViewById(R.id.blebutton);
			bleBtn.setOnClickListener(new View.OnClickListener() {
				

				@Override
				public void onClick(View v) {
						
								
						// Launch the DeviceListActivity to see devices and do scan
						Intent serverIntent = new Intent(getApplicationContext(), DeviceListActivity.class);		
						// The result comes back to onActivityResult under REQUEST_CONNECT_DEVICE,
						// where the chosen address is connected.
						startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);	
					}
				});
			cloudBtn = (ImageView) this.findViewById(R.id.cloudbutton);
			cloudBtn.setOnClickListener(new View.OnClickListener() {
				

				@Override
				public void onClick(View v) {
						
					// Index 4 is the cloud music fragment, which has no bottom tab, so the radio
					// buttons keep their current checked states.
					curentlay =4;
						ChangeLayout();
						MusicApplication.Pause();
				}
			});
			voiceSeekBar = (VerticalSeekBar) this.findViewById(R.id.voiceseekbar);
			voiceSeekBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener(){

				@Override
				public void onStopTrackingTouch(VerticalSeekBar arg0) {
					
				}

				@Override
				public void onStartTrackingTouch(VerticalSeekBar arg0) {
					
				}

				@Override
				public void onProgressChanged(VerticalSeekBar seekBar,
						int progress, boolean fromUser) {
					// setProgress calls from the receiver and the voice button also reach this
					// listener; only drags by the user change the volume.
					if (fromUser) {
						// Pushes the hide timeout another 5 s out so the slider stays visible
						// while being dragged.
						resetTime();
						canAdjustVolume=false;
						// Modes 1 and 2 use the phone's music stream. Any other mode steps the
						// device's own level with commands; ChangeLayout sets mode 1 for the local
						// music tab.
						if(MusicApplication.musicMode==1 || MusicApplication.musicMode==2 ){
							AudioManager mAudioManager;
							mAudioManager = (AudioManager) MainFragment.this
						              .getSystemService(Context.AUDIO_SERVICE);  
						         int max = mAudioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC );  
						      
						          // Progress is a 0–100 percentage; with a stream maximum of 15,
						          // progress 50 gives 50*15/100 = 7 by integer division.
						          int phonevoice = (progress*max)/100;           
						          mAudioManager.setStreamVolume (AudioManager.STREAM_MUSIC, phonevoice, AudioManager.FLAG_PLAY_SOUND);  
						           
						          }else{
						        	  // The device level runs 0–15; progress 70 gives 70*15/100 =
						        	  // 10.
						        	  int ivoice = progress*15/100;      
									 // One ATVUBW per level: with currentBTVolume 7 and target 10,
									 // three commands go out 50 ms apart. The tracked level rises
									 // each time, which ends the loop.
									 if(ivoice>MusicApplication.currentBTVolume){
										 while(ivoice>MusicApplication.currentBTVolume){
											 MusicApplication.sendMessage(Constant.ATVUBW, new int[0]);
											 MusicApplication.currentBTVolume++;
											 try {
												Thread.sleep(50);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										 }
									 }
									 // Mirror case that steps down with ATVDBW until the tracked
									 // level equals the target.
									 if(ivoice<MusicApplication.currentBTVolume){
										 while(ivoice<MusicApplication.currentBTVolume){
											 MusicApplication.sendMessage(Constant.ATVDBW, new int[0]);
											 try {
												Thread.sleep(50);
												MusicApplication.currentBTVolume--;	
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										 }
									 }
													
						          
						          }
		            	
					
						
					}
				}
				
			});
			voiceBtn = (ImageView) this.findViewById(R.id.imagevoice);
			voiceBtn.setOnClickListener(new View.OnClickListener() {
				

				@Override
				public void onClick(View v) {
							// In phone modes the slider is set from the current level; current 9
							// of max 15 gives 9*100/15 = 60. Otherwise ATCSBW is sent, and the
							// slider keeps its position until a broadcast brings a volume value.
							if(MusicApplication.musicMode==1 || MusicApplication.musicMode==2 ){
							AudioManager mAudioManager;
							mAudioManager = (AudioManager) MainFragment.this
						              .getSystemService(Context.AUDIO_SERVICE);  
						    int max = mAudioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC );  
						    int current = mAudioManager.getStreamVolume ( AudioManager.STREAM_MUSIC );           
						    int phoneprocess = (current*100)/max;
						    voiceSeekBar.setProgress(phoneprocess); 
						   
					     }else{
							MusicApplication.sendMessage(Constant.ATCSBW, new int[0]);
						}
						// Shows the slider and restarts the 5 s timer that hides it again.
						voiceSeekBar.setVisibility(View.VISIBLE);
					    mtimeHandler.removeMessages(MOBILE_QUERY);
					    Message msg = mtimeHandler.obtainMessage(MOBILE_QUERY);
					    mtimeHandler.sendMessageDelayed(msg, 5000);							
				}
			});
		
	}

	/**
	 * Activity接受返回值 data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D) Log.d(TAG, "onActivityResult " + resultCode);
		// REQUEST_CONNECT_DEVICE comes from the Bluetooth button and REQUEST_ENABLE_BT from
		// onStart.
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE://连接蓝牙
			Log.e(TAG, "read_message1");
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {//如果选择了设备
				// Get the device MAC address
				String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Get the BluetoothDevice object确定连接的设备
				BluetoothDevice device = MusicApplication.mBluetoothAdapter.getRemoteDevice(address);
				// Attempt to connect to the device
				MusicApplication.mChatService.connect(device);
			}
			break;
		case REQUEST_ENABLE_BT://蓝牙打开
			Log.e(TAG, "read_message2");
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a chat session
				MusicApplication.mChatService = new BluetoothChatService(this,MusicApplication.mHandler);
				// A new service replaces whatever onStart stored in the shared field, is bound to
				// the shared handler and started.
				MusicApplication.mChatService.start();
			} else {
				// User did not enable Bluetooth or an error occured
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, R.string.bt_not_enabled_leaving,Toast.LENGTH_SHORT).show();
				// If the user declines to enable Bluetooth, the screen closes.
				finish();
			}
		}
	}



	@Override
	protected void onStart() {
		super.onStart();
		// If BT is not on, request that it be enabled.
		// The chat service will then be started during onActivityResult
		if (!MusicApplication.mBluetoothAdapter.isEnabled()) {
			// onStart runs on every return to the foreground, so the enable request is repeated
			// whenever the adapter is off.
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			
		}

		// The service is shared through MusicApplication and created here only when absent. It is
		// started only from STATE_NONE, so a listening or connecting service is left alone.
		if (MusicApplication.mChatService == null){
			MusicApplication.mChatService = new BluetoothChatService(this, MusicApplication.mHandler);
		if(MusicApplication.mChatService !=null){
			if (MusicApplication.mChatService.getState() == BluetoothChatService.STATE_NONE) {
				MusicApplication.mChatService.start();	
			}
		}
		}

			// Auto-connects to the first bonded device whose upper-cased name equals the fixed
			// name below, so any letter case matches; devices with a null name are skipped.
			Set<BluetoothDevice> pairedDevices = MusicApplication.mBluetoothAdapter.getBondedDevices();
			 Log.d(TAG, Integer.toString(6));
			    // If there are paired devices
			    if (pairedDevices.size() > 0) {
			        // Connect to the first paired device named TIMESBABY
			        for (BluetoothDevice device : pairedDevices) {
			             if(device.getName() != null && device.getName().toUpperCase().equals("TIMESBABY")){
			            	 MusicApplication.mChatService.connect(device);
			            	 break;
			             }
			        }
			    }
	
					// A new handler and hide message are created on each onStart, so the slider
					// disappears 5 s after the screen comes up.
					mtimeHandler = new EffectInVisiableHandler();
				    Message msg = mtimeHandler.obtainMessage(MOBILE_QUERY);
				    mtimeHandler.sendMessageDelayed(msg, 5000);	
	}
	
	
	
	@Override	
    protected void onDestroy() {		
        super.onDestroy();	
		
        // Pairs with the registration in onCreate.
        unregisterReceiver(mBroadcastReceiver);
    }

   
 
	
	private void initView() {
		
		// Fragment order follows FRAGMENT_IDS, so the list index equals curentlay: 0 home, 1 talk,
		// 2 local music, 3 my info, 4 cloud music. The first four line up with MAIN_TAB_IDS.
		for (int i = 0; i < FRAGMENT_IDS.length; i++) {
			fragments.add(getSupportFragmentManager().findFragmentById(FRAGMENT_IDS[i]));
		}

		for (int i = 0; i < MAIN_TAB_IDS.length; i++) {
			findViewById(MAIN_TAB_IDS[i]).setOnClickListener(new OnRadioListener());
		}

		// Each show or hide is its own committed transaction; at start only the home fragment
		// stays visible.
		getSupportFragmentManager().beginTransaction().show(fragments.get(0))
				.commit();
		for (int i = 1; i < fragments.size(); i++) {
			getSupportFragmentManager().beginTransaction().hide(fragments.get(i))
					.commit();
		}
	}
	
	
	/**
	 * Resets the two buttons, hides every fragment, then shows fragments.get(curentlay), so
	 * curentlay must be 0–4. Pages 1–3 also send their own commands.
	 */
	private void ChangeLayout(){
		bleBtn.setVisibility(View.VISIBLE);
		cloudBtn.setVisibility(View.GONE);
		for (int i = 0; i < fragments.size(); i++) {
			getSupportFragmentManager().beginTransaction().hide(fragments.get(i))
					.commit();
		}
		getSupportFragmentManager().beginTransaction().show(fragments.get(curentlay))
		.commit();	
		
		// Talk page: sends ATTF, then broadcasts music mode 3. This activity's own receiver gets
		// that broadcast too, but it has no status, volume or box id extra, so every branch there
		// is skipped.
		if(curentlay==1){
			MusicApplication.sendMessage(Constant.ATTF, new int[0]);

			Intent mIntent = new Intent("com.garvilin.music.broadcast");  
	    	//发送 Action为"com.garvilin.music.broadcast"的广播 
	    	mIntent.putExtra("com.garvilin.music.musicmode", 3); 
	    	getApplicationContext().sendBroadcast(mIntent);  
	         try {
	        	
				// Keeps 500 ms between ATTF and ATSLBW; the pause blocks the calling thread.
				Thread.sleep(500);
				MusicApplication.sendMessage(Constant.ATSLBW, new int[0]);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Local music page: sends ATBT and sets mode 1 both locally and by broadcast, so the
		// slider now drives the phone stream. The cloud button is shown in place of the Bluetooth
		// button only on this page.
		if(curentlay==2){
			MusicApplication.sendMessage(Constant.ATBT, new int[0]);
			Intent mIntent = new Intent("com.garvilin.music.broadcast");  
			mIntent.putExtra("com.garvilin.music.musicmode", 1); 
	        getApplicationContext().sendBroadcast(mIntent);
	        MusicApplication.musicMode = 1;
			bleBtn.setVisibility(View.GONE);
			cloudBtn.setVisibility(View.VISIBLE);
		}
		// My info page sends ATGTHW, the same command sent after a connection.
		if(curentlay==3){
			MusicApplication.sendMessage(Constant.ATGTHW, new int[0]);
		}
	}

	/**
	 * Switches pages from code. For i 0–3 the matching tab is checked and the others cleared; for
	 * i 4 the page changes and the tabs stay as they are.
	 */
	public void changeSelectPage(int i) {
		curentlay = i;
		ChangeLayout();
		if (i < MAIN_TAB_IDS.length) {
			for (int j = 0; j < MAIN_TAB_IDS.length; j++) {
				if (j == i) {
					((RadioButton) findViewById(MAIN_TAB_IDS[i])).setChecked(true);
				} else {
					((RadioButton) findViewById(MAIN_TAB_IDS[j])).setChecked(false);
				}
			}
			return;
		}
		
	}

	
	/**
	 * Tab click handler; the position of the clicked id in MAIN_TAB_IDS becomes curentlay, and
	 * every other tab is unchecked.
	 */
	class OnRadioListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			for (int j = 0; j < MAIN_TAB_IDS.length; j++) {
				if (v.getId() == MAIN_TAB_IDS[j]) {
					((RadioButton) v).setChecked(true);
					curentlay = j;
					ChangeLayout();
				} else {
					((RadioButton) findViewById(MAIN_TAB_IDS[j])).setChecked(false);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventConsumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				// On any page but home, Back returns to home instead of leaving. Repeats from a
				// held key and Back on home go to the default handling.
				if (fragments.get(curentlay).getId() != R.id.fragment_home) {
					changeSelectPage(0);
					eventConsumed = true;
				}
			}
		}
		return (eventConsumed  ? true : super.onKeyDown(keyCode, event));
	}


	/**
	 * Posts the id to Constant.BOX_LINK only when CommonUtils reports a network. The callbacks are
	 * empty, so the reply or failure has no effect on the screen.
	 */
	private void LinkBox(String id) {
		
		if (!CommonUtils.checkNetwork(getApplicationContext())) {

			return;
		}
		FinalHttp finalHttp = new FinalHttp();
		AjaxParams params = new AjaxParams();
		params.put("id", id);
		finalHttp.post(
				Constant.BOX_LINK,
				params, new AjaxCallBack<String>() {

					@Override
					protected void onStart() {
						
						
					}

					@Override
					protected void onSuccess(String t) {


					}

					@Override
					protected void onFailure(Throwable t, int errorNo,
							String strMsg) {

					}
				});
	}

	
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){  
		
	    @Override  
	    
	    public void onReceive(Context context, Intent intent) { 
	
	    	// One intent may carry any mix of status, volume and box id extras, each handled on
	    	// its own. Missing ones default to -1 or null and are skipped.
	    	int iConncectStatus = intent.getIntExtra("com.garvilin.music.bluetooth.connectstatus",-1);
	    	switch(iConncectStatus){
	    	 case BluetoothChatService.STATE_NONE:
	    			 bleBtn.setImageResource(R.drawable.ble);
	    		 break;
	    	 case BluetoothChatService.STATE_LISTEN:
	    			 bleBtn.setImageResource(R.drawable.ble);
	    		 break;
	    	 case BluetoothChatService.STATE_CONNECTING:
	    			 bleBtn.setImageResource(R.drawable.ble);
	    		 break;
	    	 // On connection the icon changes and ATCSBW, ATGTHW and ATGTUC are sent 500 ms apart,
	    	 // blocking the thread running onReceive.
	    	 case BluetoothChatService.STATE_CONNECTED:
	    			 bleBtn.setImageResource(R.drawable.ble2);
	    			 MusicApplication.sendMessage(Constant.ATCSBW, new int[0]);
	    			 
	    			 try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	    			 MusicApplication.sendMessage(Constant.ATGTHW, new int[0]);
	    			 try {
	    					Thread.sleep(500);
	    				} catch (InterruptedException e) {
	    					e.printStackTrace();
	    				}
	    			 MusicApplication.sendMessage(Constant.ATGTUC, new int[0]);
	    		 break;
	    		}
	        int iVoice = intent.getIntExtra("com.garvilin.music.vo",-1);
	        
	        if(iVoice!=-1){
	        	// Scales a 0–15 device level to 0–100; 10 gives 10*100/15 = 66.
	        	voiceSeekBar.setProgress(iVoice*100/15);
	        }
	        
	        String boxID =intent.getStringExtra("com.garvilin.music.boxid");
	        if(boxID!=null){
	        	LinkBox(boxID);
	        }
	        
	 

	        
	    }  
	};  

	



	/**
	 * Called on slider drags; needs mtimeHandler, which onStart creates.
	 */
	public void resetTime() {
	    mtimeHandler.removeMessages(MOBILE_QUERY);
	    Message msg = mtimeHandler.obtainMessage(MOBILE_QUERY);
	    mtimeHandler.sendMessageDelayed(msg, 5000);
	   
	}
	
	/**
	 * Built in onStart on the main thread, so it hides the slider on the UI thread.
	 */
	private class EffectInVisiableHandler extends Handler {
        
	      
	    @Override
	    public void handleMessage(Message msg) {
	          switch (msg.what) {	
			        case MOBILE_QUERY:
			        	voiceSeekBar.setVisibility(View.INVISIBLE);
				         Log.i("", "run**********************");
				         break;
		      }
	    }
	}

	    
}
