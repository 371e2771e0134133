/*
 * Sends a "process_shirt_purchase" request built from a ShirtPurchase plus the stored UID. The
 * reply is wrapped in a ProcessPurchaseResponse, which pulls out the customer id, new amount and
 * any card error code. Known error codes are mapped to messages the user can read. The card id and
 * last four digits given at construction are copied into the response, so the callback can show or
 * reuse the card. The response is always passed to the callback.
 */
package co.rennozo.requests;

import co.rennozo.models.ShirtPurchase;
import co.rennozo.requests.closures.IServerSuccess;
import co.rennozo.responses.GenericServerResponse;
import co.rennozo.utils.CFLogger;
import co.rennozo.utils.Pref;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ProcessShirtPurchaseRequest extends AbstractServerRequest {
    private final Map<String, String> _args;
    private final IServerSuccess _success;
    /**
     * This holds the purchase's card id, the same value sent under "card_id".
     */
    private final String _token;
    private final String _last4;

    public ProcessShirtPurchaseRequest(IServerSuccess success, ShirtPurchase purchase, String last4) {
        _success = success;
        _token = purchase.getCardId();
        _last4 = last4;

        _args = new HashMap<String, String>();
        _args.put("action", "process_shirt_purchase");
        _args.put("uid", Pref.getUID());
        _args.put("email", purchase.getEmail());
        _args.put("address_id", String.valueOf(purchase.getAddressId()));
        _args.put("size", purchase.getShirtSize());
        _args.put("quantity", String.valueOf(purchase.getQuantity()));
        _args.put("card_id", purchase.getCardId());
    }
    @Override
    public Map<String, String> getArgs() {
        return _args;
    }

    @Override
    void parse(String data) {
        ProcessPurchaseResponse resp = new ProcessPurchaseResponse(data);
        resp.isError();
        _success.invoke(resp);
    }

    public class ProcessPurchaseResponse extends GenericServerResponse {
        /**
         * Maps card error codes to user messages; "missing" and "processing_error" share one
         * message. displayError depends only on whether the code is a key here.
         */
        public final Map<String, String> errors = new HashMap<String, String>();
        public String customerId;
        public String token = _token;
        public String last4 = _last4;
        public String stripeErrorCode;
        public int newAmount;
        boolean displayError;

        ProcessPurchaseResponse(String json) {
            super(json);

            // error codes
            errors.put("incorrect_number", "The card number is incorrect. Please try changing the card info and resubmitting. You were not charged.");
            errors.put("invalid_number", "The card number is not a valid credit card number. Please try changing the card info and resubmitting. You were not charged.");
            errors.put("invalid_expiry_month", "The card's expiration month is invalid. Please try changing the card info and resubmitting. You were not charged.");
            errors.put("invalid_expiry_year", "The card's expiration year is invalid. Please try changing the card info and resubmitting. You were not charged.");
            errors.put("invalid_cvc", "The card's security code (cvc) is invalid. Please try changing the card info and resubmitting. You were not charged.");
            errors.put("expired_card", "The card has expired. Please try changing the card info and resubmitting. You were not charged.");
            errors.put("incorrect_cvc", "The card's security code is incorrect. Please try changing the card info and resubmitting. You were not charged.");
            errors.put("card_declined", "The card was declined. Please try changing the card info and resubmitting. You were not charged.");
            errors.put("missing", "There was an error in card processing. Please try again or contact us through the 'Send Feedback' button in settings. You were not charged.");
            errors.put("processing_error", "There was an error in card processing. Please try again or contact us through the 'Send Feedback' button in settings. You were not charged.");
            errors.put("rate_limit", "There was an error in card processing. Resubmitting your order should fix this. You were not charged.");

            try {
                if(_isError) {
                    if(errors.get(stripeErrorCode) != null)
                        displayError = true;
                }
                else if(_isObject) {
                    if(_jsonObject.has("customer_id"))
                        customerId = _jsonObject.get("customer_id").toString();
                    if(_jsonObject.has("amount"))
                        newAmount = Integer.valueOf(_jsonObject.get("amount").toString());
                    if(_jsonObject.has("error")) {
                        // For example, {"error":"card_declined"} sets _isError and displayError to
                        // true, while {"error":"other"} sets _isError but leaves displayError
                        // false.
                        _isError = true;
                        stripeErrorCode = _jsonObject.get("error").toString();
                        displayError = errors.get(stripeErrorCode) != null;
                    }
                }
            } catch (JSONException e) {
                // On a JSON read failure the error is logged and the fields keep their defaults:
                // null strings and a newAmount of 0.
                CFLogger.e(json, e);
            }
        }
    }
}
