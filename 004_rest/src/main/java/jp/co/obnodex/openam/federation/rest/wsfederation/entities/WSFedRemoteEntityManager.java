/*
 * Manages WS-Federation entities held as remote, meaning the extended config is absent or not
 * marked hosted. Creation through this API is refused. updateEntity edits copies of the stored
 * metadata and extended config, only for roles the entity already has, and then writes both back.
 * The overrides adjust base-class hooks: sameLocation accepts entities with no config or with
 * hosted=false, validateNewMetaAlias forbids metaAlias in any role config, the certificate alias
 * check does nothing, and the attribute filters drop names that the remote sets in IDPSSOConfig
 * and SPSSOConfig do not use.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities;

import com.sun.identity.wsfederation.jaxb.entityconfig.AttributeElement;
import com.sun.identity.wsfederation.jaxb.entityconfig.BaseConfigType;
import com.sun.identity.wsfederation.jaxb.entityconfig.FederationConfigElement;
import com.sun.identity.wsfederation.jaxb.entityconfig.ObjectFactory;
import com.sun.identity.wsfederation.jaxb.wsfederation.FederationElement;
import com.sun.identity.wsfederation.meta.WSFederationMetaException;
import com.sun.identity.wsfederation.meta.WSFederationMetaManager;

import java.security.cert.CertificateEncodingException;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;

import jp.co.obnodex.openam.federation.rest.common.entities.SystemEntityUtils;
import jp.co.obnodex.openam.federation.rest.common.entities.schema.SystemEntitySchema;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.entityconfig.IDPSSOConfig;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.entityconfig.SPSSOConfig;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.WSFedRoleSchema;

import org.forgerock.json.JsonValue;
import org.forgerock.json.resource.BadRequestException;
import org.forgerock.json.resource.InternalServerErrorException;
import org.forgerock.openam.utils.StringUtils;

/**
 * WSFederation SystemEntity（Remote Entity）を操作するクラス.
 * Remote Entityはメタデータのインポートで作成し、更新では既存のロールの値だけを変更する。
 */
public class WSFedRemoteEntityManager extends WSFedEntityManagerBase {

    /**
     * Constructor.
     *
     * @param entitySchema WSFedRemoteEntityスキーマ.
     */
    public WSFedRemoteEntityManager(SystemEntitySchema<WSFedRoleSchema> entitySchema) {
        // entitySchema is an inherited field; it supplies the IdP and SP role schemas used by
        // updateEntity.
        this.entitySchema = entitySchema;
    }

    /**
     * Remote Entityはメタデータのインポートでのみ作成する。
     *
     * @throws BadRequestException 常に
     */
    @Override
    public void createEntity(String realm, String entityID, JsonValue content) throws BadRequestException {
        throw new BadRequestException("A remote entity is created by importing its metadata");
    }

