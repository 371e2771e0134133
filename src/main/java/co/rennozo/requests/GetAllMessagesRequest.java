/*
 * Sends a "get_all_messages" request for a list of contact ids and, when the reply arrives, reads
 * it with Jackson as a list of message lists. Each inner list is stored through
 * ContactsArray.setMessagesForContact. The success callback gets a GenericServerResponse wrapping
 * the raw reply only after every list has been stored. Any exception while parsing or storing is
 * logged, and the callback is then never invoked.
 */
package co.rennozo.requests;

import co.rennozo.models.ContactsArray;
import co.rennozo.models.ConvoMessage;
import co.rennozo.requests.closures.IServerSuccess;
import co.rennozo.responses.GenericServerResponse;
import co.rennozo.utils.CFLogger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetAllMessagesRequest extends AbstractServerRequest {
    private final Map<String, String> _args = new HashMap<String, String>();
    private final IServerSuccess allMessagesSuccess;

    public GetAllMessagesRequest(IServerSuccess allMessagesSuccess, String contactIdList) {
        _args.put("action", "get_all_messages");
        _args.put("contact_id_list", contactIdList);
        this.allMessagesSuccess = allMessagesSuccess;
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
            // The anonymous TypeReference subclass keeps the nested generic type at runtime, so
            // Jackson builds ConvoMessage objects rather than plain maps.
            List<List<ConvoMessage>> results = mapper.readValue(factory.createJsonParser(data), new TypeReference<ArrayList<List<ConvoMessage>>>() {
            });
            for(List<ConvoMessage> messages : results) {
                // Null or empty inner lists are skipped, so a contact with no messages leaves
                // ContactsArray untouched.
                if(messages != null && !messages.isEmpty()) {
                    ContactsArray.setMessagesForContact(messages);
                }
            }
            GenericServerResponse serverResponse = new GenericServerResponse(data);
            allMessagesSuccess.invoke(serverResponse);

        } catch (JsonParseException e) {
            CFLogger.e("Get all messages request", data, e);
        } catch (IOException e) {
            CFLogger.e("Get all messages request", data, e);
        } catch (NullPointerException e) {
            // A reply of JSON null makes readValue return null, and the loop then throws here.
            CFLogger.e("Get all messages request null", e);
        } catch (Exception e) {
            CFLogger.e("Get all messages crash", e);
        }
    }
}
