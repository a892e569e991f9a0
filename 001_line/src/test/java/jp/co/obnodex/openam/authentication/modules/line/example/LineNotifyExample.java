/*
 * Runs each client call in the only order that works: the code from the authorize redirect feeds
 * the token request, the token then feeds status, send and revoke, and the last status call is
 * expected to throw InvalidTokenException, which is caught and printed. Any other exception ends
 * main. Client id and redirect URI must match between the authorize and token requests.
 */
package jp.co.obnodex.openam.authentication.modules.line.example;

import com.sun.identity.shared.debug.Debug;

import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.obnodex.openam.authentication.modules.line.LineOTPCommonUtils;
import jp.co.obnodex.openam.authentication.modules.line.OTPGenerator;
import jp.co.obnodex.openam.authentication.modules.line.api.LineNotifyAPIClient;
import jp.co.obnodex.openam.authentication.modules.line.api.exception.InvalidTokenException;
import jp.co.obnodex.openam.authentication.modules.line.api.request.AuthorizeRequest;
import jp.co.obnodex.openam.authentication.modules.line.api.request.NotifyRequest;
import jp.co.obnodex.openam.authentication.modules.line.api.request.TokenRequest;
import jp.co.obnodex.openam.authentication.modules.line.api.response.StatusResponse;

/**
 * ライブラリの利用例：認可URLの生成、認可コードのトークン交換、状態確認、ワンタイムコードの通知、トークン破棄。
 *
 * 引数: authURL apiURL clientId clientSecret redirectUri
 */
public class LineNotifyExample {

    public static void main(String[] args) throws Exception {
        // Arguments by position: 0 authorize base, 1 API base, 2 client id, 3 client secret, 4
        // redirect URI; fewer than five ends in ArrayIndexOutOfBoundsException.
        String authURL = args[0];
        String apiURL = args[1];

        AuthorizeRequest authorize = new AuthorizeRequest();
        authorize.setClientId(args[2]);
        authorize.setRedirectUri(args[4]);
        authorize.setState("example-state");
        String authorizeURL = LineOTPCommonUtils.joinQuery(
                LineOTPCommonUtils.joinURL(authURL, "oauth/authorize"), authorize.createQuery(true));
        System.out.println("authorize URL : " + authorizeURL);

        // The user's browser would follow this URL; here the redirect is read directly.
        HttpURLConnection con = (HttpURLConnection) new URL(authorizeURL).openConnection();
        // Must be set before getHeaderField, which sends the request; otherwise the redirect would
        // be followed and no Location would remain.
        con.setInstanceFollowRedirects(false);
        String location = con.getHeaderField("Location");
        String code = location.replaceAll(".*[?&]code=([^&]*).*", "$1");
        System.out.println("redirected to : " + location);

        LineNotifyAPIClient client = new LineNotifyAPIClient(authURL, apiURL, 5000, 5000);
        TokenRequest tokenRequest = new TokenRequest();
        tokenRequest.setCode(code);
        tokenRequest.setRedirectUri(args[4]);
        tokenRequest.setClientId(args[2]);
        tokenRequest.setClientSecret(args[3]);
        // The token request carries the same client id and redirect URI as the authorize request.
        String accessToken = client.token(tokenRequest);
        System.out.println("access token  : " + accessToken);

        StatusResponse status = client.status(accessToken);
        System.out.println("status        : " + status.getStatus() + " " + status.getMessage()
                + ", targetType=" + status.getTargetType() + ", target=" + status.getTarget());

        // Six digits, independent of the token; the same code is printed as part of the sent
        // message.
        String otp = new OTPGenerator(6, Debug.getInstance("LineNotifyExample")).generateOTP();
        NotifyRequest notify = new NotifyRequest();
        notify.setMessage("Your one-time code is " + otp);
        client.send(accessToken, notify);
        System.out.println("notify        : sent \"" + notify.getMessage() + "\"");

        client.revoke(accessToken);
        System.out.println("revoke        : done");

        // Revocation takes effect at once, so this status call is expected to throw.
        try {
            client.status(accessToken);
            System.out.println("status after revoke: still valid (unexpected)");
        } catch (InvalidTokenException e) {
            System.out.println("status after revoke: InvalidTokenException: " + e.getMessage());
        }
    }
}
