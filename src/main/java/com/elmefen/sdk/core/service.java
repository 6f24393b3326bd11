package com.elmefen.sdk.core;

import org.json.JSONObject;

public class service {

	public static service pthis;
	// The SDK's settings, which plug-ins read and write.
	public JSONObject config;
}
