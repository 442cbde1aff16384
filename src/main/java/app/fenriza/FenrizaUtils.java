/*
 * Holds the preference names and keys shared with FenrizaFragment, public helpers that host apps
 * call, and the HTTP helpers that post JSON and parse the reply. The public helpers clear the
 * session, choose overlay layouts, read the user id and update the push token. All state lives in
 * one private SharedPreferences file: the session JSON under DATA_KEY, a login flag under
 * LOGIN_STATUS_KEY, layout ids under the two view keys and, before any session exists, a pending
 * push token.
 */
package app.fenriza;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import androidx.annotation.Keep;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/***
 * This class is responsible for holding the environment variables of the Fenriza SDK and any utilities
 */
public class FenrizaUtils {

    /**
     * Used when no domain argument is given; a reused session replaces it with the domain saved at
     * init.
     */
    public static final String DEFAULT_DOMAIN = "https://fenriza.ai";

    /**
     * Sent as device_type in request bodies and compared against in addDeviceInfo.
     */
    public static final int ANDROID_TYPE = 1;

    public static final String PREFERENCE_NAME = "floatbotpreferences";

    public static final String LOGIN_STATUS_KEY = "USER_LOGIN_STATUS";
    public static final String DATA_KEY = "saveData";

    /**
     * Layout resource ids for the overlays; 0, the value read when unset, means the bundled
     * layouts are used.
     */
    public static final String LOADIND_VIEW = "flb_loading_view";
    public static final String NO_INTERNET_VIEW = "flb_no_internet_view";


    /**
     * Removing both keys makes the next FenrizaFragment run a fresh init; the pending push token
     * and the overlay layouts are kept.
     */
    @Keep
    public static void clearUserData(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        // remove user state
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(FenrizaUtils.LOGIN_STATUS_KEY);
        // remove saved data
        editor.remove(FenrizaUtils.DATA_KEY);

        editor.apply();
    }
    /**
     * layout is a layout resource id inflated into the no-internet overlay; 0 restores the bundled
     * one.
     */
    @Keep
    public static void setNoInternetConnectionView(Context context,int layout){

        SharedPreferences settings = context.getSharedPreferences(FenrizaUtils.PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(FenrizaUtils.NO_INTERNET_VIEW, layout);

        editor.apply();

    }

    /**
     * Any failure, from no saved session to a missing flb_uid, is rethrown as an unchecked
     * exception whose message starts with "Fenriza not initialized".
     */
    @Keep
    public static String getFenrizaUserID(Context context){

        try{
            String loginSaved = context.getSharedPreferences(FenrizaUtils.PREFERENCE_NAME, Context.MODE_PRIVATE).getString(FenrizaUtils.DATA_KEY, null);

            if(loginSaved ==  null)
                throw new RuntimeException("Fenriza not initialized");


            JSONObject sessionData = new JSONObject(loginSaved);

            String flbUserId = sessionData.getString("flb_uid");

            if(flbUserId == null)
                throw new Exception("First Initialize Fenriza");

            return flbUserId;
        }catch (Exception e){
            throw new RuntimeException("Fenriza not initialized " + e.getLocalizedMessage());
        }

    }

    @Keep
    public static void setLoadingView(Context context,int loadingView){

        SharedPreferences settings = context.getSharedPreferences(FenrizaUtils.PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(FenrizaUtils.LOADIND_VIEW, loadingView);

        editor.apply();

    }

    /**
     * Only the connectivity loop decides the result: true as soon as any network reports
     * CONNECTED, false when the manager is missing or none does. A SecurityException from the
     * telephony calls is caught, so it cannot stop the check.
     */
    protected static Boolean isNetworkConnected(Context context) {

        // Reading the network type needs READ_PHONE_STATE in hosts that target Android 11 or later
        try {
            ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();

            // For 3g check
            TelephonyManager manager = (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);

            if (manager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA
                    || manager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPAP
                    || manager.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS
                    || manager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE) {
            }
        } catch (SecurityException e) {
        }

        // For checking if a user is connected to the internet or not
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        if (cm != null) {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {

                        return true;

                    }
                }
            }
        }

        return false;
    }

