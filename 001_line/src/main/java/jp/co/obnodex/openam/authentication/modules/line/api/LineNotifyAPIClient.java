/*
 * Calls four LINE Notify endpoints, token exchange, token status, token revoke and message send,
 * over HTTP with fixed timeouts. Each public method joins a base URL with a relative path, hands
 * the request to APIClientCommon, then branches on the status field of the parsed response,
 * returning on 200 and throwing otherwise. The helper parses error bodies into the same response
 * class, so failures with a readable body reach these branches rather than being thrown from the
 * helper. Instances hold only final configuration, so the methods can be called in any order.
 */
package jp.co.obnodex.openam.authentication.modules.line.api;

import com.sun.identity.authentication.spi.AuthLoginException;

import java.io.IOException;

import jp.co.obnodex.openam.authentication.modules.line.LineOTPCommonUtils;
import jp.co.obnodex.openam.authentication.modules.line.api.exception.InvalidTokenException;
import jp.co.obnodex.openam.authentication.modules.line.api.request.NotifyRequest;
import jp.co.obnodex.openam.authentication.modules.line.api.request.TokenRequest;
import jp.co.obnodex.openam.authentication.modules.line.api.response.NotifyResponse;
import jp.co.obnodex.openam.authentication.modules.line.api.response.RevokeResponse;
import jp.co.obnodex.openam.authentication.modules.line.api.response.StatusResponse;
import jp.co.obnodex.openam.authentication.modules.line.api.response.TokenResponse;

/**
 * LINE Notify API client for Java
 *
 */
public class LineNotifyAPIClient {

    private static final String API_TOKEN  = "oauth/token";
    private static final String API_STATUS = "api/status";
    private static final String API_REVOKE = "api/revoke";
    private static final String API_NOTIFY = "api/notify";

    /**
     * LINE Notify API base URLs.
     */
    private final String authURL;
    /**
     * authURL is used only by token(); status, revoke and send all go to apiURL.
     */
    private final String apiURL;

    /** Http connect timeout */
    private final int conTimeoutMillSec;

    /** Http read timeout */
    private final int readTimeoutMillSec;

    /**
     * @param authURL LINE Notify auth base URL
     * @param apiURL LINE Notify API base URL
     * @param conTimeoutMillSec connect timeout
     * @param readTimeoutMillSec read timeout
     */
    public LineNotifyAPIClient(String authURL, String apiURL, int conTimeoutMillSec, int readTimeoutMillSec) {
        this.authURL = authURL;
        this.apiURL = apiURL;
        // Zero means no timeout for HttpURLConnection.
        this.conTimeoutMillSec = conTimeoutMillSec;
        // Both timeouts are passed unchanged to every connection this client opens, as connect and
        // read limits in milliseconds.
        this.readTimeoutMillSec = readTimeoutMillSec;
    }

    /**
     * Get access token. Means API of LINE Notify API.
     *
     * @param requestObj request data
     * @return access_token
     *
     * @throws AuthLoginException any exception
     */
    public String token(TokenRequest requestObj) throws AuthLoginException  {

        // 1.LINENotify APIのアクセスが実施される。
        TokenResponse _responseObj;
        
        try {
            _responseObj = APIClientCommon.token(
                    LineOTPCommonUtils.joinURL(authURL, API_TOKEN), requestObj,
                    conTimeoutMillSec, readTimeoutMillSec);
            
        } catch (IOException e) {
            // Any IOException, a timeout included, becomes an AuthLoginException whose message
            // carries the exception's text; the IOException is not attached as its cause.
            throw new AuthLoginException("I/O error." + e);
        }

        // 2.1.レスポンスステータス別の処理を行う。
        int _status = _responseObj.getStatus();
        // The status compared here is whatever the parsed body holds; the helper copies only
        // rate-limit headers into the response, never the HTTP code.
        if (_status == 200) {

            // 2.1.1.access_tokenをリターンする。
            return  _responseObj.getAccessToken();
            
        } else if (_status == 400) {
            // token() has no 401 branch, so every status other than 200 or 400 falls to the
            // generic error below.
            throw new AuthLoginException("Invalid LINE API request. :" + _responseObj.getMessage());
            
        } else {
            throw new AuthLoginException("LINE API error. :" + _responseObj.getMessage());
        }
    }


