/*
 * Pairs a billing response code with its message; only the message can be read back.
 */
package co.rennozo.purchaselogic;

/**
 * The result of an in-app billing operation: a response code and its message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult( int response, String message ) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() { return mMessage; }
}
