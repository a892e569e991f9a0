/*
 * Factory methods return one converter per value type. A converter turns a stored list of strings
 * into a single JSON value for reading, turns request JSON back into a string list for writing,
 * and checks lists brought in by import. In fromJson, a Java null input returns null, meaning the
 * value is left as it is. A returned list is the value to store, and an empty list stands for
 * deletion. Emptiness comes from the base isEmpty, where a list holding only null or empty strings
 * counts as empty.
 */
package jp.co.obnodex.openam.federation.rest.common.entities.schema.converter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.forgerock.json.JsonValue;

/**
 * {@link org.forgerock.json.JsonValue}, {@link FederationEntityConfig}間の相互変換クラスを生成するクラス。
 */
public class EntityConfigSchemaConverters {

    /**
     * 文字列用コンバータを生成する。
     *
     * @return 文字列用コンバータ
     */
    public static EntityConfigSchemaConverter createStringConverter() {
        return new StringEntityConfigSchemaConverter();
    }

    /**
     * パスワード用コンバータを生成する。
     *
     * @return パスワード用コンバータ
     */
    public static EntityConfigSchemaConverter createPasswordConverter() {
        return new PasswordEntityConfigSchemaConverter();
    }

    /**
     * Boolean用コンバータを生成する。
     *
     * @return Boolean用コンバータ
     */
    public static EntityConfigSchemaConverter createBooleanConverter(boolean defaultValue) {
        return new BooleanEntityConfigSchemaConverter(defaultValue);
    }

    /**
     * Integer用コンバータを生成する。
     *
     * @return Integer用コンバータ
     */
    public static EntityConfigSchemaConverter createIntegerConverter(int defaultValue) {
        return new IntegerEntityConfigSchemaConverter(defaultValue);
    }

    /**
     * List用コンバータを生成する。
     *
     * @return List用コンバータ
     */
    public static EntityConfigSchemaConverter createListConverter() {
        return new ListEntityConfigSchemaConverter();
    }

    /**
     * 列挙用コンバータを生成する。
     *
     * @param choices choiceの配列
     *
     * @return 列挙用コンバータ
     */
    public static EntityConfigSchemaConverter createEnumConverter(List<Object> choices, String defaultValue) {
        return new EnumEntityConfigSchemaConverter(choices, defaultValue);
    }

    // 以降、コンバータ実装

    static class StringEntityConfigSchemaConverter extends EntityConfigSchemaConverter {

        /**
         * For ["", "b"], isEmpty sees "b" and returns false, so the result is the empty first
         * entry "".
         */
        @Override
        public Object toJson(List<String> values) {
            if (!isEmpty(values)) {
                // 複数あっても先頭の値のみ返す
                return values.get(0);
            }
            return null;
        }

        @Override
        public List<String> fromJson(String realm, JsonValue json) {
            if (json == null) {
                return null;
            }
            List<String> result = new ArrayList<>();
            if (json.isNull()) {
                return result; // JSONがnullの場合は値の削除として空リストを返す
            }
            if (json.isString()) {
                result.add(json.asString());
                return result;
            }
            throw new IllegalArgumentException("Invalid field value syntax");
        }

        @Override
        public void validateImportedValues(String realm, List<String> values) {
            if (!isEmpty(values)) {
                if (values.size() > 1) {
                   throw new IllegalArgumentException("Invalid attribute value syntax");
                }
            }
        }

    }

    static class PasswordEntityConfigSchemaConverter extends EntityConfigSchemaConverter {

        @Override
        public Object toJson(List<String> values) {
            return null;
        }

        @Override
        public List<String> fromJson(String realm, JsonValue json) {
            if (json == null || json.isNull()) {
                return null; // 未指定またはnullの場合は何もしない
            }
            List<String> result = new ArrayList<>();
            if (json.isString()) {
                result.add(json.asString());
                return result;
            }
            throw new IllegalArgumentException("Invalid field value syntax");
        }

        @Override
        public void validateImportedValues(String realm, List<String> values) {
            if (!isEmpty(values)) {
                if (values.size() > 1) {
                   throw new IllegalArgumentException("Invalid attribute value syntax");
                }
            }
        }

    }


    static class BooleanEntityConfigSchemaConverter extends EntityConfigSchemaConverter {

        /**
         * Returned by toJson when the stored list counts as empty.
         */
        boolean defaultValue;

