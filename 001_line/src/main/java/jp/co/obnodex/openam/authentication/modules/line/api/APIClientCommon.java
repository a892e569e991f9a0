package jp.co.obnodex.openam.authentication.modules.line.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.identity.authentication.spi.AuthLoginException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.obnodex.openam.authentication.modules.line.api.request.LineNotifyAPIRequest;
import jp.co.obnodex.openam.authentication.modules.line.api.request.NotifyRequest;
import jp.co.obnodex.openam.authentication.modules.line.api.request.TokenRequest;
import jp.co.obnodex.openam.authentication.modules.line.api.response.LineNotifyAPIResponse;
import jp.co.obnodex.openam.authentication.modules.line.api.response.NotifyResponse;
import jp.co.obnodex.openam.authentication.modules.line.api.response.RevokeResponse;
import jp.co.obnodex.openam.authentication.modules.line.api.response.StatusResponse;
import jp.co.obnodex.openam.authentication.modules.line.api.response.TokenResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The common logic of LINE Notify API processing.
 *
 */
class APIClientCommon {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private static final String CONTENT_TYPE = "Content-Type";
    private static final String AUTHORIZATION = "Authorization";
    private static final String APPLICATION_X_WWW_URLENCODED = "application/x-www-form-urlencoded";
    private static final String MULTIPART_FORM_DATA = "multipart/form-data";
    private static final String BEARER = "Bearer ";

    private static final String X_RATE_LIMIT_LIMIT           = "X-RateLimit-Limit";
    private static final String X_RATE_LIMIT_REMAINING       = "X-RateLimit-Remaining";
    private static final String X_RATE_LIMIT_IMAGE_LIMIT     = "X-RateLimit-ImageLimit";
    private static final String X_RATE_LIMIT_IMAGE_REMAINING = "X-RateLimit-ImageRemaining";
    private static final String X_RATE_LIMIT_RESET           = "X-RateLimit-Reset";

    private static final int LIMIT_DEFAULT = -1;

    /**
     * TokenRequest to token() method of LineNotifyAPIClient.
     *
     * @param uri request URI
     * @param requestObj token request object
     * @param conTimeoutMillSec connect timeout
     * @param readTimeoutMillSec read timeout
     * @return token response
     * @throws AuthLoginException any api exception
     * @throws IOException any i/o exception
     */
    static TokenResponse token(
            String uri, TokenRequest requestObj, int conTimeoutMillSec, int readTimeoutMillSec) throws
            AuthLoginException, IOException {
        return postFormUrlencoded(
                uri, requestObj, TokenResponse.class, conTimeoutMillSec, readTimeoutMillSec);
    }

    /**
     * NotifyRequest to send() method of LineNotifyAPIClient.
     *
     * @param uri request URI
     * @param requestObj notify request object
     * @param accessToken access token
     * @param conTimeoutMillSec connect timeout
     * @param readTimeoutMillSec read timeout
     * @return notify response
     * @throws AuthLoginException any api exception
     * @throws IOException any i/o exception
     */
    static NotifyResponse notifyWithoutImageFile(String uri, NotifyRequest requestObj,
            String accessToken, int conTimeoutMillSec, int readTimeoutMillSec) throws AuthLoginException,
            IOException {
        return postFormUrlencoded(uri, requestObj, NotifyResponse.class,
                accessToken, conTimeoutMillSec, readTimeoutMillSec);
    }

