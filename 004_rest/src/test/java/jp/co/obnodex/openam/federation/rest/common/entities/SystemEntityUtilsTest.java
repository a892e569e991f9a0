/*
 * Tests the entity ID to path ID mapping and the wildcard matcher of SystemEntityUtils.
 */
package jp.co.obnodex.openam.federation.rest.common.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemEntityUtilsTest {

    @Test
    public void idIsAPathSafeReversibleFormOfTheEntityId() {
        String entityID = "https://sp.example.test/wsfed?x=1&y=ü";
        String id = SystemEntityUtils.getIdFromEntityId(entityID);
        // The ID may hold only letters, digits, underscore and hyphen, even for query characters
        // and non-ASCII input, and must decode back exactly.
        assertTrue(id, id.matches("[A-Za-z0-9_-]+"));
        assertEquals(entityID, SystemEntityUtils.getEntityIdFromId(id));
    }

    @Test
    public void wildcardMatchesAnyRunOfCharactersOnly() {
        assertTrue(SystemEntityUtils.wildcardMatch("https://sp.example.test/a", "*"));
        assertTrue(SystemEntityUtils.wildcardMatch("https://sp.example.test/a", "https://sp.*/a"));
        assertTrue(SystemEntityUtils.wildcardMatch("urn:a.b", "urn:a.b"));
        // A dot in the pattern is literal, not any character.
        assertFalse(SystemEntityUtils.wildcardMatch("urn:aXb", "urn:a.b"));
        assertFalse(SystemEntityUtils.wildcardMatch("https://idp.example.test", "*sp*"));
        // Brackets and parentheses are literal; only the star is special.
        assertTrue(SystemEntityUtils.wildcardMatch("a(b)[c]", "a(*)[c]"));
    }
}
