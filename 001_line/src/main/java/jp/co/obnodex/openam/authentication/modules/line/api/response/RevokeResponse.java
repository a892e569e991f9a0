/*
 * Holds the status code and message Jackson reads from the revoke endpoint's JSON reply;
 * properties the class lacks are skipped rather than failing, and absent ones leave status 0 and
 * message null.
 */
package jp.co.obnodex.openam.authentication.modules.line.api.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * LINE Notify API のトークン破棄（api/revoke）のレスポンス。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RevokeResponse extends LineNotifyAPIResponse {

    /** ステータスコード */
    private int status;

    /** メッセージ */
    private String message;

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
}
