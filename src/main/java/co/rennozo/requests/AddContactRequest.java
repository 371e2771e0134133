/*
 * Asks the server to add a phone number under a name for the current user (Pref UID) and reports
 * the outcome through the given IServerSuccess. AddContactResponse picks the "contact" JSON and
 * the "hidden" flag out of the generic response. parse maps that JSON to a Contact with Jackson,
 * takes it out of the hidden list when flagged, and adds it to ContactsArray. The callback then
 * fires with a response that carries either the contact or an error.
 */
package co.rennozo.requests;

import co.rennozo.models.Contact;
import co.rennozo.models.ContactsArray;
import co.rennozo.requests.closures.IServerSuccess;
import co.rennozo.responses.GenericServerResponse;
import co.rennozo.utils.CFLogger;
import co.rennozo.utils.Constants;
import co.rennozo.utils.Pref;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class AddContactRequest extends AbstractServerRequest {
    private final HashMap<String, String> _args;
    private final IServerSuccess          _addContactSuccess;
    private final String                  _name;
    private final String                  _number;

    public AddContactRequest( IServerSuccess addContactSuccess, String number, String name ) {
        super();
        _name = name;
        _number = number;
        _args = new HashMap<>();
        _args.put( "action", "add_num" );
        _args.put( "number", number );
        _args.put( "name", name );
        _args.put( "uid", Pref.getUID() );

        _addContactSuccess = addContactSuccess;
    }

    @Override public Map<String, String> getArgs() {
        return _args;
    }

    void parse( String responseString ) {
        AddContactResponse response = new AddContactResponse( responseString );

        // Local state changes only for a non-error response. A mapping failure leaves
        // ContactsArray unchanged and turns the response into a GENERIC error before the callback.
        if ( !response.isError() ) {
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();

            try {
                JsonParser parser = factory.createJsonParser( response.contactString );
                Contact contact = mapper.readValue( parser, Contact.class );

                response.contact = contact;
                // The removal matches by equals, so the freshly parsed Contact must compare equal
                // to the hidden entry for it to leave that list.
                if ( response.wasHidden )
                    ContactsArray._hiddenContacts.remove( contact );
                ContactsArray.add( contact );
            } catch ( JsonParseException e ) {
                CFLogger.e( response.contactString, e );
                response.setError( Constants.ErrorCode.GENERIC );
            } catch ( IOException e ) {
                CFLogger.e( response.contactString, e );
                response.setError( Constants.ErrorCode.GENERIC );
            }
        }

        _addContactSuccess.invoke( response );
    }

    public class AddContactResponse extends GenericServerResponse {
        final  Integer[] errors             = { Constants.ErrorCode.ALREADY_ADDED, Constants.ErrorCode.CONTACT_EXISTS };
        public Contact   contact;
        public boolean   displayError;
        private String   contactString      = "";
        public boolean   wasHidden;

        AddContactResponse( String responseString ) {
            super( responseString );

            // displayError is set only for ALREADY_ADDED and CONTACT_EXISTS; other error codes
            // leave it false.
            if ( _isError ) {

                if ( Arrays.asList( errors ).contains( _errorCode ) ) {
                    displayError = true;
                }

            } else if ( _isObject ) {
                try {
                    if ( _jsonObject.has( "contact" ) ) {
                        contactString = _jsonObject.get( "contact" ).toString();
                    }

                    // Only the presence of "hidden" is checked and its value is not read, so any
                    // value marks wasHidden.
                    if ( _jsonObject.has( "hidden" ) ) {
                        wasHidden = true;
                    }
                } catch ( JSONException e ) {
                    CFLogger.e( responseString, e );
                }
            }
        }
    }
}
