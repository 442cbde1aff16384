/*
 * Shows a hosted chat page in a WebView, with a no-connection overlay and a loading overlay whose
 * layouts can be swapped through static setters that write layout ids to shared preferences.
 * onAttach stores the host as the listener, onCreate turns the arguments into a query suffix, and
 * onCreateView inflates the overlays, checks connectivity, configures the WebView and loads the
 * page. When a page finishes, the loading overlay gives way to the WebView. Links with the
 * callback scheme go to the listener and all other links go to an external activity, while page
 * file pickers run through an activity result launcher that holds one pending callback.
 */
package app.fenriza;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Hosts the hosted chat page in a WebView and swaps between three overlays: no connection, loading
 * and the page itself. The host activity must implement OnFenrizaInteractionListener.
 */
public class ChatbotFragment extends Fragment {
    /**
     * Inflated layout, set in onCreateView and dropped in onDestroyView.
     */
    private View rootView;
    /**
     * Set in onAttach and read in onCreateView for preferences and connectivity, which works
     * because attach always precedes view creation.
     */
    private Context context;
    private String bot_id;
    private String domain;
    /**
     * Query suffix appended after the device flag; every piece it holds starts with an ampersand.
     */
    private String options;

    private FrameLayout no_internet_view;
    private FrameLayout loading_view;
    /**
     * Exactly one of these three views is visible at a time, switched by the three show methods
     * below.
     */
    private WebView mWebView;

    public ChatbotFragment() {

    }


    /**
     * File chooser callback waiting for a result; at most one is held, and it is cleared once
     * answered.
     */
    private ValueCallback<Uri[]> mUploadMessage;
    private ActivityResultLauncher<Intent> fileChooserLauncher;

    public interface OnFenrizaInteractionListener {
        void onCallback(Uri uri);
        void onChatWindowClosed();
    }

    private OnFenrizaInteractionListener mListener;

    /**
     * Stores a layout id that onCreateView reads, so it only takes effect if called before the
     * fragment's view is created; 0 counts as unset and selects the default layout.
     */
    public static void setNoInternetConnectionView(Context mContext, int layout) {

        SharedPreferences pref;
        SharedPreferences.Editor prefEditor;
        pref = mContext.getSharedPreferences("floatbotpreferences", Context.MODE_PRIVATE);
        prefEditor = pref.edit();
        prefEditor.putInt("flb_no_internet_view", layout);
        prefEditor.apply();
    }

    /**
     * Same contract as the no-connection setter: call before view creation, and 0 falls back to
     * the default loading layout.
     */
    public static void setLoadingView(Context mContext, int layout) {

        SharedPreferences pref;
        SharedPreferences.Editor prefEditor;
        pref = mContext.getSharedPreferences("floatbotpreferences", Context.MODE_PRIVATE);
        prefEditor = pref.edit();
        prefEditor.putInt("flb_loading_view",layout);
        prefEditor.apply();
    }

