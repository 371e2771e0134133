/*
 * Sends a shirt purchase's name, email and postal address to the server as "create_address" for
 * the current user, and passes back the address id the server assigns. The fields come from the
 * android.location.Address held by the purchase: the first two address lines, locality, admin
 * area, postal code and country name. The response reads "address_id" as an int and keeps -1 when
 * it is absent.
 */
package co.rennozo.requests;

import android.location.Address;

import co.rennozo.models.ShirtPurchase;
import co.rennozo.requests.closures.IServerSuccess;
import co.rennozo.responses.GenericServerResponse;
import co.rennozo.utils.CFLogger;
import co.rennozo.utils.Pref;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class CreateAddressRequest extends AbstractServerRequest {
    private final Map<String, String> _args;
    private final IServerSuccess      _createAddressSuccess;

    public CreateAddressRequest( IServerSuccess createAddressSuccess, ShirtPurchase purchase ) {
        super();
        _createAddressSuccess = createAddressSuccess;
        Address address = purchase.getAddress();

        _args = new HashMap<>();
        _args.put( "action", "create_address" );
        _args.put( "uid", Pref.getUID() );
        _args.put( "name", purchase.getName() );
        _args.put( "email", purchase.getEmail() );
        // getAddressLine returns null for an index past the last line, so a one-line address sends
        // a null line2.
        _args.put( "line1", address.getAddressLine( 0 ) );
        _args.put( "line2", address.getAddressLine( 1 ) );
        _args.put( "city", address.getLocality() );
        _args.put( "state", address.getAdminArea() );
        _args.put( "zip", address.getPostalCode() );
        _args.put( "country", address.getCountryName() );
    }

    @Override public Map<String, String> getArgs() {
        return _args;
    }

    void parse( String responseString ) {
        CreateAddressResponse response = new CreateAddressResponse( responseString );
        response.isError();

        _createAddressSuccess.invoke( response );
    }

    public class CreateAddressResponse extends GenericServerResponse {
        final Integer[] errors = new Integer[] { };
        /**
         * -1 means no id came back, either because the response was an error or because
         * "address_id" was missing.
         */
        public         int       addressId = -1;

        boolean displayError;

        CreateAddressResponse( String responseString ) {
            super( responseString );

            if ( _isError ) {

                if ( Arrays.asList( errors ).contains( _errorCode ) ) {
                    displayError = true;
                }

            } else if ( _isObject ) {
                try {
                    if ( _jsonObject.has( "address_id" ) ) {
                        // The value is read through toString and Integer.valueOf, so a JSON number
                        // or a numeric string both parse; for example, 42 and "42" both give 42.
                        addressId = Integer.valueOf( _jsonObject.get( "address_id" ).toString() );
                    }
                } catch ( JSONException e ) {
                    CFLogger.e( responseString, e );
                }
            }
        }
    }
}
