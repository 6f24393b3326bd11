// Stand-in for the operator's leaderboard service, which no registry serves: it keeps the scores
// in memory, on no server.
package cn.cmgame.leaderboard.api;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameLeaderboard {

	static String appid;
	static final List<Long> scores = new ArrayList<Long>();

	public interface ISimpleCallback {
		void onSuccess(String response);

		void onFailure(String errorType);
	}

	public static void initializeLeaderboard(Activity act, String key, String secret, String appid) {
		GameLeaderboard.appid = appid;
	}

	public static void commitScore(Activity act, long score, ISimpleCallback callback) {
		if (appid == null) {
			callback.onFailure("leaderboard not initialized");
			return;
		}
		scores.add(score);
		callback.onSuccess("score " + score + " committed to " + appid);
	}

	public static void showLeaderboard(Activity act) {
		List<Long> sorted = new ArrayList<Long>(scores);
		Collections.sort(sorted, Collections.<Long>reverseOrder());
		new AlertDialog.Builder(act).setTitle("Leaderboard " + appid).setMessage(sorted.toString()).show();
	}
}