    /**
     * Counts a network that is still connecting as connected; a missing connectivity service
     * counts as offline.
     */
    private boolean isConnected(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        }
        return false;
    }

    private void showWebView(){
        no_internet_view.setVisibility(View.GONE);
        loading_view.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
    }


    private void showLoadingView(){
        no_internet_view.setVisibility(View.GONE);
        loading_view.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);
    }

    private void showNoInternetConnection(){
        no_internet_view.setVisibility(View.VISIBLE);
        loading_view.setVisibility(View.GONE);
        mWebView.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // A host that lacks the listener interface fails fast here rather than later, when a
        // callback or window close would need it.
        if (context instanceof OnFenrizaInteractionListener) {
            mListener = (OnFenrizaInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, bot_id, domain and options all stay null.
        if (getArguments() != null) {
            bot_id = getArguments().getString("bot_id");
            domain = getArguments().getString("domain", "https://fenriza.ai");
            // "000" marks the absence of params; when the argument is missing, this default is
            // returned and no params piece is added.
            String params = getArguments().getString("params", "000");
            Boolean showHeader = getArguments().getBoolean("showHeader", true);
            options = "";
            // Example: showHeader false and params "x" give "&hideHead=1&closeTab=1&params=x";
            // defaults give just "&closeTab=1".
            if (!showHeader){
                options="&hideHead=1";
            }
            options += "&closeTab=1";
            if (params != "000") {
                options += "&params=" + params;
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_layout, container, false);
        SharedPreferences pref;
        pref = context.getSharedPreferences("floatbotpreferences", Context.MODE_PRIVATE);
        mWebView = rootView.findViewById(R.id.webview);
        no_internet_view = rootView.findViewById(R.id.flb_nointernet_view);
        loading_view = rootView.findViewById(R.id.flb_connection_view);
        // Layout id 0 means no custom layout was stored. The custom view is inflated without a
        // parent, so its root layout attributes are not applied.
        if (pref.getInt("flb_no_internet_view",0) != 0) {
            View myView = inflater.inflate(pref.getInt("flb_no_internet_view",0), null);
            no_internet_view.addView(myView);
        } else {
            View myView = inflater.inflate(R.layout.layout_flb_no_internet_connection, null);
            no_internet_view.addView(myView);
        }

        if (pref.getInt("flb_loading_view",0) != 0) {
            View myView = inflater.inflate(pref.getInt("flb_loading_view",0), null);
            loading_view.addView(myView);
        } else {
            View myView = inflater.inflate(R.layout.layout_flb_loading, null);
            loading_view.addView(myView);
        }

        if (pref.getInt("flb_loading_view",0) != 0) {
            View myView = inflater.inflate(pref.getInt("flb_loading_view",0), null);
            loading_view.addView(myView);
        } else {
            View myView = inflater.inflate(R.layout.layout_flb_loading, null);
            loading_view.addView(myView);
        }

        // Offline, the method returns early, so the WebView is never configured or loaded and the
        // launcher is not registered; nothing here retries later.
        if (!isConnected(context)) {
           showNoInternetConnection();
            return rootView;
        } else {
            showLoadingView();
        }

        // The hosted page needs JavaScript and DOM storage, and media may start playing without a
        // user tap.
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView.setWebViewClient(new MyWebViewClient());

        /**
         * Initialize the file chooser launcher
         **/

        fileChooserLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (ActivityResult result) -> {
                    // A cancelled result or one without data is answered with null, which WebView
                    // takes as no file picked. Clearing the field afterwards lets the next chooser
                    // start fresh.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (result.getData() != null) {
                            Uri[] resultArray = WebChromeClient.FileChooserParams.parseResult(
                                    result.getResultCode(), result.getData());
                            mUploadMessage.onReceiveValue(resultArray);
                        } else {
                            mUploadMessage.onReceiveValue(null);
                        }
                    } else {
                        mUploadMessage.onReceiveValue(null);
                    }
                    mUploadMessage = null;
                }
        );
        /**
         * Chrome client for support file chooser
         */
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow (WebView w){
                super.onCloseWindow(w);
                if (mListener != null) {
                    mListener.onChatWindowClosed();
                }
            }

            public boolean onShowFileChooser(WebView webView,ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // An older pending callback is answered with null first, so every callback WebView
                // hands over gets exactly one answer.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = filePathCallback;
                Intent intent = fileChooserParams.createIntent();

                try {
                    fileChooserLauncher.launch(intent);
                } catch (Exception e) {
                    mUploadMessage = null;
                    return false;
                }
                return true;
            }

            public void onPermissionRequest(PermissionRequest request) {
                // Only audio capture is granted, once for each time it appears in the request;
                // other resource kinds get no grant from this loop.
                for (String r : request.getResources()) {
                    switch (r) {
                        case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                            request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                            break;

                    }
                }

            }
        });
        // Example: bot_id "42" with default arguments loads domain +
        // "/hostedbot/?botId=42&device=1&closeTab=1".
        mWebView.loadUrl(domain+"/hostedbot/?botId="+bot_id+"&device=1"+options);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference to the torn-down hierarchy, because the fragment instance can
        // outlive its view.
        rootView = null;
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            showWebView();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // A failing page (not one of its resources) is replaced by a blank one. Its load then
            // reaches onPageFinished, which shows the WebView.
            if (request.isForMainFrame()) {
                mWebView.loadUrl("about:blank");
            }
            super.onReceivedError(view, request, error);
        }

        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (request.getUrl().toString().startsWith("callback://")) {
                if (mListener != null) {
                    mListener.onCallback(request.getUrl());
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
            return true;
        }
    }
}
