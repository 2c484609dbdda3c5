/*
 * Drives a home screen that sends light and playback commands through MusicApplication.sendMessage
 * and shows the state the device reports back. Button taps branch on the shared static
 * MusicApplication.musicMode: in mode 1 they drive the player held in MusicApplication.mp, and in
 * mode 3 they send the Constant.AT* commands. A broadcast receiver registered in onCreateView
 * updates the mode, play state, elapsed and total time and the track name from intent extras. A
 * one-second ticker moves the seek bar between reports. When the reported box model changes, its
 * settings are fetched over HTTP, stored as the single BoxSetting row, and applied to the four
 * light buttons and the background.
 */
package com.garvilin.music.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garvilin.music.R;
import com.garvilin.music.app.MusicApplication;
import com.garvilin.music.bean.BoxSetting;
import com.garvilin.music.bean.BoxSettingBean;
import com.garvilin.music.exception.DbException;
import com.garvilin.music.network.AjaxCallBack;
import com.garvilin.music.network.AjaxParams;
import com.garvilin.music.network.FinalHttp;
import com.garvilin.music.utils.CommonUtils;
import com.garvilin.music.utils.Constant;
import com.garvilin.music.utils.TimeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

public class HomeFragment extends BaseFragment implements OnClickListener {
    private ImageView snowButton = null;
    private ImageView lightButton = null;
    private ImageView flashButton = null;
    private ImageView greenLightButton = null;
    private TextView snowTV = null;
    private TextView lightTV = null;
    private TextView flashTV = null;
    private TextView greenLightTV = null;
    private ImageView modeButton = null;
    private ImageView preButton = null;
    private ImageView nextButton = null;
    private ImageView playButton = null;
    private RelativeLayout layout_mainhome = null;
    private SeekBar seekBar = null;
    private TextView tvAll = null;
    /**
     * Local on/off state of the four light toggles, all false at start, so the first tap on each
     * button sends the "on" variant of its command.
     */
    private boolean isSnow = false;
    private boolean isFlash = false;
    private boolean isLight = false;
    private boolean isGreenLight = false;
    public Date lastLocalMusicTime = null;
    /**
     * Only read in mode 3; starts true, so the first play tap in that mode shows the play icon and
     * flips the flag to false.
     */
    private boolean isPlay = true;
    private Handler handler = null;
    private Runnable runnable = null;
    /**
     * Buffer of hex characters for a track name that can arrive split across several broadcasts;
     * it is filled by the csmn and m extras and cleared once a full name is decoded.
     */
    private String currentMusicNameHex = "";
    /**
     * Expected name size in bytes, so a complete name holds twice this many hex characters; 0
     * means no length is known.
     */
    private int currentNameLength = 0;

    /**
     * Elapsed and total play time in seconds, set from the receiver and advanced by the ticker in
     * onCreateView.
     */
    int currentPlayTime = 0;
    /**
     * Selects the decoder for the track name: 1 uses CommonUtils.hexToStringGBK with true, any
     * other value uses CommonUtils.decodeHexStrToGBK.
     */
    int currentCodeMode = 1; // 代码模式
    int totalPlayTime = 0;

