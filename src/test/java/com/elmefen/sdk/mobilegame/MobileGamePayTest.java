/*
 * Drives MobileGamePay under Robolectric: each test starts the SDK with a JSON config, sends JSON
 * requests through exec, and reads the replies gathered by one shared IReply. That callback parses
 * each reply text and asserts that its ret equals the code passed with it, so every collected
 * reply also checks that pairing. Dialog-driven requests reply only after a button click, which
 * clickLatestDialog performs before the main looper is drained. One test replaces
 * GameInterface.doBilling with ShadowPaidBilling to choose the result code the plug-in receives.
 */
package com.elmefen.sdk.mobilegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import cn.cmgame.billing.api.GameInterface;

import com.elmefen.sdk.Sdk;
import com.elmefen.sdk.core.service;
import com.elmefen.sdk.core.service_callback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Robolectric simulates the main thread, so Activities and dialogs can be built without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileGamePayTest {

	/**
	 * Activity from the latest start call; the exit and share tests inspect it.
	 */
	Activity act;
	/**
	 * Cast from Sdk.start so that tests can read the package-visible init flag.
	 */
	MobileGamePay plugin;
	/**
	 * Cleared by exec before each request; replies that arrive later from dialogs are read at
	 * index 0.
	 */
	final List<JSONObject> replies = new ArrayList<JSONObject>();
	// Keeps each reply, whose ret must match its code.
	final service_callback.IReply reply = new service_callback.IReply() {
		@Override
		public void onReply(String text, int code) {
			// JSONException is checked and onReply declares none, so it is wrapped in
			// AssertionError; a failing assertEquals is already an Error and passes through
			// unwrapped.
			try {
				replies.add(new JSONObject(text));
				assertEquals(code, replies.get(replies.size() - 1).getInt("ret"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	};

	/**
	 * Each call builds a fresh Activity and replaces the Sdk and service singletons, so
	 * service.pthis.config becomes exactly the given JSON and one test can restart with several
	 * configs.
	 */
	void start(String config) throws Exception {
		act = Robolectric.setupActivity(Activity.class);
		plugin = (MobileGamePay) Sdk.start(act, new JSONObject(config));
	}

	// The reply to src, or null if none came at once.
	JSONObject exec(String src) {
		// Without this, a reply left over from an earlier request would be returned as this one's.
		replies.clear();
		plugin.exec(src, reply);
		return replies.isEmpty() ? null : replies.get(0);
	}

	/**
	 * Wraps data as the request's data member: pay("{order_id:o1}") sends
	 * {method:pay,data:{order_id:o1}}, which the JSON parser accepts with unquoted keys and
	 * values.
	 */
	JSONObject pay(String data) throws Exception {
		return exec("{method:pay,data:" + data + "}");
	}

	/**
	 * AlertDialog delivers a button click through a handler message, so without idling the main
	 * looper the listener and its reply would not have run yet.
	 */
	AlertDialog clickLatestDialog(int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/**
	 * The support array is compared as a string, so reordering, adding or removing a method fails.
	 */
	@Test
	public void getInfoListsEveryMethod() throws Exception {
		start("{}");
		assertEquals("[\"pay\",\"more_game\",\"exit_game\",\"sound_enable\",\"start_app\",\"getActiviteFlag\","
				+ "\"getGamePlayerAuthState\",\"initializeLeaderboard\",\"showLeaderboard\",\"commitScore\","
				+ "\"doScreenShotShare\"]", new JSONObject(plugin.getInfo()).getJSONArray("support").toString());
	}

	@Test
	public void initFollowsTheParams() throws Exception {
		// With no mobile_game_params, init succeeds and pay_mobile_game is written as 1.
		start("{}");
		assertTrue(plugin.init);
		assertEquals(1, service.pthis.config.getInt("pay_mobile_game"));

		// mobile_game_params is a string that holds JSON, not a nested object; with all three
		// fields but no callback flag, init is set while pay_mobile_game stays absent.
		start("{mobile_game_params:'{gameName:G,provider:P,serviceTel:T}'}");
		assertTrue(plugin.init);
		assertFalse(service.pthis.config.has("pay_mobile_game"));

		// The stand-in's login result comes at once.
		start("{mobile_game_params:'{gameName:G,provider:P,serviceTel:T,callback:true}'}");
		assertTrue(plugin.init);
		assertEquals(1, service.pthis.config.getInt("pay_mobile_game"));

		// Without gameName, init fails and pay_mobile_game is written as 0.
		start("{mobile_game_params:'{provider:P,serviceTel:T}'}");
		assertFalse(plugin.init);
		assertEquals(0, service.pthis.config.getInt("pay_mobile_game"));
		// Once the params are removed, the next onResume retries init on the no-params path, which
		// writes 1.
		service.pthis.config.remove("mobile_game_params");
		plugin.onResume(null, null);
		assertTrue(plugin.init);
		assertEquals(1, service.pthis.config.getInt("pay_mobile_game"));
	}

	/**
	 * onDestroy clears init and writes 0; the following onResume initialises the same instance
	 * again.
	 */
	@Test
	public void onDestroyThenResumeInitialisesAgain() throws Exception {
		start("{}");
		plugin.onDestroy(null, null);
		assertFalse(plugin.init);
		assertEquals(0, service.pthis.config.getInt("pay_mobile_game"));
		plugin.onResume(null, null);
		assertTrue(plugin.init);
		assertEquals(1, service.pthis.config.getInt("pay_mobile_game"));
	}

	/**
	 * With doBilling answering code 2, as the GameInterface on this classpath does, both the
	 * default type and type 1 reply ret -2, echo the payid as mobile_billing_index and carry the
	 * request data back.
	 */
	@Test
	public void payOfBothTypesAnswersUnpaid() throws Exception {
		start("{}");
		JSONObject result = pay("{mobile_game_payid:'001',order_id:o1}");
		assertEquals("pay_result", result.getString("method"));
		assertEquals(-2, result.getInt("ret"));
		assertEquals("001", result.getString("mobile_billing_index"));
		assertEquals("o1", result.getJSONObject("data").getString("order_id"));

		result = pay("{mobile_game_payapi_type:1,mobile_game_payid:'002',order_id:o2}");
		assertEquals(-2, result.getInt("ret"));
		assertEquals("002", result.getString("mobile_billing_index"));
	}

	/**
	 * Type 2, or a missing mobile_game_payid, leaves the reply uncalled, so exec returns null.
	 */
	@Test
	public void payOfOtherTypeOrWithoutPayidGetsNoReply() throws Exception {
		start("{}");
		assertNull(pay("{mobile_game_payapi_type:2,mobile_game_payid:'001',order_id:o1}"));
		assertNull(pay("{order_id:o1}"));
	}

	/**
	 * Replaces only the boolean doBilling overload and answers at once with the static code and
	 * obj, which the test must set before paying.
	 */
	@Implements(GameInterface.class)
	public static class ShadowPaidBilling {
		static int code;
		static Object obj;

		@Implementation
		protected static void doBilling(Activity act, boolean useSms, boolean isRepeat, String billingIndex,
				String cpParam, GameInterface.IPayCallback callback) {
			callback.onResult(code, billingIndex, obj);
		}
	}

	/**
	 * Robolectric applies shadows only to classes it instruments, and cn.cmgame is not
	 * instrumented unless it is listed here.
	 */
	@Test
	@Config(shadows = ShadowPaidBilling.class, instrumentedPackages = "cn.cmgame")
	public void payResultCodesGiveRet() throws Exception {
		start("{}");
		// Code 1 with obj "ok" gives ret 0, code 1 with obj "10" gives -1, and code 3 gives -2
		// even though obj is still "10".
		ShadowPaidBilling.code = 1;
		ShadowPaidBilling.obj = "ok";
		assertEquals(0, pay("{mobile_game_payid:'001',order_id:o1}").getInt("ret"));
		ShadowPaidBilling.obj = "10";
		assertEquals(-1, pay("{mobile_game_payid:'001',order_id:o1}").getInt("ret"));
		ShadowPaidBilling.code = 3;
		assertEquals(-2, pay("{mobile_game_payid:'001',order_id:o1}").getInt("ret"));
	}

	@Test
	public void moreGameRepliesThenShowsTheView() throws Exception {
		start("{}");
		// The reply comes during exec and the more-games dialog is already showing when exec
		// returns.
		assertEquals(0, exec("{method:more_game}").getInt("ret"));
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void exitGameAnswersTheDialogOrExits() throws Exception {
		start("{}");
		// exit_game replies only when a button is clicked, so exec returns null first; Exit then
		// gives ret 0 and Cancel gives ret -2.
		assertNull(exec("{method:exit_game}"));
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, replies.get(0).getInt("ret"));

		assertNull(exec("{method:exit_game}"));
		clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(-2, replies.get(0).getInt("ret"));

		// With mobile_game_exitapp true, no reply comes and the Activity is finishing without any
		// click.
		assertNull(exec("{method:exit_game,mobile_game_exitapp:true}"));
		assertTrue(act.isFinishing());
	}

	@Test
	public void soundEnableRepliesTheMusicSetting() throws Exception {
		start("{}");
		// sound follows isMusicEnabled, which returns true on this classpath.
		assertTrue(exec("{method:sound_enable}").getBoolean("sound"));
	}

	@Test
	public void getActiviteFlagReadsTheTopLevelPayid() throws Exception {
		start("{}");
		// The payid is read from the request's top level; placed inside data, it yields no reply.
		assertFalse(exec("{method:getActiviteFlag,mobile_game_payid:'001'}").getBoolean("activite"));
		assertNull(exec("{method:getActiviteFlag,data:{mobile_game_payid:'001'}}"));
	}

	@Test
	public void getGamePlayerAuthStateRepliesNotSignedIn() throws Exception {
		start("{}");
		// authstate follows getGamePlayerAuthState, which returns 0 on this classpath.
		assertEquals(0, exec("{method:getGamePlayerAuthState}").getInt("authstate"));
	}

	@Test
	public void leaderboardTakesScoresOnceInitialised() throws Exception {
		start("{}");
		// Before initializeLeaderboard, commitScore replies ret -2 with an error field.
		JSONObject result = exec("{method:commitScore,score:5}");
		assertEquals(-2, result.getInt("ret"));
		assertTrue(result.has("error"));

		assertEquals(0, exec("{method:initializeLeaderboard,mobile_game_key:k,mobile_game_secret:s,"
				+ "mobile_game_appid:a1}").getInt("ret"));
		result = exec("{method:commitScore,score:7}");
		assertEquals(0, result.getInt("ret"));
		assertTrue(result.getString("message").contains("7"));
		exec("{method:commitScore,score:9}");

		// Scores are listed highest first, so committing 7 and then 9 shows [9, 7].
		assertEquals(0, exec("{method:showLeaderboard}").getInt("ret"));
		assertEquals("[9, 7]", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void doScreenShotShareSharesTheUri() throws Exception {
		start("{}");
		// The path string is sent as a file Uri in EXTRA_STREAM.
		assertEquals(0, exec("{method:doScreenShotShare,uri:'/sdcard/shot.png'}").getInt("ret"));
		Intent share = shadowOf(act).getNextStartedActivity();
		assertEquals(Uri.fromFile(new File("/sdcard/shot.png")), share.getParcelableExtra(Intent.EXTRA_STREAM));

		// Without a uri, the share intent still starts but carries no stream.
		exec("{method:doScreenShotShare}");
		assertNull(shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
