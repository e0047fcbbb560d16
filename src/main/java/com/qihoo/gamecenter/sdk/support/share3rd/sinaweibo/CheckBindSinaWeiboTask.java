/*
 * Asks a server, on a background thread, whether the current user has a Sina Weibo binding, and
 * reports the answer as a JSON string through an IDispatcherCallback. run starts an AsyncTask that
 * builds the request URL with a freshly created key, fetches and decrypts the reply, then handles
 * it on the main thread. An already-bound reply goes straight back to the caller. Other statuses
 * open the container activity with the bind URL and a wrapping callback that turns a successful
 * bind into a synthetic ok result. A null reply, a non-zero errno and an unparsable reply each end
 * in exactly one callback call.
 */
package com.qihoo.gamecenter.sdk.support.share3rd.sinaweibo;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.CallbackRegistry;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtils;
import com.qihoo.gamecenter.sdk.common.TaskDispatcher;
import com.qihoo.gamecenter.sdk.login.plugin.net.HttpHelper;
import com.qihoo.gamecenter.sdk.login.plugin.util.TokenManager;
import com.qihoo.gamecenter.sdk.login.plugin.util.RequestUtils;
import com.qihoo.gamecenter.sdk.support.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CheckBindSinaWeiboTask
  implements TaskDispatcher.Task
{
  Context context;
  /**
   * Written by each request and used for both the HTTP call and decrypting its reply; because it
   * lives on the instance, the key in use is whichever request wrote it last.
   */
  String desKey;
  /**
   * Started by launchBindActivity and resolved inside the caller's own package.
   */
  private String containerActivityName = "com.qihoo.gamecenter.sdk.activity.ContainerActivity";
  
  public CheckBindSinaWeiboTask(Context context)
  {
    this.context = context;
  }
  
  /**
   * Opens the container activity to let the user bind, and hands it the bind URL from the server's
   * data object, the caller's orientation flag and a registered callback id.
   */
  private void launchBindActivity(Intent intent, JSONObject json, IDispatcherCallback callback)
  {
    String bindUrl = "";
    try {
      // A missing or non-string bindurl is only logged, so the activity is still launched with an
      // empty URL.
      bindUrl = json.getString("bindurl");
    } catch (Exception e) {
      LogUtil.error("Plugin.CheckBindSinaWeiboTask", "", e);
    }
    LogUtil.debug("Plugin.CheckBindSinaWeiboTask", "CheckBindSinaWeiboTask " + " BindUrl" + " is " + bindUrl);
    Intent i = new Intent();
    i.setClassName(context.getPackageName(), containerActivityName);
    i.putExtra("weibo_bind_url", bindUrl);
    i.putExtra("function_code", 2071);
    // Copied from the incoming intent and defaults to false when absent.
    boolean screenOrientation = intent.getBooleanExtra("screen_orientation", false);
    i.putExtra("screen_orientation", screenOrientation);
    i.putExtra("is_in_sdk_call", true); 
    // The activity can return its result through this id; that result is what the wrapping
    // callbacks built in handleResult receive.
    i.putExtra("callback_id", CallbackRegistry.register(callback));
    context.startActivity(i);
  }
  
  /**
   * Builds an ok reply, for example true gives {"errno":0,"errmsg":"ok","data":{"status":1}}. Both
   * callers in this class pass true, and any JSON error yields null.
   */
  final String buildBindResult(boolean status) {
    String result;
    try {
      JSONObject json = new JSONObject();
      json.put("errno", 0);
      json.put("errmsg", "ok");
      
      JSONObject data = new JSONObject();
      // With false, data stays an empty object rather than carrying status 0.
      if (status) {
        data.put("status", 1);
      }
      
      json.put("data", data);
      LogUtil.debug("Plugin.CheckBindSinaWeiboTask", "GenBindResString result=" + json.toString());
      result = json.toString();
    } catch (Exception e) {
      LogUtil.error("Plugin.CheckBindSinaWeiboTask", "gen bind res error!", e);
      e.printStackTrace();
      result = null;
    }
    return result;
  }
  
  @Override
  public void run(final Context context, final Intent intent, final IDispatcherCallback callback)
  {
	LogUtil.debug("Plugin.CheckBindSinaWeiboTask", "begin CheckBindSinaWeiboTask... ");
    (new AsyncTask<Void, Void, String>()
    {
      private String requestBindToken(Intent intent) {
        List params = new ArrayList();
        
        // Uses the context given to the constructor, not the one passed to run.
        String appid = AppInfoUtils.getAppId(CheckBindSinaWeiboTask.this.context);
        String nonce = RequestUtils.createNonce(); 
        String accessToken = TokenManager.getAccessToken();

        params.add(new RequestUtils.Param("appid", appid));
        params.add(new RequestUtils.Param("nonce", nonce));

        List secretParams = new ArrayList();
        secretParams.add(new RequestUtils.Param("access_token", accessToken));
        String sdkVersion = RequestUtils.getSdkVersion();
        secretParams.add(new RequestUtils.Param("sdkver", sdkVersion));

        // Must be created before buildUrl, and the same value must reach both the request and the
        // decrypt; a mismatch would leave the reply undecryptable.
        CheckBindSinaWeiboTask.this.desKey = RequestUtils.createDesKey();
        String url = RequestUtils.buildUrl("http://relation.sdkhost.example/11/sinaweibo/gettoken?", params, secretParams, secretParams, CheckBindSinaWeiboTask.this.desKey);
        LogUtil.debug("Plugin.CheckBindSinaWeiboTask", "appid=" + appid);
        LogUtil.debug("Plugin.CheckBindSinaWeiboTask", "nonce=" + nonce);
        LogUtil.debug("Plugin.CheckBindSinaWeiboTask", "sdkver = ", sdkVersion);
        LogUtil.debug("Plugin.CheckBindSinaWeiboTask", "url=" + url);

        String resultText = HttpHelper.request(CheckBindSinaWeiboTask.this.context, url, CheckBindSinaWeiboTask.this.desKey);
        String result = RequestUtils.decrypt(resultText, CheckBindSinaWeiboTask.this.desKey);
        LogUtil.debug("Plugin.CheckBindSinaWeiboTask", "result=" + result);

        return result;
      }


      // Runs off the main thread, so the network call never blocks the UI; onPostExecute then
      // brings the result back to the main thread, where startActivity is called.
      protected String doInBackground(Void... params) {
        return requestBindToken(intent);
      }
      
      protected void onPostExecute(String result) {
        handleResult(result);
      }
      
      // Status 1 means already bound; any other status opens the bind page.
      protected void handleResult(String result) {
    	LogUtil.debug("Plugin.CheckBindSinaWeiboTask", "CheckBindSinaWeiboTask  result is " + result);
        // With no callback the request has still been made, but nothing is reported and no bind
        // page opens.
        if (callback == null) {
          return;
        }
        if (result == null) {
          // A null reply from the fetch-and-decrypt step becomes a 400 error JSON.
          LogUtil.debug("Plugin.CheckBindSinaWeiboTask", "CheckBindSinaWeiboTask check result is " + RequestUtils.buildErrorResult(400, "http request exception"));
          callback.onFinished(RequestUtils.buildErrorResult(400, "http request exception"));
        } else {
          LogUtil.debug("Plugin.CheckBindSinaWeiboTask", "CheckBindSinaWeiboTask  Json is " + result);
          try {
            JSONObject payloadJsonObject = new JSONObject(result);
            if (payloadJsonObject.getInt("errno") == 0) {
              JSONObject data = payloadJsonObject.getJSONObject("data");
              // A reply without a numeric status throws here and falls to the catch below, which
              // forwards the raw reply.
              int status = data.getInt("status");
              if (1 == status) {
                // The bind URL is removed before the bound reply is passed back, so callers never
                // see it.
                if (data.has("bindurl")) {
                  data.remove("bindurl");
                }
                LogUtil.debug("Plugin.CheckBindSinaWeiboTask", "CheckBindSinaWeiboTask  result is " + payloadJsonObject.toString());
                callback.onFinished(payloadJsonObject.toString());
              } else if (-11 == status) {
                IDispatcherCallback retryCallback = new IDispatcherCallback() {
                  public void onFinished(String data) {
                    // When the activity reports null, the original callback is never called.
                    if (data != null)
                    {
                      String result = null;
                      try {
                        JSONObject json = new JSONObject(data);
                        // Throws when errno is missing or not numeric, which sends the flow to the
                        // catch, so the raw data is forwarded. That is the same outcome optInt's
                        // -100 default gives in the other branch.
                        json.getInt("errno");
                        // For example, {"errno":0,...} from the activity is replaced by
                        // buildBindResult(true). A reply such as {"errno":5} is passed on
                        // unchanged.
                        if (0 == json.optInt("errno", -100)) {
                            result = buildBindResult(true);
                            LogUtil.debug("Plugin.CheckBindSinaWeiboTask", "buildBindResult is " + result);
                        } else {
                          result = data;
                        }
                      } catch (Exception e) {
                        LogUtil.warn("Plugin.CheckBindSinaWeiboTask", "", e);
                        result = data;
                      }
                      
                      LogUtil.debug("Plugin.CheckBindSinaWeiboTask", "CheckBindSinaWeiboTask  result is " + result);
                      callback.onFinished(result);
                    }
                  }
                };
                launchBindActivity(intent, data, retryCallback); 
              } else {
                IDispatcherCallback bindCallback = new IDispatcherCallback() {
                  public void onFinished(String data) {
                    if (data != null)
                    {
                      String result = null;
                      try {
                        JSONObject json = new JSONObject(data);

                        // A missing errno reads as -100, so the activity's reply is forwarded as
                        // it stands.
                        if (0 == json.optInt("errno", -100)) {
                            result = buildBindResult(true);
                            LogUtil.debug("Plugin.CheckBindSinaWeiboTask", "buildBindResult is " + result);
                        } else {
                          result = data;
                        }
                      } catch (Exception e) {
                        LogUtil.warn("Plugin.CheckBindSinaWeiboTask", "", e);
                        result = data;
                      }

                      LogUtil.debug("Plugin.CheckBindSinaWeiboTask", "CheckBindSinaWeiboTask  result is " + result);
                      callback.onFinished(result);
                    }
                  }
                };
                launchBindActivity(intent, data, bindCallback);
              }
            } else {
              // A non-zero errno from the server is handed back untouched.
              LogUtil.debug("Plugin.CheckBindSinaWeiboTask", "CheckBindSinaWeiboTask  result is " + result);
              callback.onFinished(result);
            }
          }
          catch (Exception e) {
            // A JSON parse or access failure anywhere above still reports the raw decrypted reply,
            // so the caller always hears back once.
            LogUtil.debug("Plugin.CheckBindSinaWeiboTask", "CheckBindSinaWeiboTask  result is " + result);
            callback.onFinished(result);
          }
        }
      }
    }

    ).execute(new Void[0]);
  }
}
