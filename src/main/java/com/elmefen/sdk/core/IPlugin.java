/*
 * Plug-in contract: exec takes a request string plus a reply object, and the lifecycle hooks
 * mirror the Activity's.
 */
package com.elmefen.sdk.core;

public interface IPlugin {

	String getInfo();

	void exec(String src, Object reply);

	void init();

	void onNewIntent(String src, Object reply);

	void onActivityResult(String src, Object reply);

	void onResume(String src, Object reply);

	void onPause(String src, Object reply);

	void onDestroy(String src, Object reply);
}
