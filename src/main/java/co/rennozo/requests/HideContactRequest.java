/*
 * Sends a "hide_contact" request with the contact id under the "_id" key. The reply is wrapped in
 * a HideContactResponse and handed to the callback. No local contact state changes here.
 */
package co.rennozo.requests;

import co.rennozo.requests.closures.IServerSuccess;
import co.rennozo.responses.GenericServerResponse;
import co.rennozo.utils.Constants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class HideContactRequest extends AbstractServerRequest {
    private final Map<String, String> _args;
    private final int _contactId;
    private final IServerSuccess _hideContactSuccess;

    public HideContactRequest(IServerSuccess hideContactSuccess, int contactId) {
        String contactIdStr = Integer.toString(contactId);

        _args = new HashMap<String, String>();
        _args.put("action", "hide_contact");
        _args.put("_id", contactIdStr);

        _hideContactSuccess = hideContactSuccess;
        _contactId = contactId;
    }

    @Override
    public Map<String, String> getArgs() {
        return _args;
    }

    @Override
    void parse(String data) {
        HideContactResponse response = new HideContactResponse(data);
        response.isError();
        _hideContactSuccess.invoke(response);
    }

    public class HideContactResponse extends GenericServerResponse {

        final Integer[] errors = { Constants.ErrorCode.UPDATE_CONTACT_EXISTS };
        /**
         * Copied from the enclosing request so the callback knows which contact the reply is
         * about.
         */
        public int contactId = _contactId;
        boolean displayError;

        HideContactResponse(String json) {
            super(json);
            // displayError becomes true only for an error reply whose code is in errors. For
            // example, UPDATE_CONTACT_EXISTS gives true, and any other code leaves it false.
            if(!_isError)
                return;
            if(Arrays.asList(errors).contains(_errorCode))
                displayError = true;
        }
    }
}
