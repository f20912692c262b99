package com.syvotro.lightpad.provider;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * HTTP request handler for the cloud and for local lightpads
 */
class PlumRequest {

    private static String environment =
        /* Toggles between prod environment and dev environment of the server. */
        "production";

    private final PlumProvider provider;
    private final SSLContext sslContext;

    /**
     * Creates a request handler attached to a cloud provider
     *
     * @param provider Provider
     */
    PlumRequest(PlumProvider provider) {
        this.provider = provider;
        this.sslContext = createSslContext();
        // The trust-all SSL context is only used for local lightpad requests. Cloud requests use
        // the system default trust manager.
        if (this.sslContext != null) {
            try {
                this.sslContext.init(null, trustManagers, new SecureRandom());
            } catch (KeyManagementException e) {
                // Ignored; the context stays uninitialized
            }
        }

    }

    private double elapsedSince(long start) {
        return SystemClock.elapsedRealtime() - start;
    }

    /**
     * Generic method for handling various types of HTTPS requests
     * @param url {@link URL} to send request to
     * @param authHeaderValue HTTP Authorization header value
     * @param restVerb HTTP verb used in request (GET, PUT, POST, DELETE...)
     * @param requestTarget Whether the request goes to the cloud or to a local lightpad
     * @param payload JSON service payload
     * @return Pair containing the response status code and the response body, or null on failure
     */
    private Pair<Integer, String> performRequest(
            URL url,
            String authHeaderValue,
            String restVerb,
            RequestTarget requestTarget,
            JSONObject payload
    ) {

        HttpsURLConnection urlConnection = null;
        InputStream input = null;
        Pair<Integer, String> result = null;
        final long start = SystemClock.elapsedRealtime();

        try {
            urlConnection = (HttpsURLConnection) url.openConnection();

            // Client sends authentication credentials based on the type of request. Only local
            // lightpad requests use the trust-all SSL context and hostname verifier.
            switch (requestTarget) {
                case CLOUD:
                    urlConnection.setRequestProperty(
                            "Authorization",
                            authHeaderValue
                    );
                    urlConnection.setRequestProperty(
                            "X-Plum-Originating-Platform",
                            "android"
                    );
                    break;
                case LOCAL:
                    urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    urlConnection.setHostnameVerifier(hostnameVerifier);
                    urlConnection.setRequestProperty(
                            "X-Plum-House-Access-Token",
                            authHeaderValue
                    );
                    break;
            }

            if (restVerb.equals("POST") || restVerb.equals("PUT")) {
                urlConnection.setDoOutput(true);
            }
            urlConnection.setConnectTimeout(120000);
            urlConnection.setReadTimeout(120000);

            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod(restVerb);

            urlConnection.connect();

            if (payload != null) {
                DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());
                output.write(payload.toString().getBytes());
                output.flush();
                output.close();
            }

            int responseCode = urlConnection.getResponseCode();

            if (responseCode >= 400) {
                input = urlConnection.getErrorStream();
            }
            else {
                input = urlConnection.getInputStream();
            }

            // An error reply without a body has no error stream; its body reads as empty.
            final InputStreamReader streamReader = input != null ? new InputStreamReader(input, "UTF-8") : null;
            final char[] buffer = new char[4 * 1024];
            final StringBuilder builder = new StringBuilder();
            int len;
            while (streamReader != null && (len = streamReader.read(buffer, 0, buffer.length)) >= 0) {
                builder.append(buffer, 0, len);
            }

            PlumLog.debug(
                this.getClass().getSimpleName(),
                "Request: " + url + "  " +
                    "Response time: " + elapsedSince(start) + "  " +
                    "Response code: " + responseCode
            );
            if (responseCode >= 400 && responseCode < 500) {
                // For debugging failed requests. Only making a record on failure cases.
                PlumLog.debug(this.getClass().getSimpleName(), "  Request: " + payload);
                PlumLog.debug(this.getClass().getSimpleName(), "  Response Body: " + builder);

            }

            result = new Pair<>(responseCode, builder.toString());
        }

        catch (SSLPeerUnverifiedException e) {
            Log.e(this.getClass().getSimpleName(), "SSL Verification Failed: " + url, e);
        }

        catch (ProtocolException e) {
            Log.w(this.getClass().getSimpleName(), "Protocol exception", e);

        }

        catch (MalformedURLException e) {
            Log.w(this.getClass().getSimpleName(), "Malformed URL exception", e);
        }

        catch (UnsupportedEncodingException e) {
            Log.w(this.getClass().getSimpleName(), "Unsupported encoding exception", e);
        }

