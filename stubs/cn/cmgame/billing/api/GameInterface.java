// Stand-in for the operator's billing SDK, which no registry serves: it bills nothing, answers
// unpaid and signs nobody in, so that the plug-in's code runs.
package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class GameInterface {

	static Activity activity;

	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object obj);
	}

	public interface ILoginCallback {
		void onResult(int resultCode, String message, Object obj);
	}

	public interface GameExitCallback {
		void onConfirmExit();

		void onCancelExit();
	}

	public static void initializeApp(Activity act) {
		activity = act;
	}

	public static void initializeApp(Activity act, String gameName, String provider, String serviceTel,
			String loginNo, ILoginCallback callback) {
		activity = act;
		if (callback != null) {
			callback.onResult(2, "stand-in: no login took place", null);
		}
	}

	public static void doBilling(Activity act, boolean useSms, boolean isRepeat, String billingIndex,
			String cpParam, IPayCallback callback) {
		callback.onResult(2, billingIndex, "stand-in: nothing was billed");
	}

	public static void doBilling(Activity act, int uiType, int propsType, String billingIndex, String cpParam,
			IPayCallback callback) {
		doBilling(act, true, true, billingIndex, cpParam, callback);
	}

	public static boolean getActivateFlag(String billingIndex) {
		return false;
	}

	// 0: not signed in.
	public static int getGamePlayerAuthState() {
		return 0;
	}

	public static boolean isMusicEnabled() {
		return true;
	}

	public static void viewMoreGames(Activity act) {
		new AlertDialog.Builder(act).setTitle("More games").setMessage("stand-in: no more games here").show();
	}

	public static void exit(Activity act, final GameExitCallback callback) {
		new AlertDialog.Builder(act).setTitle("Exit the game?")
				.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onConfirmExit();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancelExit();
					}
				}).show();
	}

	public static void exitApp() {
		activity.finish();
	}

	public static void doScreenShotShare(Activity act, Uri uri) {
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/*");
		if (uri != null) {
			share.putExtra(Intent.EXTRA_STREAM, uri);
		}
		act.startActivity(share);
	}
}
