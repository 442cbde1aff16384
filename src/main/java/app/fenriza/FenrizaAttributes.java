/*
 * Collects string name/value pairs in a JSON object. Host code fills it through addAttributes.
 * FenrizaFragment can replace the whole object from a JSON string passed as an argument, and reads
 * it to decide whether attributes must be sent before the chat loads.
 */
package app.fenriza;

import androidx.annotation.Keep;

import org.json.JSONObject;

/***
 *
 * FenrizaAttributes is use to store varibales to a key-value pair
 *
 * It has addAttributes method
 */
public class FenrizaAttributes {

    private JSONObject attributes = new JSONObject();

    @Keep
    public FenrizaAttributes() {

    }
    @Keep
    public void addAttributes(final String name,final String value){

        // Null or empty names and values are rejected with an unchecked exception, so every stored
        // value is a non-empty string.
        if(name == null)
            throw new RuntimeException("Attribute Name cannnot be NULL");
        if(value == null)
            throw new RuntimeException("Attribute Value cannnot be NULL");
        if(name.contentEquals(""))
            throw new RuntimeException("Attribute Name cannnot be Blank");
        if(value.contentEquals(""))
            throw new RuntimeException("Attribute Value cannnot be Blank");

        try {
            // Adding a name twice keeps only the last value.
            attributes.put(name, value);
        }catch (Exception e){
        }
    }

    @Keep
    public String value(){
        return attributes.toString();
    }
    protected void loadAttributes(String attributeString){

        try {
            // Unparsable input is swallowed, leaving the previous attributes in place.
            JSONObject tempAttribute = new JSONObject(attributeString);

            if(tempAttribute != null){
                attributes = tempAttribute;
            }

        }catch (Exception e){
        }


    }

    protected JSONObject getAttributes(){
        return attributes;
    }


}
