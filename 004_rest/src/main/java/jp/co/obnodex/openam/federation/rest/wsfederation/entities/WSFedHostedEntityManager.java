/*
 * Creates and updates hosted WS-Federation entities from JSON by building two linked objects: a
 * FederationElement holding metadata and a hosted FederationConfigElement holding extended
 * configuration. Both are keyed by the same entity ID. The IDP and SP role schemas held in
 * entitySchema turn the JSON into the contents of both objects. Before anything is written, the
 * code checks metaAliases for duplicates, checks the realm and keeps circles of trust consistent.
 * Only then are the objects written through WSFederationMetaManager, federation first and then
 * entity config. Attribute filters drop settings a hosted entity does not use, and the certificate
 * check ties the IDP signing key in the metadata to the signingCertAlias in the config.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities;

import com.sun.identity.wsfederation.common.WSFederationConstants;
import com.sun.identity.wsfederation.jaxb.entityconfig.AttributeElement;
import com.sun.identity.wsfederation.jaxb.entityconfig.BaseConfigType;
import com.sun.identity.wsfederation.jaxb.entityconfig.FederationConfigElement;
import com.sun.identity.wsfederation.jaxb.entityconfig.IDPSSOConfigElement;
import com.sun.identity.wsfederation.jaxb.entityconfig.SPSSOConfigElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.FederationElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.ObjectFactory;
import com.sun.identity.wsfederation.jaxb.wsfederation.TokenSigningKeyInfoElement;
import com.sun.identity.wsfederation.key.KeyUtil;
import com.sun.identity.wsfederation.meta.WSFederationMetaException;
import com.sun.identity.wsfederation.meta.WSFederationMetaManager;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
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
import org.forgerock.json.resource.ConflictException;
import org.forgerock.json.resource.InternalServerErrorException;
import org.forgerock.openam.utils.StringUtils;

/**
 * WSFederation SystemEntity（Hosted Entity）を操作するクラス.
 * 
 */
public class WSFedHostedEntityManager extends WSFedEntityManagerBase {

    /**
     * Constructor.
     * 
     * @param entitySchema WSFedHostedEntityスキーマ.
     */
    public WSFedHostedEntityManager(SystemEntitySchema<WSFedRoleSchema> entitySchema) {
        // Every create, update and filter step reads the IDP and SP schemas from this object, so
        // it must be set before any other method runs.
        this.entitySchema = entitySchema;
    }

    /**
     * Createを実行する.
     * 
     * @param realm   リソース対象領域.
     * @param entityID 作成するhostedエンティティID.
     * @param content  作成するhostedエンティティのconfig.
     * @throws BadRequestException 入力が不正な場合.
     * @throws InternalServerErrorException OpenSSOからの例外.
     * @throws ConflictException 同一のmetaAliasが既に存在する場合.
     */
    @Override
    public void createEntity(String realm, String entityID, JsonValue content)
            throws BadRequestException, InternalServerErrorException,
            ConflictException {
        try {
            // hostedエンティティをMetaに登録する
            if (!entitySchema.getIdpSchema().hasTarget(content)
                    && !entitySchema.getSpSchema().hasTarget(content)) {
                throw new BadRequestException("The entity has no role");
            }

            ObjectFactory metaFactory = new ObjectFactory();
            com.sun.identity.wsfederation.jaxb.entityconfig.ObjectFactory configFactory
                = new com.sun.identity.wsfederation.jaxb.entityconfig.ObjectFactory();

            // The metadata element and the config element get the same federation ID, which pairs
            // them when they are stored.
            FederationElement fedElement = metaFactory.createFederationElement();
            fedElement.setFederationID(entityID);

            FederationConfigElement fedConfig = configFactory.createFederationConfigElement();
            fedConfig.setFederationID(entityID);
            fedConfig.setHosted(true);

            // IDPが指定されていれば作成する
            if (entitySchema.getIdpSchema().hasTarget(content)) {
                // Each role writes into the shared fedElement, so a request with both roles ends
                // with a single metadata element that holds both role descriptors.
                entitySchema.getIdpSchema().createFederationFromJson(
                        metaFactory, realm, content, fedElement);

                IDPSSOConfigElement idpssoConfig = configFactory.createIDPSSOConfigElement();
                entitySchema.getIdpSchema().updateSSOConfigFromJson(
                        configFactory, realm, content, idpssoConfig);

                // The config list mixes IDP and SP entries; for a request with both roles it ends
                // up holding one of each, IDP first.
                fedConfig.getIDPSSOConfigOrSPSSOConfig().add(idpssoConfig);
            }

            // SPが指定されていれば作成する
            if (entitySchema.getSpSchema().hasTarget(content)) {
                entitySchema.getSpSchema().createFederationFromJson(
                        metaFactory, realm, content, fedElement);

                SPSSOConfigElement spssoConfig = configFactory.createSPSSOConfigElement();
                entitySchema.getSpSchema().updateSSOConfigFromJson(
                        configFactory, realm, content, spssoConfig);

                fedConfig.getIDPSSOConfigOrSPSSOConfig().add(spssoConfig);
            }

            // Both checks run on the complete config before anything is written, so a duplicate
            // metaAlias (409) or a realm error stores nothing.
            validateNewMetaAlias(realm, fedConfig);
            validateRealm(realm, fedConfig);

            WSFederationMetaManager metaManager = new WSFederationMetaManager();
            // The federation metadata is created before its entity config.
            metaManager.createFederation(realm, fedElement);
            metaManager.createEntityConfig(realm, fedConfig);
        } catch (JAXBException jaxbe) {
            throw new InternalServerErrorException("Internal Server Error",
                    jaxbe);
        } catch (WSFederationMetaException sme) {
            throw new InternalServerErrorException("Internal Server Error",
                    sme);
        } catch (CertificateEncodingException kse) {
            throw new InternalServerErrorException("Internal Server Error",
                    kse);
        }
    }

