/*
 * Sends the "is_server_up" action, with no user id, and hands the result to the callback. Besides
 * the generic parsed fields, the response keeps the raw response text in serverStatus.
 */
package co.rennozo.requests;

import co.rennozo.requests.closures.IServerSuccess;
import co.rennozo.responses.GenericServerResponse;

import java.util.HashMap;
import java.util.Map;

public class CheckServerRequest extends AbstractServerRequest {
    private final Map<String, String> _args;
    private final IServerSuccess      _checkServerSuccess;

    public CheckServerRequest(IServerSuccess checkServerSuccess ) {
        super();
        _args = new HashMap<>();
        _args.put( "action", "is_server_up" );
        _checkServerSuccess = checkServerSuccess;
    }

    @Override public Map<String, String> getArgs() {
        return _args;
    }

    void parse( String responseString ) {
        CheckServerResponse response = new CheckServerResponse( responseString );

        _checkServerSuccess.invoke( response );
    }

    public class CheckServerResponse extends GenericServerResponse {
        public String serverStatus;
        CheckServerResponse( String responseString ) {
            super( responseString );

            // serverStatus is the text exactly as received; when doRequestSync's call fails it is
            // the string "0".
            serverStatus = responseString;
        }
    }
}
