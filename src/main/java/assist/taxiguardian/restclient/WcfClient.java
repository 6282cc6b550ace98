/*
 * Sends the app's HTTP calls through one shared static AsyncHttpClient: GETs with query
 * parameters, POSTs with a JSON body, an image download, and image and audio upload posts. Every
 * request method first calls configureConnection, which applies the timeout, a single-thread pool,
 * the SSL factory and the user agent on the first call only. The get and post methods then build
 * their URL with getAbsoluteUrl, which picks the server base again on each call. Their session
 * variants add the session ID to the caller's parameters before sending, and responses go only to
 * the caller's loopj handler.
 */
package assist.taxiguardian.restclient;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import assist.taxiguardian.android.Server;
import assist.taxiguardian.android.UserInfo;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers share one client, one configuration flag and the last
 * computed server URL.
 */
public class WcfClient extends Activity {
	/**
	 * Once set by configureConnection it stays true for the life of the process.
	 */
	private static boolean IsClientInitialized = false;
	private static AsyncHttpClient client = new AsyncHttpClient();
	private static final String URL_BASE = "https://api.example/"; 
    private static final String URL_BASE_COMMON = "http://api.example/"; 
    private static final String URL_BASE_DEMO = "https://demo.example/";
	private static final String URL_BASE_DEMO_COMMON = "http://demo.example/";
	
	/**
	 * Overwritten by each getAbsoluteUrl call and read back only there, right after it is set.
	 */
	private static String HTTPS_URL_SERVER;

	private static String HTTPS_URL_UPLOAD;
	private static String HTTPS_URL_UPLOAD_AUDIO;
	
	/* Default Timeout (milliseconds) */
    private static final int TIMEOUT = 40000;
    
