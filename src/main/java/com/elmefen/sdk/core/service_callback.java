package com.elmefen.sdk.core;

public class service_callback {

	// What the game hands to exec as its reply object.
	public interface IReply {
		void onReply(String text, int code);
	}

	public static void callback(Object reply, String text, int code) {
		((IReply) reply).onReply(text, code);
	}
}
