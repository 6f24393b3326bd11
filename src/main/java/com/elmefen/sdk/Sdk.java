package com.elmefen.sdk;

import android.app.Activity;

import com.elmefen.sdk.core.IPlugin;
import com.elmefen.sdk.core.service;
import com.elmefen.sdk.mobilegame.MobileGamePay;

import org.json.JSONObject;

public class Sdk {

	private static Sdk sdk;
	public Activity act;

	public static Sdk getSdk() {
		return sdk;
	}

	// The start: a game's Activity calls it once with itself and the SDK's settings, then hands
	// the returned plug-in its requests and its resume, pause and destroy.
	public static IPlugin start(Activity act, JSONObject config) {
		sdk = new Sdk();
		sdk.act = act;
		service.pthis = new service();
		service.pthis.config = config;
		return new MobileGamePay();
	}
}
