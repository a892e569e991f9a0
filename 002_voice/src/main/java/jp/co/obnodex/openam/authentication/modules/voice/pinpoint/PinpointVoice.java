package jp.co.obnodex.openam.authentication.modules.voice.pinpoint;

import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.pinpointsmsvoice.AmazonPinpointSMSVoice;
import com.amazonaws.services.pinpointsmsvoice.AmazonPinpointSMSVoiceClient;
import com.amazonaws.services.pinpointsmsvoice.model.SSMLMessageType;
import com.amazonaws.services.pinpointsmsvoice.model.SendVoiceMessageRequest;
import com.amazonaws.services.pinpointsmsvoice.model.VoiceMessageContent;

import jp.co.obnodex.openam.authentication.modules.voice.Config;

/**
 * Pinpoint SMS Voice.
 */
public class PinpointVoice {
    /**
     * Supplies the access key, secret key and region, which are read on every send.
     */
    private final Config voiceConfig;

    /**
     * Constructor.
     *
     * @param config Voice OTP Config
     */
    public PinpointVoice(Config config) {
        this.voiceConfig = config;
    }

    /**
     * Send polly generated voice message by using Pinpoint SMS Voice.
     *
     * @param ssml               The SSML string of the message content.
     * @param destPhoneNumber    Destination phone number. (E.164 format)
     * @param originPhoneNumber  Origin phone number. (E.164 format)
     * @param voiceName          AWS Polly Voice ID.
     * @param languageCode       Language code for the language to be spoken.
     *
     * @throws IllegalArgumentException If the configured region is not valid.
     * @throws SdkClientException       Any service related error
     */
    public void sendOTP(String ssml, String destPhoneNumber, String originPhoneNumber, String voiceName,
            String languageCode) throws IllegalArgumentException, SdkClientException {

        // Create static credentials from the configured access key.
        AWSCredentialsProvider credentialsProvider = new AWSStaticCredentialsProvider(new BasicAWSCredentials(
                voiceConfig.getAccessKeyId(), voiceConfig.getSecretAccessKey()));

        // Create client.
        AmazonPinpointSMSVoice pinpoint = AmazonPinpointSMSVoiceClient.builder()
                .withRegion(Regions.fromName(voiceConfig.getRegion()))
                .withCredentials(credentialsProvider)
                .build();

        // A new client with static credentials is built on each call. Regions.fromName throws
        // IllegalArgumentException for an unknown region name before any request is made. The text
        // is passed on unchanged and is sent as SSML markup.

        // Create Voice message
        SSMLMessageType ssmlMessage = new SSMLMessageType()
                .withLanguageCode(languageCode)
                .withVoiceId(voiceName)
                .withText(ssml);
        // The language code and voice ID select the spoken language and the Polly voice used to
        // read the SSML.
        VoiceMessageContent content = new VoiceMessageContent()
                .withSSMLMessage(ssmlMessage);

        // Create request.
        SendVoiceMessageRequest request = new SendVoiceMessageRequest()
                .withDestinationPhoneNumber(destPhoneNumber)
                .withOriginationPhoneNumber(originPhoneNumber)
                .withContent(content);

        // Nothing is caught here. Service and network errors reach the caller as
        // SdkClientException or a subclass, and the response is not used. The client is shut
        // down after each send, so its connection pool is released.
        try {
            pinpoint.sendVoiceMessage(request);
        } finally {
            pinpoint.shutdown();
        }
    }
}
