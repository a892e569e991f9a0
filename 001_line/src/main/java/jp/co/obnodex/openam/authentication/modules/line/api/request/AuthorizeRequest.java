/*
 * Builds the query string for a LINE Notify authorization request by collecting name=value pairs
 * in a fixed order and joining them with '&'. The response type and scope are fixed constants and
 * are always present. Client ID, redirect URI, state and response mode come from setters and are
 * left out while null. createQuery reads the fields at call time, so the setters must be called
 * before it.
 */
package jp.co.obnodex.openam.authentication.modules.line.api.request;

import java.util.ArrayList;
import java.util.List;

import jp.co.obnodex.openam.authentication.modules.line.LineOTPCommonUtils;

import org.apache.commons.lang.StringUtils;

/**
 * LINE Notify API の認可リクエストのクエリ文字列を生成するためのクラス。
 */
public class AuthorizeRequest extends LineNotifyAPIRequest {

    /** レスポンスタイプ */
    private final String responseType = "code";

    /** クライアントID */
    private String clientId;

    /** リダイレクトデスティネーション */
    private String redirectUri;

    /** スコープ */
    private final String scope = "notify";

    /** ステート */
    private String state;

    /** レスポンスモード */
    private String responseMode;

    @Override
    public String createQuery(final boolean useEncode) {
        // Pairs go in the order response_type, client_id, redirect_uri, scope, state,
        // response_mode. For example, with only clientId "abc" and state "xyz" set and useEncode
        // false, the result is response_type=code&client_id=abc&scope=notify&state=xyz.
        List<String> nameValues = new ArrayList<>();
        nameValues.add("response_type=" + responseType);
        if (clientId != null) {
            nameValues.add("client_id=" + (useEncode ? LineOTPCommonUtils.encode(clientId) : clientId));
        }
        if (redirectUri != null) {
            nameValues.add("redirect_uri=" + (useEncode ? LineOTPCommonUtils.encode(redirectUri) : redirectUri));
        }
        // The constant values are never passed to the encoder; only the caller-supplied values
        // are.
        nameValues.add("scope=" + scope);
        if (state != null) {
            nameValues.add("state=" + (useEncode ? LineOTPCommonUtils.encode(state) : state));
        }
        if (responseMode != null) {
            nameValues.add("response_mode=" + (useEncode ? LineOTPCommonUtils.encode(responseMode) : responseMode));
        }
        return StringUtils.join(nameValues, "&");
    }

    public String getResponseType() {
        return responseType;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(final String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public String getScope() {
        return scope;
    }

    public String getState() {
        return state;
    }

    public void setState(final String state) {
        this.state = state;
    }

    public String getResponseMode() {
        return responseMode;
    }

    public void setResponseMode(final String responseMode) {
        this.responseMode = responseMode;
    }
}