        public BooleanEntityConfigSchemaConverter(boolean defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        public Object toJson(List<String> values) {
            if (!isEmpty(values)) {
                return Boolean.parseBoolean(values.get(0));
            }
            return defaultValue;
        }

        @Override
        public List<String> fromJson(String realm, JsonValue json) {
            if (json == null) {
                return null;
            }
            List<String> result = new ArrayList<>();
            if (json.isBoolean()) {
                result.add(Boolean.toString(json.asBoolean()));
                return result;
            }
            throw new IllegalArgumentException("Invalid field value syntax");
        }

        @Override
        public void validateImportedValues(String realm, List<String> values) {
            if (isEmpty(values)) {
                return;
            }
            if (values.size() > 1) {
               throw new IllegalArgumentException("Invalid attribute value syntax");
            }

            String value = values.get(0);
            if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
               throw new IllegalArgumentException("Invalid attribute value syntax");
            }
        }
    }

    static class IntegerEntityConfigSchemaConverter extends EntityConfigSchemaConverter {

        int defaultValue;

        public IntegerEntityConfigSchemaConverter(int defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        public Object toJson(List<String> values) {
            if (!isEmpty(values)) {
                try {
                    return Integer.parseInt(values.get(0));
                } catch (NumberFormatException ignored) {
                    // 数値でない場合はデフォルト値を返す
                }
            }
            return defaultValue;
        }

        @Override
        public List<String> fromJson(String realm, JsonValue json) {
            if (json == null) {
                return null;
            }
            List<String> result = new ArrayList<>();
            // The instanceof check keeps only values the JSON parser held as Integer. So 1.5 is
            // rejected with the syntax error, and so is a number held as Long.
            if (json.isNumber() && json.getObject() instanceof Integer) {
                result.add(Integer.toString(json.asInteger()));
                return result;
            }
            throw new IllegalArgumentException("Invalid field value syntax");

        }

        @Override
        public void validateImportedValues(String realm, List<String> values) {
            if (isEmpty(values)) {
                return;
            }
            if (values.size() > 1) {
               throw new IllegalArgumentException("Invalid attribute value syntax");
            }
            try {
               Integer.parseInt(values.get(0));
            } catch (NumberFormatException e) {
               throw new IllegalArgumentException("Invalid attribute value syntax");
            }
        }

    }

    static class ListEntityConfigSchemaConverter extends EntityConfigSchemaConverter {

        @Override
        public Object toJson(List<String> values) {
            if (!isEmpty(values)) {
                return values;
            }
            return Collections.emptyList();
        }

        @Override
        public List<String> fromJson(String realm, JsonValue json) {
            if (json == null) {
                return null;
            }
            List<String> result = new ArrayList<>();
            if (json.isNull()) {
                return result; // JSONがnullの場合は値の削除として空リストを返す
            }
            if (!json.isList()) {
                throw new IllegalArgumentException("Invalid field value syntax");
            }
            for (Object o : json.asList()) {
                if (o instanceof String) {
                    result.add((String) o);
                } else {
                    throw new IllegalArgumentException("Invalid field value syntax");
                }
            }
            return result;
        }

        @Override
        public void validateImportedValues(String realm, List<String> values) {
            //全部OK
        }
    }

    static class EnumEntityConfigSchemaConverter extends EntityConfigSchemaConverter {

        /**
         * List.contains compares with equals, so a String value only matches String entries.
         */
        List<Object> choices;
        String defaultValue;

        public EnumEntityConfigSchemaConverter(List<Object> choices, String defaultValue) {
            this.choices = choices;
            this.defaultValue = defaultValue;
        }

        @Override
        public Object toJson(List<String> values) {
            if (!isEmpty(values)) {
                return values.get(0);
            }
            return defaultValue;
        }

        @Override
        public List<String> fromJson(String realm, JsonValue json) {
            if (json == null) {
                return null;
            }
            List<String> result = new ArrayList<>();
            if (json.isString()) {
                    String value = json.asString();
                    if (!choices.contains(value)) {
                        throw new IllegalArgumentException("Invalid field value");
                    }
                    result.add(value);
                    return result;
             }
             throw new IllegalArgumentException("Invalid field value syntax");
        }

        @Override
        public void validateImportedValues(String realm, List<String> values) {
            if (isEmpty(values)) {
                return;
            }
            if (values.size() > 1) {
               throw new IllegalArgumentException("Invalid attribute value syntax");
            }
            if (!choices.contains(values.get(0))) {
               throw new IllegalArgumentException("Invalid attribute value");
            }
        }
    }

}