    /**
     * Updateを実行する.
     * 
     * @param realm   Realm.
     * @param entityID 更新対象の SystemEntity のエンティティID.
     * @param content 更新に使用するhostedエンティティのconfig.
     * @throws BadRequestException 入力が不正な場合.
     * @throws InternalServerErrorException OpenSSOからの例外.
     * @throws ConflictException 同一のmetaAliasが既に存在する場合.
     */
    @Override
    public void updateEntity(String realm, String entityID, JsonValue content)
            throws BadRequestException, InternalServerErrorException,
            ConflictException {
        try {
            ObjectFactory metaFactory = new ObjectFactory();
            com.sun.identity.wsfederation.jaxb.entityconfig.ObjectFactory configFactory
                = new com.sun.identity.wsfederation.jaxb.entityconfig.ObjectFactory();

            WSFederationMetaManager metaManager = new WSFederationMetaManager();
            // Both stored objects go through cloneWSFedJAXBObject and only the results are edited;
            // nothing is saved until setFederation and setEntityConfig run at the end.
            FederationElement fedElement = (FederationElement) SystemEntityUtils
                    .cloneWSFedJAXBObject(metaManager.getEntityDescriptor(realm,
                            entityID));
            FederationConfigElement fedConfig = (FederationConfigElement) SystemEntityUtils
                    .cloneWSFedJAXBObject(metaManager.getEntityConfig(realm,
                            entityID));
            // The circle-of-trust list is read from the first existing role before any role is
            // edited. A role added below inherits it, so both roles sit in the same circles of
            // trust.
            List<String> currentCOTs = getCurrentCOTs(fedConfig);
            List<String> roles = WSFedEntityUtils.getRoles(realm, entityID);

            // hasField says the request mentions the IDP section at all; hasTarget says that
            // section carries content. A section that is mentioned but empty asks for the IDP role
            // to be removed.
            if (entitySchema.getIdpSchema().hasField(content)) {
                if (entitySchema.getIdpSchema().hasTarget(content)) {
                    // Existing IDP role: the role is edited in place, and a stored entity whose
                    // config has no IDP block is treated as a server error.
                    if (roles.contains(WSFedEntityUtils.IDENTITY_PROVIDER)) {
                        entitySchema.getIdpSchema().updateFederationFromJson(
                                metaFactory, realm, content, fedElement);
                        IDPSSOConfigElement idpssoConfig = WSFederationMetaUtils
                                .getIDPSSOConfig(fedConfig);
                        if (idpssoConfig == null) {
                            throw new InternalServerErrorException(
                                    "Internal Server Error");
                        }
                        String currentMetaAlias = idpssoConfig.getMetaAlias();
                        // The metaAlias cannot change on update. It is captured before the JSON is
                        // applied and compared afterwards; any difference is rejected with 400.
                        entitySchema.getIdpSchema().updateSSOConfigFromJson(
                                configFactory, realm, content, idpssoConfig);
                        if (!currentMetaAlias.equals(idpssoConfig.getMetaAlias())) {
                            throw new BadRequestException("metaAlias does not match current value");
                        }
                    } else {
                        // IDP role added to an entity that lacked it: a fresh config block is
                        // built and given the circles of trust taken from the existing role.
                        entitySchema.getIdpSchema().createFederationFromJson(
                                metaFactory, realm, content, fedElement);
                        IDPSSOConfigElement idpssoConfig = configFactory
                                .createIDPSSOConfigElement();
                        entitySchema.getIdpSchema().updateSSOConfigFromJson(
                                configFactory, realm, content, idpssoConfig);
                        setCotAttribute(configFactory,
                                idpssoConfig.getAttribute(), currentCOTs);
                        fedConfig.getIDPSSOConfigOrSPSSOConfig().add(idpssoConfig);

                        // Only the new role goes into this scratch config, so the new metaAlias is
                        // checked against the realm without the entity's own existing aliases
                        // being counted as duplicates.
                        FederationConfigElement tmp = configFactory.createFederationConfigElement();
                        tmp.setFederationID(entityID);
                        tmp.setHosted(true);
                        tmp.getIDPSSOConfigOrSPSSOConfig().add(idpssoConfig);

                        validateNewMetaAlias(realm, tmp);
                        validateRealm(realm, tmp);
                    }
                } else {
                    // Removal drops the IDP descriptor from the metadata and its block from the
                    // config. Asking to remove a role the entity does not have is rejected with
                    // 400.
                    if (roles.contains(WSFedEntityUtils.IDENTITY_PROVIDER)) {
                        removeIDPElement(fedElement);
                        IDPSSOConfigElement idpssoConfig = WSFederationMetaUtils
                                .getIDPSSOConfig(fedConfig);
                        if (idpssoConfig == null) {
                            throw new InternalServerErrorException(
                                    "Internal Server Error");
                        }
                        fedConfig.getIDPSSOConfigOrSPSSOConfig().remove(idpssoConfig);
                    } else {
                        throw new BadRequestException("The entity does not have IDP role");
                    }
                }
            }
            // The SP section follows the same three cases as the IDP section: edit in place, add
            // as a new role, or remove.
            if (entitySchema.getSpSchema().hasField(content)) {
                if (entitySchema.getSpSchema().hasTarget(content)) {
                    if (roles.contains(WSFedEntityUtils.SERVICE_PROVIDER)) {
                        entitySchema.getSpSchema().updateFederationFromJson(
                                metaFactory, realm, content, fedElement);
                        SPSSOConfigElement spssoConfig = WSFederationMetaUtils
                                .getSPSSOConfig(fedConfig);
                        if (spssoConfig == null) {
                            throw new InternalServerErrorException(
                                    "Internal Server Error");
                        }
                        String currentMetaAlias = spssoConfig.getMetaAlias();
                        entitySchema.getSpSchema().updateSSOConfigFromJson(
                                configFactory, realm, content, spssoConfig);
                        if (!currentMetaAlias.equals(spssoConfig.getMetaAlias())) {
                            throw new BadRequestException("metaAlias does not match current value");
                        }
                    } else {
                        // New SP role: it gets the circles of trust taken from the existing IDP
                        // role before any edits, just as a new IDP role does.
                        entitySchema.getSpSchema().createFederationFromJson(
                                metaFactory, realm, content, fedElement);
                        SPSSOConfigElement spssoConfig = configFactory
                                .createSPSSOConfigElement();
                        entitySchema.getSpSchema().updateSSOConfigFromJson(
                                configFactory, realm, content, spssoConfig);
                        setCotAttribute(configFactory,
                                spssoConfig.getAttribute(), currentCOTs);
                        fedConfig.getIDPSSOConfigOrSPSSOConfig().add(spssoConfig);

                        FederationConfigElement tmp = configFactory.createFederationConfigElement();
                        tmp.setFederationID(entityID);
                        tmp.setHosted(true);
                        tmp.getIDPSSOConfigOrSPSSOConfig().add(spssoConfig);

                        validateNewMetaAlias(realm, tmp);
                        validateRealm(realm, tmp);
                    }
                } else {
                    if (roles.contains(WSFedEntityUtils.SERVICE_PROVIDER)) {
                        removeSPElement(fedElement);
                        SPSSOConfigElement spssoConfig = WSFederationMetaUtils
                                .getSPSSOConfig(fedConfig);
                        if (spssoConfig == null) {
                            throw new InternalServerErrorException(
                                    "Internal Server Error");
                        }
                        fedConfig.getIDPSSOConfigOrSPSSOConfig().remove(spssoConfig);
                    } else {
                        throw new BadRequestException("The entity does not have SP role");
                    }
                }
            }
            // An update may not strip every role. For example, removing the IDP from an IDP-only
            // entity empties both lists and fails with 400 before anything is saved.
            if (fedElement.getAny().isEmpty()
                    || fedConfig.getIDPSSOConfigOrSPSSOConfig().isEmpty()) {
                throw new BadRequestException("The entity will have no role");
            }

            // Metadata is written before config, the same order createEntity uses.
            metaManager.setFederation(realm, fedElement);
            metaManager.setEntityConfig(realm, fedConfig);
        } catch (JAXBException jaxbe) {
            throw new InternalServerErrorException("Internal Server Error",
                    jaxbe);
        } catch (WSFederationMetaException sme) {
            throw new InternalServerErrorException("Internal Server Error",
                    sme);
        } catch (CertificateEncodingException kse) {
            throw new InternalServerErrorException("Internal Server Error",
                    kse);
        }
    }

