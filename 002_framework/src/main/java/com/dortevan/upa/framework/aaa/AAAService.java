/*
 * Wraps a remote session service reached over HTTP through Retrofit, exposing static login,
 * validation and logout calls. initialize must run first. It stores the application ID and builds
 * the shared Retrofit instance from a configured base URL and logging level. Each later call
 * creates an AAARestService proxy from that instance and sends the stored ID with its request.
 * login and validate turn a 200 or 201 reply into a session marked good, and any other status into
 * an AAASession holding the status code and error text; logout reports a boolean, and transport
 * failures become FrameworkException.
 */
package com.dortevan.upa.framework.aaa;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dortevan.upa.fdm.config.IFixDomainConfiguration;
import com.dortevan.upa.framework.exception.FrameworkException;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AAAService {
    /**
     * Lenient parsing accepts loosely formed JSON, and IDENTITY naming matches JSON keys to Java
     * field names exactly as spelled.
     */
    private static final Gson gson = new GsonBuilder().setLenient()
            .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
            .create();
    private static final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
    private static final OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
    private static Retrofit retrofit;
    /**
     * Set by initialize and passed with every login, validate and logout request.
     */
    private static String epaid;

    private final static Logger logger = LoggerFactory.getLogger(AAAService.class);

    /**
     * Rejects a null or empty appID before reading configuration. A missing base URL key throws
     * FrameworkException, while a missing logging level key falls back to "None".
     */
    public static void initialize(IFixDomainConfiguration configuration, String appID) throws FrameworkException {
        if (appID == null || appID.isEmpty()) {
            throw new FrameworkException("EPAID cannot be empty.");
        }
        epaid = appID;
        String baseURL = configuration .getConfigurationString("UPAFramework.Application.AAA.BaseURL")
                                       .orElseThrow(() -> new FrameworkException("No AAA Base URL specified"));
        String loggingLevel = configuration .getConfigurationString("UPAFramework.Application.AAA.LoggingLevel")
                                       .orElse("None");
        // Trace logs full bodies, Debug logs headers, and Info logs only request and response
        // lines. Any other value, including the default "None", still adds the interceptor but at
        // level NONE. Matching is case-sensitive, so "trace" falls to the default.
        switch (loggingLevel) {
            case "Trace":
                logging.setLevel(HttpLoggingInterceptor.Level.BODY);
                httpClient.addInterceptor(logging);
                break;
            case "Debug":
                logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
                httpClient.addInterceptor(logging);
                break;
            case "Info":
                logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
                httpClient.addInterceptor(logging);
                break;
            default:
                logging.setLevel(HttpLoggingInterceptor.Level.NONE);
                httpClient.addInterceptor(logging);
                break;
        }
        // The client built here fixes the interceptors used by every later call.
        retrofit = new Retrofit.Builder()
                .baseUrl(baseURL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClient.build())
                .build();
    }

    /**
     * Blocks the calling thread on a synchronous execute. For example, a 401 reply returns new
     * AAASession(401, bodyText) rather than throwing; only an IOException, such as a dropped
     * connection, becomes a FrameworkException carrying its message.
     */
    public static AAASession login(String userName, String password, boolean takeESOControl) throws FrameworkException {
        try {
            AAARestService service = retrofit.create(AAARestService.class);
            AAAUser user = new AAAUser(userName, password, takeESOControl);
            Call<AAASession> sessionInfoCall = service.loginUser(user, epaid);
            Response<AAASession> sessionResponse = sessionInfoCall.execute();
            logger.debug("Response info: {}", sessionResponse.code());
            // Only 200 and 201 count as success. The status code is copied into the parsed body,
            // which is then marked good before it is returned.
            if (sessionResponse.code() == 200 || sessionResponse.code() == 201) {
                AAASession session = sessionResponse.body();
                session.setResponseCode(sessionResponse.code());
                session.setGoodSession();
                logger.debug("Validation response: {} {} {} {} "
                        , session.getUuid(), session.getSessionId(), session.getResponseCode(), session.getIdleTime());
                logger.debug("Login response: {} {} {} "
                        , session.getUuid(), session.getSessionId(), session.getResponseCode());
                return session;
            } else {
                // string() reads the whole error body, which is both logged and kept as the
                // returned session's message.
                ResponseBody errorResponse = sessionResponse.errorBody();
                String errorMessage = errorResponse.string();
                logger.error("Login failed: {}", errorMessage);
                return new AAASession(sessionResponse.code(), errorMessage);
            }
        } catch (IOException ioe) {
            logger.error("Error sending login request: {}", ioe.getMessage());
            throw new FrameworkException(ioe.getMessage());
        }
    }

    /**
     * Follows the same flow as login but sends an existing session id instead of credentials.
     */
    public static AAASession validate(String sessionid) throws FrameworkException {
        try {
            AAARestService service = retrofit.create(AAARestService.class);
            Call<AAASession> sessionInfoCall = service.validate(sessionid, epaid);
            Response<AAASession> sessionResponse = sessionInfoCall.execute();
            logger.debug("Response info: {}", sessionResponse.code());
            if (sessionResponse.code() == 200 || sessionResponse.code() == 201) {
                AAASession session = sessionResponse.body();
                session.setResponseCode(sessionResponse.code());
                logger.debug("Validation response: {} {} {} {} "
                        , session.getUuid(), session.getSessionId(), session.getResponseCode(), session.getIdleTime());
                session.setGoodSession();
                return session;
            } else {
                ResponseBody errorResponse = sessionResponse.errorBody();
                String errorMessage = errorResponse.string();
                logger.error("Validation failed: {}", errorMessage);
                return new AAASession(sessionResponse.code(), errorMessage);
            }
        } catch (IOException ioe) {
            logger.error("Error sending validate request: {}", ioe.getMessage());
            throw new FrameworkException(ioe.getMessage());
        }
    }

    /**
     * Success here is 200 or 204 because the call expects no body. Any other status logs the error
     * body and returns false.
     */
    public static boolean logout(String sessionid) throws FrameworkException {
        try {
            AAARestService service = retrofit.create(AAARestService.class);
            Call<Void> sessionInfoCall = service.logout(sessionid, epaid);
            Response<Void> sessionResponse = sessionInfoCall.execute();
            logger.debug("Response info: {}", sessionResponse.code());
            if (sessionResponse.code() == 200 || sessionResponse.code() == 204) {
                return true;
            } else {
                ResponseBody errorResponse = sessionResponse.errorBody();
                logger.error("Logout failed: {}", errorResponse.string());
                return false;
            }
        } catch (IOException ioe) {
            logger.error("Error sending request: {}", ioe.getMessage());
            throw new FrameworkException(ioe.getMessage());
        }
    }
}
