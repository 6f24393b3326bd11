package com.elmefen.sdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elmefen.sdk.Sdk;
import com.elmefen.sdk.core.IPlugin;
import com.elmefen.sdk.core.service_callback;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The example: a game's part, run under Robolectric, the Android host here (see README.md).
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

	// The game's Activity: it starts the SDK with the config file named in its intent and hands
	// the plug-in its resume, pause and destroy. Replies are printed as they arrive.
	public static class GameActivity extends Activity implements service_callback.IReply {

		IPlugin plugin;

		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			try {
				String config = new String(Files.readAllBytes(Paths.get(getIntent().getStringExtra("config"))), "UTF-8");
				plugin = Sdk.start(this, new JSONObject(config));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		protected void onResume() {
			super.onResume();
			plugin.onResume(null, this);
		}

		@Override
		protected void onPause() {
			plugin.onPause(null, this);
			super.onPause();
		}

		@Override
		protected void onDestroy() {
			plugin.onDestroy(null, this);
			super.onDestroy();
		}

		@Override
		public void onReply(String text, int code) {
			System.out.println(code + " " + text);
		}
	}

	@Test
	public void run() throws Exception {
		Intent intent = new Intent().putExtra("config", System.getProperty("config", "example/config.json"));
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
		for (String request : Files.readAllLines(Paths.get(System.getProperty("requests", "example/requests.txt")))) {
			game.get().plugin.exec(request, game.get());
		}
		game.pause().stop().destroy();
	}
}
