/*
 * Asks the server to mark one contact's messages as read up to a date string. On reply, it marks
 * the local Contact as read with the same string, then passes a GenericServerResponse to the
 * callback.
 */
package co.rennozo.requests;

import co.rennozo.models.Contact;
import co.rennozo.models.ContactsArray;
import co.rennozo.requests.closures.IServerSuccess;
import co.rennozo.responses.GenericServerResponse;

import java.util.HashMap;
import java.util.Map;

public class MarkMessagesAsReadRequest extends AbstractServerRequest {
    private final Map<String, String> _args;
    private final IServerSuccess _msgSuccess;
    private final int _cid;
    /**
     * The same string is sent as until_date and later passed to markAsRead, so the server and the
     * local model use one cutoff.
     */
    private final String _dateString;

    public MarkMessagesAsReadRequest(IServerSuccess msgSuccess, int cid, String dateString) {
        _cid = cid;
        _dateString = dateString;
        String cidStr = Integer.toString(cid);

        _args = new HashMap<String, String>();
        _args.put("action", "mark_messages_as_read");
        _args.put("contact_id", cidStr);
        _args.put("until_date", dateString);

        _msgSuccess = msgSuccess;
    }

    @Override
    public Map<String, String> getArgs() {
        return _args;
    }

    @Override
    void parse(String data) {
        // The local update runs without looking at the reply's contents; a contact missing from
        // ContactsArray is simply skipped.
        Contact contact = ContactsArray.getById(_cid);
        if(contact != null)
            contact.markAsRead(_dateString);

        GenericServerResponse resp = new GenericServerResponse(data);
        _msgSuccess.invoke(resp);
    }
}