    /**
     * Sends a NotifyRequest as multipart/form-data.
     *
     * @param uri request URI
     * @param requestObj notify request object
     * @param accessToken access token
     * @param conTimeoutMillSec connection timeout
     * @param readTimeoutMillSec read timeout
     * @return notify response
     * @throws IOException any i/o exception
     * @throws AuthLoginException any api exception
     */
    static NotifyResponse notify(String uri, NotifyRequest requestObj, String accessToken,
            int conTimeoutMillSec, int readTimeoutMillSec) throws IOException, AuthLoginException {

        HttpURLConnection _connection = getConnectionForPost(
                uri, conTimeoutMillSec, readTimeoutMillSec);
        // The boundary here must match the one writeMultipartFormData writes, or the server cannot
        // split the parts.
        _connection.setRequestProperty(CONTENT_TYPE,
                MULTIPART_FORM_DATA + "; boundary=" + NotifyRequest.BOUNDARY);
        _connection.setRequestProperty(AUTHORIZATION, BEARER + accessToken);

        OutputStream out = null;
        try {
            // The body must be fully written and the stream closed before connect() and
            // getResponseCode() are called.
            out = _connection.getOutputStream();
            requestObj.writeMultipartFormData(out);

        } finally {
            if (out != null) {
                out.close();
            }
        }

        _connection.connect();

        int _responseCode = _connection.getResponseCode();
        // HttpURLConnection returns an error stream only for error statuses. A non-null stream is
        // therefore the failure path, and an error body in JSON is still returned as a response so
        // the caller can branch on status.
        InputStream _errorStream = _connection.getErrorStream();

        if (_errorStream != null) {
            String _errorBody = stringify(_errorStream);

            try {
                return OBJECT_MAPPER.readValue(_errorBody, NotifyResponse.class);

            } catch (IOException e) {
                // Non-JSON error bodies, such as proxy HTML, end up here with the raw body
                // included.
                throw new AuthLoginException("API erorr, status code:" + _responseCode
                        + ", error phrase:" + _connection.getResponseMessage()
                        + ", error message:" + _errorBody);
            }

        } else {
            NotifyResponse responseObj;
            try {
                responseObj = OBJECT_MAPPER.readValue(_connection.getInputStream(), NotifyResponse.class);
            } catch (Exception e) {
                throw new AuthLoginException("API erorr", e);
            }
            responseObj.setXRateLimitLimit(_connection.getHeaderFieldInt(X_RATE_LIMIT_LIMIT, LIMIT_DEFAULT));
            responseObj.setXRateLimitRemaining(_connection.getHeaderFieldInt(X_RATE_LIMIT_REMAINING, LIMIT_DEFAULT));
            responseObj.setXRateLimitImageLimit(_connection.getHeaderFieldInt(X_RATE_LIMIT_IMAGE_LIMIT, LIMIT_DEFAULT));
            responseObj.setXRateLimitImageRemaining(_connection.getHeaderFieldInt(X_RATE_LIMIT_IMAGE_REMAINING, LIMIT_DEFAULT));
            responseObj.setXRateLimitReset(_connection.getHeaderFieldLong(X_RATE_LIMIT_RESET, LIMIT_DEFAULT));
            return responseObj;
        }
    }

    /**
     * RevokeRequest to revoke() method of LineNotifyAPIClient.
     *
     * @param uri request URI
     * @param accessToken access token
     * @param conTimeoutMillSec connection timeout
     * @param readTimeoutMillSec read timeout
     * @return revoke response
     * @throws AuthLoginException any api exception
     * @throws IOException any i/o exception
     */
    static RevokeResponse revoke(String uri, String accessToken, int conTimeoutMillSec,
            int readTimeoutMillSec) throws AuthLoginException, IOException {
        // Revoke sends no body, only the bearer header.
        return postFormUrlencoded(
                uri, null, RevokeResponse.class, accessToken, conTimeoutMillSec, readTimeoutMillSec);
    }

    /**
     * StatusRequest to status() method of LineNotifyAPIClient.
     *
     * @param uri request URI
     * @param accessToken access token
     * @param conTimeoutMillSec connection timeout
     * @param readTimeoutMillSec read timeout
     * @return status response
     * @throws AuthLoginException any api exception
     * @throws IOException any i/o exception
     */
    static StatusResponse status(String uri, String accessToken,
            int conTimeoutMillSec, int readTimeoutMillSec) throws AuthLoginException, IOException {
        return get(uri, null, StatusResponse.class, accessToken,
                conTimeoutMillSec, readTimeoutMillSec);
    }

    /**
     * Sends a form-urlencoded POST request to LINE API and receives its response.
     *
     * @param uri request URI
     * @param requestObj request object
     * @param responseObjClass response class
     * @param conTimeoutMillSec connection timeout
     * @param readTimeoutMillSec read timeout
     * @return LINE API response, subclass of LineNotifyAPIResponse
     * @throws IOException any i/o exception
     * @throws AuthLoginException any api exception
     */
    private static <T extends LineNotifyAPIRequest, K extends LineNotifyAPIResponse>
        K postFormUrlencoded(String uri, T requestObj,
            Class<K> responseObjClass, int conTimeoutMillSec, int readTimeoutMillSec)
            throws IOException, AuthLoginException {

        // A null token means no Authorization header is sent; the token endpoint authenticates
        // with form fields instead.
        return postFormUrlencoded(uri, requestObj, responseObjClass, null,
                conTimeoutMillSec, readTimeoutMillSec);
    }

