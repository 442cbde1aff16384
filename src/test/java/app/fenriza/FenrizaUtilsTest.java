/*
 * Tests FenrizaUtils against ChatRule's server: a user id exists only once a fragment's init saved
 * a session, clearUserData removes it so the next open runs init again, and a push token is either
 * sent for the saved session or kept until the next init.
 */
package app.fenriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FenrizaUtilsTest {

    @Rule
    public final ChatRule chat = new ChatRule();

    private void assertNotInitialized() {
        // While no session is saved, getFenrizaUserID throws the not-initialized message.
        try {
            FenrizaUtils.getFenrizaUserID(chat.host);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Fenriza not initialized"));
        }
    }

    @Test
    public void userIdIsTheOneInitSaved() throws Exception {
        assertNotInitialized();
        chat.open(chat.arguments("bot1"));
        String user = FenrizaUtils.getFenrizaUserID(chat.host);
        assertEquals("bot1", chat.server.user(user).getString("bot_id"));
    }

    @Test
    public void clearUserDataForgetsTheSession() {
        chat.open(chat.arguments("bot1"));
        FenrizaUtils.clearUserData(chat.host);
        assertNotInitialized();
        chat.open(chat.arguments("bot1"));
        // The second open finds no session and runs init again, making 2 calls.
        assertEquals(2, chat.server.calls().size());
    }

    @Test
    public void pushTokenGoesToTheSessionsServerOrWaitsForTheNextInit() throws Exception {
        FenrizaUtils.updatePushToken(chat.host, "early");
        // With no session yet, the token cannot go to the server; the next init carries it as
        // push_token.
        chat.settle();
        chat.open(chat.arguments("bot1"));
        String user = FenrizaUtils.getFenrizaUserID(chat.host);
        assertEquals("early", chat.server.user(user).getString("push_token"));

        FenrizaUtils.updatePushToken(chat.host, "later");
        chat.settle();
        // With a session saved, the update goes out at once as the second call, and the server
        // takes it because the session's token matches.
        assertEquals("/api/update/token", chat.server.calls().get(1));
        assertEquals("later", chat.server.user(user).getString("push_token"));
    }
}
