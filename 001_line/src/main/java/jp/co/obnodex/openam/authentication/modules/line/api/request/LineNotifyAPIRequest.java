package jp.co.obnodex.openam.authentication.modules.line.api.request;

/**
 * LINE Notify API へのリクエストを表す基底クラス。
 */
public abstract class LineNotifyAPIRequest {

    /**
     * クエリ文字列を生成します。
     * @param useEncode URLエンコードする場合はtrue
     * @return クエリ文字列
     */
    public abstract String createQuery(final boolean useEncode);
}