    /**
     * Sends a form-urlencoded POST request to LINE API and receives its response.
     *
     * @param uri request URI
     * @param requestObj request object
     * @param responseObjClass response class
     * @param accessToken access token
     * @param conTimeoutMillSec connection timeout
     * @param readTimeoutMillSec read timeout
     * @return LINE API response, subclass of LineNotifyAPIResponse
     * @throws IOException any i/o exception
     * @throws AuthLoginException any api exception
     */
    private static <T extends LineNotifyAPIRequest, K extends LineNotifyAPIResponse>
            K postFormUrlencoded(String uri, T requestObj,
                Class<K> responseObjClass, String accessToken, int conTimeoutMillSec,
                int readTimeoutMillSec)
            throws IOException, AuthLoginException {

        HttpURLConnection _connection = getConnectionForPost(
                uri, conTimeoutMillSec, readTimeoutMillSec);
        _connection.setRequestProperty(CONTENT_TYPE, APPLICATION_X_WWW_URLENCODED);

        if (accessToken != null) {
            _connection.setRequestProperty(AUTHORIZATION, BEARER + accessToken);
        }

        if (requestObj != null) {
            // For a POST the body is written and the stream closed before connect(). A null
            // request sends an empty body.
            writeToOutputStream(requestObj.createQuery(true), _connection.getOutputStream());
        }

        _connection.connect();

        int _responseCode = _connection.getResponseCode();
        InputStream _errorStream = _connection.getErrorStream();

        if (_errorStream != null) {
            // The stream is read fully once and closed, so the body text is kept for the exception
            // message if JSON parsing fails.
            String _errorBody = stringify(_errorStream);

            try {
                return OBJECT_MAPPER.readValue(_errorBody, responseObjClass);

            } catch (IOException e) {
                throw new AuthLoginException("API erorr, status code:" + _responseCode
                        + ", error phrase:" + _connection.getResponseMessage()
                        + ", error message:" + _errorBody);
            }

        } else {
            // Success.
            K responseObj;

            try {
                responseObj = OBJECT_MAPPER.readValue(_connection.getInputStream(), responseObjClass);

            } catch (Exception e) {
                throw new AuthLoginException("API erorr", e);
            }

            // Get the headers informations and set its to responseObj.
            responseObj.setXRateLimitLimit(_connection.getHeaderFieldInt(X_RATE_LIMIT_LIMIT, LIMIT_DEFAULT));
            // Headers that are missing or not numeric read as -1 (LIMIT_DEFAULT). Rate-limit
            // fields are set only on success responses; parsed error responses keep their
            // defaults.
            responseObj.setXRateLimitRemaining(_connection.getHeaderFieldInt(X_RATE_LIMIT_REMAINING, LIMIT_DEFAULT));
            responseObj.setXRateLimitImageLimit(_connection.getHeaderFieldInt(X_RATE_LIMIT_IMAGE_LIMIT, LIMIT_DEFAULT));
            responseObj.setXRateLimitImageRemaining(_connection.getHeaderFieldInt(X_RATE_LIMIT_IMAGE_REMAINING, LIMIT_DEFAULT));
            // The reset header is read as a long, since it may be an epoch time, but it shares the
            // -1 default.
            responseObj.setXRateLimitReset(_connection.getHeaderFieldLong(X_RATE_LIMIT_RESET, LIMIT_DEFAULT));
            return responseObj;
        }
    }

    /**
     * Sends a GET request to LINE API and receives its response.
     *
     * @param uri request URI
     * @param requestObj request object
     * @param responseObjClass response class
     * @param accessToken access token
     * @param conTimeoutMillSec connection timeout
     * @param readTimeoutMillSec read timeout
     * @return LINE API response, subclass of LineNotifyAPIResponse
     * @throws IOException any i/o exception
     * @throws AuthLoginException any api exception
     */
    private static <T extends LineNotifyAPIRequest, K extends LineNotifyAPIResponse>
        K get(String uri, T requestObj, Class<K> responseObjClass, String accessToken,
            int conTimeoutMillSec, int readTimeoutMillSec)
            throws IOException, AuthLoginException {

        // Only requestObj decides whether a query is appended; status() passes null.
        String queryString = requestObj == null ? null : requestObj.createQuery(true);
        HttpURLConnection _connection = getConnectionForGet(uri, queryString,
                conTimeoutMillSec, readTimeoutMillSec);

        if (accessToken != null) {
            _connection.setRequestProperty(AUTHORIZATION, BEARER + accessToken);
        }

        _connection.connect();

        int _responseCode = _connection.getResponseCode();
        InputStream _errorStream = _connection.getErrorStream();

        if (_errorStream != null) {
            String _errorBody = stringify(_errorStream);
            try {
                return OBJECT_MAPPER.readValue(_errorBody, responseObjClass);

            } catch (IOException e) {
                throw new AuthLoginException("API erorr, status code:" + _responseCode
                        + ", error phrase:" + _connection.getResponseMessage()
                        + ", error message:" + _errorBody);
            }

        } else {

            // Success.
            K responseObj;

            try {
                responseObj = OBJECT_MAPPER.readValue(_connection.getInputStream(), responseObjClass);

            } catch (Exception e) {
                throw new AuthLoginException("API erorr", e);
            }

            // Get the headers informations and set its to responseObj.
            responseObj.setXRateLimitLimit(_connection.getHeaderFieldInt(X_RATE_LIMIT_LIMIT, LIMIT_DEFAULT));
            responseObj.setXRateLimitRemaining(_connection.getHeaderFieldInt(X_RATE_LIMIT_REMAINING, LIMIT_DEFAULT));
            responseObj.setXRateLimitImageLimit(_connection.getHeaderFieldInt(X_RATE_LIMIT_IMAGE_LIMIT, LIMIT_DEFAULT));
            responseObj.setXRateLimitImageRemaining(_connection.getHeaderFieldInt(X_RATE_LIMIT_IMAGE_REMAINING, LIMIT_DEFAULT));
            responseObj.setXRateLimitReset(_connection.getHeaderFieldLong(X_RATE_LIMIT_RESET, LIMIT_DEFAULT));

            return responseObj;
        }
    }

