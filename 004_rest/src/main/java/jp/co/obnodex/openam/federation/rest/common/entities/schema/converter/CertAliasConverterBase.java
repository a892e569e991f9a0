/*
 * Base for converters that deal with key aliases. Its static helper gathers the aliases of the key
 * provider's keystore into an unordered set.
 */
package jp.co.obnodex.openam.federation.rest.common.entities.schema.converter;

import com.sun.identity.saml2.key.KeyUtil;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * Keyエイリアス用のコンバータ。
 */
public abstract class CertAliasConverterBase extends EntityConfigSchemaConverter {

    /**
     * 秘密鍵の証明書エイリアスを取得する。
     *
     * @return 証明書エイリアス
     */
    public static Set<String> getPrivateKeyCertAliases() {
        Set<String> result = new HashSet<>();
        try {
            KeyStore ks = KeyUtil.getKeyProviderInstance().getKeyStore();
            Enumeration<String> e = ks.aliases();
            while (e.hasMoreElements()) {
                String alias = e.nextElement();
                // Only secret-key entries are skipped, so both private-key entries and
                // trusted-certificate entries end up in the result.
                if(ks.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class)) {
                    continue;
                }
                result.add(alias);
            }
        } catch (KeyStoreException e) {
            // 取得できない場合はそれまでに集めたエイリアスを返す
        }
        return result;
    }
}
