/*
 * Subclass of AuthLoginException carrying only a message, so handlers for AuthLoginException also
 * catch it; catch it first to single out token rejection.
 */
package jp.co.obnodex.openam.authentication.modules.line.api.exception;

import com.sun.identity.authentication.spi.AuthLoginException;

/**
 * LINE Notify API がアクセストークンを無効（401）と応答したことを表す例外。
 */
public class InvalidTokenException extends AuthLoginException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message エラーメッセージ
     */
    public InvalidTokenException(String message) {
        super(message);
    }
}
