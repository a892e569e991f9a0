/*
 * Static helper that pulls the caller's SSO token out of a CREST request context. containsContext
 * is checked before asContext, so a context chain without an SSOTokenContext yields a checked
 * InternalServerErrorException, a 500 resource error, rather than whatever asContext does.
 */
package jp.co.obnodex.openam.core.rest.common;

import com.iplanet.sso.SSOToken;

import org.forgerock.json.resource.InternalServerErrorException;
import org.forgerock.openam.rest.resource.SSOTokenContext;
import org.forgerock.services.context.Context;

/**
 * RESTリクエストのSSOトークンを扱うユーティリティクラス。
 */
public class SSOTokenUtils {

    /**
     * 呼び出し元のSSOトークンを返す。
     *
     * @param context RESTコンテキスト
     * @return 呼び出し元のSSOトークン
     * @throws InternalServerErrorException コンテキストにSSOトークンが無い場合
     */
    public static SSOToken getCallerToken(Context context) throws InternalServerErrorException {
        if (!context.containsContext(SSOTokenContext.class)) {
            throw new InternalServerErrorException("No SSO token in the request context");
        }
        return context.asContext(SSOTokenContext.class).getCallerSSOToken();
    }
}
