package co.rennozo.requests.closures;

import co.rennozo.responses.GenericServerResponse;

// this pattern is used for optional code to be performed after a successful server request
public interface IServerSuccess {
    
    /**
     * Runs after a successful server request, given the parsed response.
     */
    void invoke(GenericServerResponse response);
    
}