    /**
     * From the InputStream of connection to return to the string.
     *
     * @param in InputStream
     * @return text body
     * @throws IOException any i/o exception
     */
    private static String stringify(InputStream in) throws IOException {

        try {
            // The stream is decoded with the platform default charset.
            return IOUtils.toString(in);

        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Write the string to the OutputStream of the connection.
     *
     * @param str text String
     * @param out OutputStream
     * @throws IOException any i/o exception
     */
    private static void writeToOutputStream(String str, OutputStream out) throws IOException {

        try {
            // IO might fail somewhere in between, and ensuring that the stream is closed.
            IOUtils.write(str, out);

        } finally {
            // Once the write operation is over, close the stream.
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * HttpURLConnection setting for POST.
     *
     * @param uri request URI
     * @param conTimeoutMillSec connection timeout
     * @param readTimeoutMillSec read timeout
     * @return connection
     * @throws IOException any i/o exception
     */
    private static HttpURLConnection getConnectionForPost(String uri,
            int conTimeoutMillSec, int readTimeoutMillSec) throws IOException {
        URL _url = new URL(uri);
        HttpURLConnection _connection = (HttpURLConnection) _url.openConnection();
        _connection.setDoInput(true);
        _connection.setDoOutput(true);
        _connection.setUseCaches(false);
        _connection.setConnectTimeout(conTimeoutMillSec);
        _connection.setReadTimeout(readTimeoutMillSec);
        _connection.setRequestMethod("POST");
        return _connection;
    }

    /**
     * HttpURLConnection setting for GET.
     *
     * @param uri request URI
     * @param queryString Query String
     * @param conTimeoutMillSec connection timeout
     * @param readTimeoutMillSec read timeout
     * @return connection
     * @throws IOException any i/o exception
     */
    private static HttpURLConnection getConnectionForGet(String uri,
            String queryString, int conTimeoutMillSec, int readTimeoutMillSec)
            throws IOException {
        URL _url = new URL(joinQueryString(uri, queryString));
        HttpURLConnection _connection = (HttpURLConnection) _url.openConnection();
        _connection.setDoInput(true);
        // DoOutput is set true here even for GET. With HttpURLConnection this can turn the request
        // into a POST if getOutputStream is ever called, so none is written on this path.
        _connection.setDoOutput(true);
        _connection.setUseCaches(false);
        _connection.setConnectTimeout(conTimeoutMillSec);
        _connection.setReadTimeout(readTimeoutMillSec);
        _connection.setRequestMethod("GET");
        return _connection;
    }

    /**
     * Appending the Query String to URI.
     *
     * @param uri request URI
     * @param queryString Query String
     * @return URI appended the query string
     */
    private static String joinQueryString(String uri, String queryString) {

        if (StringUtils.isEmpty(queryString)) {
            return uri;
        }

        // An existing query that does not end in "?" gets "&". A URI ending in "?" gets another
        // "?", e.g. "a?" + "x=1" gives "a??x=1".
        int _questionIndex = StringUtils.lastIndexOf(uri, '?');

        if (_questionIndex >= 0 && _questionIndex != uri.length() - 1) {
            return uri + "&" + queryString;

        } else {
            return uri + "?" + queryString;
        }
    }
}
