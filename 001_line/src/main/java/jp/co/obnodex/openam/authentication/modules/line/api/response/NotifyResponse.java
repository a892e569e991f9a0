/*
 * Holds the status code and message Jackson reads from the notify endpoint's JSON reply;
 * ignoreUnknown makes extra properties in the reply be skipped instead of failing deserialization,
 * and absent ones leave 0 or null.
 */
package jp.co.obnodex.openam.authentication.modules.line.api.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * LINE Notify API の通知（api/notify）のレスポンス。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotifyResponse extends LineNotifyAPIResponse {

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
