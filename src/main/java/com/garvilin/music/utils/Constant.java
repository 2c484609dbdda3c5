/*
 * Collects the backend endpoints, the external music site addresses and the text commands for the
 * box as compile-time constants. Every backend URL is SERVER plus a path, so HOST and PORT decide
 * where all member, box, message and image requests go.
 */
package com.garvilin.music.utils;

/**
 * 常量: the backend's address and URLs, the music sites and the box's commands.
 */
public class Constant {
	// The backend on this machine; every URL below is built on it.
	public static final String HOST = "127.0.0.1";
	public static final int PORT = 18090;
	/**
	 * Because these are static final compile-time constants, Java inlines them into the classes
	 * that use them, so changing one also requires those classes to be recompiled.
	 */
	public static final String SERVER = "http://" + HOST + ":" + PORT + "/";

	/**
	 * Verify posts its mobile, code and password to the member paths below, and the tests post to
	 * EDIT_MEMBER_INFO directly.
	 */
	public static final String USER_LOGIN_URL = SERVER + "member/login";
	public static final String GET_MEMBER_INFO = SERVER + "member/info";
	public static final String EDIT_MEMBER_INFO = SERVER + "member/edit";
	public static final String GET_VERIFY_CODE = SERVER + "member/verifycode";
	public static final String REGISTER_URL = SERVER + "member/register";
	public static final String RESET_PASSWORD_URL = SERVER + "member/resetpassword";
	public static final String BOX_SETTING_URL = SERVER + "box/setting";
	public static final String BOX_LINK = SERVER + "box/link";
	public static final String GET_MSG_LIST = SERVER + "msg/list";
	public static final String ADD_LEAVE_MSG = SERVER + "msg/add";
	/**
	 * Ends with a slash, so an image file name is appended directly.
	 */
	public static final String BASE_IMG_URL = SERVER + "img/";

	// 云音乐
	public static final String QQMusicURL = "http://y.qq.com/";
	public static final String DuomiMusicURL = "http://www.duomi.com/";
	public static final String BaiduMusicURL = "http://music.baidu.com/";
	public static final String KuwoMusicURL = "http://www.kuwo.cn/";
	public static final String XimalayaMusicURL = "http://www.ximalaya.com/";
	public static final String KugoMusicURL = "http://www.kugou.com/";
	public static final String XiamiMusicURL = "http://www.xiami.com/";

	// 音箱指令
	public static final String ATLight = "ATLight";
	/**
	 * Each command value spells its field name exactly, including letter case.
	 */
	public static final String ATTF = "ATTF";
	public static final String ATBT = "ATBT";
	public static final String ATPre = "ATPre";
	public static final String ATPlay = "ATPlay";
	public static final String ATNext = "ATNext";
	public static final String ATVUBW = "ATVUBW";
	public static final String ATVDBW = "ATVDBW";
	public static final String ATCSBW = "ATCSBW";
	public static final String ATSLBW = "ATSLBW";
	public static final String ATGTHW = "ATGTHW";
	public static final String ATGTUC = "ATGTUC";
	public static final String ATLOAL = "ATLOAL";
	public static final String ATLOSI = "ATLOSI";
	public static final String ATLORA = "ATLORA";
}
