/*
 * Builds request URLs from pieces: joinURL glues path segments, adding a slash where neither side
 * has one and dropping one where both do, joinQuery appends a query string with "?" or "&"
 * depending on whether the path already holds a "?", and encode URL-encodes a value as UTF-8. All
 * three methods are static and keep no state, so they can be called in any order.
 */
package jp.co.obnodex.openam.authentication.modules.line;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;

/**
 * LineOTPPassword共通ユーティリティコレクションクラス
 *
 */
public class LineOTPCommonUtils {

    /**
     * 第一引数のURLに後続引数値を連結して返す。<br/>
     * 後続引数にURL文字列が含まれる場合、前後のスラッシュの有無を考慮して連結し返す。
     *
     * @param mainPath 連結対象のパス
     * @param subPaths 連結対象のパスの配列
     * @return 連結した後のText文字列
     */
    public static String joinURL(String mainPath, String... subPaths) {

        StringBuilder sb = new StringBuilder();
        String cursor;

        // An empty or null base is left out of the result, but cursor becomes "" so the first
        // segment still gets a leading slash: joinURL(null, "api") gives "/api".
        if (StringUtils.isEmpty(mainPath)) {
            cursor = "";
        } else {
            cursor = mainPath;
            sb.append(mainPath);
        }

        for (String subPath : subPaths) {

            if (StringUtils.isEmpty(subPath)) {
                continue;

            } else {
                boolean cusorEndsWithSplitter = StringUtils.endsWith(cursor, "/");
                boolean secondStartsWithSplitter = StringUtils.startsWith(subPath, "/");

                if (!cusorEndsWithSplitter && !secondStartsWithSplitter) {
                    sb.append("/" + subPath);

                } else if (cusorEndsWithSplitter && secondStartsWithSplitter) {
                    sb.append(subPath.substring(1, subPath.length()));

                } else {
                    sb.append(subPath);
                }
            }

            cursor = subPath;
        }

        return sb.toString();
    }

    /**
     * 第一引数のURLに対して第二引数のクエリ文字列を連結して返す。<br/>
     * 一般的な"?"連結のロジックの他に、
     * 既にQuery程が付加されたQueryString文字列や、
     * パスの最後に必要な"?"の付加などのケースも考慮して連結し返す。
     *
     * @param path 連結対象のパス
     * @param queryString 連結対象のクエリ文字列
     * @return 連結した後のパス
     */
    public static String joinQuery(String path, String queryString) {
        String _path = StringUtils.defaultIfEmpty(path, "");
        String _queryString = StringUtils.defaultIfEmpty(queryString, "");

        // Query先頭にある"&"、"?"は不要なので削除する
        // 原則として先頭のQuery指定は"&"、"?"不要として考えておく
        _queryString = _queryString.startsWith("&") || _queryString.startsWith("?")
                     ? _queryString.substring(1, _queryString.length())
                     : _queryString;

        // Checked after stripping, so a query of just "?" or "&" returns the path unchanged.
        if (StringUtils.isEmpty(_queryString)) {
            return _path;
        }

        // Any "?" in the path counts as an existing query: joinQuery("/a?x=1", "?y=2") gives
        // "/a?x=1&y=2".
        int index = _path.indexOf("?");

        if (index >= 0) {
            return _path + "&" + _queryString;

        } else {
            return _path + "?" + _queryString;
        }
    }

    /**
     * 引数の値をURL Encodeして返す。<br/>
     *
     * @param value 対象のオブジェクト
     * @return URL Encodeした後の文字列
     */
    public static String encode(Object value) {

        try {
            // Null maps to null rather than the text "null"; the catch also returns null, though
            // UTF-8 is a charset every Java platform must support.
            return value == null ? null : URLEncoder.encode(value.toString(), "UTF-8");

        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

}