        catch (IOException e) {
            Log.w(this.getClass().getSimpleName(), "IO exception in from HTTPS request", e);
            Log.d(this.getClass().getSimpleName(), "Dumping exception: " + e, e);
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // Exception during a close is ignored
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

    /**
     * Gets an authorization method and URL from a cloud endpoint's enum
     * @param cloudCall Enum from {@link CloudEndpoint}.  The call name and URL is derived from the enum
     * @return {@link Pair} with the HTTP request method as the first element and a {@link URL} as
     * the second element, or null if there is a bad parameter
     */
    private Pair<String, URL> buildCloudUrl(CloudEndpoint cloudCall, JSONObject payload) {
        String requestUrl = cloudCall.buildUrl(environment) + cloudCall.name();
        String restVerb = cloudCall.getHttpMethod();
        switch (cloudCall) {
            case getEvent:
            case updateEvent:
            case deleteEvent: {
                String eid;
                if (payload == null || (eid = payload.optString("eid", null)) == null) {
                    return null;
                }
                requestUrl = requestUrl + eid;
            }
            default:
                // Other URLs are static
                break;
        }

        Pair<String, URL> data = null;
        try {
            data = new Pair<>(
                restVerb,
                new URL(requestUrl)
            );
        } catch (MalformedURLException e) {
            Log.e(PlumRequest.class.getSimpleName(), "Malformed URL with cloud request: " + cloudCall);
        }
        return data;
    }

    // Trust anyone...
    private final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @SuppressLint("BadHostnameVerifier")
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /** Local X509TrustManager for local lightpad requests. It accepts any server certificate. */
    private final TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {
        @SuppressLint({"TrustAllX509TrustManager"})
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            /* Ignore. We are the client */
        }
        @SuppressLint({"TrustAllX509TrustManager"})
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            /* Ignore. Any server certificate is accepted */
        }
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    } };

    private SSLContext createSslContext() {
        SSLContext result = createSslContextForProtocol("TLSv1.2");
        if (result == null) {
            result = createSslContextForProtocol("TLSv1.1");
        }

        if (result == null) {
            result = createSslContextForProtocol("TLSv1");
        }
        if (result == null) {
            result = createSslContextForProtocol("TLS");
        }
        // These will almost never get created
        if (result == null) {
            result = createSslContextForProtocol("SSLv3");
        }

        if (result == null) {
            result = createSslContextForProtocol("SSLv2");
        }

        if (result == null) {
            result = createSslContextForProtocol("SSL");
        }
        return result;
    }

    private SSLContext createSslContextForProtocol(String protocol) {
        SSLContext result = null;
        // Try to create the SSLContext. If protocol is unsupported then it will throw
        // NoSuchAlgorithmException
        try {
            result = SSLContext.getInstance(protocol);
        } catch (NoSuchAlgorithmException e) {
            // Pass
        }
        return result;
    }

    Pair<Integer, String> sendCloudRequest(CloudEndpoint cloudEndpoint, JSONObject payload) {
        Pair<Integer, String> result = null;
        String authHeader;
        URL requestUrl;
        // Gets the POST or GET method and the URL from the given cloud endpoint
        Pair<String, URL> callBundle = buildCloudUrl(cloudEndpoint, payload);

        if (callBundle != null) {
            String restVerb = callBundle.first;
            requestUrl = callBundle.second;

            // Payload needs to be reformulated in certain cases. Some endpoints do not take the
            // context information in the payload; the event ID is appended to the URL instead.
            if (cloudEndpoint == CloudEndpoint.getEvents ||
                    cloudEndpoint == CloudEndpoint.getEvent ||
                    cloudEndpoint == CloudEndpoint.updateEvent ||
                    cloudEndpoint == CloudEndpoint.deleteEvent) {
                switch (cloudEndpoint) {
                    case getEvents:
                    case getEvent:
                    case deleteEvent:
                        // No payload is sent for these requests
                        payload = null;
                        break;
                    case updateEvent:
                        // The event ID is already in the URL
                        payload.remove("eid");
                        break;
                    default:
                        break;
                }
            }

            authHeader = provider.getAuthManager().getAuthHeader(cloudEndpoint.getAuthType());

            result = performRequest(
                    requestUrl,
                    authHeader,
                    restVerb,
                    RequestTarget.CLOUD,
                    payload
            );
        }

        return result;
    }

    Pair<Integer, String> sendLightpadRequest(
            LightpadCommand lightpadCall,
            URL lightpadHost,
            String housePass,
            JSONObject payload
            ) {
        URL lightpadUrl;
        try {
            lightpadUrl = new URL(
                lightpadHost.toString() +
                lightpadCall.name()
            );
        } catch (MalformedURLException e) {
            Log.e(PlumRequest.class.getSimpleName(), "Malformed URL with lightpad request: " + lightpadCall);
            return null;
        }
        return performRequest(
                lightpadUrl,
                housePass,
                "POST",
                RequestTarget.LOCAL,
                payload
            );
    }

    /**
     * Gets the environment of the server.
     *
     * @return environment in a short string, like "production"
     * @see #setEnvironment(String)
     */
    final String getEnvironment() {
        return environment;
    }

    /**
     * Sets the environment of the server. Default value is "production".
     * @see #getEnvironment()
     *
     * @param environmentString the string representation of the new environment.
     */
    void setEnvironment(String environmentString) {
        // Use production if passed a null environment
        environment = environmentString != null ? environmentString : "production";
    }

    enum LightpadCommand {
        getLogicalLoadMetrics,
        setLogicalLoadLevel,
        getLogicalLoadConfig,
        setLightpadGlow,
        setLogicalLoadGlow,
        setLogicalLoadConfig,
        setLightpadConfig,
        getLightpadLogsGzipped,
        getLightpadWifi,
        getLightpadMetrics
    }

    private enum RequestTarget {
        CLOUD,
        LOCAL
    }

    enum CloudEndpoint {
        whichCluster(CloudServer.CLUSTER_SERVER, "POST"),
        users(CloudServer.CREATE_ACCOUNT_SERVER, "POST"),
        requestPasswordReset(CloudServer.CREATE_ACCOUNT_SERVER, "POST"),
        addToken(CloudServer.AUTHENTICATION_SERVER, "POST"),
        removeToken,
        authenticate(CloudServer.AUTHENTICATION_SERVER, "POST"),

        getWorld(CloudServer.INTEGRATION_SERVER, "GET"),

        createHouse,
        getHouse,
        nameHouse,
        setLocation,
        deleteHouse,

        getScene,
        createScene,
        triggerScene,
        updateScene,
        deleteScene,

        getRoom,
        nameRoom,

        createLogicalLoad,
        nameLogicalLoad,
        deleteLogicalLoad,
        getLogicalLoadMetrics,
        getLogicalLoad,
        setLogicalLoadLevel,
        setLogicalLoadConfig,
        setLogicalLoadGlow,

        createLightpad,
        provisionLightpad,
        deprovisionLightpad,
        getLightpad,
        setLightpadConfig,
        getLightpadMetrics,
        setLightpadGlow,

        createRoom,
        associateLogicalLoadToRoom,
        deleteRoom,

        getEvents(CloudServer.EVENTS_SERVER, "GET"),
        getEvent(CloudServer.EVENTS_SERVER, "GET"),
        updateEvent(CloudServer.EVENTS_SERVER, "PUT"),
        deleteEvent(CloudServer.EVENTS_SERVER, "DELETE"),

        resetPassword,

        bindGesture,
        unbindGesture,

        ;

        private final String httpMethod;
        private final CloudServer cloudServer;

        CloudEndpoint() {
            cloudServer = CloudServer.DEFAULT_SERVER;
            httpMethod = "POST";
        }


        CloudEndpoint(CloudServer cloudServer, String httpMethod) {
            this.cloudServer = cloudServer;
            this.httpMethod = httpMethod;
        }

        /**
         * Gets the HTTP method (GET/PUT/POST) required to complete the service requested
         * @return HTTP method
         */
        String getHttpMethod() {
            return httpMethod;
        }

        /**
         * Builds the base URL for the endpoint with the client environment inserted into the protocol://host portion
         * @param environment Runtime environment parameter used to access alternate servers
         * @return base URL string of the endpoint's server
         */
        String buildUrl(String environment) {
            return cloudServer.buildUrl(environment);
        }

        AuthManager.AuthType getAuthType() {
            return cloudServer.getAuthType();
        }

    }

    private enum CloudServer {
        CREATE_ACCOUNT_SERVER("https://%s.homeapi.example/v2/", AuthManager.AuthType.NONE),
        AUTHENTICATION_SERVER("https://%s.homeapi.example/v2/", AuthManager.AuthType.BASIC),
        DEFAULT_SERVER("https://%s.homeapi.example/v2/", AuthManager.AuthType.OAUTH2),
        INTEGRATION_SERVER("https://integration-%s.homeapi.example/v2/", AuthManager.AuthType.BEARER),
        CLUSTER_SERVER("https://cluster.homeapi.example/prod/", AuthManager.AuthType.NONE),
        EVENTS_SERVER("https://%s.homeapi.example/v2/events/", AuthManager.AuthType.OAUTH2)
        ;

        private final String urlTemplate;
        private final AuthManager.AuthType authType;

        CloudServer(String urlTemplate, AuthManager.AuthType authType) {
            this.urlTemplate = urlTemplate;
            this.authType = authType;
        }

        AuthManager.AuthType getAuthType() {
            return authType;
        }

        String buildUrl(String environment) {
            return String.format(urlTemplate, environment);
        }

    }

}
