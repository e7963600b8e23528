/*
 * Builds and sends authenticated HTTP calls for the app through one shared OkHttp client, which
 * getInstance creates on first use. The constructor loads the app key, secret, dev flag, device
 * info map, a persisted device id and a hash of the signing certificate. Each request method
 * starts a request builder and lets addRequestHeaders or addSdkHeaders attach a timestamp, an
 * AppUtils.hash signature, session, location and device headers. It then derives a per-call client
 * from httpClient.newBuilder() with its own timeouts. The inner GzipInterceptor compresses request
 * bodies unless a method removes it from that derived builder. buildTrackHeaders and
 * buildWebHeaders return similar headers as a map for callers that send the request themselves.
 */
package com.melromex.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.provider.Settings;
import android.webkit.WebResourceResponse;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.melromex.commons.AppUtils;
import com.melromex.commons.ByteEncoder;
import com.melromex.commons.CommonUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.model.ApiURL;
import com.melromex.model.User;
import com.melromex.trackwick.R;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Singleton HTTP client that signs requests with app, session and device headers.
 */

public class ApiClient {

    /**
     * Created on the first getInstance call and reused afterwards; nothing in this class clears
     * it.
     */
    private static ApiClient instance;
    private static final MediaType jsonMediaType = MediaType.parse("application/json");
    private OkHttpClient httpClient;

    /**
     * Replaced in the constructor by the map from CommonUtils.getDeviceInfo. Every signed request
     * and buildTrackHeaders copy its non-null entries, except locale.
     */
    private Map<String, String> headers = new java.util.HashMap();
    /**
     * Read once from the http.agent system property and sent as the User-Agent of every request
     * built here.
     */
    private String userAgent = System.getProperty("http.agent");
    private String appKey;
    private String appSecret;
    private String platform;
    private boolean devMode;
    /**
     * Kept as a field so per-call builders can remove this exact instance from their interceptor
     * list to turn compression off.
     */
    private GzipInterceptor gzipInterceptor;
    private String uuid;
    /**
     * Appended to every signRequest input. It is null when getAppSignature cannot read the package
     * signature, and StringBuffer.append then adds the text null.
     */
    private String appSignature;

    private ApiClient(Context context) {
        platform = CommonUtils.getDeviceType(context);
        gzipInterceptor = new GzipInterceptor();
        // The Stetho network interceptor is included only when the stetho boolean resource is
        // true.
        buildClient(context.getResources().getBoolean(R.bool.stetho));
        appKey = context.getResources().getString(R.string.app_key);
        appSecret = context.getResources().getString(R.string.app_secret);
        devMode = context.getResources().getBoolean(R.bool.dev);
        headers = CommonUtils.getDeviceInfo(context, devMode);
        // The id is stored under key uuid in the uuid preferences file. On first run it falls back
        // to ANDROID_ID and is written with commit, so it is on disk before the constructor
        // returns.
        uuid = context.getSharedPreferences("uuid", Context.MODE_PRIVATE).getString("uuid", null);
        if (uuid == null) {
            uuid = readAndroidId(context);
            context.getSharedPreferences("uuid", Context.MODE_PRIVATE).edit().putString("uuid", uuid).commit();
        }
        appSignature = getAppSignature(context);
    }

    /**
     * Stops the dispatcher's executor and evicts pooled connections of the current client before
     * buildClient replaces it; any exception ends the method early.
     */
    private void releaseClient() {
        try {
            if (httpClient == null) {
                return;
            }
            httpClient.dispatcher().executorService().shutdown();
            httpClient.connectionPool().evictAll();
            httpClient.cache().close();
        } catch (Exception e) {
            return;
        }
        throw null;
    }


