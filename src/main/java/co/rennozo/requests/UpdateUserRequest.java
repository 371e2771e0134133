/*
 * Sends a "mark_as_paid" request with a uid and the amount to add. The sku and Purchase go into
 * the response so the callback can tie the result to the purchase. On reply, parse sets the paid
 * preference and reads the response's "amount" as the user's new total. For a non-error reply it
 * writes that total to ContactsArray, then always invokes the callback.
 */
package co.rennozo.requests;

import co.rennozo.models.ContactsArray;
import co.rennozo.purchaselogic.Purchase;
import co.rennozo.requests.closures.IServerSuccess;
import co.rennozo.responses.GenericServerResponse;
import co.rennozo.utils.CFLogger;
import co.rennozo.utils.Pref;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class UpdateUserRequest extends AbstractServerRequest {
    private final Map<String, String> _args;
    private final IServerSuccess _updateUserSuccess;
    private final Purchase _purchase;
    private final String _sku;
    private final int _amountToAdd;

    public UpdateUserRequest(IServerSuccess success, String uid, int amountToAdd, String sku, Purchase purchase) {
        _amountToAdd = amountToAdd;
        String amountStr = Integer.toString(amountToAdd);
        _purchase = purchase;
        _sku = sku;
        _updateUserSuccess = success;

        _args = new HashMap<String, String>();
        _args.put("action", "mark_as_paid");
        _args.put("uid", uid);
        _args.put("amount", amountStr);
    }

    @Override
    public Map<String, String> getArgs() {
        return _args;
    }

    @Override
    void parse(String data) {
        // the user is marked as paid before the response is checked
        Pref.setIsPaid(true);
        UpdateUserResponse response = new UpdateUserResponse(data);
        // An object reply without "amount" leaves newAmount at -1, and that -1 is what reaches
        // setUserTotalMsgs.
        if(!response.isError())
            ContactsArray.setUserTotalMsgs(response.newAmount);
        
        // hand the response back to the caller
        _updateUserSuccess.invoke(response);
    }

    public class UpdateUserResponse extends GenericServerResponse {
        /**
         * The array is empty, so displayError is never set true for this response.
         */
        final Integer[] errors = { };
        /**
         * -1 marks that no total was read from the reply.
         */
        public int newAmount = -1;
        int addedAmount = -1;
        Purchase purchase = _purchase;
        public String sku;
        boolean displayError;

        UpdateUserResponse(String data) {
            super(data);
            // These are copied from the enclosing request after super(data) has parsed the reply,
            // so the callback sees what was requested next to what the server returned.
            addedAmount = _amountToAdd;
            sku = _sku;

            if(_isError) {
                if(Arrays.asList(errors).contains(_errorCode))
                    displayError = true;
            }
            else if(_isObject) {
                try {
                    if(_jsonObject.has("amount"))
                        newAmount = Integer.valueOf(_jsonObject.get("amount").toString());
                } catch (JSONException e) {
                    CFLogger.e(data, e);
                }
            }
        }
    }
}
