/*
 * Classifies a raw server reply by its length and first character. A one-character reply is read
 * as a numeric error code. A longer reply starting with '{' or '[' is parsed into a JSONObject or
 * JSONArray, and any other reply is kept only as the raw string. The constructor does all the
 * parsing once, and setError can later mark any response as an error.
 */
package co.rennozo.responses;

import co.rennozo.utils.CFLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Interpreted responses from server
// A single character is an error code, otherwise it is parsed as a json object or json array
public class GenericServerResponse {
    
    private final String _responseString;
    
    protected boolean  _isError;
    protected Integer  _errorCode;
    protected JSONObject _jsonObject;
    protected boolean    _isObject;
    
    private JSONArray  _jsonArray;
    
    
    public GenericServerResponse(String responseString) {
        
        _responseString = responseString;
        
        // An empty string matches neither branch, so every flag stays false and both JSON fields
        // stay null.
        if (responseString.length() == 1) {
            
            _isError = true;
            _errorCode = Integer.parseInt(responseString);
            
        } else if (responseString.length() > 1) {
            
            try {
                
                char firstChar = responseString.charAt(0);
                
                if (firstChar == '{') {
                    _jsonObject = new JSONObject(responseString);
                    _isObject = true;
                } else if (firstChar == '[') {
                    _jsonArray = new JSONArray(responseString);
                }
                
            } catch (JSONException e) {
                // A parse failure is logged rather than thrown, so the object is still built with
                // _isObject false and no parsed JSON.
                CFLogger.e(responseString, e);
            }
        }
    }
    
    
    public String getResponseString() { return _responseString; }
    
    public boolean isError() { return _isError; }
    
    public void setError(Integer errorCode) {
        
        _isError = true;
        _errorCode = errorCode;
        
    }
    
    public Integer getErrorCode() { return _errorCode; }
    
}
