package jp.co.obnodex.openam.federation.rest.common.entities;

import com.iplanet.sso.SSOToken;

import org.forgerock.json.JsonValue;
import org.forgerock.json.resource.BadRequestException;
import org.forgerock.json.resource.ConflictException;
import org.forgerock.json.resource.InternalServerErrorException;

/**
 * SystemEntity（フェデレーションのエンティティ）を操作するクラスのインターフェース。
 */
public interface SystemEntityManager {

    /**
     * エンティティをJSONで返す。
     *
     * @param token 呼び出し元のSSOトークン
     * @param realm レルム
     * @param entityID エンティティID
     * @return エンティティのJSON表現
     * @throws InternalServerErrorException OpenAMからの例外
     */
    JsonValue readEntity(SSOToken token, String realm, String entityID)
            throws InternalServerErrorException;

    /**
     * JSONからエンティティを作成する。
     *
     * @param realm レルム
     * @param entityID エンティティID
     * @param content エンティティのJSON表現
     * @throws BadRequestException 入力が不正な場合
     * @throws InternalServerErrorException OpenAMからの例外
     * @throws ConflictException 同一のmetaAliasが既に存在する場合
     */
    void createEntity(String realm, String entityID, JsonValue content)
            throws BadRequestException, InternalServerErrorException, ConflictException;

    /**
     * JSONでエンティティを更新する。
     *
     * @param realm レルム
     * @param entityID エンティティID
     * @param content 更新に使用するJSON表現
     * @throws BadRequestException 入力が不正な場合
     * @throws InternalServerErrorException OpenAMからの例外
     * @throws ConflictException 同一のmetaAliasが既に存在する場合
     */
    void updateEntity(String realm, String entityID, JsonValue content)
            throws BadRequestException, InternalServerErrorException, ConflictException;

    /**
     * エンティティを削除する。
     *
     * @param token 呼び出し元のSSOトークン
     * @param realm レルム
     * @param entityID エンティティID
     * @throws InternalServerErrorException OpenAMからの例外
     */
    void deleteEntity(SSOToken token, String realm, String entityID)
            throws InternalServerErrorException;

    /**
     * メタデータと拡張メタデータ（省略可）からエンティティをインポートする。
     *
     * @param token 呼び出し元のSSOトークン
     * @param realm レルム
     * @param metadata メタデータ
     * @param exMetadata 拡張メタデータ、無い場合はnull
     * @return インポートしたエンティティのエンティティID
     * @throws BadRequestException 入力が不正な場合
     * @throws InternalServerErrorException OpenAMからの例外
     * @throws ConflictException 同一のエンティティIDが既に存在する場合
     */
    String importEntity(SSOToken token, String realm, String metadata, String exMetadata)
            throws BadRequestException, InternalServerErrorException, ConflictException;

    /**
     * エンティティが存在するか判定する。
     *
     * @param token 呼び出し元のSSOトークン
     * @param realm レルム
     * @param entityID エンティティID
     * @param validateLocation hosted/remoteの区別もこのクラスに合うか判定する場合はtrue
     * @return 存在する場合はtrue
     * @throws InternalServerErrorException OpenAMからの例外
     */
    boolean entityExists(SSOToken token, String realm, String entityID, boolean validateLocation)
            throws InternalServerErrorException;
}