    /**
     * Updateを実行する. ロールの追加・削除はできない。拡張メタデータが無ければ作成する。
     *
     * @param realm   Realm.
     * @param entityID 更新対象の SystemEntity のエンティティID.
     * @param content 更新に使用するremoteエンティティのconfig.
     * @throws BadRequestException 入力が不正な場合.
     * @throws InternalServerErrorException OpenSSOからの例外.
     */
    @Override
    public void updateEntity(String realm, String entityID, JsonValue content)
            throws BadRequestException, InternalServerErrorException {
        try {
            com.sun.identity.wsfederation.jaxb.wsfederation.ObjectFactory metaFactory
                = new com.sun.identity.wsfederation.jaxb.wsfederation.ObjectFactory();
            ObjectFactory configFactory = new ObjectFactory();

            WSFederationMetaManager metaManager = new WSFederationMetaManager();
            // Both objects are copied through an XML round trip, so the edits below do not touch
            // the objects returned by the meta manager until the save calls at the end.
            FederationElement fedElement = (FederationElement) SystemEntityUtils
                    .cloneWSFedJAXBObject(metaManager.getEntityDescriptor(realm, entityID));
            FederationConfigElement fedConfig = (FederationConfigElement) SystemEntityUtils
                    .cloneWSFedJAXBObject(metaManager.getEntityConfig(realm, entityID));
            // An entity imported without an extended config gets a fresh one for its entity ID,
            // marked remote. newConfig later selects createEntityConfig instead of
            // setEntityConfig.
            boolean newConfig = fedConfig == null;
            if (newConfig) {
                fedConfig = configFactory.createFederationConfigElement();
                fedConfig.setFederationID(entityID);
                fedConfig.setHosted(false);
            }
            // The roles present in the stored entity limit what an update may touch.
            List<String> roles = WSFedEntityUtils.getRoles(realm, entityID);

            if (entitySchema.getIdpSchema().hasField(content)) {
                // A present "idp" key must be non-null, and the entity must already have the IdP
                // role. Example: for an SP-only entity {"idp": {...}} is rejected, and {"idp":
                // null} is rejected for any entity.
                if (!entitySchema.getIdpSchema().hasTarget(content)
                        || !roles.contains(WSFedEntityUtils.IDENTITY_PROVIDER)) {
                    throw new BadRequestException("The IDP role of a remote entity cannot be added or removed");
                }
                entitySchema.getIdpSchema().updateFederationFromJson(metaFactory, realm, content, fedElement);
                // The IdP config element is looked up in the role list and appended if it is
                // missing, so a config that lacked it gains one.
                BaseConfigType idpssoConfig = WSFederationMetaUtils.getIDPSSOConfig(fedConfig);
                if (idpssoConfig == null) {
                    idpssoConfig = configFactory.createIDPSSOConfigElement();
                    fedConfig.getIDPSSOConfigOrSPSSOConfig().add(idpssoConfig);
                }
                entitySchema.getIdpSchema().updateSSOConfigFromJson(configFactory, realm, content, idpssoConfig);
            }
            if (entitySchema.getSpSchema().hasField(content)) {
                // The same rule applies to "sp": a null value, or a role the entity lacks, is
                // refused.
                if (!entitySchema.getSpSchema().hasTarget(content)
                        || !roles.contains(WSFedEntityUtils.SERVICE_PROVIDER)) {
                    throw new BadRequestException("The SP role of a remote entity cannot be added or removed");
                }
                entitySchema.getSpSchema().updateFederationFromJson(metaFactory, realm, content, fedElement);
                BaseConfigType spssoConfig = WSFederationMetaUtils.getSPSSOConfig(fedConfig);
                if (spssoConfig == null) {
                    spssoConfig = configFactory.createSPSSOConfigElement();
                    fedConfig.getIDPSSOConfigOrSPSSOConfig().add(spssoConfig);
                }
                entitySchema.getSpSchema().updateSSOConfigFromJson(configFactory, realm, content, spssoConfig);
            }

            // Nothing is stored until both roles have been converted, so a BadRequestException
            // raised above leaves the store untouched. Metadata is written before the extended
            // config.
            metaManager.setFederation(realm, fedElement);
            if (newConfig) {
                metaManager.createEntityConfig(realm, fedConfig);
            } else {
                metaManager.setEntityConfig(realm, fedConfig);
            }
        } catch (JAXBException | WSFederationMetaException | CertificateEncodingException e) {
            // Conversion and store failures become a 500. BadRequestException is not in the catch
            // list and reaches the caller as is.
            throw new InternalServerErrorException("Internal Server Error", e);
        }
    }

    /**
     * The config that updateEntity builds for an entity without one has hosted=false, so it also
     * passes this check.
     */
    @Override
    protected boolean sameLocation(FederationConfigElement fedConfig) {
        // A missing extended config counts as remote.
        return fedConfig == null || !fedConfig.isHosted();
    }

    /**
     * Remote Entityの拡張メタデータにはmetaAliasを指定しない。
     */
    @Override
    protected void validateNewMetaAlias(String realm, FederationConfigElement fedConfig)
            throws BadRequestException {
        // Each role config is checked. A null or empty metaAlias passes, and any other value
        // rejects the whole config.
        for (Object config : fedConfig.getIDPSSOConfigOrSPSSOConfig()) {
            if (!StringUtils.isEmpty(((BaseConfigType) config).getMetaAlias())) {
                throw new BadRequestException("metaAlias cannot be specified for a remote entity");
            }
        }
    }

    /**
     * Remote IdPの署名証明書はメタデータにあり、キーストアのエイリアスとは結びつかないので確認しない。
     */
    @Override
    protected void validateCertAlias(List<String> roles, FederationElement fedElement,
            FederationConfigElement fedConfig) {
    }

    @Override
    protected void filterIDPAttributeElements(ObjectFactory configFactory, List<AttributeElement> attributes) {
        // Iterator.remove lets entries be dropped while the list is walked in place. The removed
        // names are those in IDPSSOConfig's full set but not in its remote set, such as
        // "signingCertAlias", "wreplyList" and "cotlist". Names outside the full set are kept.
        Iterator<AttributeElement> itr = attributes.iterator();
        while (itr.hasNext()) {
            // remoteでは不要パラメタを削除
            if (IDPSSOConfig.isUnusedConfigByRemote(itr.next().getName())) {
                itr.remove();
            }
        }
    }

    @Override
    protected void filterSPAttributeElements(ObjectFactory configFactory, List<AttributeElement> attributes) {
        Iterator<AttributeElement> itr = attributes.iterator();
        while (itr.hasNext()) {
            // For SP the removed names are "spAccountMapper", "metaAlias" and "cotlist"; every
            // other SP name is in the remote set.
            if (SPSSOConfig.isUnusedConfigByRemote(itr.next().getName())) {
                itr.remove();
            }
        }
    }
}