    @Override
    protected boolean sameLocation(FederationConfigElement fedConfig) {
        // For this manager a config counts as the same location only when it exists and is marked
        // hosted; null or remote configs return false.
        if ((null == fedConfig) || !fedConfig.isHosted()) {
            return false;
        }

        return true;
    }

    @Override
    protected void validateNewMetaAlias(String realm, FederationConfigElement fedConfig)
            throws BadRequestException, ConflictException {
        List<BaseConfigType> configs = fedConfig
                .getIDPSSOConfigOrSPSSOConfig();
        // Every config block must carry a non-empty metaAlias, and one block without it fails the
        // whole request with 400 before the meta manager is asked.
        List<String> newMetaAliases = new ArrayList<String>();
        for (BaseConfigType config : configs) {
            String metaAlias = config.getMetaAlias();
            if (!StringUtils.isEmpty(metaAlias)) {
                newMetaAliases.add(metaAlias);
            } else {
                throw new BadRequestException("metaAlias is not specified");
            }
        }

        try {
            WSFederationMetaManager metaManager = new WSFederationMetaManager();
            // All collected aliases are checked in one call, and any rejection from the meta
            // manager is reported as a duplicate.
            metaManager.validateMetaAliasForNewEntity(realm, newMetaAliases);
        } catch (WSFederationMetaException e) {
            // 既存のmetaAliasと重複する場合は Conflict と見做す
            throw new ConflictException("metaAlias is already exists", e);
        }
    }

