/*
 * Jackson target for the token exchange reply: status code, message and the issued token, the last
 * bound through @JsonProperty from the snake_case JSON key access_token rather than from the field
 * name. Unknown properties are skipped; an absent token leaves accessToken null.
 */
package jp.co.obnodex.openam.authentication.modules.line.api.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * LINE Notify API のアクセストークン発行（oauth/token）のレスポンス。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenResponse extends LineNotifyAPIResponse {

    /** ステータスコード */
    private int status;

    /** メッセージ */
    private String message;

    /** アクセストークン */
    @JsonProperty("access_token")
    private String accessToken;

    public int getStatus() {
        return status;
    }

    public void setStatus(final int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }
}
