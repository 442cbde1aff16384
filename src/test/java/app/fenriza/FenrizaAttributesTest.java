/*
 * Checks that FenrizaAttributes gathers name and value pairs into a JSON object string and rejects
 * null or empty names and values with fixed messages.
 */
package app.fenriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

public class FenrizaAttributesTest {

    @Test
    public void valueHoldsThePairsAndBadOnesThrow() throws Exception {
        FenrizaAttributes attributes = new FenrizaAttributes();
        attributes.addAttributes("name", "Ann");
        attributes.addAttributes("plan", "gold");
        JSONObject value = new JSONObject(attributes.value());
        assertEquals(2, value.length());
        assertEquals("Ann", value.getString("name"));
        assertEquals("gold", value.getString("plan"));

        // Each row holds name, value and the expected message, which is also the fail() text;
        // fail() throws AssertionError, which the RuntimeException catch does not swallow, so a
        // row that does not throw fails the test under its own case.
        String[][] bad = {{null, "x", "Attribute Name cannnot be NULL"}, {"x", null, "Attribute Value cannnot be NULL"},
                {"", "x", "Attribute Name cannnot be Blank"}, {"x", "", "Attribute Value cannnot be Blank"}};
        for (String[] pair : bad) {
            try {
                attributes.addAttributes(pair[0], pair[1]);
                fail(pair[2]);
            } catch (RuntimeException e) {
                assertEquals(pair[2], e.getMessage());
            }
        }
    }
}