    @Override
    protected void validateCertAlias(List<String> roles,
            FederationElement fedElement, FederationConfigElement fedConfig)
            throws BadRequestException {
        // IDPでない場合は確認不要
        if (!roles.contains(WSFedEntityUtils.IDENTITY_PROVIDER)) {
            return;
        }

        TokenSigningKeyInfoElement signingKeyInfo = WSFederationMetaUtils.getTokenSigningKeyInfoElement(fedElement);

        // fedConfig内の情報から該当箇所の設定値を取得する（name="signingCertAlias"）
        String configAlias = null;
        List<BaseConfigType> configs = fedConfig.getIDPSSOConfigOrSPSSOConfig();
        // The alias comes from the first value of a signingCertAlias attribute in an IDP block.
        // The loop does not stop at the first match, so a later matching attribute overrides an
        // earlier one, and an empty value list leaves the alias unset.
        for (BaseConfigType config : configs) {
            if (config instanceof IDPSSOConfigElement) {
                @SuppressWarnings("rawtypes")
                List<AttributeElement> attributes = config.getAttribute();
                for (AttributeElement attribute : attributes) {
                    if (attribute.getName().equals("signingCertAlias")) {
                        List<String> values = attribute.getValue();
                        if (!values.isEmpty()) {
                            configAlias = values.get(0);
                        }
                    }
                }
            }
        }

        // The metadata key and the config alias must be both absent or both present. Both absent
        // passes; exactly one present is a mismatch and fails with 400.
        if (signingKeyInfo == null && configAlias == null) {
            // 証明書が未設定の場合は確認不要
            return;
        } else if (signingKeyInfo == null && configAlias != null) {
            throw new BadRequestException("Certificates do not match between matadata and entityconfig");
        } else if (signingKeyInfo != null && configAlias == null) {
            throw new BadRequestException("Certificates do not match between matadata and entityconfig");
        } else {
            // With both present, the certificate is taken from the metadata and looked up in the
            // key provider. Its keystore alias must exist and equal the configured alias;
            // otherwise the request fails with 400.
            X509Certificate cert = KeyUtil.getCert(fedElement);
            if (cert == null) {
                throw new BadRequestException("Certificates do not match between matadata and entityconfig");
            }

            String keyAlias = KeyUtil.getKeyProviderInstance().getCertificateAlias(cert);
            if (keyAlias == null) {
                throw new BadRequestException("Certificate does not exist in keystore");
            } else if (!keyAlias.equals(configAlias)) {
                throw new BadRequestException("Certificates do not match between matadata and entityconfig");
            }
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected void filterIDPAttributeElements(
            com.sun.identity.wsfederation.jaxb.entityconfig.ObjectFactory configFactory,
            List<AttributeElement> attributes) {
        // The iterator's remove is used because entries are deleted while the list is being
        // walked.
        Iterator<AttributeElement> itr = attributes.iterator();
        while (itr.hasNext()) {
            AttributeElement attribute = itr.next();

            // hostedでは不要パラメタを削除
            if (IDPSSOConfig.isUnusedConfigByHosted(attribute.getName())) {
                itr.remove();
            } else if ("nameIdFormat".equals(attribute.getName())) {
                List values = attribute.getValue();
                if (values != null) {
                    // Each matching branch clears the list before adding its replacement, so later
                    // checks see the replaced list rather than the original labels. For example, a
                    // list holding both "UPN" and "Email" is cleared by the first branch, and the
                    // "Email" label is gone before the second check runs.
                    if (values.contains("UPN")) {
                        values.clear();
                        values.add(WSFederationConstants.NAMED_CLAIM_TYPES[0]);   // UPN
                    }
                    if (values.contains("Email")) {
                        values.clear();
                        values.add(WSFederationConstants.NAMED_CLAIM_TYPES[1]);   // Email
                    }
                    if (values.contains("Common Name")) {
                        values.clear();
                        values.add(WSFederationConstants.NAMED_CLAIM_TYPES[2]);   // Common Name
                    }
                }
            }
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected void filterSPAttributeElements(
            com.sun.identity.wsfederation.jaxb.entityconfig.ObjectFactory configFactory,
            List<AttributeElement> attributes) {
        // Unlike the IDP filter, the SP filter only removes attributes a hosted entity does not
        // use; it rewrites no values.
        Iterator<AttributeElement> itr = attributes.iterator();
        while (itr.hasNext()) {
            AttributeElement attribute = itr.next();

            // hostedでは不要パラメタを削除
            if (SPSSOConfig.isUnusedConfigByHosted(attribute.getName())) {
                itr.remove();
            }
        }
    }

    @SuppressWarnings("rawtypes")
    private List<String> getCurrentCOTs(FederationConfigElement fedConfig) {
        List<String> cotlist = new ArrayList<String>();
        List<BaseConfigType> configs = fedConfig.getIDPSSOConfigOrSPSSOConfig();
        // Only the first config block is read, and it must exist, because next() on an empty
        // iterator throws NoSuchElementException. Entities that already have a role always satisfy
        // this.
        BaseConfigType config = configs.iterator().next();
        List attributes = config.getAttribute();
        Iterator itr = attributes.iterator();
        while (itr.hasNext()) {
            AttributeElement attr = (AttributeElement) itr.next();
            // The values of the first cotlist attribute are copied into a new list; with no
            // cotlist attribute the result is empty.
            if (attr.getName().equals("cotlist")) {
                cotlist.addAll(attr.getValue());
                break;
            }
        }
        return cotlist;
    }

    @SuppressWarnings("unchecked")
    private void setCotAttribute(com.sun.identity.wsfederation.jaxb.entityconfig.ObjectFactory configFactory, List attributes, List<String> currentCOTs) throws JAXBException {
        // The cotlist attribute is always added, even when the list of circles of trust is empty,
        // so a newly added role always carries the attribute.
        AttributeElement element = configFactory.createAttributeElement();
        element.setName("cotlist");
        if (!currentCOTs.isEmpty()) {
            element.getValue().addAll(currentCOTs);
        }
        // The attribute is appended to the list passed in, which the callers obtain from the new
        // role's getAttribute.
        attributes.add(element);
    }
}