    /**
     * Returns the whole response rather than one field, so the caller also gets the X-RateLimit
     * values, each -1 when its header was missing.
     */
    public StatusResponse status(String accessToken) throws InvalidTokenException, AuthLoginException {
        // 1.LINENotify APIのアクセスが実施される。
        StatusResponse _responseObj;
        
        try {
            _responseObj = APIClientCommon.status(
                    LineOTPCommonUtils.joinURL(apiURL, API_STATUS), accessToken,
                    conTimeoutMillSec, readTimeoutMillSec);
            
        } catch (IOException e) {
            throw new AuthLoginException("I/O error." + e);
        }
        
        // 2.1.レスポンスステータス別の処理を行う。
        int _status = _responseObj.getStatus();
        if (_status == 200) {

            // 2.1.1.レスポンスをリターンする。
            return _responseObj;
            
        } else if (_status == 400) {
            throw new AuthLoginException("Invalid LINE API request. :" + _responseObj.getMessage());
            
        } else if (_status == 401) {
            // A rejected token raises its own exception type, letting callers tell it apart from
            // other API failures.
            throw new InvalidTokenException("Invalid token. :" + _responseObj.getMessage());
            
        } else if (_status == 500) {
            throw new AuthLoginException("LINE API Server error. :" + _responseObj.getMessage());
            
        } else {
            throw new AuthLoginException("LINE API error. :" + _responseObj.getMessage());
        }
    }
    
    /**
     * Returns normally only on status 200; its status branches are the same as in status() and
     * send().
     */
    public void revoke(String accessToken) throws InvalidTokenException, AuthLoginException {

        RevokeResponse _responseObj;
        
        try {
            // No request body is written for revoke; the token travels only in the Bearer header.
            _responseObj = APIClientCommon.revoke(
                    LineOTPCommonUtils.joinURL(apiURL, API_REVOKE), accessToken,
                    conTimeoutMillSec, readTimeoutMillSec);
            
        } catch (IOException e) {
            throw new AuthLoginException("I/O error." + e);
        }
        
        // 2.1.レスポンスステータス別の処理を行う。
        int _status = _responseObj.getStatus();
        if (_status == 200) {

            // 2.1.1.正常終了する。
           return;
            
        } else if (_status == 400) {
            throw new AuthLoginException("Invalid LINE API request. :" + _responseObj.getMessage());
            
        } else if (_status == 401) {
            throw new InvalidTokenException("Invalid token. :" + _responseObj.getMessage());
            
        } else if (_status == 500) {
            throw new AuthLoginException("LINE API Server error. :" + _responseObj.getMessage());
            
        } else {
            throw new AuthLoginException("LINE API error. :" + _responseObj.getMessage());
        }
    }

    public void send(String accessToken, NotifyRequest requestObj)
            throws InvalidTokenException, AuthLoginException  {

        // 1.LINENotify APIのアクセスが実施される。
        NotifyResponse _responseObj;
        
        try {
            // Sends the fields from requestObj.createQuery(true) as a form-urlencoded POST; the
            // multipart APIClientCommon.notify path is not used here.
            _responseObj = APIClientCommon.notifyWithoutImageFile(
                    LineOTPCommonUtils.joinURL(apiURL, API_NOTIFY), requestObj, accessToken,
                    conTimeoutMillSec, readTimeoutMillSec);
            
        } catch (IOException e) {
            throw new AuthLoginException("I/O error." + e);
        }

        // 2.1.レスポンスステータス別の処理を行う。
        int _status = _responseObj.getStatus();
        // Every status but 200 throws, so a normal return means the API accepted the message.
        if (_status == 200) {

            // 2.1.1.正常終了する。
            return;
            
        } else if (_status == 400) {
            throw new AuthLoginException("Invalid LINE API request. :" + _responseObj.getMessage());
            
        } else if (_status == 401) {
            throw new InvalidTokenException("Invalid token. :" + _responseObj.getMessage());
            
        }  else if (_status == 500) {
            throw new AuthLoginException("LINE API Server error. :" + _responseObj.getMessage());
            
        } else {
            // Any status without its own branch lands here, carrying the message text the API
            // returned.
            throw new AuthLoginException("LINE API error. :" + _responseObj.getMessage());
        }
    }
}
