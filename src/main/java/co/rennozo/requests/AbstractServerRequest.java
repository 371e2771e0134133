/*
 * Base for the server calls: subclasses supply the request arguments through getArgs and turn the
 * raw response text into a response object in parse. doRequestSync makes the call and runs parse
 * on the caller's thread. doRequest makes the call on a pool thread and posts parse to the main
 * looper, so callbacks started that way run on the main thread.
 */
package co.rennozo.requests;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import co.rennozo.push.Requester;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AbstractServerRequest {
    public static final String serverURL = "https://www.server.example/webapi/api_v2.php";
    private final ExecutorService _executorService;
    private final Handler mainHandler;
    private String _responseString    = "";

    public AbstractServerRequest() {
        _executorService = Executors.newFixedThreadPool( 5 );
        mainHandler = new Handler( Looper.getMainLooper() );
    }

    abstract void parse( String responseString );

    abstract Map<String, String> getArgs();

    public void doRequestSync() {
        try {
            parse( Requester.doExecute( getArgs() ) );
        } catch ( Exception e ) {
            // On any exception parse still runs, with the string "0", so the subclass callback is
            // invoked in both outcomes.
            parse( String.valueOf( 0 ) );
        }
    }

    public void doRequest() {
        _executorService.submit( new Runnable() {
            @Override public void run() {
                try {
                    // If doExecute throws, _responseString keeps its previous value, which starts
                    // as empty, and parse still runs with it.
                    _responseString = Requester.doExecute( getArgs() );
                } catch ( Exception e ) {
                    Log.e( "NETWORK", e.getMessage() );
                }

                mainHandler.post( new Runnable() {
                    @Override public void run() {
                        parse( _responseString );
                    }
                });
            }
        } );
        // each request runs once, so its pool's thread ends when the request is done
        _executorService.shutdown();
    }
}