    /**
     * With a saved session, the token is sent to the server in the background. Without one, or if
     * the saved JSON lacks a key, it is stored under "push_token", where FenrizaFragment.onCreate
     * picks it up as the default for the next init.
     */
    @Keep
    public static void updatePushToken(Context context ,String pushToken){
        try{

            String loginSaved = context.getSharedPreferences(FenrizaUtils.PREFERENCE_NAME, Context.MODE_PRIVATE).getString(FenrizaUtils.DATA_KEY, null);

            if(loginSaved ==  null)
                throw new RuntimeException("Fenriza not initialized");


            JSONObject sessionData = new JSONObject(loginSaved);
            String botId = sessionData.getString("bot_id");
            String flbUserId = sessionData.getString("flb_uid");
            String token = sessionData.getString("token");
            String domain = sessionData.getString("domain");

            if(botId == null)
                throw new Exception("First Initialize Fenriza");

            Log.e("results-dev","rest");


            new UpdateTokenTask(botId,flbUserId,pushToken,token,domain).execute();

        }catch (Exception e){
            Log.e("results-dev",e.getMessage());

            SharedPreferences settings = context.getSharedPreferences(FenrizaUtils.PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putString("push_token",pushToken);
            editor.apply();

            e.printStackTrace();
        }
    }

    /*************   POST Request   ******************************/

    protected static JSONObject postJson(String url, JSONObject postData,String token) {
        // Serializes postData and delegates; callers must pass a non-null object.
        return postRequest(url, postData.toString(),token);
    }

    /**
     * Returns the parsed body on HTTP 200, an empty object on any other status or error, and null
     * only for a malformed URL. The connection is cast to HttpsURLConnection, so an http URL fails
     * the cast and yields an empty object. token is sent as the raw authorization header, and both
     * timeouts are 7 seconds.
     */
    protected static JSONObject postRequest(String requestURL, String jsonData,String token) {

        JSONObject jsonResponse = null;
        HttpsURLConnection urlConnection = null;
        OutputStream outputStream = null;
        String response = "";

        try {
            URL url = new URL(requestURL);

            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setReadTimeout(7000);
            urlConnection.setConnectTimeout(7000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("authorization",token);
            urlConnection.setRequestProperty("Accept","application/json");
            urlConnection.setRequestProperty("Content-type","application/json");
            urlConnection.setRequestProperty("x-flb-appid","ai.FenrizaFragment");

            urlConnection.setDoOutput(true);

            outputStream = urlConnection.getOutputStream();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(jsonData);
            writer.flush();
            writer.close();
            outputStream.close();

            urlConnection.connect();

            int responseCode=urlConnection.getResponseCode();

            Log.e("responseCode",responseCode + "");

            if(responseCode == 200) {

                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;

                // Lines are joined without separators, which JSON parsing does not need.
                while ((line=br.readLine()) != null) {
                    response+=line;

                }
                br.close();
                jsonResponse = new JSONObject(response);

            }
            else{
                return new JSONObject();
            }

        } catch (MalformedURLException m){
            m.printStackTrace();
        } catch (Exception e) {
            return new JSONObject();
        }

        return jsonResponse;
    }

    /**
     * Posts the push token, bot id, user id and session token. A bot id with the "test_" prefix is
     * stripped and sent to a fixed separate endpoint instead of domain.
     */
    private static class UpdateTokenTask extends AsyncTask<String, Void, String> {

        JSONObject requestBody;
        JSONObject response;

        String pushToken;
        String token;
        String botId;
        String userId;
        String domain;

        public UpdateTokenTask(
                String botId,
                String userId,
                String pushToken,
                String token,
                String domain
        ){

            this.botId = botId;
            this.userId = userId;
            this.pushToken = pushToken;
            this.token = token;
            this.domain = domain;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        protected String sendTokenUpdate(String... strings) {

            try {

                this.requestBody = new JSONObject();

                this.requestBody.put("push_token",pushToken);
                this.requestBody.put("bot_id", this.botId);
                this.requestBody.put("flb_user_id", this.userId);
                this.requestBody.put("token",this.token);


                if(botId.startsWith("test_")){

                    // The stripped value replaces the bot_id put above.
                    this.requestBody.put("bot_id", this.botId.substring(5));
                    this.response = FenrizaUtils.postJson("https://staging.example/fenriza/api/update/token", this.requestBody, token);

                }else{

                    this.response = FenrizaUtils.postJson(domain + "/api/update/token", this.requestBody, token);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        /**
         * Logs the value returned by doInBackground, which is always an empty string, not the
         * server reply.
         */
        protected void logResult(String msg_from_the_server) {
            Log.e("results-dev", msg_from_the_server);
        }

        protected void onPostExecute(String msg) {
            logResult(msg);

        }

        @Override
        protected String doInBackground(String... strings) {
            return this.sendTokenUpdate(strings);
        }


    }

}
