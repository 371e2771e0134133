/*
 * Fetches the message thread for one contact id and stores the parsed list of ConvoMessage on the
 * matching Contact from ContactsArray. The callback then gets a GetMessageThreadResponse, which
 * also carries that contact id. When the JSON cannot be parsed or read, the callback is still
 * invoked with a response built from the same raw data. Other runtime exceptions are not caught
 * here.
 */
package co.rennozo.requests;

import co.rennozo.models.Contact;
import co.rennozo.models.ContactsArray;
import co.rennozo.models.ConvoMessage;
import co.rennozo.requests.closures.IServerSuccess;
import co.rennozo.responses.GenericServerResponse;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetMessageThreadRequest extends AbstractServerRequest {
    private final Map<String, String> _args;
    private final IServerSuccess _msgSuccess;
    /**
     * This id is kept so that parse can find the contact and the response can report which contact
     * the thread belongs to.
     */
    private final int _cid;

    public GetMessageThreadRequest(IServerSuccess msgSuccess, int cid) {
        _cid = cid;
        String cidStr = Integer.toString(cid);

        _args = new HashMap<String, String>();
        _args.put("action", "get_message_thread");
        _args.put("contact_id", cidStr);

        _msgSuccess = msgSuccess;
    }

    @Override
    public Map<String, String> getArgs() {
        return _args;
    }

    @Override
    void parse(String data) {
        ObjectMapper mapper = new ObjectMapper();
        JsonFactory factory = new JsonFactory();

        try {
            List<ConvoMessage> thread = mapper.readValue(factory.createJsonParser(data), new TypeReference<ArrayList<ConvoMessage>>() {});
            Contact contact = ContactsArray.getById(_cid);
            // If the contact is no longer in ContactsArray, the parsed thread is dropped, but the
            // callback still fires.
            if (contact != null) {
                contact.setMsgThread(thread);
            }

            GetMessageThreadResponse resp = new GetMessageThreadResponse(data);
            _msgSuccess.invoke(resp);

        } catch (JsonParseException e) {
            e.printStackTrace();
            _msgSuccess.invoke(new GetMessageThreadResponse(data));
        } catch (IOException e) {
            e.printStackTrace();
            _msgSuccess.invoke(new GetMessageThreadResponse(data));
        }
    }

    class GetMessageThreadResponse extends GenericServerResponse {
        /**
         * This inner class reads the outer request's _cid when it is built, so each response names
         * the contact it was requested for.
         */
        int contactId = _cid;

        GetMessageThreadResponse(String json) { super(json); }
    }
}
