/*
 * Pins the URL helpers, form encoding, the three request query builders, the multipart writer and
 * the OTP generator to exact expected strings, so any change to separators, field order or
 * encoding fails here first. Every test works on in-memory values, except the multipart one, which
 * writes a small temporary file and reads its bytes back through the request.
 */
package jp.co.obnodex.openam.authentication.modules.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.identity.shared.debug.Debug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.obnodex.openam.authentication.modules.line.api.request.AuthorizeRequest;
import jp.co.obnodex.openam.authentication.modules.line.api.request.NotifyRequest;
import jp.co.obnodex.openam.authentication.modules.line.api.request.TokenRequest;

import org.junit.Test;

public class LineOTPCommonUtilsTest {

    @Test
    public void joinURLPutsOneSlashBetweenParts() {
        // Exactly one slash joins neighbours whatever slashes they carry: "a" + "b" + "/c" gives
        // "a/b/c".
        assertEquals("a/b/c", LineOTPCommonUtils.joinURL("a", "b", "/c"));
        assertEquals("a/b", LineOTPCommonUtils.joinURL("a/", "/b"));
        // Empty and null middle parts add nothing, and a trailing slash on the last part is kept.
        assertEquals("a/b/", LineOTPCommonUtils.joinURL("a/", "", null, "b/"));
        // A null first part still yields a leading slash, unlike a null middle part.
        assertEquals("/b", LineOTPCommonUtils.joinURL(null, "b"));
    }

    @Test
    public void joinQueryAddsQuestionMarkOrAmpersand() {
        // A leading "?" on the query is dropped and re-added as the separator, so "a" + "?x=1"
        // gives "a?x=1".
        assertEquals("a?x=1", LineOTPCommonUtils.joinQuery("a", "?x=1"));
        // Once the URL holds a "?", the separator is "&", and a leading "&" on the query is not
        // doubled.
        assertEquals("a?y=2&x=1", LineOTPCommonUtils.joinQuery("a?y=2", "&x=1"));
        // A URL ending in "?" still counts as having a query, so "&" is added, giving "a?&x=1".
        assertEquals("a?&x=1", LineOTPCommonUtils.joinQuery("a?", "x=1"));
        // A query that is empty after its "?" is stripped leaves the URL unchanged.
        assertEquals("a", LineOTPCommonUtils.joinQuery("a", "?"));
        // With a null URL only the query after a one-character separator is checked; which
        // separator is left open.
        assertEquals("x=1", LineOTPCommonUtils.joinQuery(null, "x=1").substring(1));
    }

    @Test
    public void encodeIsFormEncoding() {
        // Form encoding: space becomes "+", "&" and "=" are percent-encoded, and non-ASCII text is
        // encoded as UTF-8 bytes.
        assertEquals("a+b%26c%3D%E3%81%82", LineOTPCommonUtils.encode("a b&c=あ"));
        // Non-string values are encoded through their string form; null passes through as null.
        assertEquals("42", LineOTPCommonUtils.encode(42L));
        assertNull(LineOTPCommonUtils.encode(null));
    }

    @Test
    public void authorizeQueryHasFixedFieldsAndSetOnes() {
        AuthorizeRequest request = new AuthorizeRequest();
        // With nothing set only the fixed response_type and scope pairs appear; unset fields are
        // omitted, not sent empty.
        assertEquals("response_type=code&scope=notify", request.createQuery(true));
        request.setClientId("c d");
        request.setRedirectUri("http://h/cb");
        request.setState("s");
        request.setResponseMode("form_post");
        // Field order is fixed: response_type, client_id, redirect_uri, scope, state,
        // response_mode, so scope sits between set fields.
        assertEquals("response_type=code&client_id=c+d&redirect_uri=http%3A%2F%2Fh%2Fcb&scope=notify"
                + "&state=s&response_mode=form_post", request.createQuery(true));
        // createQuery(false) emits the same pairs with raw values, so "c d" and the redirect URI
        // stay unescaped.
        assertEquals("response_type=code&client_id=c d&redirect_uri=http://h/cb&scope=notify"
                + "&state=s&response_mode=form_post", request.createQuery(false));
    }

    @Test
    public void tokenAndNotifyQueries() {
        TokenRequest token = new TokenRequest();
        token.setCode("x/y");
        token.setClientId("abc");
        // grant_type is always first; unset redirect_uri and client_secret are left out, and "/"
        // in the code becomes %2F.
        assertEquals("grant_type=authorization_code&code=x%2Fy&client_id=abc", token.createQuery(true));
        NotifyRequest notify = new NotifyRequest();
        // An empty notify request has no fields at all, so its query is the empty string.
        assertEquals("", notify.createQuery(true));
        notify.setMessage("hi there");
        notify.setStickerPackageId(1L);
        notify.setStickerId(2L);
        notify.setImageFile(new File("ignored.png"));
        // The image file never enters the query; it travels only as a multipart part.
        assertEquals("message=hi+there&stickerPackageId=1&stickerId=2", notify.createQuery(true));
    }

    @Test
    public void multipartBodyHasAPartPerFieldAndTheFile() throws Exception {
        File image = File.createTempFile("otp", ".png");
        image.deleteOnExit();
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        NotifyRequest request = new NotifyRequest();
        request.setMessage("コード 123");
        request.setImageFile(image);
        request.setStickerId(7L);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        request.writeMultipartFormData(out);
        String nl = "\r\n";
        String delimiter = "--" + NotifyRequest.BOUNDARY;
        // ISO-8859-1 maps each byte to one char, so the raw PNG bytes and the UTF-8 bytes of the
        // Japanese message can be compared exactly.
        String body = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        // Parts follow field order (message, imageFile, stickerId), lines end in CRLF, the file
        // part adds filename and Content-Type, and the body closes with the delimiter plus "--".
        assertEquals(delimiter + nl + "Content-Disposition: form-data; name=\"message\"" + nl + nl
                + new String("コード 123".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + nl
                + delimiter + nl + "Content-Disposition: form-data; name=\"imageFile\"; filename=\""
                + image.getName() + "\"" + nl + "Content-Type: image/png" + nl + nl + "\u0089PNG" + nl
                + delimiter + nl + "Content-Disposition: form-data; name=\"stickerId\"" + nl + nl + "7" + nl
                + delimiter + "--" + nl, body);

        out.reset();
        new NotifyRequest().writeMultipartFormData(out);
        // With no fields set the body is only the closing delimiter.
        assertEquals(delimiter + "--" + nl, out.toString("UTF-8"));
    }

    @Test
    public void otpHasTheRequestedNumberOfDigits() throws Exception {
        OTPGenerator generator = new OTPGenerator(8, Debug.getInstance("test"));
        for (int i = 0; i < 20; i++) {
            // matches requires the whole string to be eight digits, and twenty draws make a length
            // that varies with the random value likely to show.
            assertTrue(generator.generateOTP().matches("\\d{8}"));
        }
    }
}
