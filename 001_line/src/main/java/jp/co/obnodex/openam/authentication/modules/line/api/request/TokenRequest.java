/*
 * Builds the query string for a LINE Notify access-token request, which exchanges an authorization
 * code for a token. The grant type is a fixed constant and always leads the string. Code, redirect
 * URI, client ID and client secret follow in that order, and each is left out while null. Like the
 * other request builders, it reads the fields at call time, so the setters must run first.
 */
package jp.co.obnodex.openam.authentication.modules.line.api.request;

import java.util.ArrayList;
import java.util.List;

import jp.co.obnodex.openam.authentication.modules.line.LineOTPCommonUtils;

import org.apache.commons.lang.StringUtils;

/**
 * LINE Notify API のアクセストークンリクエストのクエリを生成するためのクラス。
 */
public class TokenRequest extends LineNotifyAPIRequest {

    /** グラントタイプ */
    private final String grantType = "authorization_code";

    /** 認可コード発行リクエストのレスポンスに含まれる認可コード */
    private String code;

    /** 認可コード発行リクエストのリダイレクトデスティネーションと同じ値 */
    private String redirectUri;

    /** LINE Notify に登録したサービスのクライアントID */
    private String clientId;

    /** LINE Notify に登録したサービスのクライアントシークレット */
    private String clientSecret;

    @Override
    public String createQuery(final boolean useEncode) {
        List<String> nameValues = new ArrayList<>();
        // For example, with code "c1" and clientId "id" set and useEncode false, the result is
        // grant_type=authorization_code&code=c1&client_id=id.
        nameValues.add("grant_type=" + grantType);
        if (code != null) {
            // Only caller-supplied values pass through the encoder; the constant grant type is
            // written as it is.
            nameValues.add("code=" + (useEncode ? LineOTPCommonUtils.encode(code) : code));
        }
        if (redirectUri != null) {
            nameValues.add("redirect_uri=" + (useEncode ? LineOTPCommonUtils.encode(redirectUri) : redirectUri));
        }
        if (clientId != null) {
            nameValues.add("client_id=" + (useEncode ? LineOTPCommonUtils.encode(clientId) : clientId));
        }
        if (clientSecret != null) {
            nameValues.add("client_secret=" + (useEncode ? LineOTPCommonUtils.encode(clientSecret) : clientSecret));
        }
        return StringUtils.join(nameValues, "&");
    }

    public String getGrantType() {
        return grantType;
    }

    public String getCode() {
        return code;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(final String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(final String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
