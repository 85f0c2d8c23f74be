/*
 * Builds OkHttp clients and the requests the app sends through them. Three shared clients are
 * created lazily under the class lock and kept in static fields until reset clears them and the
 * cookie jar: a default 30-second client, a long 300-second client and an off-site 10-second
 * client. Each shared client passes through enableTls12, which installs the trust manager and
 * socket factory chosen from BuildConfigHelper, the connection specs, any extra trusted hosts and
 * the cookie jar. The other factories return a new client per call, including digest-authenticated
 * and certificate-accepting clients. The request helpers build form, multipart, JSON and GET
 * requests, and the form, multipart and query GET builders force a network fetch.
 */
package com.lorvirio.alarmmobile.core.util;

import android.webkit.MimeTypeMap;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.CacheControl;
import okhttp3.Callback;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
    /**
     * All three timeouts are in seconds, applied to connect, write and read alike.
     */
    private static final int HTTP_TIMEOUT = 30;
    private static final int HTTP_LONG_TIMEOUT = 300;
    private static final int HTTP_OFF_SITE_TIMEOUT = 10;
    /**
     * Lazily built shared clients, read and written only inside the synchronized getters and
     * reset.
     */
    private static OkHttpClient client;
    private static OkHttpClient synchronousClient;
    private static OkHttpClient offSiteClient;

    private HttpUtils() {
    }

    /**
     * Once a client exists, the getters ignore any different BuildConfigHelper passed to them.
     * Clearing the references here is therefore the only way to rebuild the clients with new
     * flags.
     */
    public static synchronized void reset() {
        client = null;
        synchronousClient = null;
        offSiteClient = null;
        CoreCookieJar.INSTANCE.reset();
    }

    @SuppressWarnings("AndroidAnnotations")
    private static OkHttpClient.Builder enableTls12(OkHttpClient.Builder client, BuildConfigHelper buildConfigHelper, boolean clearTextSupport) {
        try {
            X509TrustManager trustManager = (X509TrustManager) AlarmTrustManagerFactory.createTrustManager(buildConfigHelper);
            client.sslSocketFactory(AlarmSslSocketFactoryFactory.createTls12SocketFactory(trustManager), trustManager);
            client.connectionSpecs(getConnectionSpecsForHttpClient(clearTextSupport));
            Set<String> trustUrls = buildConfigHelper.allowedCustomHostNames();
            // Extra hosts only widen the default check. With a null or empty set, OkHttp's default
            // hostname verification is left in place.
            if (trustUrls != null && !trustUrls.isEmpty()) {
                client.hostnameVerifier(getHostnameVerifier(trustUrls));
            }
            // The cookie jar is a singleton, so every client configured here shares one cookie
            // store.
            client.cookieJar(CoreCookieJar.INSTANCE);
        } catch (GeneralSecurityException e) {
            BaseLogger.w(e, "Failed enabling TLS on pre-lollipop device");
        }

        return client;
    }

    /**
     * The modern TLS spec always comes first. CLEARTEXT is appended only on request, and without
     * it OkHttp refuses plain http URLs. The returned list is unmodifiable.
     */
    private static List<ConnectionSpec> getConnectionSpecsForHttpClient(boolean clearTextSupport) {
        List<ConnectionSpec> connectionSpecs = new ArrayList<>();

        connectionSpecs.add(getModernSpec());

        if(clearTextSupport) {
            connectionSpecs.add(ConnectionSpec.CLEARTEXT);
        }

        return Collections.unmodifiableList(connectionSpecs);
    }

    private static boolean shouldEnableClearText(BuildConfigHelper buildConfigHelper) {
        // Plain HTTP is enabled only for debug builds that use the dev or local server. The
        // off-site client passes false instead of calling this.
        return buildConfigHelper.isDebug() && (buildConfigHelper.debugUsesDevServer() || buildConfigHelper.debugUsesLocalServer());
    }

    private static ConnectionSpec.Builder getConnectionSpecBuilder(ConnectionSpec spec) {
        // Restricts the base spec to TLS 1.1 and 1.2. getUnsecureSpec then replaces this version
        // list.
        return new ConnectionSpec.Builder(spec).tlsVersions(TlsVersion.TLS_1_1, TlsVersion.TLS_1_2);
    }

    private static ConnectionSpec getModernSpec() {
        return getConnectionSpecBuilder(ConnectionSpec.MODERN_TLS).build();
    }

    private static ConnectionSpec getUnsecureSpec() {
        // Starts from COMPATIBLE_TLS, and the tlsVersions call here overrides the 1.1/1.2 list
        // with SSL 3.0 and TLS 1.0. Because cipherSuites is called after allEnabledCipherSuites,
        // the explicit five-suite list is what the built spec keeps.
        return getConnectionSpecBuilder(ConnectionSpec.COMPATIBLE_TLS)
                .tlsVersions(TlsVersion.SSL_3_0, TlsVersion.TLS_1_0)
                .allEnabledCipherSuites()
                .cipherSuites(
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
                        CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_RSA_WITH_RC4_128_MD5
                )
                .build();
    }

    /**
     * Timeouts here are in milliseconds, unlike the class constants, and a failed connection is
     * not retried. The decorator and the interceptor share one authCache map, so authentication
     * data cached by one request can be reused on later requests through this client.
     */
    private static OkHttpClient.Builder getDigestOkHttpClientBuilder(String scanUsername, String scanPassword, long connectTimeout, long readTimeout) {
        Authenticator digestAuth = new DigestAuthenticator(new Credentials(scanUsername, scanPassword));
        final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
        return new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .authenticator(new CachingAuthenticatorDecorator(digestAuth, authCache))
                .addInterceptor(new AuthenticationCacheInterceptor(authCache))
                .retryOnConnectionFailure(false);
    }

    private static HostnameVerifier allowAllHostnameVerifier() {
        // Returns true for every host, which turns off host name checking in any client that
        // installs it.
        return new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return true;
            }
        };
    }

    private static HostnameVerifier getHostnameVerifier(Set<String> trustUrls) {
        HostnameVerifier defaultVerifier = OkHostnameVerifier.INSTANCE;
        // Passes when OkHttp's standard check passes or when the host is listed exactly in
        // trustUrls. The set is consulted only after the standard check fails, so a null set
        // throws only at that point.
        return (s, sslSession) -> defaultVerifier.verify(s, sslSession) || trustUrls.contains(s);
    }

    private static synchronized OkHttpClient getLongTimeoutHttpClient(BuildConfigHelper buildConfigHelper) {
        // Created once, on first use, with the helper passed at that time.
        if (synchronousClient == null) {
            synchronousClient = enableTls12(new OkHttpClient.Builder()
                            .connectTimeout(HTTP_LONG_TIMEOUT, TimeUnit.SECONDS)
                            .writeTimeout(HTTP_LONG_TIMEOUT, TimeUnit.SECONDS)
                            .readTimeout(HTTP_LONG_TIMEOUT, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true)
                    , buildConfigHelper, shouldEnableClearText(buildConfigHelper)).build();
        }
        return synchronousClient;
    }

    /**
     * The default 30-second shared client, also used by executeHttpRequest and enqueueHttpRequest.
     */
    public static synchronized OkHttpClient getHttpClient(BuildConfigHelper buildConfigHelper) {
        if (client == null) {
            client = enableTls12(new OkHttpClient.Builder()
                            .connectTimeout(HTTP_TIMEOUT, TimeUnit.SECONDS)
                            .writeTimeout(HTTP_TIMEOUT, TimeUnit.SECONDS)
                            .readTimeout(HTTP_TIMEOUT, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true)
                    , buildConfigHelper, shouldEnableClearText(buildConfigHelper)).build();
        }

        return client;
    }

    private static synchronized OkHttpClient getOffSiteHttpClient(BuildConfigHelper buildConfigHelper) {
        if (offSiteClient == null) {
            // The off-site client never allows clear text and does not retry on connection
            // failure, so each call stays within the 10-second limits.
            offSiteClient = enableTls12(new OkHttpClient.Builder()
                            .connectTimeout(HTTP_OFF_SITE_TIMEOUT, TimeUnit.SECONDS)
                            .writeTimeout(HTTP_OFF_SITE_TIMEOUT, TimeUnit.SECONDS)
                            .readTimeout(HTTP_OFF_SITE_TIMEOUT, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(false)
                    , buildConfigHelper, false).build();
        }
        return offSiteClient;
    }

    public static OkHttpClient getHttpClientForClearText() {
        // Builds a new client on every call with no custom TLS, cookie jar or connection specs.
        // OkHttp's defaults therefore apply, and they include clear text.
        return new OkHttpClient.Builder()
                .connectTimeout(HTTP_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(HTTP_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(HTTP_TIMEOUT, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    public static OkHttpClient getNoCertOkHttpClient(String username, String password, long connectTimeout, long readTimeout) {
        //This client will authenticate with the server with username and password and accept all certs
        OkHttpClient okHttpClient;
        try{
            // connectTimeout and readTimeout are in milliseconds, as required by the digest
            // builder.
            OkHttpClient.Builder builder = getDigestOkHttpClientBuilder(username, password, connectTimeout, readTimeout);
            X509TrustManager trustManager = (X509TrustManager) AlarmTrustManagerFactory.getNoCertTrustManager();
            // The only allowed connection spec is the one from getUnsecureSpec, so the handshake
            // is limited to SSL 3.0 or TLS 1.0 with its five listed suites.
            okHttpClient = builder
                    .sslSocketFactory(AlarmSslSocketFactoryFactory.createPreferredCipherSocketFactory(trustManager), trustManager)
                    .connectionSpecs(Collections.singletonList(getUnsecureSpec()))
                    .hostnameVerifier(allowAllHostnameVerifier()).build();
        }catch(Exception ex){
            BaseLogger.i(ex, "Could not create NoCertOkHttpClient");
            // Any failure while building falls back to a default OkHttpClient with no credentials,
            // custom TLS or verifier, so the caller always receives a client.
            okHttpClient = new OkHttpClient();
        }

        return okHttpClient;
    }

    public static OkHttpClient getNoCertOkHttpsClient(Set<String> trustUrls, boolean clearTextSupport) {
        //This client accepts all certs and hosts that pass default verification or are listed in trustUrls
        OkHttpClient okHttpClient;
        try{
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                            .connectTimeout(HTTP_TIMEOUT, TimeUnit.SECONDS)
                            .writeTimeout(HTTP_TIMEOUT, TimeUnit.SECONDS)
                            .readTimeout(HTTP_TIMEOUT, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true);
            X509TrustManager trustManager = (X509TrustManager) AlarmTrustManagerFactory.getNoCertTrustManager();
            // clearTextSupport is passed only to the socket factory. The connection spec list
            // holds just the modern TLS spec.
            okHttpClient = builder
                    .sslSocketFactory(AlarmSslSocketFactoryFactory.createPreferredCipherSocketFactory(trustManager, clearTextSupport), trustManager)
                    .connectionSpecs(Collections.singletonList(getModernSpec()))
                    .hostnameVerifier(getHostnameVerifier(trustUrls)).build();
        }catch(Exception ex){
            BaseLogger.i(ex, "Could not create NoCertOkHttpsClient");
            okHttpClient = new OkHttpClient();
        }

        return okHttpClient;
    }

    public static OkHttpClient getDigestOkHttpClient(String username, String password, long connectTimeout, long readTimeout) {
        return getDigestOkHttpClientBuilder(username, password, connectTimeout, readTimeout).build();
    }

    public static OkHttpClient getGlideHttpClient(BuildConfigHelper buildConfigHelper) {
        // Returns a new client on each call and always permits clear text, whatever the debug
        // flags say.
        return enableTls12(new OkHttpClient.Builder()
            .connectTimeout(HTTP_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(HTTP_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(HTTP_TIMEOUT, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            , buildConfigHelper, true).build();
    }

    public static Response executeHttpRequest(Request request, boolean longTimeout, BuildConfigHelper buildConfigHelper) throws IOException {
        // Blocks the calling thread until a response arrives. The caller owns the returned
        // Response and must close it.
        if(longTimeout){
            return getLongTimeoutHttpClient(buildConfigHelper).newCall(request).execute();
        }else{
            return getHttpClient(buildConfigHelper).newCall(request).execute();
        }
    }

    public static void enqueueHttpRequest(Request request, BuildConfigHelper buildConfigHelper, Callback responseCallback) {
        // Runs on OkHttp's dispatcher threads, and the callback receives either the response or
        // the failure.
        getHttpClient(buildConfigHelper).newCall(request).enqueue(responseCallback);
    }

    public static JSONObject executeOffSiteHttpRequest(JSONObject reqString, String servlet, BuildConfigHelper buildConfigHelper) throws IOException {
        // servlet must be a full URL. Transport errors propagate as IOException, while a body that
        // is not JSON yields an empty object.
        Request req = getHttpRequestFromJson(reqString, servlet);
        Response resp = getOffSiteHttpClient(buildConfigHelper).newCall(req).execute();
        return getJsonObjectFromResponse(resp);
    }

    private static Request getHttpRequestFromJson(JSONObject reqString, String servlet) {
        MediaType mediaType = MediaType.parse("application/json");
        // The media type has no charset, so OkHttp encodes the string as UTF-8.
        RequestBody requestBody = RequestBody.create(mediaType, reqString.toString());

        return new Request.Builder()
                .url(servlet)
                .post(requestBody)
                .build();
    }

    private static JSONObject getJsonObjectFromResponse(Response resp) throws IOException {
        if(resp.body() == null){
            return new JSONObject();
        }

        JSONObject jsonResponse;
        try{
            // Reads the whole body into memory. The HTTP status code is not checked, so an error
            // response with a JSON body is parsed like any other.
            String respMsg = resp.body().string();
            jsonResponse = new JSONObject(respMsg);
        }catch(JSONException ex){
            BaseLogger.pe("Error parsing JSON response: " + ex.getMessage());
            jsonResponse = new JSONObject();
        }finally{
            // Runs whether or not parsing succeeded. An IOException from reading the body still
            // propagates after the close.
            try{
                resp.close();
            }catch(IllegalStateException ex){
                BaseLogger.e("Error closing response: " + ex.getMessage());
            }
        }

        return jsonResponse;
    }

    public static Request createHttpPost(String postUrl, Hashtable<String, String> postData){
        // Each Hashtable entry becomes one form field. Hashtable rejects null keys and values, so
        // every field has a value, and the field order follows the Hashtable's enumeration rather
        // than insertion order.
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        Enumeration<String> enumeration = postData.keys();
        while(enumeration.hasMoreElements()){
            String key = enumeration.nextElement();
            bodyBuilder.add(key, postData.get(key));

        }

        // FORCE_NETWORK makes OkHttp skip any cached response.
        return new Request.Builder()
                .url(postUrl)
                .post(bodyBuilder.build())
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();
    }

    public static Request createHttpPostFile(String postUrl, Hashtable<String, String> postData, File fileToUpload){
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();

        // Text fields are added first; the file follows under the part name AlarmMobileLogFile
        // with its own file name.
        Enumeration<String> enumeration = postData.keys();
        while(enumeration.hasMoreElements()){
            String key = enumeration.nextElement();
            bodyBuilder.addFormDataPart(key, postData.get(key));

        }

        // A file whose extension has no known type is sent without a content type.
        String mimeType = getMimeTypeFromFilename(fileToUpload.getName());
        RequestBody requestBody = bodyBuilder.setType(MultipartBody.FORM)
                .addFormDataPart("AlarmMobileLogFile", fileToUpload.getName(), RequestBody.create(mimeType == null ? null : MediaType.parse(mimeType), fileToUpload))
                .build();

        return new Request.Builder()
                .url(postUrl)
                .post(requestBody)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();
    }

    public static String getMimeTypeFromFilename(String filename) {
        // For example, "log.txt" yields the extension "txt" and then "text/plain"; an extension
        // the map does not know yields null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(filename);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    public static Request createHttpGet(String url, Headers headers, CacheControl cacheControl){
        return new Request.Builder()
                .url(url)
                .headers(headers)
                .cacheControl(cacheControl)
                .build();
    }

    public static Request createHttpGet(String url, Hashtable<String, String> queryParams, String cacheBreaker){
        // HttpUrl.parse returns null for an unparsable URL, in which case newBuilder throws
        // NullPointerException.
        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();

        if(cacheBreaker != null && !cacheBreaker.isEmpty()) {
            httpBuilder.query(cacheBreaker);
        }
        if(queryParams != null && !queryParams.isEmpty()) {
            Enumeration<String> queryKeys = queryParams.keys();
            while (queryKeys.hasMoreElements()) {
                String key = queryKeys.nextElement();
                httpBuilder.addQueryParameter(key, queryParams.get(key));
            }
        }

        return new Request.Builder()
                .url(httpBuilder.build())
                .get()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();
    }
}
