/*
 * Starts the app's shared services and holds static state that the rest of the app reads. onCreate
 * sets up location, image loading, storage paths, bundled music copied from assets, the local
 * playlist with its MediaPlayer, screen size, push, analytics and the database. Local playback
 * goes through listMusic, mCurrentFile and recycleMode: PlayNext and PlayPre pick a file, play
 * prepares it and StartPlay or Pause broadcasts the new state. Commands go out to the speaker
 * through sendMessage and mChatService. mHandler turns the speaker's replies into extras on one
 * broadcast. onCreate must set the storage paths before copyAssetsToData and initLocalFileMusic
 * run, because both read baseFileMusicPath.
 */
package com.garvilin.music.app;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.LocationClient;
import com.garvilin.music.BluetoothChatService;
import com.garvilin.music.DeviceListActivity;
import com.garvilin.music.FileUtil;
import com.garvilin.music.R;
import com.garvilin.music.db.DbUtils;
import com.garvilin.music.ui.Globalvalue;
import com.garvilin.music.utils.CommonUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MusicApplication extends Application {
	
	public LocationClient mLocationClient;
	public static String currentBoxModel = "";
	// 当前播放顺序
	public static int recycleMode = 0;
	public static Context mContext;
	private static MusicApplication instance;

	/**
	 * Returns the object stored by onCreate; if this is called before onCreate, it constructs a
	 * plain instance here instead.
	 */
	public static MusicApplication getInstance() {
		if (instance == null) {
			instance = new MusicApplication();
		}
		return instance;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// These are set first because every static helper below (createDB, copyAssetsToData,
		// sendMessage, StartPlay) reads mContext.
		instance = this;
		mContext = getApplicationContext();
		mLocationClient = new LocationClient(getApplicationContext());
		// Starts the location library's service by its action name, limited to this package.
		Intent intent = new Intent("com.baidu.location.f");
		intent.setPackage(getPackageName());
		startService(intent);
		initImageLoader(getApplicationContext());
		
		// Files go to a folder in the cache dir when external storage is not mounted. Otherwise
		// "1.0" is appended straight onto the package name, so for package p the path ends in
		// /Android/data/p1.0.
		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			baseFilePath = getCacheDir().getPath() + File.separator
					+ "jidamusic";
		} else {
			baseFilePath = android.os.Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/Android/data/" + MusicApplication.mContext.getPackageName() + "1.0";
		}
		
		// This must be set before the next two calls, which copy into this folder and then list
		// it.
		baseFileMusicPath = baseFilePath+"/music";
		copyAssetsToData();
		initLocalFileMusic();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The chained assignment fills both Globalvalue and this class's static fields with the
		// same pixel sizes.
		Globalvalue.sw = displayWidth = dm.widthPixels;
		Globalvalue.sh = displayHeight = dm.heightPixels;

		JPushInterface.setDebugMode(true); // 设置开启日志
		JPushInterface.init(this); // 初始化JPush

		MobclickAgent.setDebugMode(true);
		
		createDB();
	}
	
	/**
	 * Builds database version 2 named jdmusic.db and stores the handle in the static dbUtils;
	 * mContext must already be set.
	 */
	public static void createDB(){
		DbUtils.DaoConfig daoConfig = new DbUtils.DaoConfig(mContext);
		daoConfig.setDbName("jdmusic.db");
		daoConfig.setDbVersion(2);
		dbUtils = DbUtils.create(daoConfig);
		dbUtils.configDebug(true);
	}
	
	public static DbUtils dbUtils;
	public static int displayWidth;
	public static int displayHeight;
	public static String bindMobile;
	public static String memberID;
	public static HashMap<String, Object> cache = new HashMap<String, Object>();
	public static Set<String> keys = new HashSet<String>();
	// 存放文件的路径
	public static String baseFilePath = null;
	public static int currentBTVolume = 0;
	
	public static String baseFileMusicPath = null;
	
	// 当前播放的文件
	public static File mCurrentFile = null;
	// 蓝牙上一次返回收到的音频名称的时间
	public static Date lastReportMusicNameTime = null;
	// 蓝牙上一次返回收到的音频状态的时间
	public static Date lastReportStatusTime = null;
	// 蓝牙上一次返回收到的音频歌曲列表的时间
	public static Date lastReportListTime = null;
	// 上一次设置音量的时间
	public static Date lastSetVolumeTime = null;
	
	// Message types sent from the BluetoothChatService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * These values are compared with msg.what in mHandler.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	/**
	 * These request codes are matched in onActivityResult.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	// Local Bluetooth adapter
	public static BluetoothAdapter mBluetoothAdapter = null;
	
	// Member object for the chat services
	public static BluetoothChatService mChatService = null;
	
	// 播放本地音乐
	public static MediaPlayer mp = null;
	// 手机音乐是否正在播放
	public static boolean isMPPlay = true;
	// 红点音乐是否正在播放
	public static boolean isTFPlay = true;
	// 本地音乐列表
	public static List<File> listMusic = null;
	// 音乐模式 1 蓝牙音乐 2 同期音乐 3 本地手机音乐
	public static int musicMode = 1;
	
	/**
	 * Picks the next index by recycleMode. 0 moves on, and wraps to 0 after the last file or when
	 * nothing is current. 1 repeats the current file (the first when nothing is current). 2 picks
	 * at random. An empty list plays nothing. mp must be created by initLocalFileMusic.
	 */
	public static void PlayNext(){
		if(listMusic.isEmpty()) return;
		int currentFileIndex = -1;
		if(mCurrentFile!=null){
			// indexOf matches by File.equals, which compares paths, so a current file that has
			// left the list gives -1.
			currentFileIndex = listMusic.indexOf(mCurrentFile);
		}
		
		int nextFileIndex = 0;
		
		if(recycleMode == 0){
			if(currentFileIndex>=0 && currentFileIndex < listMusic.size()-1){
				nextFileIndex = currentFileIndex+1;
			}
		}
		if(recycleMode ==1){
			if(currentFileIndex==-1) nextFileIndex = 0;
			else nextFileIndex = currentFileIndex;
		}
		
		if(recycleMode==2){
			// Math.random() lies in [0, 1), so the product floors to 0 through size-1; with 4
			// files, 0.99 gives index 3. The same file can be picked again.
			nextFileIndex = (int)(Math.random()*listMusic.size());
		}
		
		play(listMusic.get(nextFileIndex));
		StartPlay();
	}
	
	/**
	 * With nothing current, the first file counts as current. From index 0, or from a file no
	 * longer in the list (index -1), it wraps to the last file. An empty list plays nothing.
	 */
	public static void PlayPre(){
		if(listMusic.isEmpty()) return;
		if(mCurrentFile==null){
			mCurrentFile = listMusic.get(0);
		}
		// After the null check this is -1 only when the current file is no longer in the list.
		int currentFileIndex = listMusic.indexOf(mCurrentFile);
		
		int preFileIndex = listMusic.size()-1;
		
		if(currentFileIndex>=1){
			preFileIndex = currentFileIndex-1;
		}

		play(listMusic.get(preFileIndex));
		StartPlay();
	}

	/**
	 * Receivers of the mp3 broadcast read the play state from the extra: 1 here and 0 in Pause.
	 */
	public static void StartPlay(){
		isMPPlay = true;
		mp.start();
		Intent mIntent = new Intent("com.garvilin.music.broadcast.mp3");
		mIntent.putExtra("com.garvilin.music.ismp3play", 1);
		mContext.sendBroadcast(mIntent);
	}
	
	/**
	 * The broadcast goes out before the player pauses, and isMPPlay is left unchanged.
	 */
	public static void Pause(){
		Intent mIntent = new Intent("com.garvilin.music.broadcast.mp3");
		mIntent.putExtra("com.garvilin.music.ismp3play", 0);
		mContext.sendBroadcast(mIntent);
		mp.pause();
	}
	
	/**
	 * reset lets setDataSource be called whatever state the player is in. mCurrentFile is set
	 * before preparing, so it names the file even when preparing throws, and then the exception is
	 * only printed.
	 */
	public static void play(File file){
		mp.reset();
		try {
			mCurrentFile = file;
			mp.setDataSource(file.getAbsolutePath());
			mp.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each call makes a new MediaPlayer and a new list from the files in baseFileMusicPath. It
	 * runs after copyAssetsToData, so the copied assets are included.
	 */
	public static void initLocalFileMusic(){
		mp = new MediaPlayer();
		
		listMusic = new ArrayList<File>();
		
		List<File> tmpFiles = FileUtil.getListMusicFiles(baseFileMusicPath);
		listMusic.addAll(tmpFiles);
	}
	
	/**
	 * Sends a message.
	 * 
	 * @param message
	 *            A string of text to send.
	 * @param number
	 *            The int format of number to send.
	 */
	public static void sendMessage(String message, int... number) {
		// Check that we're actually connected before trying anything
		if (MusicApplication.mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
			Toast.makeText(mContext, R.string.not_connected,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Check that there's actually something to send
		if (message.length() > 0 || number != null) {
			// Get the message bytes and tell the BluetoothChatService to write
			byte[] send = message.getBytes();
			byte[] sendNumber = null;
			int numberLength = (number == null ? 0 : number.length);
			// The frame is the text bytes followed by one byte for each int, keeping its low 8
			// bits. For example, sendMessage("AB", 1, 300) writes 'A', 'B', 0x01, 0x2C, since 300
			// is 0x12C.
			sendNumber = new byte[send.length + numberLength];
			int sendlength = send.length;
			for (int i = 0; i < send.length; i++) {
				sendNumber[i] = send[i];
			}
			if (number != null) {
				for (int j = 0; j < number.length; j++) {
					sendNumber[sendlength + j] = (byte) number[j];
				}
			}

			MusicApplication.mChatService.write(sendNumber);

		}
	}
	
	/**
	 * The Handler that gets information back from the BluetoothChatService
	 */
	public static final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// One intent collects every extra for a message and is sent at most once.
			Intent mIntent = new Intent("com.garvilin.music.broadcast");
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				// For a state change, arg1 carries the new connection state.
				mIntent.putExtra("com.garvilin.music.bluetooth.connectstatus", msg.arg1);
				mContext.sendBroadcast(mIntent);
				break;
			case MESSAGE_WRITE:
				break;
				
			// 处理同期音箱返回数据
			case MESSAGE_READ:
				byte[] tmpBuf = (byte[]) msg.obj;
				// The buffer can be longer than the data read, and arg1 is the byte count, so the
				// copy keeps only the bytes received.
				byte[] readBuf = Arrays.copyOf(tmpBuf, msg.arg1);
				// hex: 原始数据的十六进制串; text: 按GBK解码后的文本
				String hex = CommonUtils.bytesToHexString(readBuf);
				String text = CommonUtils.hexToStringGBK(hex, false);
				String readMessage;
				// Only the UTF-8 decode can throw UnsupportedEncodingException here; if it does,
				// none of the checks below run.
				try {
					readMessage = new String(readBuf, 0, msg.arg1, "UTF-8");
					// text is checked as decoded text and hex as raw hex at two characters
					// per byte, so a hex offset is twice a byte offset.
					if(text.startsWith("BV") && readBuf.length > 2){
						// Java bytes are signed, so a value above 127 arrives as a negative power;
						// a byte of 0x50 gives 80.
						int power = readBuf[2];
						mIntent.putExtra("com.garvilin.music.bluetoothpower", power);
					}
					
					if(text.indexOf("OPMU")>=0 && readBuf.length > 4){
						// Byte 4 sets the mode: 3 gives mode 1, 1 or 2 gives mode 3, and any other
						// value adds no extra.
						int muMode = readBuf[4];
						if(muMode==3){
							mIntent.putExtra("com.garvilin.music.musicmode", 1);
						}else if(muMode==1 || muMode==2){
							mIntent.putExtra("com.garvilin.music.musicmode", 3);
						}
					}
					
					// putExtra replaces any earlier value, so this overrides a mode set by OPMU in
					// the same read.
					if(text.indexOf("OPAU")>=0){
						mIntent.putExtra("com.garvilin.music.musicmode", 2);
					}
					
					// The 4-byte tag takes hex chars 0 to 7, so chars 8 to 25 are the 9 payload
					// bytes. The rest of hex is decoded again, so the checks below see the next
					// record in the same read.
					if(text.startsWith("CSMU") && hex.length() >= 26){
						mIntent.putExtra("com.garvilin.music.csmu", hex.substring(8, 26));
						hex = hex.substring(26);
						text = CommonUtils.hexToStringGBK(hex, false);
					}
					// This takes 16 payload bytes after the tag (hex chars 8 to 39), or everything
					// after the tag if the record is shorter.
					if(text.startsWith("CSMN")){
						String csmnString = "";
						if(hex.length()>=40){
							csmnString = hex.substring(8,40);
							hex = hex.substring(40);
							text = CommonUtils.hexToStringGBK(hex, false);
						}else{
							csmnString = hex.substring(8);
						}
						mIntent.putExtra("com.garvilin.music.csmn", csmnString);
					}
					
					// This is a one-byte tag followed by up to 19 payload bytes (hex chars 2 to
					// 39). This block and the two identical ones after it consume up to three M
					// records in a row, each overwriting the same extra, so the last one parsed
					// remains.
					if(text.startsWith("M")){
						String mString = "";
						if(hex.length()>=40){
							mString = hex.substring(2,40);
							hex = hex.substring(40);
							text = CommonUtils.hexToStringGBK(hex, false);
						}else{
							mString = hex.substring(2);
						}
						mIntent.putExtra("com.garvilin.music.m", mString);
					}
					
					if(text.startsWith("M")){
						String mString = "";
						if(hex.length()>=40){
							mString = hex.substring(2,40);
							hex = hex.substring(40);
							text = CommonUtils.hexToStringGBK(hex, false);
						}else{
							mString = hex.substring(2);
						}
						mIntent.putExtra("com.garvilin.music.m", mString);
					}
					
					if(text.startsWith("M")){
						String mString = "";
						if(hex.length()>=40){
							mString = hex.substring(2,40);
							hex = hex.substring(40);
							text = CommonUtils.hexToStringGBK(hex, false);
						}else{
							mString = hex.substring(2);
						}
						mIntent.putExtra("com.garvilin.music.m", mString);
					}
					
					if(hex.startsWith("564f") && hex.length() >= 8){
						// The two bytes after the prefix are read as one big-endian value;
						// "564f001e" gives 30.
						currentBTVolume = Integer.parseInt(hex.substring(4,8),16);
						mIntent.putExtra("com.garvilin.music.vo", currentBTVolume);
					}
					
					if(hex.startsWith("4d53") && hex.length() >= 6){
						// The byte after the prefix is read as unsigned; "4d5305" gives 5.
						int btorder = Integer.parseInt(hex.substring(4,6),16);
						mIntent.putExtra("com.garvilin.music.btorder", btorder);
						lastReportListTime = new Date();
					}
					
					if(hex.startsWith("5300") || hex.startsWith("5301") || hex.startsWith("5302") || hex.startsWith("5303") || hex.startsWith("5304")){
						// The hex is forwarded with "9999" put in front of it.
						hex = "9999"+hex;
						mIntent.putExtra("com.garvilin.music.musiclist", hex);
						lastReportListTime = new Date();
					}
					
					// This only updates the timestamp and adds no extra, so on its own it triggers
					// no broadcast.
					if(text.startsWith("OTMUSL") && hex.length() >= 12){
						lastReportListTime = new Date();
					}
					
					if(text.startsWith("CHWJD")){
						mIntent.putExtra("com.garvilin.music.model", text);
					}
					
					if(text.startsWith("IMEI")){
						mIntent.putExtra("com.garvilin.music.boxid", text);
					}
					
					// Intent.getExtras returns null when no extra was put, so a read that matched
					// nothing sends no broadcast.
					if(mIntent.getExtras() != null){
						mContext.sendBroadcast(mIntent);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// 蓝牙模块接收数据 END
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 处理回调结果
	 * 
	 * @param requestCode
	 *            :请求码
	 * @param resultCode
	 *            :结果码
	 * @param data
	 *            :返回的数据
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The connect case needs mBluetoothAdapter and mChatService to be set. The enable case
		// builds a new chat service that reports to mHandler.
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Get the BluetoothDevice object
				BluetoothDevice device = mBluetoothAdapter
						.getRemoteDevice(address);
				// Attempt to connect to the device
				MusicApplication.mChatService.connect(device);
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a chat session
				MusicApplication.mChatService = new BluetoothChatService(mContext,
						mHandler);
			} else {
				// User did not enable Bluetooth or an error occurred
				Toast.makeText(this, R.string.bt_not_enabled_leaving,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * 把资产文件复制到手机
	 * */
	public static void copyAssetsToData() {
		AssetManager assetManager = mContext.getAssets();

		try {
			// Lists the assets/music folder, then copies each entry into baseFileMusicPath.
			String[] files = assetManager.list("music");
			for (int i = 0; i < files.length; i++) {
				// Wrapping the name in a File and calling getName drops any path part.
				File fromFile = new File(files[i]);
				String fileName = fromFile.getName();
				InputStream in=null;
				
				in = assetManager.open("music/"+fileName);
				
				// Percent-escaped asset names become real file names; "a%20b.mp3" is saved as "a
				// b.mp3".
				fileName = URLDecoder.decode(fileName,"utf-8");
				File toFile = new File(baseFileMusicPath+"/"+ fileName);
				copyFileFromStream(in,toFile, false);
			}
		} catch (IOException e) {
			// An IOException on any asset stops the loop, so the assets after it are not copied.
			Log.e("readfile", e.getMessage());
		}
	}
	
	/**
	 * 从输入流拷贝文件
	 * @param fromFileStream 输入流
	 * @param toFile 复制到
	 * @param rewrite 目标已存在时是否先删除
	 */
	public static void copyFileFromStream(InputStream fromFileStream,File toFile,Boolean rewrite ){
		// A null stream returns before any folder or file is created.
		if(fromFileStream==null) return;
        if(!toFile.getParentFile().exists()) {
            toFile.getParentFile().mkdirs();
        }
        // rewrite only adds a delete first. Opening a FileOutputStream truncates an existing
        // target anyway, so the copy replaces it either way.
        if(toFile.exists() && rewrite)
        {
            toFile.delete();
        }
        // Both streams are closed on every path.
        try (InputStream fosfrom = fromFileStream;
             FileOutputStream fosto = new FileOutputStream(toFile))
        {
            byte bt[] = new byte[1024];
            int c;
            // read returns -1 at end of stream, which ends the loop; each pass writes only the c
            // bytes actually read.
            while((c = fosfrom.read(bt)) > 0)
            {
                fosto.write(bt, 0, c);
            }
        }
        catch(Exception ex)
        {
            Log.e("readfile", ex.getMessage());
        }	
	}
	
	/**
	 * 拷贝文件
	 * @param fromFile 复制从
	 * @param toFile 复制到
	 * @param rewrite 目标已存在时是否先删除
	 */
	public static void copyFile(File fromFile,File toFile,Boolean rewrite )
    {
        // Returns without copying when the source is missing, is not a regular file, or cannot be
        // read.
        if(!fromFile.exists()){
            return;
        }
        if(!fromFile.isFile()){
            return;
        }
        if(!fromFile.canRead()){
            return;
        }
        if(!toFile.getParentFile().exists()) {
            toFile.getParentFile().mkdirs();
        }
        if(toFile.exists() && rewrite)
        {
        	toFile.delete();
        }
        try (FileInputStream fosfrom = new FileInputStream(fromFile);
             FileOutputStream fosto = new FileOutputStream(toFile))
        {
            byte bt[] = new byte[1024];
            int c;
            while((c = fosfrom.read(bt)) > 0)
            {
                fosto.write(bt, 0, c);
            }
        }
        catch(Exception ex)
        {
            Log.e("readfile", ex.getMessage());
        }
    }

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	/**
	 * Loads run at below-normal thread priority, keep one size of each image in memory, use MD5
	 * names for the disk cache, and take the newest request first. init must run before
	 * ImageLoader is used, which onCreate does.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}
}
