/*
 * Records a purchased fact type on the server. The SKU comes either from a Purchase or is given
 * directly, and it is converted through FactType into the integer sent as "fact_type". parse marks
 * the user paid before looking at the response. On success it replaces ContactsArray's fact types
 * with the server's "fact_types" list; if that list cannot be parsed, only the purchased type is
 * added locally. The response copies the purchase and SKU so the callback can tell which purchase
 * it answers.
 */
package co.rennozo.requests;

import co.rennozo.enums.FactType;
import co.rennozo.models.ContactsArray;
import co.rennozo.purchaselogic.Purchase;
import co.rennozo.requests.closures.IServerSuccess;
import co.rennozo.responses.GenericServerResponse;
import co.rennozo.utils.CFLogger;
import co.rennozo.utils.Pref;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class AddFactTypeRequest extends AbstractServerRequest {
    private final Map<String, String>  _args;
    private final Purchase             _purchase;
    private       String               _sku;
    private final IServerSuccess       _success;

    public AddFactTypeRequest( IServerSuccess success, Purchase purchase ) {
        this( success, null, purchase );
    }

    public AddFactTypeRequest( IServerSuccess success, String sku ) {
        this( success, sku, null );
    }

    private AddFactTypeRequest( IServerSuccess success, String sku, Purchase purchase ) {
        super();
        _purchase = purchase;
        _sku = sku;
        // When a Purchase is given its SKU wins; the Purchase constructor passes a null sku
        // anyway.
        if ( purchase != null )
            _sku = purchase.getSku();
        _success = success;
        FactType factType = FactType.fromSku( _sku );
        _args = new HashMap<>();
        _args.put( "action", "add_fact_type" );
        _args.put( "uid", Pref.getUID() );
        _args.put( "fact_type", String.valueOf( factType.toInt() ) );
    }

    @Override public Map<String, String> getArgs() {
        return _args;
    }

    void parse( String responseString ) {
        // Runs before the response is checked, so an error response or a failed call still leaves
        // the user flagged as paid.
        Pref.setIsPaid( true );
        AddFactTypeResponse response = new AddFactTypeResponse( responseString );

        // The purchased type is derived from _sku again here to serve as the local fallback when
        // the server list cannot be read.
        final FactType factType = FactType.fromSku( _sku );

        if ( !response.isError() ) {
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();

            try {
                // An absent or empty "fact_types" leaves ContactsArray's fact types as they were,
                // and the fallback addFactType does not run in that case.
                if( response.typeList!= null && !response.typeList.isEmpty() ) {
                    // Example: "fact_types" of [1,3] parses to the integers 1 and 3. Each is
                    // mapped through FactType.fromInt, and the resulting list replaces the stored
                    // set.
                    List<Integer> factTypeList = mapper.readValue(
                            factory.createJsonParser( response.typeList ),
                            new TypeReference<ArrayList<Integer>>() {
                            } );

                    List<FactType> factTypes = new ArrayList<>();
                    for ( Integer iFactType : factTypeList ) {
                        factTypes.add( FactType.fromInt( iFactType ) );
                    }
                    ContactsArray.setAllFactTypes( factTypes );
                }
            } catch ( JsonParseException e ) {
                ContactsArray.addFactType( factType );
                CFLogger.e( responseString, e );
            } catch ( IOException e ) {
                ContactsArray.addFactType( factType );
                CFLogger.e( responseString, e );
            } catch ( NullPointerException e ) {
                ContactsArray.addFactType( factType );
                CFLogger.e( "null pointer in addFactType request", responseString, e );
            }
        }

        _success.invoke( response );
    }

    public class AddFactTypeResponse extends GenericServerResponse {
        /**
         * The array is empty, so displayError never becomes true for this response.
         */
        final        Integer[] errors     = new Integer[] { };
        public       String    typeList   = "";
        public       int       newAmount  = -1;
        /**
         * These initializers run when the response is built and capture the outer request's
         * purchase and SKU at that moment.
         */
        Purchase               purchase   = AddFactTypeRequest.this._purchase;
        public       String    sku        = AddFactTypeRequest.this._sku;
        boolean                displayError;

        AddFactTypeResponse( String responseString ) {
            super( responseString );

            if ( _isError ) {

                if ( Arrays.asList( errors ).contains( _errorCode ) ) {
                    displayError = true;
                }

            } else if ( _isObject ) {
                try {
                    if ( _jsonObject.has( "fact_types" ) ) {
                        typeList = _jsonObject.get( "fact_types" ).toString();
                    }

                    if ( _jsonObject.has( "amount" ) ) {
                        // The amount is read through its string form, so a JSON number or a
                        // numeric string both work. A non-numeric value throws
                        // NumberFormatException, which the JSONException handler does not catch.
                        newAmount = Integer.valueOf( _jsonObject.get( "amount" ).toString() );
                    }

                } catch ( JSONException e ) {
                    CFLogger.e( responseString, e );
                }
            }
        }
    }
}
