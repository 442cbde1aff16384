/*
 * Hosts a WebView chat window and drives the session setup behind it. onCreate reads the arguments
 * and onAttach stores the context; onCreateView then uses both to pick the overlay layouts and
 * configure the WebView. It then either registers the device with InitTask or reuses the session
 * saved in shared preferences. Both paths end in submitAttributesThenLoad, which posts any
 * attributes through SetAttributesTask before loadChatUrl opens the hosted page. When that page
 * finishes loading, onPageFinished writes the bot and user identifiers into the page's
 * localStorage, calls its init function and only then shows the WebView.
 */
package app.fenriza;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * This is the main class which open a new fenriza chat window connecting to the server
 *
 * @Param : bot_id
 * @Param : key
 * @Param : push_token
 * @Param : data
 * @Param : domain
 * @Param : attributes
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class FenrizaFragment extends Fragment {

    /**
     * Passed to the page's flb_init. It starts from the create_new_session argument but is forced
     * to false whenever InitTask runs, so the argument only reaches the page when a saved session
     * is reused.
     */
    private Boolean createNewSession = false;

    /**
     * Bot id exactly as given in the arguments, possibly with the "test_" prefix; sent to InitTask
     * and compared with the saved bot id.
     */
    private String botId;
    private String pushToken;
    private String params;
    private String domain;
    private JSONObject sessionData;
    /**
     * Session token from the init reply or the saved session, written into localStorage; key, by
     * contrast, is sent as the authorization header.
     */
    private String token;

    /**
     * Bot id used in the storage keys and the chat URL, with any "test_" prefix removed before the
     * page is loaded.
     */
    private String resolvedBotId;
    /**
     * params stored with the saved session; stays null when that session was saved without params.
     */
    private String savedParams;

    private static final String ARG_BOT_ID = "bot_id";
    private static final String ARG_TOKEN = "key";
    private static final String ARG_PUSH_TOKEN = "push_token";
    private static final String ARG_DATA = "data";
    private static final String ARG_DOMAIN = "domain";
    private static final String ARG_ATTRIBUTES = "attributes";
    private Boolean showHeader = true;
    private static final String ARG_SHOW_HEADER = "showHeader";
    private static final String ARG_CREATE_NEW_SESSION = "create_new_session";
    private Boolean liveBot;

    private OnFenrizaInteractionListener listener;

    private FenrizaAttributes attributes;

    private String key;
    private WebView webView;
    private FrameLayout noInternetView;
    private FrameLayout loadingView;

    private Context context;

    /**
     * Request code for the pre-Lollipop upload path; the Lollipop and later chooser uses 100, and
     * onActivityResult tells them apart by SDK level.
     */
    private final static int FILECHOOSER_RESULTCODE=1;


    /**
     * User id from the init reply or the saved session, joined with resolvedBotId in localStorage.
     */
    private String flbUserId;

    @Keep
    public FenrizaFragment() {

    }

    @Keep
    public interface OnFenrizaInteractionListener {

        public void onCallback(Uri uri);
        public void onChatWindowClosed();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments no session can start, so the host activity is finished instead and the
        // fields, attributes included, stay unset.
        if (getArguments() != null) {

            this.botId = getArguments().getString(ARG_BOT_ID);
            this.key = getArguments().getString(ARG_TOKEN);

            SharedPreferences settings = getContext().getSharedPreferences(FenrizaUtils.PREFERENCE_NAME, Context.MODE_PRIVATE);

            // A push token that FenrizaUtils.updatePushToken saved before any session existed is
            // used when the argument is absent.
            this.pushToken = getArguments().getString(ARG_PUSH_TOKEN,settings.getString("push_token", ""));
            this.params = getArguments().getString(ARG_DATA, null);

            // Falls back to DEFAULT_DOMAIN; a reused saved session later overwrites this with the
            // domain stored at init.
            this.domain = getArguments().getString(ARG_DOMAIN,FenrizaUtils.DEFAULT_DOMAIN);

            this.attributes = new FenrizaAttributes();

            // The attributes argument is a JSON object string; an unparsable one leaves the
            // attributes empty.
            if(getArguments().getString(ARG_ATTRIBUTES) != null){
                attributes.loadAttributes(getArguments().getString(ARG_ATTRIBUTES));
            }

            this.showHeader = getArguments().getBoolean(ARG_SHOW_HEADER,true);

            this.createNewSession = getArguments().getBoolean(ARG_CREATE_NEW_SESSION,false);

        }else{

            if(getActivity() != null){
                getActivity().finish();
            }
        }
    }

    /**
     * Returns 1 after saveSession stored a session, and 0 when nothing was saved or clearUserData
     * removed it.
     */
    private static int getLoginStatus(Context context) {

        return context.getSharedPreferences(FenrizaUtils.PREFERENCE_NAME, Context.MODE_PRIVATE).getInt(FenrizaUtils.LOGIN_STATUS_KEY, 0);
    }


    /**
     * These three helpers keep exactly one of the no-internet overlay, the loading overlay and the
     * WebView visible.
     */
    private void showWebView(){

        noInternetView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);

    }

    private void showLoadingView(){

        noInternetView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

    }

    private void showNoInternetView(){

        noInternetView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);

    }

    private ValueCallback<Uri> fileUploadCallback;
    public ValueCallback<Uri[]> filePathCallback;

    /**
     * Routes the chooser result back to the page. On Lollipop and later only request code 100 from
     * onShowFileChooser is handled, and the callback is cleared so it fires once. On older
     * versions code 1 delivers a single URI, or null when cancelled or without data, and any other
     * code shows an upload failure toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 100) {

                if (null == filePathCallback) {
                    return;
                }

                // parseResult yields null for a cancelled chooser, which the page receives as no
                // selection.
                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                filePathCallback = null;
            }

        } else {
            if (requestCode == FILECHOOSER_RESULTCODE) {
                if (null == fileUploadCallback) return;
                Uri result = (data == null || resultCode != Activity.RESULT_OK) ? null : data.getData();
                fileUploadCallback.onReceiveValue(result);
                fileUploadCallback = null;
            }else{
                Toast.makeText(getActivity().getApplicationContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fenriza, container, false);


        // The context field is set in onAttach, which runs before onCreateView, so it is available
        // here.
        SharedPreferences settings = context.getSharedPreferences(FenrizaUtils.PREFERENCE_NAME, Context.MODE_PRIVATE);
        noInternetView = view.findViewById(R.id.flb_nointernet_view);

        // A non-zero layout id stored by setNoInternetConnectionView replaces the bundled overlay;
        // 0 means none was set.
        if(settings.getInt(FenrizaUtils.NO_INTERNET_VIEW,0) != 0){
            View overlayView = inflater.inflate(settings.getInt(FenrizaUtils.NO_INTERNET_VIEW,0),null);
            noInternetView.addView(overlayView);
        }else{
            View overlayView = inflater.inflate(R.layout.layout_flb_no_internet_connection,null);
            noInternetView.addView(overlayView);
        }


        loadingView = view.findViewById(R.id.flb_connection_view);

        // Same rule for the loading overlay, using the id stored by setLoadingView.
        if(settings.getInt(FenrizaUtils.LOADIND_VIEW,0) != 0){
            View overlayView = inflater.inflate(settings.getInt(FenrizaUtils.LOADIND_VIEW,0),null);
            loadingView.addView(overlayView);
        }else{
            View overlayView = inflater.inflate(R.layout.layout_flb_loading,null);
            loadingView.addView(overlayView);
        }


        webView = view.findViewById(R.id.flb_chat_window);

        // When offline, the WebView is never configured and no session work starts; only the
        // no-internet overlay is shown and no retry is started here.
        if(!FenrizaUtils.isNetworkConnected(this.context)){
            showNoInternetView();

        }else{
            // The cache is cleared here and disabled below, so each load fetches the hosted page
            // again.
            webView.clearCache(true);
            showLoadingView();

            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setDomStorageEnabled(true);

            // JavaScript and DOM storage are required because onPageFinished writes localStorage
            // and calls window.flb_init.
            webView.getSettings().setJavaScriptEnabled(true);


            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);


            webView.setWebChromeClient(new WebChromeClient() {

                // The origin check relies on isChatOrigin, so once a saved session is reused, the
                // domain from that session decides which pages get access.
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onPermissionRequest(final PermissionRequest request) {
                    // This will give all the permission that are requested by the chat page on the webview
                    if (isChatOrigin(request.getOrigin())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }

                // A window close requested by the page is reported to the host through
                // onChatWindowClosed.
                @Override
                public void onCloseWindow(WebView window) {

                    super.onCloseWindow(window);
                    if(listener != null)
                        listener.onChatWindowClosed();

                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]>filePathCallback, FileChooserParams fileChooserParams) {


                    // A request still pending from an earlier chooser is answered with null first,
                    // so the page is not left waiting on a callback that would otherwise never
                    // fire.
                    if (FenrizaFragment.this.filePathCallback  != null) {
                        FenrizaFragment.this.filePathCallback.onReceiveValue(null);
                        FenrizaFragment.this.filePathCallback = null;
                    }

                    FenrizaFragment.this.filePathCallback = filePathCallback;

                    Intent intent = fileChooserParams.createIntent();
                    try {
                        // Request code 100 matches the check in onActivityResult.
                        startActivityForResult(intent, 100);
                    } catch (ActivityNotFoundException e) {
                        // Without a chooser app the callback is dropped and false is returned,
                        // telling the WebView the request was not handled.
                        FenrizaFragment.this.filePathCallback = null;
                        Toast.makeText(getActivity().getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    return true;

                }

            });

            webView.setWebViewClient(new WebViewClient() {



                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                    // Only main-frame failures replace the page with a blank one; failed
                    // sub-resources leave the chat page as it is.
                    if(request.isForMainFrame())
                        webView.loadUrl("about:blank");
                    super.onReceivedError(view, request, error);


                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    Uri uri = Uri.parse(url);

                    if(isChatOrigin(uri)){
                        return false;
                    }


                    if (url.startsWith("callback://")) {

                        if(listener != null)
                            listener.onCallback(Uri.parse(url));


                    } else {

                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }

                    }



                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url)
                {

                    // Each key is the resolved bot id, then "flbai_", then a name. With
                    // resolvedBotId "42" and flbUserId "u7", key "42flbai_bot_with_user_id" gets
                    // "42-u7" and "42flbai_token" gets the session token. These are written before
                    // flb_init runs, so the page can read them.
                    final String prefix = resolvedBotId + "flbai_";
                    String botUserIdKey = prefix + "bot_user_id";
                    String botIdKey = prefix + "botid";
                    String tokenKey = prefix + "token";
                    String botWithUserIdKey = prefix + "bot_with_user_id";

                    String botWithUserIdValue = resolvedBotId + "-" +flbUserId;

                    webView.evaluateJavascript("localStorage.setItem('"+botWithUserIdKey+"','"+botWithUserIdValue+"');",null);
                    webView.evaluateJavascript("localStorage.setItem('"+botUserIdKey+"','"+ flbUserId+"');",null);
                    webView.evaluateJavascript("localStorage.setItem('"+botIdKey+"','"+ resolvedBotId +"');",null);
                    webView.evaluateJavascript("localStorage.setItem('"+tokenKey+"','"+ token +"');",null);

                    // flb_init is delayed 200 ms and receives createNewSession as a literal true
                    // or false.
                    webView.evaluateJavascript("setTimeout(()=>{window.flb_init("+createNewSession+")},200)",null);

                    // The loading overlay gives way to the WebView only here, after the storage
                    // writes.
                    showWebView();

                }


            });


            // Login status 0 means no saved session, so the device is registered from scratch.
            if(getLoginStatus(context) == 0){

                createNewSession = false;

                new InitTask(botId,key,pushToken,params,domain).execute();

            }else{

                try {

                    // A missing key or unparsable saved data jumps to the catch below, which falls
                    // back to a new InitTask.
                    sessionData = new JSONObject(getSavedData(getContext()));

                    flbUserId = sessionData.getString("flb_uid");

                    resolvedBotId = sessionData.getString("bot_id");
                    // From here on, later URLs and origin checks use the domain saved with the
                    // session rather than the argument.
                    domain = sessionData.getString("domain");

                    token = sessionData.getString("token");

                    if(sessionData.has("params")) {
                        savedParams = sessionData.getString("params");
                    }


                    // A new session is needed when the params or bot id given now differ from the
                    // saved ones.
                    Boolean paramsChanged = isChanged(savedParams,this.params);

                    Boolean botChanged = isBotIdChanged(this.botId,resolvedBotId);

                    if(paramsChanged || botChanged){

                        createNewSession = false;

                        webView.clearCache(true);

                        new InitTask(botId,key,pushToken,params,domain).execute();

                    }else{

                        // The saved bot id keeps the prefix as passed in the arguments, which is
                        // why the comparison above uses it unchanged. The prefix is stripped only
                        // here, so "test_42" becomes "42".
                        resolvedBotId = resolvedBotId.replace("test_","");

                        submitAttributesThenLoad();

                    }



                }catch (Exception e){

                    createNewSession = false;

                    new InitTask(botId,key,pushToken,params,domain).execute();
                }


            }
        }


        return view;
    }

    /**
     * Null-aware string equality: true when exactly one side is null or the contents differ, false
     * when both are null or equal. Saved params null with params "a=1" counts as a change; both
     * null does not.
     */
    private Boolean isChanged(String first,String second){

        if(first == null && second != null)
            return true;
        if(first != null && second == null)
            return true;

        if(first == null && second == null)
            return false;

        if(!first.contentEquals(second))
            return true;


        return false;
    }

    private boolean isChatOrigin(Uri origin){

        if(origin == null || domain == null)
            return false;

        Uri chatUri = Uri.parse(domain);

        return chatUri.getHost() != null
                && chatUri.getScheme() != null
                && chatUri.getHost().equalsIgnoreCase(origin.getHost())
                && chatUri.getScheme().equalsIgnoreCase(origin.getScheme());
    }

    /**
     * Compares the argument bot id with the saved one. A null argument bot id throws here, and the
     * caller's catch turns that into a fresh InitTask.
     */
    private Boolean isBotIdChanged(String first,String second){

        if(!first.contentEquals(second))
            return true;

        return false;
    }

    /**
     * Attributes are posted first only when at least one exists; either way loadChatUrl runs after
     * the session fields are set.
     */
    private void submitAttributesThenLoad(){
        if(attributes.getAttributes().length() > 0){

            new SetAttributesTask(resolvedBotId,key,flbUserId,attributes.getAttributes()).execute();

        }else{

            loadChatUrl();
        }
    }

    /**
     * Returns quietly if the fragment was destroyed while a task ran. With showHeader true and
     * resolvedBotId "42", the URL is domain + "/hostedbot/?botId=42&device=1&hideHead=0".
     */
    private void loadChatUrl(){

        if(webView == null)
            return;

        String hideHead = (showHeader) ? "&hideHead=0" : "&hideHead=1";
        String url = domain + "/hostedbot/?botId=" + resolvedBotId + "&device=1" + hideHead;

        webView.loadUrl(url);
    }

    private static String getSavedData(Context context) {

        return context.getSharedPreferences(FenrizaUtils.PREFERENCE_NAME, Context.MODE_PRIVATE).getString(FenrizaUtils.DATA_KEY, null);
    }
    /**
     * Asks the loaded page to run its getConversations function; does nothing before the view
     * exists or after onDestroy.
     */
    @Keep
    public void showSessions(){

        if(webView != null){
            webView.evaluateJavascript("javascript:getConversations()",null);
        }
    }

    /**
     * Stores the context used by onCreateView and the tasks. The host must implement
     * OnFenrizaInteractionListener, or attaching fails with an unchecked exception.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof OnFenrizaInteractionListener) {
            listener = (OnFenrizaInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Clears the listener and the WebView, so tasks that finish later hit the null checks in
     * loadChatUrl and the error paths instead of a destroyed view.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        listener = null;
        if(webView != null)
            webView.destroy();
        webView  = null;

    }



    /**
     * Writes login status 1 with the session JSON, or 0 when passed null; getLoginStatus reads
     * this on the next onCreateView. apply() writes asynchronously.
     */
    private void saveSession(String jsonInfo){

        SharedPreferences settings = context.getSharedPreferences(FenrizaUtils.PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if(jsonInfo == null)
            editor.putInt(FenrizaUtils.LOGIN_STATUS_KEY, 0);
        else
            editor.putInt(FenrizaUtils.LOGIN_STATUS_KEY, 1);

        editor.putString(FenrizaUtils.DATA_KEY, jsonInfo);

        editor.apply();

    }

    /**
     * Adds manufacturer, model, the app version name and, when readable, a device id to info, or
     * to a new object when info is null, and returns it. If the package lookup throws, the object
     * comes back without manufacturer; callers check for that to rebuild the body.
     */
    private JSONObject addDeviceInfo(int deviceType, JSONObject info){

        TelephonyManager telephonyManager = null;

        if(deviceType == FenrizaUtils.ANDROID_TYPE){
            try {
                telephonyManager = (TelephonyManager) this.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            }catch (Exception e){}
        }

        JSONObject deviceInfo = info;

        try{

            if(deviceInfo == null){
                deviceInfo = new JSONObject();
            }

            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;


            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("model",Build.MODEL);

            deviceInfo.put("sdk_version", versionName);

            // A SecurityException from getDeviceId is dropped so the other fields are still
            // returned.
            try {
                if(deviceType == FenrizaUtils.ANDROID_TYPE){
                    if(telephonyManager != null)
                        deviceInfo.put("imei",telephonyManager.getDeviceId());
                }
            }catch (SecurityException e){
            }

            return deviceInfo;

        }catch (Exception e){
        }

        return deviceInfo;
    }

    /**
     * Posts the registration to domain + "/api/init/" off the main thread. On reply code "000" it
     * saves the session and continues to submitAttributesThenLoad on the main thread.
     */
    private class InitTask extends AsyncTask<String, Void, String> {

        JSONObject requestBody;
        JSONObject response;

        String botId;
        String token;
        String pushToken;
        String params;
        String domain;

        public InitTask(
                String botId,
                String token,
                String pushToken,
                String params,
                String domain
        ) {

            this.botId = botId;
            this.token = token;
            this.pushToken = pushToken;
            this.params = params;
            this.domain = domain;

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        protected String sendInit(String... strings) {

            try {

                this.requestBody = new JSONObject();

                this.requestBody = addDeviceInfo(FenrizaUtils.ANDROID_TYPE,this.requestBody);

                this.requestBody.put("identifier", context.getPackageName());
                this.requestBody.put("device_type", FenrizaUtils.ANDROID_TYPE);

                // A missing manufacturer means addDeviceInfo failed; the body is then rebuilt with
                // ANDROID_TYPE in each device field.
                if(!this.requestBody.has("manufacturer")){
                    this.requestBody = new JSONObject();

                    this.requestBody.put("sdk_version", FenrizaUtils.ANDROID_TYPE);
                    this.requestBody.put("manufacturer", FenrizaUtils.ANDROID_TYPE);
                    this.requestBody.put("model", FenrizaUtils.ANDROID_TYPE);
                    this.requestBody.put("imei", FenrizaUtils.ANDROID_TYPE);
                }

                this.requestBody.put("push_token",pushToken);

                // substring(5) drops the five-character "test_" prefix, so "test_42" is sent as
                // "42".
                if(botId.startsWith("test_")){


                    this.requestBody.put("bot_id", this.botId.substring(5));

                }else{

                    this.requestBody.put("bot_id", this.botId);
                }

                if(params != null){
                    this.requestBody.put("params",this.params);
                }

                // key from the arguments is the authorization value here. postRequest returns null
                // for a malformed URL and an empty object for other failures.
                this.response = FenrizaUtils.postJson(this.domain + "/api/init/", this.requestBody, token);

            } catch (Exception e) {
                e.printStackTrace();
            }


            return "";
        }
        /**
         * A null response shows the invalid bot toast. An empty object, as returned for a non-200
         * reply, has no code, so getString throws and the no-internet overlay is shown.
         */
        protected void onInitResponse(String msg_from_the_server) {

            String status = "000";

            if(response != null){
                try {

                    status = response.getString("code");
                    if (status.contentEquals("000")){

                        // The arguments' bot id, params and domain overwrite the reply fields
                        // before saving, so a later launch compares against exactly what was
                        // passed in. Putting null params removes the key, which the reuse path
                        // reads back as null.
                        response.put("bot_id",botId);
                        response.put("params",params);
                        response.put("domain",domain);

                        saveSession(response.toString());

                        try {

                            flbUserId = response.getString("flb_uid");
                            // Because of the put above, resolvedBotId here equals the argument bot
                            // id; the prefix is removed just below.
                            resolvedBotId = response.getString("bot_id");

                            if(resolvedBotId.startsWith("test_")){
                                liveBot = false;
                            }else{
                                liveBot = true;
                            }

                            resolvedBotId = resolvedBotId.replace("test_","");

                            FenrizaFragment.this.token = response.getString("token");

                            submitAttributesThenLoad();

                        }catch (Exception e){
                            if(webView != null)
                                showNoInternetView();
                        }
                    }else{
                        Toast.makeText(context, "Invalid Bot id",Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    if(webView != null)
                        showNoInternetView();
                }
            }else{
                Toast.makeText(getContext(), "Invalid Bot id",Toast.LENGTH_SHORT).show();
            }

        }

        protected void onPostExecute(String msg) {
            onInitResponse(msg);

        }

        @Override
        protected String doInBackground(String... strings) {
            return this.sendInit(strings);
        }


    }

    /**
     * Posts the user's attributes, with device info, to the set_attributes endpoint, then loads
     * the chat URL whatever the outcome, since the reply is never read.
     */
    private class SetAttributesTask extends AsyncTask<String, Void, String> {

        JSONObject requestBody;
        JSONObject response;

        String botId;
        /**
         * Receives key, which serves both as the authorization header and as the token field of
         * the body.
         */
        String token;
        String userId;

        JSONObject variables;

        public SetAttributesTask(
                String botId,
                String token,
                String userId,
                JSONObject variables
        ) {

            this.botId = botId;
            this.token = token;
            this.requestBody = new JSONObject();
            this.variables = variables;
            this.userId = userId;

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        protected String sendAttributes(String... strings) {

            try {

                this.requestBody = new JSONObject();

                this.requestBody = addDeviceInfo(FenrizaUtils.ANDROID_TYPE,this.requestBody);
                this.requestBody.put("variables", this.variables);

                this.requestBody.put("token",token);
                this.requestBody.put("user_id",userId);

                this.requestBody.put("identifier", context.getPackageName());
                this.requestBody.put("device_type", FenrizaUtils.ANDROID_TYPE);

                if(!this.requestBody.has("manufacturer")){
                    this.requestBody = new JSONObject();
                    this.requestBody.put("sdk_version", FenrizaUtils.ANDROID_TYPE);
                    this.requestBody.put("manufacturer", FenrizaUtils.ANDROID_TYPE);
                    this.requestBody.put("model", FenrizaUtils.ANDROID_TYPE);
                    this.requestBody.put("imei", FenrizaUtils.ANDROID_TYPE);
                }


                if(botId.startsWith("test_")){

                    this.requestBody.put("bot_id", this.botId.substring(5));

                }else{

                    this.requestBody.put("bot_id", this.botId);
                }

                // domain is the fragment's field, read when the task runs in the background.
                this.response = FenrizaUtils.postJson(domain + "/api/user/set_attributes/device_android", this.requestBody, token);

            } catch (Exception e) {
            }

            return "";
        }

        protected void onAttributesSent(String msg_from_the_server) {

            loadChatUrl();

        }

        protected void onPostExecute(String msg) {
            onAttributesSent(msg);

        }

        @Override
        protected String doInBackground(String... strings) {
            return this.sendAttributes(strings);
        }


    }


}