    private void buildClient(boolean includeStatho) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        // Added as an application interceptor, so it runs before network interceptors such as
        // Stetho, which therefore see the compressed body.
        client.addInterceptor(gzipInterceptor);
        if (includeStatho)
            client.addNetworkInterceptor(new StethoInterceptor());
        httpClient = client.build();
    }

    private String readAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return id;
    }

    /**
     * The context passed on the first call configures the instance; contexts passed later are
     * ignored.
     */
    public static ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    /**
     * Swaps in a freshly built client with the given Stetho setting. Errors from releasing or
     * rebuilding are swallowed.
     */
    public void resetClient(boolean stathoStatus) {
        try {
            releaseClient();
            buildClient(stathoStatus);
        } catch (Exception e) {

        }
    }

    /**
     * Sends the JSON as a signed POST and returns the open Response, which the caller must close.
     * The json string is part of the tlp-k signature, so the body sent must be exactly that
     * string.
     */
    public Response postForResponse(String url, String json, User user, Context context, ApiURL apiURL,
                              boolean isGzip) throws IOException {
        apiURL.getName();
        apiURL.getName();
        RequestBody body = RequestBody.create(jsonMediaType, json);

        Request.Builder builder = new Request.Builder().url(url).addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", userAgent).post(body);
        addRequestHeaders(builder, user, url, json, CommonUtils.getNetworkInfo(context), context);
        // newBuilder shares the base client's connection pool and dispatcher, so these settings
        // affect only this call's client. One ApiURL timeout in milliseconds covers connect, read
        // and write.
        OkHttpClient.Builder httpclientBuilder = httpClient.newBuilder();
        httpclientBuilder.retryOnConnectionFailure(false);
        httpclientBuilder.readTimeout(apiURL.getTimeOut(), TimeUnit.MILLISECONDS);
        httpclientBuilder.writeTimeout(apiURL.getTimeOut(), TimeUnit.MILLISECONDS);
        httpclientBuilder.connectTimeout(apiURL.getTimeOut(), TimeUnit.MILLISECONDS);
        // Removal edits only this derived builder's list, so httpClient keeps compressing for
        // other calls.
        if (!isGzip)
            httpclientBuilder.interceptors().remove(gzipInterceptor);
        Response response =
                httpclientBuilder.build().newCall(builder.build()).execute();
        return response;
    }

    /**
     * Same request as postForResponse, but it reads the body into a string, which also closes the
     * response. The HTTP status is not checked, so error bodies are returned as well.
     */
    public String postForBody(String url, String json, User user, Context context,
                              ApiURL apiURL, boolean isGzip) throws IOException {
        apiURL.getName();
        apiURL.getName();
        RequestBody body = RequestBody.create(jsonMediaType, json);

        Request.Builder builder = new Request.Builder().url(url).addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", userAgent).post(body);
        addRequestHeaders(builder, user, url, json, CommonUtils.getNetworkInfo(context), context);
        OkHttpClient.Builder httpclientBuilder = httpClient.newBuilder();
        httpclientBuilder.retryOnConnectionFailure(false);
        httpclientBuilder.readTimeout(apiURL.getTimeOut(), TimeUnit.MILLISECONDS);
        httpclientBuilder.writeTimeout(apiURL.getTimeOut(), TimeUnit.MILLISECONDS);
        httpclientBuilder.connectTimeout(apiURL.getTimeOut(), TimeUnit.MILLISECONDS);
        if (!isGzip)
            httpclientBuilder.interceptors().remove(gzipInterceptor);
        Response response =
                httpclientBuilder.build().newCall(builder.build()).execute();
        return response.body().string();
    }

    /**
     * Builds a GET because no body is set. json is passed as null, so the signature covers key,
     * time, URL, secret, session and app signature only.
     */
    public Response getForResponse(String url, User user, Context context, ApiURL apiURL,
                             boolean isGzip) throws IOException {
        apiURL.getName();

        Request.Builder builder = new Request.Builder().url(url).addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", userAgent);
        addRequestHeaders(builder, user, url, null, CommonUtils.getNetworkInfo(context), context);
        OkHttpClient.Builder httpclientBuilder = httpClient.newBuilder();
        httpclientBuilder.retryOnConnectionFailure(false);
        httpclientBuilder.readTimeout(apiURL.getTimeOut(), TimeUnit.MILLISECONDS);
        httpclientBuilder.writeTimeout(apiURL.getTimeOut(), TimeUnit.MILLISECONDS);
        httpclientBuilder.connectTimeout(apiURL.getTimeOut(), TimeUnit.MILLISECONDS);
        if (!isGzip)
            httpclientBuilder.interceptors().remove(gzipInterceptor);
        Response response =
                httpclientBuilder.build().newCall(builder.build()).execute();
        return response;
    }

    /**
     * Hands the raw body stream to a WebView, so the response stays open for the WebView to read.
     * Content-Type and Content-Encoding become the MIME type and encoding, each null if its header
     * is absent.
     */
    public WebResourceResponse openWebResource(User user, String url, Context context)
            throws IOException {

        Response webResource = postWithMediumTimeout(url, user, context);
        String mineType = webResource.header("Content-Type");
        String encoding = webResource.header("Content-Encoding");

        WebResourceResponse resourceResponse =
                new WebResourceResponse(mineType, encoding, webResource.body().byteStream());

        return resourceResponse;
    }

    /**
     * Always sends uncompressed and keeps the base client's timeouts, unlike the methods that take
     * an ApiURL.
     */
    public String postUserJson(String url, String json, User user, Context context)
            throws IOException {
        RequestBody body = RequestBody.create(jsonMediaType, json);

        Request.Builder builder = new Request.Builder().url(url).addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", userAgent).post(body);
        addRequestHeaders(builder, user, url, json, CommonUtils.getNetworkInfo(context), context);
        OkHttpClient.Builder httpclientBuilder = httpClient.newBuilder();
        httpclientBuilder.retryOnConnectionFailure(false);
        httpclientBuilder.interceptors().remove(gzipInterceptor);
        Response response =
                httpclientBuilder.build().newCall(builder.build()).execute();
        return response.body().string();
    }

    /**
     * Uploads the file as one multipart form part named file, with filename file and part type
     * application/json. The file content is not signed because json is passed as null.
     */
    public String uploadFile(String url, File file, User user, Context context, ApiURL apiURL,
                             boolean isGzip) throws IOException {
        apiURL.getName();
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        RequestBody fileBody = RequestBody.create(jsonMediaType, file);

        bodyBuilder.addFormDataPart("file", "file", fileBody);
        MultipartBody body = bodyBuilder.build();

        Request.Builder builder = new Request.Builder().url(url).addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", userAgent).post(body);
        addRequestHeaders(builder, user, url, null, CommonUtils.getNetworkInfo(context), context);
        OkHttpClient.Builder httpclientBuilder = httpClient.newBuilder();
        httpclientBuilder.retryOnConnectionFailure(false);
        httpclientBuilder.readTimeout(apiURL.getTimeOut(), TimeUnit.MILLISECONDS);
        httpclientBuilder.writeTimeout(apiURL.getTimeOut(), TimeUnit.MILLISECONDS);
        httpclientBuilder.connectTimeout(apiURL.getTimeOut(), TimeUnit.MILLISECONDS);
        if (!isGzip)
            httpclientBuilder.interceptors().remove(gzipInterceptor);
        Response response =
                httpclientBuilder.build().newCall(builder.build()).execute();
        return response.body().string();
    }

    /**
     * Signs with addSdkHeaders instead of addRequestHeaders, so the uuid and sessionId arguments
     * identify the caller rather than a User. Timeouts are fixed at 60 seconds and the gzip
     * interceptor stays on.
     */
    public String postWithLongTimeout(String url, String json, String uuid, String sessionId)
            throws IOException {
        RequestBody body = RequestBody.create(jsonMediaType, json);

        Request.Builder builder = new Request.Builder().url(url).addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", userAgent).post(body);
        addSdkHeaders(builder, uuid, sessionId, url, json);
        OkHttpClient.Builder httpclientBuilder = httpClient.newBuilder();
        httpclientBuilder.retryOnConnectionFailure(false);
        httpclientBuilder.writeTimeout(60000, TimeUnit.MILLISECONDS);
        httpclientBuilder.readTimeout(60000, TimeUnit.MILLISECONDS);
        httpclientBuilder.connectTimeout(60000, TimeUnit.MILLISECONDS);
        Response response = httpclientBuilder.build().newCall(builder.build()).execute();
        return response.body().string();
    }

    /**
     * Signs with hashParams over trackerId, time, path, json and sessionId, leaving out appKey,
     * appSecret and appSignature. No location or network info headers are added.
     */
    private void addSdkHeaders(Request.Builder builder, String trackerId, String sessionId, String path,
                               String json) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        builder.addHeader("tlp-aid", appKey);
        builder.addHeader("tlp-t", timestamp);
        builder.addHeader("tlk-type", "SDK");
        builder.addHeader("tlp-k",
                hashParams(timestamp, trackerId, sessionId, path, json));
        builder.addHeader("tracker-id", trackerId);
        // locale is skipped in the map so the only locale header is the one from TrackApplication,
        // added last.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getValue() != null && !entry.getKey().equalsIgnoreCase("locale")) {
                addHeaderSafely(builder, entry.getKey(), entry.getValue());
            }
        }
        builder.addHeader("locale", TrackApplication.getLocale());
    }

    private void addUserHeaders(Request.Builder builder, User user, String path,
                                Map<String, String> extraHeaders, Context context) {
        addRequestHeaders(builder, user, path, null, extraHeaders, context);
    }

    /**
     * Headers go in this order: app id, timestamp, type EMP and signature, then session and user
     * ids, location, the stored device map, the extra map, and locale. addHeader appends, so a key
     * present in both maps is sent twice.
     */
    private void addRequestHeaders(Request.Builder builder, User user, String path, String json,
                                   Map<String, String> extraHeaders, Context context) {
        String timestamp = String.valueOf(System.currentTimeMillis());

        builder.addHeader("tlp-aid", appKey);
        builder.addHeader("tlp-t", timestamp);
        builder.addHeader("tlk-type", "EMP");
        // Signs with the same timestamp string sent in tlp-t, so both carry the same value.
        builder.addHeader("tlp-k", signRequest(timestamp, user, path, json));
        // Session and user ids are sent only when the session id is set, although signRequest
        // includes the session id whenever user is non-null.
        if (user != null) {
            if (user.getAppSessionId() != null) {
                builder.addHeader("tlp-sid", user.getAppSessionId());
                builder.addHeader("tlp-uid", user.getId());
            }
        }
        // Without a last known location, all four location headers are left out.
        Location loc = CommonUtils.getLastKnownLocation(context);
        if (loc != null) {
            builder.addHeader("lat", String.valueOf(loc.getLatitude()));
            builder.addHeader("lng", String.valueOf(loc.getLongitude()));
            builder.addHeader("acc", String.valueOf(loc.getAccuracy()));
            builder.addHeader("pvd", String.valueOf(loc.getProvider()));

        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getValue() != null && !entry.getKey().equalsIgnoreCase("locale")) {
                addHeaderSafely(builder, entry.getKey(), entry.getValue());
            }
        }

        for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
            if (entry.getValue() != null && !entry.getKey().equalsIgnoreCase("locale")) {
                addHeaderSafely(builder, entry.getKey(), entry.getValue());
            }
        }

        builder.addHeader("locale", TrackApplication.getLocale());

    }

    /**
     * OkHttp's addHeader throws on names or values with characters it does not allow. Catching
     * here drops just that header instead of failing the whole request.
     */
    private void addHeaderSafely(Request.Builder builder, String key, Object object) {
        try {
            builder.addHeader(key, String.valueOf(object));
        } catch (Exception e) {

        }
    }

    /**
     * Hashes appKey + timestamp + path + appSecret, then the session id if a user is given, json
     * if given, and appSignature. Example: key k, time 1000, path /p, secret s, no user, no json
     * and signature g give k1000/psg before hashing. A user whose session id is null contributes
     * the text null.
     */
    private String signRequest(String timestamp, User user, String path, String json) {
        StringBuffer buffer = new StringBuffer(appKey + timestamp + path + appSecret);
        if (user != null) {
            buffer.append(user.getAppSessionId());
        }
        if (json != null) {
            buffer.append(json);
        }
        buffer.append(appSignature);
        return AppUtils.hash(buffer.toString());
    }

    /**
     * Concatenates trackerId, timestamp, path, json and sessionId. Java string concatenation turns
     * a null argument into the text null, so a missing json still gives a fixed input.
     */
    private String hashParams(String timestamp, String trackerId, String sessionId, String path,
                              String json) {
        StringBuffer b = new StringBuffer(trackerId + timestamp + path + json + sessionId);
        return AppUtils.hash(b.toString());
    }

    /**
     * Adds a Content-Encoding gzip header to each request and replaces any body with a compressed,
     * fully buffered one. Requests that already carry Content-Encoding pass through unchanged.
     */
    public class GzipInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // A bodiless request such as a GET only gets the header set; there is nothing to
            // compress.
            if (originalRequest.body() == null) {
                Request compressedRequest = originalRequest.newBuilder()
                        .header("Content-Encoding", "gzip")
                        .build();

                return chain.proceed(compressedRequest);
            }
            // An existing Content-Encoding means the body is already encoded, so it is not
            // compressed a second time.
            if (originalRequest.header("Content-Encoding") != null) {
                return chain.proceed(originalRequest);
            }
            Request.Builder comrpressedRequestBuilder =
                    originalRequest.newBuilder().header("Content-Encoding", "gzip");
            // gzipBody reports length -1, so wrapping it in bufferBody compresses it now and gives
            // OkHttp a real Content-Length instead of a chunked upload.
            comrpressedRequestBuilder.method(originalRequest.method(),
                    bufferBody(gzipBody(originalRequest.body())));
            return chain.proceed(comrpressedRequestBuilder.build());
        }

        // Writes the body into memory so its length is known before sending.
        private RequestBody bufferBody(final RequestBody originalBody) throws IOException {
            // Calls the wrapped body's writeTo immediately; for gzipBody this performs the
            // compression during interception.
            final okio.Buffer buffer = new okio.Buffer();
            originalBody.writeTo(buffer);
            return new RequestBody() {
                @Override
                public MediaType contentType() {
                    return originalBody.contentType();
                }

                @Override
                public long contentLength() {
                    return buffer.size();
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    // snapshot copies without consuming the buffer, so the same bytes can be
                    // written again if the body is sent more than once.
                    sink.write(buffer.snapshot());
                }
            };
        }


        private RequestBody gzipBody(final RequestBody body) {
            return new RequestBody() {
                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    // Everything written through gzippedSink is compressed before it reaches the
                    // caller's sink.
                    BufferedSink gzippedSink = Okio.buffer(new GzipSink(sink));

                    body.writeTo(gzippedSink);
                    // Closing finishes the gzip stream and writes its trailer; without it the
                    // compressed data would be incomplete.
                    gzippedSink.close();
                }

                @Override
                public MediaType contentType() {
                    return body.contentType();
                }

                @Override
                public long contentLength() {
                    return -1; // We don't know the compressed length in advance!

                }
            };
        }

    }

    /**
     * Convenience overload that sends no tlp-push header.
     */
    public String fetchJson(String url, User user, Context context, ApiURL apiURL)
            throws IOException {
        return fetchJsonWithPush(url, user, context, apiURL, null);
    }

    /**
     * Signed GET whose signature covers no body. The push token is added after signing, so it is
     * not part of tlp-k. Connection retry stays at OkHttp's default, and gzip only sets a header
     * because there is no body.
     */
    public String fetchJsonWithPush(String url, User user, Context context, ApiURL apiURL,
                                    String pushToken) throws IOException {
        apiURL.getName();

        Request.Builder builder = new Request.Builder().url(url).addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", userAgent);
        addUserHeaders(builder, user, url,
                CommonUtils.getNetworkInfo(context), context);
        if (pushToken != null) {
            builder.addHeader("tlp-push", pushToken);
        }
        OkHttpClient.Builder httpclientBuilder = httpClient.newBuilder();
        httpclientBuilder.readTimeout(apiURL.getTimeOut(), TimeUnit.MILLISECONDS);
        httpclientBuilder.writeTimeout(apiURL.getTimeOut(), TimeUnit.MILLISECONDS);
        httpclientBuilder.connectTimeout(apiURL.getTimeOut(), TimeUnit.MILLISECONDS);
        Response response =
                httpclientBuilder.build().newCall(builder.build()).execute();
        String bodyStr = response.body().string();
        apiURL.getName();
        return bodyStr;

    }

    /**
     * Unsigned GET with 2 second timeouts. It returns true only when the server answers 204; any
     * other status, a timeout or an exception gives false.
     */
    public boolean checkConnectivity(String url) {
        boolean exists = false;
        try {
            Request.Builder builder = new Request.Builder().url(url).addHeader("Content-Type", "application/json")
                    .addHeader("User-Agent", userAgent);
            OkHttpClient.Builder httpclientBuilder = httpClient.newBuilder();
            httpclientBuilder.readTimeout(2000L, TimeUnit.MILLISECONDS);
            httpclientBuilder.writeTimeout(2000L, TimeUnit.MILLISECONDS);
            httpclientBuilder.connectTimeout(2000L, TimeUnit.MILLISECONDS);
            Response response =
                    httpclientBuilder.build().newCall(builder.build()).execute();
            if (response.code() == 204) {
                exists = true;
            }
            // Closing releases the connection; the body is never read.
            response.close();
        } catch (Exception e) {

        }
        return exists;
    }

    /**
     * Fire-and-forget signed GET for the user from AppUtils.getUser, with 10 second timeouts. The
     * result and failures are discarded, and errors while building the request are swallowed.
     */
    public void getAsync(String url, Context context) {
        try {
            Request.Builder builder = new Request.Builder().url(url).addHeader("Content-Type", "application/json")
                    .addHeader("User-Agent", userAgent);
            Map<String, String> deviceHeaders = CommonUtils.getNetworkInfo(context);
            addUserHeaders(builder, AppUtils.getUser(context), url, deviceHeaders, context);
            OkHttpClient.Builder httpclientBuilder = httpClient.newBuilder();
            httpclientBuilder.readTimeout(10000L, TimeUnit.MILLISECONDS);
            httpclientBuilder.writeTimeout(10000L, TimeUnit.MILLISECONDS);
            httpclientBuilder.connectTimeout(10000L, TimeUnit.MILLISECONDS);

            httpclientBuilder.build().newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    // Closed at once so the connection returns to the pool.
                    response.close();
                }

                @Override
                public void onFailure(Call call, IOException e) {
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Returns the SHA-1 digest of the first signing certificate, encoded with ByteEncoder. It
     * returns null when the context, package manager, package info or signatures are missing, or
     * when SHA-1 is unavailable.
     */
    public String getAppSignature(Context context) {
        if (context == null) {
            return null;
        }
        final PackageManager pm = context.getPackageManager();
        if(pm==null){
            return null;
        }
        final String packageName = context.getPackageName();
        final int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        if(packageInfo.signatures==null || packageInfo.signatures.length==0){
            return null;
        }
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            // Only the first certificate is hashed; any further signatures are ignored.
            md.update(packageInfo.signatures[0].toByteArray());
            return ByteEncoder.encode(md.digest());

        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Executes a request with a 20 second timeout.
     */
    public Response postWithMediumTimeout(String url, User user, Context context) throws IOException {
        // No body is attached, so the request goes out as a GET; the caller must close the
        // returned response.
        Request.Builder builder = new Request.Builder().url(url).addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", userAgent);
        addUserHeaders(builder, user, url, CommonUtils.getNetworkInfo(context), context);
        OkHttpClient.Builder httpclientBuilder = httpClient.newBuilder();
        httpclientBuilder.readTimeout(20000L, TimeUnit.MILLISECONDS);
        httpclientBuilder.writeTimeout(20000L, TimeUnit.MILLISECONDS);
        httpclientBuilder
                .connectTimeout(20000L,
                        TimeUnit.MILLISECONDS);

        Response response = null;

        response = httpclientBuilder.build().newCall(builder.build()).execute();

        return response;
    }

    /**
     * Returns the headers addRequestHeaders would add for a bodiless request, as a map. put
     * overwrites, so a network info value replaces a device info value with the same key, and
     * locale is set last. With a user, tlp-sid and tlp-uid are put even when their values are
     * null.
     */
    public Map<String, String> buildTrackHeaders(User user, String path, Context context) {
        Map<String, String> headers = new HashMap();
        String timestamp = String.valueOf(System.currentTimeMillis());
        headers.put("tlp-aid", appKey);
        headers.put("tlp-t", timestamp);
        headers.put("tlk-type", "EMP");
        headers.put("tlp-k", signRequest(timestamp, user, path, null));
        if (user != null) {
            headers.put("tlp-sid", user.getAppSessionId());
            headers.put("tlp-uid", user.getId());
        }
        Location loc = CommonUtils.getLastKnownLocation(context);
        if (loc != null) {
            headers.put("lat", String.valueOf(loc.getLatitude()));
            headers.put("lng", String.valueOf(loc.getLongitude()));
            headers.put("acc", String.valueOf(loc.getAccuracy()));
            headers.put("pvd", String.valueOf(loc.getProvider()));

        }
        // this.headers is the stored device info map; the local headers map shadows the field
        // name.
        for (Map.Entry<String, String> entry : this.headers.entrySet()) {
            if (entry.getValue() != null && !entry.getKey().equalsIgnoreCase("locale")) {
                headers.put(entry.getKey(), entry.getValue());
            }
        }

        Map<String, String> deviceHeaders = CommonUtils.getNetworkInfo(context);
        for (Map.Entry<String, String> entry : deviceHeaders.entrySet()) {
            if (entry.getValue() != null && !entry.getKey().equalsIgnoreCase("locale")) {
                headers.put(entry.getKey(), entry.getValue());
            }
        }
        headers.put("locale", TrackApplication.getLocale());

        return headers;
    }

    /**
     * Headers for web view requests.
     */
    public Map<String, String> buildWebHeaders(User user, boolean clbuild) {
        // user must be non-null because it is dereferenced. There is no timestamp header or
        // signature here, only app id, session, user id, the platform from
        // CommonUtils.getDeviceType and the clbuild flag.
        Map<String, String> headers = new HashMap<String, String>();
        String timestamp = String.valueOf(System.currentTimeMillis());

        headers.put("web-aid", appKey);
        headers.put("web-sid", user.getAppSessionId());
        headers.put("web-uid", user.getId());
        headers.put("platformM", platform);
        headers.put("clbuild", String.valueOf(clbuild));

        return headers;
    }
}
