/*
 * Factory methods return converters for string, boolean, integer and list metadata values. Each
 * overrides toJson and the one reader of its own type. toJson passes a value of the right type
 * through and otherwise returns a fallback. The readers return null for a Java null input and
 * throw IllegalArgumentException for JSON of the wrong type.
 */
package jp.co.obnodex.openam.federation.rest.common.entities.schema.converter;

import java.util.ArrayList;
import java.util.List;

import org.forgerock.json.JsonValue;

/**
 * {@link org.forgerock.json.JsonValue}, Metadata間の相互変換クラスを生成するクラス。
 */
public class MetadataSchemaConverters {

    /**
     * 文字列用コンバータを生成する。
     *
     * @return 文字列用コンバータ
     */
    public static MetadataSchemaConverter createStringConverter() {
        return new StringMetadataSchemaConverter();
    }

    /**
     * Boolean用コンバータを生成する。
     *
     * @return Boolean用コンバータ
     */
    public static MetadataSchemaConverter createBooleanConverter() {
        return new BooleanMetadataSchemaConverter();
    }

    /**
     * Integer用コンバータを生成する。
     *
     * @return Integer用コンバータ
     */
    public static MetadataSchemaConverter createIntegerConverter() {
        return new IntegerMetadataSchemaConverter();
    }

    /**
     * List用コンバータを生成する。
     *
     * @return List用コンバータ
     */
    public static MetadataSchemaConverter createListConverter() {
        return new ListMetadataSchemaConverter();
    }

    // 以降、コンバータ実装

    static class StringMetadataSchemaConverter extends MetadataSchemaConverter {

        @Override
        public Object toJson(Object object) {
            if (object instanceof String) {
                return object;
            }
            return null;
        }

        @Override
        public String asString(JsonValue target) {
            if (target == null) {
                return null;
            }
            if (target.isNull()) {
                return new String();
            }
            if (target.isString()) {
                return target.asString();
            }
            throw new IllegalArgumentException("Invalid field value syntax");
        }

    }

    static class BooleanMetadataSchemaConverter extends MetadataSchemaConverter {

        @Override
        public Object toJson(Object object) {
            if (object instanceof Boolean) {
                return object;
            }
            return false;
        }

        @Override
        public Boolean asBoolean(JsonValue target) {
            if (target == null) {
                return null;
            }
            if (target.isBoolean()) {
                return target.asBoolean();
            }
            throw new IllegalArgumentException("Invalid field value syntax");
        }
    }

    static class IntegerMetadataSchemaConverter extends MetadataSchemaConverter {

        @Override
        public Object toJson(Object object) {
            if (object instanceof Integer) {
                return object;
            }
            return 0;
        }

        @Override
        public Integer asInteger(JsonValue target) {
            if (target == null) {
                return null;
            }
            if (target.isNumber() && target.getObject() instanceof Integer) {
                return target.asInteger();
            }
            throw new IllegalArgumentException("Invalid field value syntax");
        }
    }

    /**
     * MultiValueアクセスはこのインスタンスに任せる。
     */
    static class ListMetadataSchemaConverter extends MetadataSchemaConverter {

        @Override
        public Object toJson(Object object) {
            if (object instanceof List) {
                // The list's elements are not checked to be strings.
                return object;
            }
            // A non-list input, null included, reads as null rather than as an empty list.
            return null;
        }

        @Override
        public List<String> asList(JsonValue target) {
            if (target == null) {
                return null;
            }

            List<String> result = new ArrayList<>();
            if (target.isNull()) {
                return result; // JSONがnullの場合は値の削除として空リストを返す
            }
            if (!target.isList()) {
                throw new IllegalArgumentException("Invalid field value syntax");
            }
            for (Object o : target.asList()) {
                if (o instanceof String) {
                    result.add((String) o);
                } else {
                    throw new IllegalArgumentException("Invalid field value syntax");
                }
            }
            return result;
        }
    }

}
