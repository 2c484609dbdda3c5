/*
 * Holds app-wide state in public static fields that any class reads and writes directly; for
 * example Login sizes its header from sw, stores user_token here, and its forgot-password and
 * register buttons set verify.
 */
package com.garvilin.music.ui;

import android.app.ProgressDialog;

import org.json.JSONObject;

public class Globalvalue {
    public static int sw;
    public static int sh;
    public static String cityname;
    public static JSONObject jsonObj;
    public static ProgressDialog dialog;
    public static int    verify;
    public static int hotlinetime=10000;
    public static String dev_id="";
    public static String username="";
    public static String user_token="";
    public static String dev_productid="";
	public static String mobile_mac="AB_CC";
	public static Boolean  mqttfinish=true;
	public static String gpsCoordinate;
	public static String addreess = "";
}
