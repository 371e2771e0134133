/*
 * Sends a "send_first_message" request with the stored UID, a phone number, a contact id and an
 * interval string. The reply is wrapped in a GenericServerResponse and passed straight to the
 * callback, with no local state change.
 */
package co.rennozo.requests;

import co.rennozo.requests.closures.IServerSuccess;
import co.rennozo.responses.GenericServerResponse;
import co.rennozo.utils.Pref;

import java.util.HashMap;
import java.util.Map;

class SendFirstMessageRequest extends AbstractServerRequest {
    private final Map<String, String> _args;
    private final IServerSuccess _success;
    private final int _contactId;

    public SendFirstMessageRequest(IServerSuccess success, String phoneNumber, int contactId, String interval) {
        _contactId = contactId;

        _args = new HashMap<String, String>();
        _args.put("action", "send_first_message");
        _args.put("uid", Pref.getUID());
        _args.put("phone_number", phoneNumber);
        _args.put("contact_id", String.valueOf(contactId));
        _args.put("interval", interval);

        _success = success;
    }

    @Override
    public Map<String, String> getArgs() {
        return _args;
    }

    @Override
    void parse(String data) {
        // The reply is not inspected here, so the callback must check isError itself.
        GenericServerResponse resp = new GenericServerResponse(data);
        _success.invoke(resp);
    }
}