    /**
     * The session ID is URL-decoded before it is added as the sessionID query parameter, because
     * RequestParams encodes values again when it builds the query; a stored a%2Bb therefore goes
     * out as a%2Bb and not a%252Bb. It writes into the caller's params, so they must be non-null
     * when a session exists, and an existing sessionID entry is replaced.
     */
    public static void get(Context ctx, String url, RequestParams params, UserInfo userInfo, AsyncHttpResponseHandler responseHandler) {
        WcfClient.configureConnection(client);
        if (userInfo != null) {
            try {
                if (userInfo.hasSessionID()) {
                    params.put("sessionID", URLDecoder.decode(userInfo.getSessionID(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        }
        client.get(WcfClient.getAbsoluteUrl(url, ctx), params, responseHandler);
    }

    /**
     * Works like get but takes the session ID directly; a null ID sends the params unchanged.
     */
    public static void getWithSessionID(Context ctx, String url, RequestParams params, String sessionID, AsyncHttpResponseHandler responseHandler) {
        WcfClient.configureConnection(client);
        if (sessionID != null) {
            try {
                params.put("sessionID", URLDecoder.decode(sessionID, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        client.get(WcfClient.getAbsoluteUrl(url, ctx), params, responseHandler);
    }
    
    /**
     * The session ID goes into the JSON body as it is, without the URL decoding that get applies,
     * and JSONObject.put replaces any sessionID key the caller already set. The context is passed
     * to the client so that cancelRequests can later cancel this request.
     */
    public static void post(Context context, String url, JSONObject params, UserInfo userInfo, AsyncHttpResponseHandler responseHandler) {
    	WcfClient.configureConnection(client);
        if (userInfo != null) {
            try {
                if (userInfo.hasSessionID()) {
                    params.put("sessionID", userInfo.getSessionID());
                }
            } catch (JSONException e) {
				e.printStackTrace();
			}          
        }
        StringEntity spdata = null;
        try {
            spdata = new StringEntity(params.toString(), "UTF-8");
        } catch (UnsupportedCharsetException ex) {
            ex.printStackTrace();
        }
        client.post(context,
                WcfClient.getAbsoluteUrl(url, context),
                spdata,
                "application/json",
                responseHandler);
    }

    /**
     * Works like post but takes the session ID directly; a null ID leaves the JSON unchanged.
     */
    public static void postWithSessionID(Context context, String url, JSONObject params,  String sessionID ,AsyncHttpResponseHandler responseHandler) {
        WcfClient.configureConnection(client);

        if (sessionID != null) {
            try {
                params.put("sessionID", sessionID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        StringEntity spdata = null;
        try {
            spdata = new StringEntity(params.toString(), "UTF-8");
        } catch (UnsupportedCharsetException ex) {
            ex.printStackTrace();
        }
        client.post(context,
                WcfClient.getAbsoluteUrl(url, context),
                spdata,
                "application/json",
                responseHandler);
    }

    /**
     * Passing true lets requests that are already running for this context be interrupted; any
     * exception is swallowed, so cancelling never throws to the caller.
     */
    public static void cancelRequests(Context context) {
		try {
			client.cancelRequests(context, true);
		} catch (Exception e) {
			// Nothing
		}
    }

    /**
     * The url is used as given and is not joined to the server base, so it must be absolute.
     */
    public static void getImage(String url, BinaryHttpResponseHandler responseHandler) {
        WcfClient.configureConnection(client);        
        client.get(url, responseHandler);
    }

    /**
     * Posts to the upload address field and not through getAbsoluteUrl; no session ID is added, so
     * readyParams must carry everything the upload needs.
     */
    public static void postImage(RequestParams readyParams, AsyncHttpResponseHandler responseHandler) {
    	WcfClient.configureConnection(client);
        client.post(HTTPS_URL_UPLOAD, readyParams, responseHandler);
    }
    
    public static void postAudio(RequestParams readyParams, AsyncHttpResponseHandler responseHandler) {
    	WcfClient.configureConnection(client);
        client.post(HTTPS_URL_UPLOAD_AUDIO, readyParams, responseHandler);
    }
	
    /**
     * A stored server from Server always wins. Only when it is empty does the marker file choose
     * the demo base over production (the system property assist.taxiguardian.urlBase, when set,
     * stands for production). No separator is added, so relativeUrl needs its own leading
     * slash: "/Ping" gives ".../mobile.svc/Ping".
     */
    private static String getAbsoluteUrl(String relativeUrl, Context context) {
		Server server = Server.getInstance(context);
		File fileTest = new File(Environment.getExternalStorageDirectory() + File.separator + "D3m04ss1st.txt"); // se permite abrir la app apuntando a Demo si ingresan este archivo a la compu y se ejecuta el launcher
		// The file is checked on every request, so creating or deleting it takes effect on the
		// next call without a restart.
		if (!fileTest.exists()) {
			// getCurrentServer must not return null, because isEmpty is called on it.
			if (!server.getCurrentServer().isEmpty()) {
				// The stored server is joined directly to the service path, so it must end with a
				// slash.
				HTTPS_URL_SERVER = server.getCurrentServer() + "swcfondaverde/services/mobile.svc";
			} else {
				HTTPS_URL_SERVER = System.getProperty("assist.taxiguardian.urlBase", URL_BASE) + "swcfondaverde/services/mobile.svc";
			}
		} else {
			if (!server.getCurrentServer().isEmpty()) {
				HTTPS_URL_SERVER = server.getCurrentServer() + "swcfondaverde/services/mobile.svc";
			} else {
				HTTPS_URL_SERVER = URL_BASE_DEMO + "swcfondaverde/services/mobile.svc";
			}
		}
		Log.i("URL SERVER", HTTPS_URL_SERVER);
		return HTTPS_URL_SERVER + relativeUrl;
    }
    
    private static void configureConnection(AsyncHttpClient client) {
    	// Later calls return at once, so the settings are applied a single time even though every
    	// request method calls this.
    	if(!IsClientInitialized) {
    		IsClientInitialized = true;
    		// 40000 ms gives each request 40 seconds.
    		client.setTimeout(TIMEOUT);
    		// loopj keeps one HttpContext for all its requests, and the httpclient under it stores
    		// each request's connection there: requests run one at a time, so none reads another's.
    		client.setThreadPool((ThreadPoolExecutor) Executors.newFixedThreadPool(1));
            try {
    	        // default factory: verifies certificate chain and host name
    	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

                // If creating or setting the factory throws, the error is only printed and the
                // user agent below is skipped as well; since the flag is already true, neither is
                // tried again.
                client.setSSLSocketFactory(sf);
                client.setUserAgent("4ss1stm0b1l3");
    	    } catch (Exception e) {
    	        e.printStackTrace();
    	    }
    	}
    }
}
