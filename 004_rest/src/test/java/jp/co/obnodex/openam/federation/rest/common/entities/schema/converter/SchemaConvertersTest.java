/*
 * Pins the null, absent, syntax and default rules of the config and metadata converters. Absent
 * input returns null, JSON null usually clears with an empty list, and bad input throws
 * IllegalArgumentException.
 */
package jp.co.obnodex.openam.federation.rest.common.entities.schema.converter;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.forgerock.json.JsonValue.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.List;

import org.forgerock.json.JsonValue;
import org.junit.Test;

public class SchemaConvertersTest {

    /**
     * A JsonValue wrapping null, as opposed to a missing field, which is passed as Java null.
     */
    private static final JsonValue NULL = json(null);

    /**
     * Fails unless the call throws IllegalArgumentException; other exceptions propagate.
     */
    private static void refuses(Runnable call) {
        try {
            call.run();
            fail("IllegalArgumentException expected");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void stringConfigAbsentMeansNoChangeNullMeansDelete() {
        EntityConfigSchemaConverter c = EntityConfigSchemaConverters.createStringConverter();
        assertNull(c.fromJson("/", null));
        assertEquals(emptyList(), c.fromJson("/", NULL));
        assertEquals(asList("a"), c.fromJson("/", json("a")));
        refuses(() -> c.fromJson("/", json(1)));
        // Only the first stored value is shown, and an empty first value reads as null.
        assertEquals("a", c.toJson(asList("a", "b")));
        assertNull(c.toJson(asList("", null)));
        c.validateImportedValues("/", asList("x"));
        // Imports with more than one value are refused for single-valued strings.
        refuses(() -> c.validateImportedValues("/", asList("a", "b")));
    }

    @Test
    public void passwordIsNeverShownNorCleared() {
        EntityConfigSchemaConverter c = EntityConfigSchemaConverters.createPasswordConverter();
        // Stored passwords never read back, and JSON null returns null, meaning no change instead
        // of a delete.
        assertNull(c.toJson(asList("secret")));
        assertNull(c.fromJson("/", NULL));
        assertEquals(asList("s"), c.fromJson("/", json("s")));
    }

    @Test
    public void booleanAndIntegerDefaultsAndSyntax() {
        EntityConfigSchemaConverter b = EntityConfigSchemaConverters.createBooleanConverter(true);
        // With no stored value, the default passed to the factory is returned.
        assertEquals(true, b.toJson(null));
        assertEquals(true, b.toJson(asList("TRUE")));
        // Reading compares to true without case, so any other text reads false, while imports must
        // be true or false in any case.
        assertEquals(false, b.toJson(asList("yes")));
        assertEquals(asList("false"), b.fromJson("/", json(false)));
        // A boolean field cannot be cleared with null.
        refuses(() -> b.fromJson("/", NULL));
        refuses(() -> b.validateImportedValues("/", asList("yes")));
        b.validateImportedValues("/", asList("FALSE"));

        EntityConfigSchemaConverter i = EntityConfigSchemaConverters.createIntegerConverter(600);
        // Unparsable stored text falls back to the default 600.
        assertEquals(600, i.toJson(asList("x")));
        assertEquals(5, i.toJson(asList("5")));
        assertEquals(asList("5"), i.fromJson("/", json(5)));
        // Only whole JSON numbers are accepted; a double or a numeric string is refused.
        refuses(() -> i.fromJson("/", json(5.0)));
        refuses(() -> i.fromJson("/", json("5")));
        refuses(() -> i.validateImportedValues("/", asList("5s")));
    }

    @Test
    public void listAndEnum() {
        EntityConfigSchemaConverter l = EntityConfigSchemaConverters.createListConverter();
        // A missing list reads as an empty list.
        assertEquals(emptyList(), l.toJson(null));
        assertEquals(asList("a", "b"), l.fromJson("/", json(asList("a", "b"))));
        assertEquals(emptyList(), l.fromJson("/", NULL));
        refuses(() -> l.fromJson("/", json(asList("a", 1))));
        refuses(() -> l.fromJson("/", json("a")));

        EntityConfigSchemaConverter e = EntityConfigSchemaConverters.createEnumConverter(
                asList((Object) "cookie", "user-agent"), "cookie");
        // An empty stored list reads as the default choice.
        assertEquals("cookie", e.toJson(emptyList()));
        assertEquals(asList("user-agent"), e.fromJson("/", json("user-agent")));
        refuses(() -> e.fromJson("/", json("header")));
        refuses(() -> e.validateImportedValues("/", asList("header")));
        // Even a repeated valid choice is refused, because the attribute holds one value.
        refuses(() -> e.validateImportedValues("/", asList("cookie", "cookie")));
    }

    @Test
    public void metadataConverters() {
        MetadataSchemaConverter s = MetadataSchemaConverters.createStringConverter();
        assertNull(s.asString(null));
        // For metadata strings, JSON null becomes the empty string.
        assertEquals("", s.asString(NULL));
        assertEquals("x", s.toJson("x"));
        refuses(() -> s.asString(json(true)));
        // Each converter supports only its own typed accessor; the others throw
        // UnsupportedOperationException.
        try {
            s.asBoolean(json(true));
            fail("a string converter has no boolean accessor");
        } catch (UnsupportedOperationException expected) {
            // wrong accessor
        }

        MetadataSchemaConverter b = MetadataSchemaConverters.createBooleanConverter();
        assertEquals(false, b.toJson(null));
        assertEquals(true, b.asBoolean(json(true)));
        refuses(() -> b.asBoolean(NULL));

        MetadataSchemaConverter i = MetadataSchemaConverters.createIntegerConverter();
        // The integer converter reads a non-Integer object as 0, even a numeric string.
        assertEquals(0, i.toJson("1"));
        assertEquals(Integer.valueOf(3), i.asInteger(json(3)));
        // 3L << 40 lies outside the int range and is refused.
        refuses(() -> i.asInteger(json(3L << 40)));

        MetadataSchemaConverter l = MetadataSchemaConverters.createListConverter();
        List<String> cleared = l.asList(NULL);
        assertEquals(emptyList(), cleared);
        assertNull(l.asList(null));
        // A null item in the list is refused.
        refuses(() -> l.asList(json(asList((Object) null))));
    }
}
