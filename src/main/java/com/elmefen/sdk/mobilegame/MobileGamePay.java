/*
 * Wraps a billing and leaderboard library as a plugin that takes JSON requests and answers through
 * service_callback. getInfo reports the plugin's name and the method names it supports. exec
 * parses each request on the activity's UI thread and dispatches on its "method" field, while the
 * lifecycle hooks drive initialisation. The shared state is the init flag and the
 * "pay_mobile_game" entry in service.pthis.config, which is set to 1 once initialisation goes
 * through and to 0 on failure or destroy. init needs Sdk.getSdk().act, so if construction comes
 * too early, the next onResume or onPause retries it.
 */
package com.elmefen.sdk.mobilegame;

import android.net.Uri;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.leaderboard.api.GameLeaderboard;

import com.elmefen.sdk.Sdk;
import com.elmefen.sdk.core.IPlugin;
import com.elmefen.sdk.core.service;
import com.elmefen.sdk.core.service_callback;
import com.elmefen.sdk.debug.debug;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileGamePay implements IPlugin {
	
	/**
	 * Holds the last description built by getInfo; if building fails, getInfo returns whatever
	 * this held before, which is null on a first call.
	 */
	String info;
	/**
	 * Set once initialisation has been started or finished; onResume and onPause call init again
	 * only while it is false, and onDestroy clears it.
	 */
	boolean init = false;
	
	/**
	 * Tries to initialise at once; this does nothing when the Sdk or its activity is not ready
	 * yet.
	 */
	public MobileGamePay(){
		init();
	}

	@Override
	public String getInfo() {
		// Each call rebuilds the JSON, so the "support" array lists exactly the names put below,
		// in this order.
		try {
			JSONObject json = new JSONObject();
			json.put("name", "MOBILE_GAME");
			json.put("version", "0.0.1");
			json.put("url", "http://123456");
			json.put("file", "mobile_game.jar");
			JSONArray array = new JSONArray();
			array.put("pay");
			array.put("more_game");
			array.put("exit_game");
			array.put("sound_enable");
			array.put("start_app");
			array.put("getActiviteFlag");
			array.put("getGamePlayerAuthState");
			array.put("initializeLeaderboard");
			array.put("showLeaderboard");
			array.put("commitScore");
			array.put("doScreenShotShare");
			
			json.put("support", array);
			info = json.toString();
			debug.out("MobielGamePay paygetinfo");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	@Override
	public void exec(final String src, final Object reply) {
        // All work, replies included, runs on the UI thread, so exec returns before any reply is
        // sent; each branch replies by adding fields to the parsed request and sending it back,
        // with the "ret" value also passed as the status code.
        Sdk.getSdk().act.runOnUiThread(new Runnable() {

            @Override
            public void run() {
            	try {	
            		final JSONObject json = new JSONObject(src);
        			// A request without a method field, or with a name matched by no branch below,
        			// gets no reply.
        			final String method = json.optString("method", "unknow");
        			if("sound_enable".equals(method)) {
            			json.put("ret", 0);
		        		json.put("sound", GameInterface.isMusicEnabled());
		        		service_callback.callback(reply, json.toString(), 0);
                		return;
            		}	
            		else if("more_game".equals(method)) {
            			json.put("ret", 0);
		        		// The reply goes out before the more-games view is opened, so ret 0 only
		        		// says the request was handled.
		        		service_callback.callback(reply, json.toString(), 0);	    
		        		GameInterface.viewMoreGames(Sdk.getSdk().act);
                		return;
        			}
            		else if("pay".equals(method)) {
    	    			// "data" is required here; if it is missing, the outer catch prints the
    	    			// error and the caller gets no reply.
    	    			JSONObject data = json.getJSONObject("data");
    	    			debug.out("MobileGamePay pay" + data.toString());
	    	    		// Type 0 uses the doBilling overload with booleans and type 1 the overload
	    	    		// with uiType and propsType; any other type builds the callback but starts
	    	    		// no billing and sends no reply.
	    	    		int pay_type = data.optInt("mobile_game_payapi_type", 0);
	    	    		// The billing result arrives later through this callback, which reuses the
	    	    		// request object and renames its method to "pay_result". Result code 1
	    	    		// gives ret 0, except when obj reads "10", which gives ret -1; code 2 and
	    	    		// every other code give ret -2.
	    	    		GameInterface.IPayCallback callback = new GameInterface.IPayCallback() {
	        				@Override
	        				public void onResult(int resultCode, String billingIndex, Object obj) {
	        					try {
	            					switch (resultCode) {
	                                case 1:
	                                	if("10".equals(obj.toString())){
	                                		json.put("method", "pay_result");
	            		        			json.put("ret", -1);
	                                		json.put("mobile_result_code", resultCode);
	            		        			json.put("mobile_billing_index", billingIndex);
	            		        			json.put("mobile_obj", obj);
	            		        			service_callback.callback(reply, json.toString(), -1);
	                                	}else{
	                                		// 购买成功，成功后得到返回信息
		            		        		json.put("method", "pay_result");
		            		        		json.put("ret", 0);
	                                		json.put("mobile_result_code", resultCode);
		            		        		json.put("mobile_billing_index", billingIndex);
		            		        		json.put("mobile_obj", obj);
		            		        		service_callback.callback(reply, json.toString(), 0);	 
	                                	}
	                                    break;
	                                case 2:
                                    	// 购买失败，失败后得到返回信息
		        		        		json.put("method", "pay_result");
		        		        		json.put("ret", -2);
			        		        	json.put("mobile_result_code", resultCode);
		        		        		json.put("mobile_billing_index", billingIndex);
		        		        		json.put("mobile_obj", obj);
		        		        		service_callback.callback(reply, json.toString(), -2);
		        		        		break;
	                                default:
		        		        			// 可扩充其他错误码
			            		        		json.put("method", "pay_result");
			            		        		json.put("ret", -2);
				        		        		json.put("mobile_result_code", resultCode);
			            		        		json.put("mobile_billing_index", billingIndex);
			            		        		json.put("mobile_obj", obj);
			            		        		service_callback.callback(reply, json.toString(), -2);
			            		        		break;
			                        }
	        					}catch (Exception e) {
	        						e.printStackTrace();
	        					}
	        				}
	    	    		};	    	    		
	    	    		if(pay_type == 0) {
	    	    			// Example: data {"mobile_game_payid":"001","order_id":"A1"} gives
	    	    			// isRepeat true and the call doBilling(act, true, true, "001", "A1",
	    	    			// callback); a later result code 2 replies with method "pay_result"
	    	    			// and ret -2.
	    	    			boolean isRepeat = data.optBoolean("mobile_game_pay_repeat", true);
	    	    			String payid = data.getString("mobile_game_payid");
	    	    			String cpparam = data.getString("order_id");
	    	    			GameInterface.doBilling(Sdk.getSdk().act, true, isRepeat, payid, cpparam, callback);
	    	    		}else if(pay_type == 1) {
		    	    		// uiType defaults to 1 and propsType to 2 when absent, while payid and
		    	    		// order_id stay required.
		    	    		int uiType = data.optInt("mobile_uiType", 1);
		    	    		int propsType = data.optInt("mobile_propsType", 2);
		    	    		String payid = data.getString("mobile_game_payid");
		    	    		String cpparam = data.getString("order_id");
		    	    		GameInterface.doBilling(Sdk.getSdk().act, uiType, propsType, payid, cpparam, callback);
	    	    		}
            		}
            		else if("getActiviteFlag".equals(method)) {
            			json.put("ret", 0);
		        		// Unlike pay, this reads the pay id from the top level of the request, not
		        		// from "data".
		        		json.put("activite", GameInterface.getActivateFlag(json.getString("mobile_game_payid")));
		        		service_callback.callback(reply, json.toString(), 0);
                		return;
        			}
            		else if("getGamePlayerAuthState".equals(method)) {
            			json.put("ret", 0);
		        		json.put("authstate", GameInterface.getGamePlayerAuthState());
		        		service_callback.callback(reply, json.toString(), 0);
                		return;
        			}
            		else if("initializeLeaderboard".equals(method)) {
            			// All three keys are required; if one is missing, the call stops before
            			// initializeLeaderboard and no reply is sent.
            			String key = json.getString("mobile_game_key");
            			String secret = json.getString("mobile_game_secret");
            			String appid = json.getString("mobile_game_appid");
            			GameLeaderboard.initializeLeaderboard(Sdk.getSdk().act, key, secret, appid);
            			json.put("ret", 0);
		        		service_callback.callback(reply, json.toString(), 0);
                		return;
        			}
            		else if("showLeaderboard".equals(method)) {
            			json.put("ret", 0);
		        		GameLeaderboard.showLeaderboard(Sdk.getSdk().act);
		        		service_callback.callback(reply, json.toString(), 0);
                		return;
        			}
            		else if("commitScore".equals(method)) {
            			// The score must be at the top level; the reply comes from the callback,
            			// ret 0 with "message" on success or ret -2 with "error" on failure.
            			long score = json.getLong("score");
		        		GameLeaderboard.commitScore(Sdk.getSdk().act, score, new GameLeaderboard.ISimpleCallback() {
		        		    @Override
		        		    public void onSuccess(String response) {
		        		        try {
		        		        	json.put("ret", 0);
				        			json.put("message", response);
				        			service_callback.callback(reply, json.toString(), 0);
		        		        } catch (Exception e) {
									e.printStackTrace();
								}
		        		    }
		        		    @Override
		        		    public void onFailure(String errorType) {
		        		    	 try {
				        				json.put("ret", -2);
				        				json.put("error", errorType);
				        				service_callback.callback(reply, json.toString(), -2);
		        		        } catch (Exception e) {
									e.printStackTrace();
								}
		        		    }
		        		});
                		return;
        			}
            		else if("doScreenShotShare".equals(method)) {
            			// An absent or empty "uri" is passed as a null Uri; any other string is
            			// taken as a local file path.
            			String uri = json.optString("uri", "");
            			json.put("ret", 0);
            			GameInterface.doScreenShotShare(Sdk.getSdk().act, "".equals(uri) ? null: Uri.fromFile(new File(uri)));
		        		service_callback.callback(reply, json.toString(), 0);
                		return;
        			}
            		else if("exit_game".equals(method)) {
            			// With "mobile_game_exitapp" true the app exits directly and no reply is
            			// sent; otherwise the library's exit dialog decides, replying ret 0 on
            			// confirm and ret -2 on cancel.
            			if(json.optBoolean("mobile_game_exitapp", false)){
            				GameInterface.exitApp();
            				return;
            			}
            			GameInterface.exit(Sdk.getSdk().act, new GameInterface.GameExitCallback() {
							@Override
		        		    public void onConfirmExit() {
		        		        try {
		        		        	json.put("ret", 0);
		        					service_callback.callback(reply, json.toString(), 0);
		        		        } catch (Exception e) {
									e.printStackTrace();
								}
		        		    }
		        		    @Override
		        		    public void onCancelExit() {
		        		    	try {
									json.put("ret", -2);
									service_callback.callback(reply, json.toString(), -2);
		        		        } catch (Exception e) {
									e.printStackTrace();
								}
		        		    }
		        		});
                		return;
        			}
            	} catch (Exception e) {
					e.printStackTrace();
				}
            }
        });
	}

	@Override
	public void init() {
		// Without a live activity there is no UI thread to post to, so the flag stays false and a
		// lifecycle call retries later.
		if(Sdk.getSdk() == null || Sdk.getSdk().act == null) {
        	return;
        }
		Sdk.getSdk().act.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					debug.out("MobileGamePay init");
			    	if(Sdk.getSdk().act != null) {
			    		// "mobile_game_params" is a JSON string in the shared config; when it is
			    		// empty, the no-argument initializeApp is used and the service is marked
			    		// available at once.
			    		String params = service.pthis.config.optString("mobile_game_params", "");
	    	    		if(!"".equals(params)) {
			    	    	final JSONObject mobile_params = new JSONObject(params);
			    	    	debug.out("MobileGamePay init params="+mobile_params.toString());
			    	    	if(mobile_params != null) {
			    	    		// gameName, provider and serviceTel are required; a missing one
			    	    		// throws, and the catch below clears init and writes 0 to
			    	    		// "pay_mobile_game".
			    	    		String gameName = mobile_params.getString("gameName");
			    	    		String provider = mobile_params.getString("provider");
			    	    		String serviceTel = mobile_params.getString("serviceTel");
			    	    		String loginNo = mobile_params.optString("loginNo", "");
			    	    		boolean callback = mobile_params.optBoolean("callback", false);
			    	    		if(callback) {
			    	    			// With callback on, init is set at once so that a pause or resume
			    	    			// while the login is pending starts no second initialise, and
			    	    			// pay_mobile_game is set only when the login result arrives,
			    	    			// whatever its code. An empty loginNo is passed as null.
			    	    			GameInterface.initializeApp(Sdk.getSdk().act, gameName, provider, serviceTel, "".equals(loginNo)?null:loginNo, new GameInterface.ILoginCallback() {
											@Override
											public void onResult(int resultCode,
													String message, Object obj) {
		    	    						debug.out("MobileGamePay init result="+resultCode+";"+message+";"+obj);
		    	    						init = true;
		    	    						try {
												service.pthis.config.put("pay_mobile_game", 1);
											} catch (Exception e) {
												e.printStackTrace();
											}
											}
										});
			    	    			init = true;
			    	    		}else{
				    	    		// Without the callback option, init is set but this branch
				    	    		// does not write "pay_mobile_game".
				    	    		GameInterface.initializeApp(Sdk.getSdk().act, gameName, provider, serviceTel, "".equals(loginNo)?null:loginNo, null);
				    	    		init = true;
			    	    		}
			    	    	}
		    	    	}else{
				    	    GameInterface.initializeApp(Sdk.getSdk().act);
				    	    service.pthis.config.put("pay_mobile_game", 1);
				    	    init = true;
	    	    		}
			    	}
				}catch (Exception e) {
					// Any failure in parsing or initialising lands here and leaves init false, so
					// the next onResume or onPause tries again.
					e.printStackTrace();
					debug.out("MobileGamePay init failed");
					init = false;
					try {
						service.pthis.config.put("pay_mobile_game", 0);
					} catch (Exception e1) {
						e.printStackTrace();
					}
				}	
			}
		});
    	
    }

	@Override
	public void onNewIntent(String src, Object reply) {
	}

	@Override
	public void onActivityResult(String src, Object reply) {
	}

	@Override
	public void onResume(String src, Object reply) {
		// Resume and pause both act as retry points for an init that could not run earlier because
		// the activity was missing.
		if(!init && Sdk.getSdk().act != null) {
			init();
        }
	}

	@Override
	public void onPause(String src, Object reply) {
		if(!init && Sdk.getSdk().act != null){
			init();
		}
	}

	@Override
	public void onDestroy(String src, Object reply) {
		// Clearing the flag and marking the service unavailable means a later resume runs init
		// again.
		init = false;
		try {
			service.pthis.config.put("pay_mobile_game", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
