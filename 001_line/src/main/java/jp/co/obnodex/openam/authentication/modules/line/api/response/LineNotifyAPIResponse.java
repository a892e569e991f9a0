/*
 * Base class for LINE Notify API response objects. It carries five rate-limit counters beside
 * whatever fields a subclass binds from JSON. The counters are marked @JsonIgnore, so Jackson
 * neither reads nor writes them, and they change only through the setters. Until they are set, the
 * int counters and the long reset value stay 0.
 */
package jp.co.obnodex.openam.authentication.modules.line.api.response;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * LINE Notify API からのレスポンスを表す基底クラス。
 */
public abstract class LineNotifyAPIResponse {

    /** レート制御ヘッダの値 */
    @JsonIgnore
    private int xRateLimitLimit;

    /** レート制御ヘッダの値 */
    @JsonIgnore
    private int xRateLimitRemaining;

    /** レート制御ヘッダの値 */
    @JsonIgnore
    private int xRateLimitImageLimit;

    /** レート制御ヘッダの値 */
    @JsonIgnore
    private int xRateLimitImageRemaining;

    /** レート制御ヘッダの値 */
    @JsonIgnore
    private long xRateLimitReset;

    @Override
    public String toString() {
        // The label is fixed, so every subclass prints this same name unless it overrides
        // toString, and only the five counters are shown.
        return "LineNotifyApiResponse [xRateLimitLimit=" + xRateLimitLimit + ", xRateLimitRemaining="
                + xRateLimitRemaining + ", xRateLimitImageLimit=" + xRateLimitImageLimit
                + ", xRateLimitImageRemaining=" + xRateLimitImageRemaining + ", xRateLimitReset=" + xRateLimitReset
                + "]";
    }

    public int getXRateLimitLimit() {
        return xRateLimitLimit;
    }

    public void setXRateLimitLimit(final int xRateLimitLimit) {
        this.xRateLimitLimit = xRateLimitLimit;
    }

    public int getXRateLimitRemaining() {
        return xRateLimitRemaining;
    }

    public void setXRateLimitRemaining(final int xRateLimitRemaining) {
        this.xRateLimitRemaining = xRateLimitRemaining;
    }

    public int getXRateLimitImageLimit() {
        return xRateLimitImageLimit;
    }

    public void setXRateLimitImageLimit(final int xRateLimitImageLimit) {
        this.xRateLimitImageLimit = xRateLimitImageLimit;
    }

    public int getXRateLimitImageRemaining() {
        return xRateLimitImageRemaining;
    }

    public void setXRateLimitImageRemaining(final int xRateLimitImageRemaining) {
        this.xRateLimitImageRemaining = xRateLimitImageRemaining;
    }

    /**
     * Reset is a long, unlike the other counters, so it can hold values beyond the int range.
     */
    public long getXRateLimitReset() {
        return xRateLimitReset;
    }

    public void setXRateLimitReset(final long xRateLimitReset) {
        this.xRateLimitReset = xRateLimitReset;
    }
}
