/*
 * Sends an "update_contact" request with a contact's interval, message total, active flag and fact
 * type. UpdateContactResponse takes the serialized "contact" object and the "hidden" flag from a
 * successful reply. For non-error replies only, parse then turns that contact into a Contact with
 * Jackson and replaces the entry in ContactsArray. The callback is always invoked. If the contact
 * cannot be read, response.contact stays null and ContactsArray is not changed.
 */
package co.rennozo.requests;

import co.rennozo.enums.FactType;
import co.rennozo.models.Contact;
import co.rennozo.models.ContactsArray;
import co.rennozo.requests.closures.IServerSuccess;
import co.rennozo.responses.GenericServerResponse;
import co.rennozo.utils.CFLogger;
import co.rennozo.utils.Constants;
import co.rennozo.utils.Pref;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class UpdateContactRequest extends AbstractServerRequest {
    private final Map<String, String> _args;
    private final IServerSuccess _updateContactSuccess;
    private final int _contactId;

    public UpdateContactRequest(IServerSuccess success, int contactId,
                                int interval, int msgsTotal, int active, FactType ft) {
        _contactId = contactId;
        String contactIdStr = Integer.toString(contactId);
        String msgsTotalStr = Integer.toString(msgsTotal);
        String intervalStr = Integer.toString(interval);
        String activeStr = Integer.toString(active);
        // FactType goes through toInt, so the server receives its number rather than the enum
        // name.
        String factTypeStr = Integer.toString(ft.toInt());

        _args = new HashMap<String, String>();
        _args.put("action", "update_contact");
        _args.put("uid", Pref.getUID());
        _args.put("_id", contactIdStr);
        _args.put("msgs_total", msgsTotalStr);
        _args.put("interval", intervalStr);
        _args.put("active", activeStr);
        _args.put("fact_type", factTypeStr);

        _updateContactSuccess = success;
    }

    @Override
    public Map<String, String> getArgs() {
        return _args;
    }

    @Override
    void parse(String data) {
        UpdateContactResponse response = new UpdateContactResponse(data);

        // if response is successful
        if(!response.isError()) {

            // wrap response contact data in Contact model
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();
            try {
                // When the reply has no "contact" key, contactString is "". Jackson then finds no
                // content and throws an IOException, which the handler below catches.
                response.contact = mapper.readValue(factory.createJsonParser(response.contactString), Contact.class);
                // This is reached only when deserialization succeeded, so a bad payload never
                // replaces the stored contact.
                ContactsArray.updateContact(response.contact);

            } catch (JsonParseException e) {
                CFLogger.e(response.contactString, e);

            } catch (IOException e) {
                CFLogger.e(response.contactString, e);
            }
        }

        // hand the response back to the caller
        _updateContactSuccess.invoke(response);
    }

    public class UpdateContactResponse extends GenericServerResponse {
        final Integer[] errors = { Constants.ErrorCode.UPDATE_CONTACT_EXISTS };
        /**
         * Starting as "" keeps this non-null when the key is absent or the reply is an error.
         */
        private String contactString = "";
        public int contactId = _contactId;
        public boolean displayError;
        Contact contact;
        /**
         * This is set from the key's presence alone, so even "hidden": false makes it true.
         */
        boolean wasHidden;

        UpdateContactResponse(String data) {
            super(data);

            // if response is error, determine if any, and which error message to display to user
            if(_isError) {
                // Only codes listed in errors, here UPDATE_CONTACT_EXISTS, make displayError true;
                // other error codes leave it false.
                if(Arrays.asList(errors).contains(_errorCode))
                   displayError = true;
            }
            else if(_isObject) {
                try {
                    if(_jsonObject.has("contact"))
                        contactString = _jsonObject.get("contact").toString();
                    if(_jsonObject.has("hidden"))
                        wasHidden = true;
                } catch (JSONException e) {
                    // A JSON read failure is logged and leaves contactString as "" and wasHidden
                    // as false.
                    CFLogger.e(data, e);
                }
            }
        }
    }
}
