/*
 * Fetches the user's full contact data with "get_nums" and rebuilds the shared ContactsArray from
 * it. ContactsGenericResponse pulls the "contacts", "hidden_contacts" and "fact_types" JSON arrays
 * out as strings, and stores the paid and server flags in Pref along the way. parse maps those
 * strings to lists with Jackson and replaces hidden contacts, fact types and contacts, in that
 * order. On any failure it empties the contact list and reports FAILED_CONTACT_REQUEST, so the
 * callback runs in both outcomes. showErrorDialog is a separate helper guarded by a static flag.
 */
package co.rennozo.requests;

import android.content.Context;
import android.content.DialogInterface;

import co.rennozo.customviews.CatDialog;
import co.rennozo.enums.FactType;
import co.rennozo.models.Contact;
import co.rennozo.models.ContactsArray;
import co.rennozo.requests.closures.IServerSuccess;
import co.rennozo.responses.GenericServerResponse;
import co.rennozo.utils.Analytics;
import co.rennozo.utils.CFLogger;
import co.rennozo.utils.Constants;
import co.rennozo.utils.Pref;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ContactsRequest extends AbstractServerRequest {
    private final Map<String, String> _args;
    private final IServerSuccess      contactSuccess;
    /**
     * Static, so it applies across all instances: at most one error dialog is shown at a time, and
     * only the dialog's dismiss listener clears the flag.
     */
    private static boolean isShowing = false;

    public ContactsRequest( IServerSuccess contactSuccess ) {
        super();
        _args = new HashMap<>();
        _args.put( "action", "get_nums" );
        _args.put( "uid", Pref.getUID() );
        this.contactSuccess = contactSuccess;
    }

    public static void showErrorDialog( Context appContext ) {
        if ( !isShowing ) {
            CatDialog.showSingleAction( appContext,
                    "Cat-astrophy =O.O=",
                    "Something went wrong when fetching your targets.\n" +
                            "Try clicking the refresh button to get them back.\n" +
                            "If that doesn't work, try clearing app data, force quitting, or uninstall/reinstall.",
                    true,
                    new DialogInterface.OnDismissListener() {
                        @Override public void onDismiss( DialogInterface dialog ) {
                            isShowing = false;
                        }
                    } );
            isShowing = true;
        }
    }

    @Override public Map<String, String> getArgs() {
        return _args;
    }

    void parse( String responseString ) {
        ContactsGenericResponse response = new ContactsGenericResponse( responseString );
        ObjectMapper mapper = new ObjectMapper();
        JsonFactory factory = new JsonFactory();

        try {
            // Unlike the hidden and type lists, the contacts string is parsed without an emptiness
            // check, so a failure here sends the whole parse to the catch block.
            List<Contact> contactList = mapper.readValue( factory.createJsonParser( response.contactList ),
                                                          new TypeReference<ArrayList<Contact>>() {
                                                          } );

            // Hidden contacts and fact types are replaced only when the response carries them;
            // otherwise the values already in ContactsArray stay.
            if ( response.hiddenList != null && !response.hiddenList.isEmpty() ) {
                List<Contact> hiddenList = (mapper.readValue( factory.createJsonParser( response.hiddenList ),
                                                              new TypeReference<ArrayList<Contact>>() {
                                                              } ));
                ContactsArray.setAllHidden( hiddenList );
            }

            if ( response.typeList != null && !response.typeList.isEmpty() ) {
                List<Integer> factTypeList = mapper.readValue( factory.createJsonParser( response.typeList ),
                                                               new TypeReference<ArrayList<Integer>>() {
                                                               } );

                List<FactType> factTypes = new ArrayList<>();
                for ( Integer iFactType : factTypeList ) {
                    factTypes.add( FactType.fromInt( iFactType ) );
                }
                ContactsArray.setAllFactTypes( factTypes );
            }
            // Contacts are replaced after the optional lists, and their count is saved to Pref;
            // for example, three contacts store 3.
            ContactsArray.setAll( contactList );
            Pref.setNumContacts( contactList.size() );
            contactSuccess.invoke( response );
        } catch ( Exception e ) {
            CFLogger.e( "Exception in contact request", responseString, e );
            ContactsArray.setAll( new ArrayList<Contact>() );
            response.totalMsgs = 0;
            response.setError( Constants.ErrorCode.FAILED_CONTACT_REQUEST );
            contactSuccess.invoke( response );
            Analytics.contactRequestError( e );
        }
    }

    public class ContactsGenericResponse extends GenericServerResponse {
        final Integer[] errors          = { Constants.ErrorCode.FAILED_CONTACT_REQUEST };
        String contactList     = "";
        String hiddenList      = "";
        String typeList        = "";
        boolean isPaid;
        boolean serversWorking;
        public int     totalMsgs;

        ContactsGenericResponse( String responseString ) {
            super( responseString );
            if ( _isError ) {
                Arrays.asList( errors ).contains( _errorCode );
            } else if ( _isObject ) {
                try {
                    if ( _jsonObject.has( "contacts" ) ) {
                        contactList = _jsonObject.get( "contacts" ).toString();
                    }

                    if ( _jsonObject.has( "hidden_contacts" ) ) {
                        hiddenList = _jsonObject.get( "hidden_contacts" ).toString();
                    }

                    if ( _jsonObject.has( "fact_types" ) ) {
                        typeList = _jsonObject.get( "fact_types" ).toString();
                    }

                    if ( _jsonObject.has( "total_msgs" ) ) {
                        // The cast needs the JSON value to be an integer.
                        totalMsgs = (Integer) _jsonObject.get( "total_msgs" );
                    }

                    // The paid and server flags are written to Pref while the response is built,
                    // before parse maps any lists, so they persist even when contact parsing later
                    // fails.
                    if ( _jsonObject.has( "is_paid" ) ) {
                        isPaid = (_jsonObject.getInt( "is_paid" )) == 1;
                        Pref.setIsPaid( isPaid );
                    }

                    if ( _jsonObject.has( "servers_working" ) ) {
                        serversWorking = (_jsonObject.getInt( "servers_working" )) == 1;
                        Pref.setSMSStillWorking( serversWorking );
                    }

                } catch ( JSONException e ) {
                    CFLogger.e( responseString, e );
                }
            }
        }
    }
}
