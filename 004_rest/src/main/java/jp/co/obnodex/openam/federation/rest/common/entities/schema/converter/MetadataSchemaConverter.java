/*
 * Abstract converter between metadata objects and JSON. toJson is required. Every reader throws
 * UnsupportedOperationException unless a subclass overrides it, so each converter supports only
 * the readers of its own type.
 */
package jp.co.obnodex.openam.federation.rest.common.entities.schema.converter;

import java.util.List;

import javax.xml.bind.JAXBException;

import org.forgerock.json.JsonValue;

/**
 * Metadataの値とJsonValueを相互変換するクラス。
 */
public abstract class MetadataSchemaConverter {

    /**
     * Metadataの値をJsonValueにコンバートする。
     *
     * @param object OpenAMオブジェクト
     *
     * @return JsonValue互換の値
     */
    public abstract Object toJson(Object object);

    /**
     * Calling a reader the subclass did not override, such as asString on a boolean converter,
     * fails at run time rather than at compile time.
     */
    public String asString(JsonValue target) {
        throw new UnsupportedOperationException();
    }

    public Boolean asBoolean(JsonValue target) {
        throw new UnsupportedOperationException();
    }

    public Integer asInteger(JsonValue target) {
        throw new UnsupportedOperationException();
    }

    public List<String> asList(JsonValue target) {
        throw new UnsupportedOperationException();
    }

    public List<Object> asServices(JsonValue target) throws JAXBException {
        throw new UnsupportedOperationException();
    }

}
