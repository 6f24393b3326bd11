/*
 * Writes debug text to the Android log under the tag elmefen.
 */
package com.elmefen.sdk.debug;

import android.util.Log;

public class debug {

	public static void out(String text) {
		Log.d("elmefen", text);
	}
}