    private ImageLoadingListener animateFirstListener = null;
    PopupWindow mPopupWindow = null;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Shared display options for the light-button icons: the view is reset before loading, images
     * are cached on disk and scaled exactly, and RGB_565 uses two bytes per pixel instead of the
     * four of ARGB_8888.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true).cacheOnDisc(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565).build();

    @Override
    public void onClick(View v) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every view used later by the listeners, the ticker, the receiver and refreshBoxSetting
        // is looked up here, so none of them may run before this method.
        View view = inflater.inflate(R.layout.fragment_home1, null);

        snowButton = (ImageView) view.findViewById(R.id.imagesnow);
        flashButton = (ImageView) view.findViewById(R.id.imageflash);
        lightButton = (ImageView) view.findViewById(R.id.imagelight);
        greenLightButton = (ImageView) view.findViewById(R.id.imagegreenlight);

        snowTV = (TextView) view.findViewById(R.id.label_snow);
        flashTV = (TextView) view.findViewById(R.id.label_flash);
        lightTV = (TextView) view.findViewById(R.id.label_light);
        greenLightTV = (TextView) view.findViewById(R.id.label_greenlight);

        modeButton = (ImageView) view.findViewById(R.id.imgplaymode);
        preButton = (ImageView) view.findViewById(R.id.imgpre);
        playButton = (ImageView) view.findViewById(R.id.imgplay);
        nextButton = (ImageView) view.findViewById(R.id.imgnext);

        seekBar = (SeekBar) view.findViewById(R.id.bar);
        tvAll = (TextView) view.findViewById(R.id.all);

        layout_mainhome = (RelativeLayout) view
                .findViewById(R.id.layout_mainhome);

        // 单灯
        snowButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each light button sends Constant.ATLight with four ints: a value fixed for that
                // button (1, 2, 4 or 8 across the four buttons), then 1 to switch on or 0 to
                // switch off, then two zeros. It then flips its flag and swaps its icon.
                if (isSnow) {
                    MusicApplication.sendMessage(Constant.ATLight, new int[] { 1, 0, 0, 0 });
                    isSnow = false;
                    snowButton.setImageResource(R.drawable.snowbutton1);
                } else {
                    MusicApplication.sendMessage(Constant.ATLight, new int[] { 1, 1, 0, 0 });
                    isSnow = true;
                    snowButton.setImageResource(R.drawable.snowbutton2);
                }
            }
        });

        // Same toggle pattern as the first light, with the value 2 in the first slot.
        flashButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isFlash) {
                    MusicApplication.sendMessage(Constant.ATLight, new int[] { 2, 0, 0, 0 });
                    isFlash = false;
                    flashButton.setImageResource(R.drawable.flashbutton1);
                } else {
                    MusicApplication.sendMessage(Constant.ATLight, new int[] { 2, 1, 0, 0 });
                    isFlash = true;
                    flashButton.setImageResource(R.drawable.flashbutton2);
                }
            }
        });

        // Same toggle pattern, with the value 4 in the first slot.
        lightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLight) {
                    MusicApplication.sendMessage(Constant.ATLight, new int[] { 4, 0, 0, 0 });
                    isLight = false;
                    lightButton.setImageResource(R.drawable.lightbutton1);
                } else {
                    MusicApplication.sendMessage(Constant.ATLight, new int[] { 4, 1, 0, 0 });
                    isLight = true;
                    lightButton.setImageResource(R.drawable.lightbutton2);
                }
            }
        });

        // Same toggle pattern, with the value 8 in the first slot.
        greenLightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGreenLight) {
                    MusicApplication.sendMessage(Constant.ATLight, new int[] { 8, 0, 0, 0 });
                    isGreenLight = false;
                    greenLightButton
                            .setImageResource(R.drawable.greenlightbutton1);
                } else {
                    MusicApplication.sendMessage(Constant.ATLight, new int[] { 8, 1, 0, 0 });
                    isGreenLight = true;
                    greenLightButton
                            .setImageResource(R.drawable.greenlightbutton2);
                }
            }
        });

        modeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 1 switches to mode 3 by sending ATTF. Any other mode, including 2 and 3,
                // switches back to mode 1 by sending ATBT and sets the bt icon. The static
                // musicMode is changed right away and not on a device reply.
                if (MusicApplication.musicMode == 1) {
                    MusicApplication.sendMessage(Constant.ATTF, new int[0]);
                    MusicApplication.musicMode = 3;
                } else {
                    MusicApplication.sendMessage(Constant.ATBT, new int[0]);
                    MusicApplication.musicMode = 1;
                    modeButton.setImageResource(R.drawable.bt);
                }
            }
        });

        preButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 3 leaves track stepping to the device. Mode 1 steps the local playlist and
                // then updates the title from the new current file. In mode 2 the tap does
                // nothing.
                if (MusicApplication.musicMode == 3) {
                    MusicApplication.sendMessage(Constant.ATPre, new int[0]);
                } else if (MusicApplication.musicMode == 1) {
                    MusicApplication.PlayPre();
                    if (MusicApplication.mCurrentFile != null) {
                        ((MainFragment) getActivity())
                                .setTitle(MusicApplication.mCurrentFile
                                        .getName());
                    }
                }
            }
        });

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches in mode 3 send the same ATPlay command. The local isPlay flag only
                // decides which icon is shown. The two ifs test the same static mode and nothing
                // in between changes it, so at most one of them runs per tap.
                if (MusicApplication.musicMode == 3) {
                    if (!isPlay) {
                        MusicApplication.sendMessage(Constant.ATPlay, new int[0]);
                        isPlay = true;
                        playButton.setImageResource(R.drawable.tb_pause);
                    } else {
                        MusicApplication.sendMessage(Constant.ATPlay, new int[0]);
                        isPlay = false;
                        playButton.setImageResource(R.drawable.tb_play);
                    }
                }

                if (MusicApplication.musicMode == 1) {
                    // In mode 1, the shared isMPPlay flag decides whether the player is started or
                    // paused. The receiver also writes this flag when it gets the mp3 broadcast.
                    if (!MusicApplication.isMPPlay) {
                        MusicApplication.isMPPlay = true;
                        MusicApplication.mp.start();
                        playButton.setImageResource(R.drawable.tb_pause);
                    } else {
                        MusicApplication.mp.pause();
                        MusicApplication.isMPPlay = false;
                        playButton.setImageResource(R.drawable.tb_play);
                    }
                }
            }
        });

        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the previous-track button: mode 3 sends ATNext, mode 1 advances the
                // local playlist and updates the title, and mode 2 does nothing.
                if (MusicApplication.musicMode == 3) {
                    MusicApplication.sendMessage(Constant.ATNext, new int[0]);
                } else if (MusicApplication.musicMode == 1) {
                    MusicApplication.PlayNext();
                    if (MusicApplication.mCurrentFile != null) {
                        ((MainFragment) getActivity())
                                .setTitle(MusicApplication.mCurrentFile.getName());
                    }
                }
            }
        });

        // The handler is created here on the main thread, before refreshBoxSetting runs, because
        // loadBackgroundImage posts its result through it.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // The ticker adds one second only while a total is known and not yet reached. In
                // mode 1 it also needs the player to be playing, in mode 3 it needs isTFPlay, and
                // in mode 2 it runs on. Progress is an integer percentage: 30 of 120 seconds gives
                // 3000 / 120 = 25.
                if (totalPlayTime > 0 && currentPlayTime < totalPlayTime) {
                    if (MusicApplication.isMPPlay
                            || MusicApplication.musicMode != 1) {
                        if (MusicApplication.isTFPlay
                                || MusicApplication.musicMode != 3) {
                            currentPlayTime++;
                            seekBar.setProgress((currentPlayTime * 100)
                                    / totalPlayTime);
                        }
                    }
                }

                // The runnable re-posts itself every second until onDestroy removes it, so it
                // keeps running even after play time reaches the total.
                handler.postDelayed(this, 1000);
            }
        };
        handler.postDelayed(runnable, 1000);

        // 获取音箱设置
        refreshBoxSetting();

        // Both actions go to one receiver. The ".mp3" action carries local player state; the other
        // carries device mode, model, time and name reports.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.garvilin.music.broadcast");
        mFilter.addAction("com.garvilin.music.broadcast.mp3");
        // Registered with the activity here and unregistered in onDestroy; the two calls must stay
        // paired.
        getActivity().registerReceiver(mBroadcastReceiver, mFilter);
        return view;
    }

    /**
     * Does nothing without a network. On a reply it parses a BoxSettingBean with Gson, and only
     * when the result's isSuccess() is 1 and a BoxSetting is present does it replace the stored
     * settings and redraw. A failed request changes nothing.
     */
    private void GetBoxSetting(String boxmodel) {
        if (CommonUtils.checkNetwork(getActivity())) {
            FinalHttp fh = new FinalHttp();

            // 构造请求参数
            AjaxParams params = new AjaxParams();
            params.put("boxmodel", boxmodel);

            fh.post(Constant.BOX_SETTING_URL, params, new AjaxCallBack<String>() {

                @Override
                protected void onStart() {
                }

                @Override
                protected void onSuccess(String t) {
                    if (!TextUtils.isEmpty(t)) {
                        Gson gson = new Gson();
                        BoxSettingBean boxbean = gson.fromJson(t,
                                BoxSettingBean.class);
                        if (boxbean != null) {
                            if (boxbean.getResult().isSuccess() == 1) {
                                BoxSetting boxSetting = boxbean.getBoxSetting();
                                if (boxSetting != null) {
                                    try {
                                        // The table is dropped before saving so that it holds
                                        // exactly one row, which is the row refreshBoxSetting
                                        // reads with findFirst.
                                        MusicApplication.dbUtils
                                                .dropTable(BoxSetting.class);
                                        MusicApplication.dbUtils.save(boxSetting);
                                        refreshBoxSetting();
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
                }

                @Override
                protected void onFailure(Throwable t, int errorNo, String strMsg) {

                }
            });
        }
    }

    /**
     * Applies the stored BoxSetting to the screen. If no row exists, or the read throws, the
     * screen is left as it is. For each of the four lights, a false line flag hides both the
     * button and its label. A true flag shows them, sets the note text, and loads the icon URL
     * when it is non-empty; otherwise the button keeps its drawable.
     */
    private void refreshBoxSetting() {
        BoxSetting boxSetting = null;

        try {
            boxSetting = MusicApplication.dbUtils.findFirst(BoxSetting.class);
        } catch (DbException e) {
            e.printStackTrace();
        }

        // The background image is read before the line checks and loaded last, so it is only
        // loaded when a setting row exists.
        if (boxSetting != null) {
            String bgImage = boxSetting.getBackgroundImage();
            if (!boxSetting.getLine1()) {
                snowButton.setVisibility(View.GONE);
                snowTV.setVisibility(View.GONE);
            } else {
                snowButton.setVisibility(View.VISIBLE);
                snowTV.setVisibility(View.VISIBLE);
                snowTV.setText(boxSetting.getNote1());
                if (boxSetting.getIcon1() != null
                        && !"".equals(boxSetting.getIcon1())) {
                    imageLoader.displayImage(boxSetting.getIcon1(), snowButton,
                            options, animateFirstListener);
                }
            }

            if (!boxSetting.getLine2()) {
                flashButton.setVisibility(View.GONE);
                flashTV.setVisibility(View.GONE);
            } else {
                flashButton.setVisibility(View.VISIBLE);
                flashTV.setVisibility(View.VISIBLE);
                flashTV.setText(boxSetting.getNote2());
                if (boxSetting.getIcon2() != null
                        && !"".equals(boxSetting.getIcon2())) {
                    imageLoader.displayImage(boxSetting.getIcon2(),
                            flashButton, options, animateFirstListener);
                }
            }

            if (!boxSetting.getLine3()) {
                lightButton.setVisibility(View.GONE);
                lightTV.setVisibility(View.GONE);
            } else {
                lightButton.setVisibility(View.VISIBLE);
                lightTV.setVisibility(View.VISIBLE);
                lightTV.setText(boxSetting.getNote3());
                if (boxSetting.getIcon3() != null
                        && !"".equals(boxSetting.getIcon3())) {
                    imageLoader.displayImage(boxSetting.getIcon3(), lightButton,
                            options, animateFirstListener);
                }
            }

            if (!boxSetting.getLine4()) {
                greenLightButton.setVisibility(View.GONE);
                greenLightTV.setVisibility(View.GONE);
            } else {
                greenLightButton.setVisibility(View.VISIBLE);
                greenLightTV.setVisibility(View.VISIBLE);
                greenLightTV.setText(boxSetting.getNote4());
                if (boxSetting.getIcon4() != null
                        && !"".equals(boxSetting.getIcon4())) {
                    imageLoader.displayImage(boxSetting.getIcon4(),
                            greenLightButton, options, animateFirstListener);
                }
            }

            if (!boxSetting.getLine1()) {
                snowButton.setVisibility(View.GONE);
                snowTV.setVisibility(View.GONE);
            } else {
                snowButton.setVisibility(View.VISIBLE);
                snowTV.setVisibility(View.VISIBLE);
                snowTV.setText(boxSetting.getNote1());
                if (boxSetting.getIcon1() != null
                        && !"".equals(boxSetting.getIcon1())) {
                    imageLoader.displayImage(boxSetting.getIcon1(), snowButton,
                            options, animateFirstListener);
                }
            }

            // 背景图
            loadBackgroundImage(bgImage);
        }
    }

    /**
     * The download runs on a new thread because it is network I/O. The resulting Drawable is
     * handed to the main-thread handler, since views may only be changed there. Any IOException,
     * which includes a malformed URL, leaves the background unchanged.
     */
    private void loadBackgroundImage(final String url) {
        // 背景图: fetched off the main thread, then set on it
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new thread starts on every call, so refreshing twice starts two downloads,
                    // and whichever finishes last sets the background.
                    URL url2 = new URL(url);
                    InputStream inputstream = url2.openStream();
                    final Drawable drawable = Drawable.createFromStream(inputstream,
                            "image.png");
                    inputstream.close();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            layout_mainhome.setBackgroundDrawable(drawable);
                        }
                    });
                } catch (IOException e) {

                }
            }
        }).start();
    }

    // 广播接收者
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Each action is handled independently, and several extras of the second action can arrive
        // in one intent. The model, mode, csmu, csmn and m extras are checked in that order.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // 播放MP3
            if (action.equals("com.garvilin.music.broadcast.mp3")) {
                // 1 marks the local player as playing and 0 as paused. When the extra is missing,
                // the default of -1 leaves the state and icon unchanged.
                int isPlay = intent.getIntExtra("com.garvilin.music.ismp3play", -1);
                if (isPlay == 1) {
                    MusicApplication.isMPPlay = true;
                    playButton.setImageResource(R.drawable.tb_pause);
                } else if (isPlay == 0) {
                    MusicApplication.isMPPlay = false;
                    playButton.setImageResource(R.drawable.tb_play);
                }

                // The size is in milliseconds and is truncated to whole seconds: 215700 becomes
                // 215. A new size also resets elapsed time to 0, so the ticker starts the new
                // track from the beginning.
                int mp3size = intent.getIntExtra("com.garvilin.music.mp3size", 0);
                if (mp3size > 0) {
                    currentPlayTime = 0;
                    totalPlayTime = mp3size / 1000;
                    String mAll = TimeUtil.secToTime(totalPlayTime);
                    tvAll.setText(mAll);

                    Message msg = uiHandler.obtainMessage();
                    msg.what = 1;
                    uiHandler.sendMessage(msg);
                }
            }

            if (action.equals("com.garvilin.music.broadcast")) {
                // The model is normalised by removing "CHW" and keeping the first five characters,
                // so "CHW12345X" becomes "12345". The string must still have at least five
                // characters after the removal.
                String strModel = intent.getStringExtra("com.garvilin.music.model");
                if (strModel != null) {
                    strModel = strModel.replace("CHW", "");
                    strModel = strModel.substring(0, 5);
                    // Settings are only requested when the normalised model differs from the one
                    // stored in MusicApplication, so repeated reports from the same box do not
                    // trigger new HTTP requests.
                    if (!strModel.equals(MusicApplication.currentBoxModel)) {
                        MusicApplication.currentBoxModel = strModel;
                        // 获取店家设置
                        GetBoxSetting(strModel);
                    }
                }

                // A missing mode extra gives -1, which matches none of the cases. Mode 1 also
                // restarts local playback of the current file when one exists, and retitles the
                // screen with its name. Modes 2 and 3 both show the tf icon.
                int btmode = intent.getIntExtra("com.garvilin.music.musicmode", -1);
                if (btmode == 1) {
                    MusicApplication.musicMode = 1;
                    modeButton.setImageResource(R.drawable.bt);
                    if (MusicApplication.mCurrentFile != null) {
                        MusicApplication.StartPlay();
                        ((MainFragment) getActivity())
                                .setTitle(MusicApplication.mCurrentFile
                                        .getName());
                    }
                }
                if (btmode == 2) {
                    MusicApplication.musicMode = 2;
                    modeButton.setImageResource(R.drawable.tf);
                }
                if (btmode == 3) {
                    MusicApplication.musicMode = 3;
                    modeButton.setImageResource(R.drawable.tf);
                }

                // 头ATCSMU
                String mStrCSMU = intent.getStringExtra("com.garvilin.music.csmu");
                if (mStrCSMU != null) {
                    // The report is read as fixed hex fields. Characters 0 to 7 are skipped, 8 to
                    // 11 give elapsed seconds, 12 to 15 give total seconds, and 16 to 17 give the
                    // play flag. For example, "003C" is 60 and "00F0" is 240. A shorter string
                    // throws out of substring.
                    currentPlayTime = Integer.parseInt(mStrCSMU.substring(8, 12), 16);
                    totalPlayTime = Integer.parseInt(mStrCSMU.substring(12, 16), 16);
                    int isPlay = Integer.parseInt(mStrCSMU.substring(16, 18), 16);
                    // Any non-zero flag counts as playing. It sets isTFPlay, which the ticker
                    // checks in mode 3.
                    if (isPlay > 0) {
                        MusicApplication.isTFPlay = true;
                        playButton.setImageResource(R.drawable.tb_pause);
                    } else {
                        MusicApplication.isTFPlay = false;
                        playButton.setImageResource(R.drawable.tb_play);
                    }

                    String mAll = TimeUtil.secToTime(totalPlayTime);
                    tvAll.setText(mAll);

                    Message msg = uiHandler.obtainMessage();
                    msg.what = 1;
                    uiHandler.sendMessage(msg);
                }

                // 头ATCSMN
                String mStrCSMN = intent.getStringExtra("com.garvilin.music.csmn");
                if (mStrCSMN != null) {
                    // The first two hex characters give the name length in bytes, the next two
                    // give the code mode, and the rest is the start of the name.
                    int mLength = Integer.parseInt(mStrCSMN.substring(0, 2), 16);
                    currentCodeMode = Integer.parseInt(mStrCSMN.substring(2, 4), 16);

                    currentNameLength = mLength;
                    currentMusicNameHex = mStrCSMN.substring(4);
                    // Extra characters past length*2 are cut off. With length 3 and ten hex
                    // characters, only the first six are kept. A length of 0 skips the cut.
                    if (currentMusicNameHex.length() / 2 > currentNameLength
                            && currentNameLength > 0) {
                        currentMusicNameHex = currentMusicNameHex.substring(0,
                                currentNameLength * 2);
                    }
                    // The time is recorded so that m fragments arriving within 200 ms are appended
                    // to this buffer rather than starting a new one.
                    MusicApplication.lastReportMusicNameTime = new Date();
                    // The name is decoded here only when it arrived whole. With length 3 and only
                    // four hex characters, it waits for the remaining two from an m fragment.
                    if (currentMusicNameHex.length() == currentNameLength * 2) {
                        String mMusicName = "";
                        if (currentCodeMode == 1) { // Unicode模式双字节
                            mMusicName = CommonUtils.hexToStringGBK(currentMusicNameHex, true);
                        } else {// GBK模式
                            mMusicName = CommonUtils.decodeHexStrToGBK(currentMusicNameHex);
                        }
                        Toast.makeText(getActivity(),
                                "当前播放歌曲：" + mMusicName, 5).show();
                        ((MainFragment) getActivity()).setTitle(mMusicName);
                    }
                }

                // 头ATCSM
                String mStrM = intent.getStringExtra("com.garvilin.music.m");
                if (mStrM != null) {
                    // A fragment starts a fresh buffer, with length 0, when no name was ever
                    // reported or when 200 ms or more have passed since the last report. Otherwise
                    // it continues the name begun by csmn or by earlier fragments.
                    if (MusicApplication.lastReportMusicNameTime == null) {
                        currentMusicNameHex = "";
                        currentNameLength = 0;
                    } else {
                        if (new Date().getTime()- MusicApplication.lastReportMusicNameTime.getTime() >= 200) {
                            currentMusicNameHex = "";
                            currentNameLength = 0;
                        }
                    }

                    // Example: csmn gave length 3 with four hex characters, and a two-character
                    // fragment arrives 50 ms later. The buffer then has 6 characters, which equals
                    // 3 * 2, so the name is decoded.
                    currentMusicNameHex += mStrM;
                    if (currentMusicNameHex.length() / 2 > currentNameLength
                            && currentNameLength > 0) {
                        currentMusicNameHex = currentMusicNameHex.substring(0,
                                currentNameLength * 2);
                    }

                    // Same completeness test and decoder choice as the csmn branch. After a
                    // successful decode the buffer and length are cleared, so the next name must
                    // start with a new csmn report.
                    if (currentMusicNameHex.length() == currentNameLength * 2) {
                        String mMusicName = "";
                        if (currentCodeMode== 1) {// Unicode模式双字节
                            mMusicName = CommonUtils.hexToStringGBK( currentMusicNameHex, true);
                        } else {// GBK模式
                            mMusicName = CommonUtils
                                    .decodeHexStrToGBK(currentMusicNameHex);
                        }
                        Toast.makeText(getActivity(),
                                "当前播放歌曲:" + mMusicName, 5).show();
                        ((MainFragment) getActivity()).setTitle(mMusicName);
                        currentMusicNameHex = "";
                        currentNameLength = 0;
                    }
                    // Stamped after every fragment, so the 200 ms window is measured from the
                    // latest piece and not from the start of the name.
                    MusicApplication.lastReportMusicNameTime = new Date();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // The receiver is unregistered first. Then the ticker is removed, because it would
        // otherwise keep re-posting itself and writing to the seek bar after the fragment is gone.
        getActivity().unregisterReceiver(mBroadcastReceiver);
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    // -----------------------------------------Handler--------------------------------------------------------
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:

                    break;
                case 2:

                    break;
                default:
                    break;
            }
        }
    };
}
