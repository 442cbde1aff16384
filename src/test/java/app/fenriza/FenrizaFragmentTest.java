package app.fenriza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import chatserver.ChatServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FenrizaFragmentTest {

    @Rule
    public final ChatRule chat = new ChatRule();

    private ExampleHostActivity host;
    private ChatServer server;
    private FenrizaFragment fragment;

    @Before
    public void setUp() {
        host = chat.host;
        server = chat.server;
    }

    private Bundle arguments(String botId) {
        return chat.arguments(botId);
    }

    private WebView open(Bundle arguments) {
        fragment = chat.open(arguments);
        return fragment.requireView().findViewById(R.id.flb_chat_window);
    }

    private String savedSession() {
        return host.getSharedPreferences(FenrizaUtils.PREFERENCE_NAME, Context.MODE_PRIVATE).getString(FenrizaUtils.DATA_KEY, null);
    }

    @Test
    public void firstOpenInitsSavesTheSessionAndLoadsTheChat() throws Exception {
        Bundle arguments = arguments("bot1");
        arguments.putBoolean("showHeader", false);
        arguments.putString("push_token", "P1");
        WebView web = open(arguments);

        String user = FenrizaUtils.getFenrizaUserID(host);
        assertEquals("P1", server.user(user).getString("push_token"));
        assertEquals(server.url() + "/hostedbot/?botId=bot1&device=1&hideHead=1", shadowOf(web).getLastLoadedUrl());
        assertEquals(server.url(), new JSONObject(savedSession()).getString("domain"));

        FenrizaUtils.clearUserData(host);
        web = open(arguments("unknown"));
        assertNull(savedSession());
        assertNull(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void attributesReachTheServerBeforeTheChatLoads() throws Exception {
        FenrizaAttributes attributes = new FenrizaAttributes();
        attributes.addAttributes("name", "Ann");
        Bundle arguments = arguments("bot1");
        arguments.putString("attributes", attributes.value());
        WebView web = open(arguments);

        assertEquals(Arrays.asList("/api/init/", "/api/user/set_attributes/device_android"), server.calls());
        JSONObject variables = server.user(FenrizaUtils.getFenrizaUserID(host)).getJSONObject("variables");
        assertEquals("Ann", variables.getString("name"));
        assertEquals(server.url() + "/hostedbot/?botId=bot1&device=1&hideHead=0", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void reopeningReusesTheSessionUntilTheBotOrDataChange() {
        open(arguments("bot1"));
        String user = FenrizaUtils.getFenrizaUserID(host);

        WebView web = open(arguments("bot1"));
        assertEquals(1, server.calls().size());
        assertEquals(server.url() + "/hostedbot/?botId=bot1&device=1&hideHead=0", shadowOf(web).getLastLoadedUrl());
        assertEquals(user, FenrizaUtils.getFenrizaUserID(host));

        Bundle changedData = arguments("bot1");
        changedData.putString("data", "plan=gold");
        open(changedData);
        assertEquals(2, server.calls().size());

        web = open(arguments("bot2"));
        assertEquals(3, server.calls().size());
        assertEquals(server.url() + "/hostedbot/?botId=bot2&device=1&hideHead=0", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    @Config(shadows = Page.ScriptsWebView.class)
    public void finishedPageGetsTheSessionAndShows() throws Exception {
        WebView web = open(arguments("bot1"));
        JSONObject session = new JSONObject(savedSession());
        String user = session.getString("flb_uid");

        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());

        Page.ScriptsWebView page = Shadow.extract(web);
        assertTrue(page.scripts.contains("localStorage.setItem('bot1flbai_bot_user_id','" + user + "');"));
        assertTrue(page.scripts.contains("localStorage.setItem('bot1flbai_botid','bot1');"));
        assertTrue(page.scripts.contains("localStorage.setItem('bot1flbai_token','" + session.getString("token") + "');"));
        assertTrue(page.scripts.contains("localStorage.setItem('bot1flbai_bot_with_user_id','bot1-" + user + "');"));
        assertEquals("setTimeout(()=>{window.flb_init(false)},200)", page.scripts.get(page.scripts.size() - 1));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, fragment.requireView().findViewById(R.id.flb_connection_view).getVisibility());
    }

    @Test
    public void offlineShowsTheNoConnectionOverlayAndHostOverlaysReplaceTheBuiltInOnes() {
        FenrizaUtils.setLoadingView(host, android.R.layout.simple_list_item_1);
        fragment = host.show(new FenrizaFragment(), arguments("bot1"));
        assertNotNull(fragment.requireView().findViewById(R.id.flb_connection_view).findViewById(android.R.id.text1));
        chat.settle();
        server.calls().clear();

        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        FenrizaUtils.setNoInternetConnectionView(host, android.R.layout.simple_list_item_2);
        WebView web = open(arguments("bot1"));

        View noInternet = fragment.requireView().findViewById(R.id.flb_nointernet_view);
        assertEquals(View.VISIBLE, noInternet.getVisibility());
        assertNotNull(noInternet.findViewById(android.R.id.text2));
        assertEquals(View.GONE, web.getVisibility());
        assertTrue(server.calls().isEmpty());
    }

    @Test
    public void linksLeaveTheChatExceptOnItsDomainAndWindowCloseReachesTheHost() {
        WebView web = open(arguments("bot1"));
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, Page.request("callback://order?id=5")));
        assertEquals(Uri.parse("callback://order?id=5"), host.callbacks.get(0));

        assertFalse(client.shouldOverrideUrlLoading(web, Page.request(server.url() + "/hostedbot/help")));
        assertNull(shadowOf(host).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(web, Page.request("https://example.org/terms")));
        assertEquals(Uri.parse("https://example.org/terms"), shadowOf(host).getNextStartedActivity().getData());
        assertTrue(client.shouldOverrideUrlLoading(web, Page.request("mailto:help@example.org")));
        Intent mail = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:help@example.org"), mail.getData());

        shadowOf(web).getWebChromeClient().onCloseWindow(web);
        assertEquals(1, host.chatWindowsClosed);
    }

    @Test
    public void fileUploadReturnsTheChosenFileOrNullAndToastsWithoutAChooser() {
        WebView web = open(arguments("bot1"));
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Uri photo = Uri.parse("content://media/photo/1");

        Page.Files chosen = new Page.Files();
        assertTrue(chrome.onShowFileChooser(web, chosen, Page.chooser()));
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, chosen.answers.get(0));

        Page.Files cancelled = new Page.Files();
        chrome.onShowFileChooser(web, cancelled, Page.chooser());
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(cancelled.answers.get(0));

        shadowOf(host.getApplication()).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(web, new Page.Files(), Page.chooser()));
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionsAreGrantedToTheChatDomainOnly() {
        WebView web = open(arguments("bot1"));
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        Page.Permission chat = new Page.Permission(server.url(), PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(chat);
        assertArrayEquals(chat.getResources(), chat.granted);

        Page.Permission other = new Page.Permission("https://example.org", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(other);
        assertTrue(other.denied);
        assertNull(other.granted);
    }

    @Test
    public void aLoadErrorLoadsABlankPage() {
        WebView web = open(arguments("bot1"));
        shadowOf(web).getWebViewClient().onReceivedError(web, Page.request(server.url() + "/hostedbot/"), Page.error());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void showSessionsAsksThePageForItsConversations() {
        WebView web = open(arguments("bot1"));
        fragment.showSessions();
        assertEquals("javascript:getConversations()", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void aHostWithoutTheListenerFailsAtAttach() {
        FragmentActivity plain = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        for (Fragment chat : new Fragment[] {new FenrizaFragment(), new ChatbotFragment()}) {
            try {
                plain.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chat).commitNow();
                fail();
            } catch (RuntimeException e) {
                assertTrue(e.getMessage().endsWith(" must implement OnFragmentInteractionListener"));
            }
        }
    }
}
