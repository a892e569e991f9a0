package jp.co.obnodex.openam.federation.rest.common.entities;

import com.sun.identity.wsfederation.meta.WSFederationMetaUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBException;

/**
 * SystemEntity のユーティリティメソッドを集約したユーティリティクラス。
 */
public class SystemEntityUtils {

    /**
     * エンティティIDからリソースIDを返す。エンティティIDはURLであることが多いため、
     * URLのパスに使えるBase64URL（パディング無し）で表す。
     *
     * @param entityID エンティティID
     * @return リソースID
     */
    public static String getIdFromEntityId(String entityID) {
        // Base64URL uses "-" and "_" instead of "+" and "/", so the ID fits in a URL path segment.
        // Example: "ab" encodes to "YWI" (without padding it would be "YWI=").
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(entityID.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * リソースIDからエンティティIDを返す。{@link #getIdFromEntityId(String)}の逆変換。
     *
     * @param id リソースID
     * @return エンティティID
     * @throws IllegalArgumentException リソースIDがBase64URLでない場合
     */
    public static String getEntityIdFromId(String id) {
        // The URL decoder accepts input without padding, so IDs from getIdFromEntityId decode
        // back. Characters outside the URL alphabet raise IllegalArgumentException.
        return new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
    }

    /**
     * 値がパターンに一致するか判定する。パターン中の"*"は任意の文字列に一致し、その他の文字はそのまま比較する。
     *
     * @param value 判定する値
     * @param pattern パターン
     * @return 一致する場合はtrue
     */
    public static boolean wildcardMatch(String value, String pattern) {
        // Every literal piece is quoted, so regex characters such as "." or "?" in the pattern
        // only match themselves.
        StringBuilder regex = new StringBuilder();
        // The limit -1 keeps trailing empty pieces, so a trailing "*" still adds ".*". Example:
        // "a*" splits into ["a", ""].
        String[] parts = pattern.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        // DOTALL lets "*" match line breaks too. matches() requires the whole value to match:
        // "a*c" matches "ac" and "abc" but not "abcd".
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
    }

    /**
     * WS-FederationのJAXBオブジェクトを複製する。元のオブジェクトは変更されない。
     *
     * @param object 複製するJAXBオブジェクト
     * @return 複製、{@code object}がnullの場合はnull
     * @throws JAXBException 変換に失敗した場合
     */
    public static Object cloneWSFedJAXBObject(Object object) throws JAXBException {
        if (object == null) {
            return null;
        }
        // Writing the object to XML and parsing it back gives a separate object tree. Editing the
        // copy leaves the argument unchanged.
        return WSFederationMetaUtils.convertStringToJAXB(WSFederationMetaUtils.convertJAXBToString(object));
    }
}
