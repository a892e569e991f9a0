/*
 * Jackson target for the token status check: status code and message plus the target type and
 * target name, with unknown JSON properties skipped instead of failing deserialization. The client
 * tests read a 200 status, a USER target type, a non-null target and the inherited rate-limit
 * values from one instance; absent properties stay 0 or null.
 */
package jp.co.obnodex.openam.authentication.modules.line.api.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * LINE Notify API のトークン状態確認（api/status）のレスポンス。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatusResponse extends LineNotifyAPIResponse {

    /** ステータスコード */
    private int status;

    /** メッセージ */
    private String message;

    /** 通知先の種別（USER または GROUP） */
    private String targetType;

    /** 通知先の名前 */
    private String target;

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

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(final String targetType) {
        this.targetType = targetType;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(final String target) {
        this.target = target;
    }
}
