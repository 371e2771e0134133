/*
 * Registers the current user (Pref UID) with the server through "create_user", sending the
 * caller's message total and always an unpaid flag of "0". It reads no request-specific fields,
 * and the callback receives a plain GenericServerResponse.
 */
package co.rennozo.requests;

import co.rennozo.requests.closures.IServerSuccess;
import co.rennozo.responses.GenericServerResponse;
import co.rennozo.utils.Pref;

import java.util.HashMap;
import java.util.Map;

public class CreateUserRequest extends AbstractServerRequest {
    private final IServerSuccess      _createUserSuccess;
    private final Map<String, String> _args;

    public CreateUserRequest( String msgTotal, IServerSuccess createUserSuccess ) {
        super();
        _args = new HashMap<>();
        _args.put( "action", "create_user" );
        _args.put( "uid", Pref.getUID() );
        _args.put( "msgs_total", msgTotal );
        _args.put( "is_paid", "0" );
        _createUserSuccess = createUserSuccess;
    }

    @Override public Map<String, String> getArgs() {
        return _args;
    }

    void parse( String responseString ) {
        GenericServerResponse response = new GenericServerResponse( responseString );
        _createUserSuccess.invoke( response );
    }
}
