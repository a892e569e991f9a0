/*
 * Runs an OpenAM login step that phones the user, speaks a one-time code through the PinpointVoice
 * wrapper around Amazon Pinpoint SMS Voice, and checks the code the user types back. init resolves
 * the username from shared state, then the session property, then the old session, and builds the
 * config and code generator. process is a three-state machine: start chooses sending or
 * validation, send enforces a per-day call limit kept as JSON in a user attribute before placing
 * the call, and validate compares the entry with the stored code and its expiry. The identity,
 * stored code, expiry and wrong-entry count persist across process calls on one instance.
 */
package jp.co.obnodex.openam.authentication.modules.voice;

import com.amazonaws.SdkClientException;
import com.amazonaws.services.pinpointsmsvoice.model.TooManyRequestsException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.i18n.phonenumbers.NumberParseException;
import com.iplanet.dpro.session.service.InternalSession;
import com.iplanet.dpro.session.share.SessionInfo;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.authentication.spi.AMLoginModule;
import com.sun.identity.authentication.spi.AuthLoginException;
import com.sun.identity.authentication.spi.MessageLoginException;
import com.sun.identity.authentication.util.ISAuthConstants;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.AMIdentityRepository;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdSearchControl;
import com.sun.identity.idm.IdSearchOpModifier;
import com.sun.identity.idm.IdSearchResults;
import com.sun.identity.idm.IdType;
import com.sun.identity.shared.debug.Debug;

import java.io.IOException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import jp.co.obnodex.openam.authentication.modules.voice.audit.VoiceAuditor;
import jp.co.obnodex.openam.authentication.modules.voice.phoneNumber.E164PhoneNumber;
import jp.co.obnodex.openam.authentication.modules.voice.pinpoint.PinpointVoice;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.forgerock.guice.core.InjectorHolder;
import org.forgerock.openam.utils.CollectionUtils;

/**
 * VoiceOTPモジュールクラス
 */

public class VoiceOTP extends AMLoginModule {

  /**
   * Serves both as the resource bundle for spoken and displayed text and as the bundle of every
   * MessageLoginException, so failures show localized messages.
   */
  private static final String BUNDLE_NAME = "amAuthVoiceOTP";
  /**
   * One shared mapper reads and writes the counter JSON; its time zone is the JVM default, the
   * same zone DateUtils.isSameDay uses for its day comparison.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
    .setTimeZone(TimeZone.getDefault());
  private static final Debug DEBUG = Debug.getInstance(VoiceOTP.class.getSimpleName());
  // Set configuration property of the user search attributes
  private Set<String> userSearchAttributes = Collections.emptySet();
  /**
   * Resolved lazily on the first process call and reused, so the repository search runs once per
   * login.
   */
  private AMIdentity id = null;
  /**
   * Built from the module options in init; every later step reads its settings from here.
   */
  private Config voiceConfig;
  private ResourceBundle bundle = null;
  /**
   * Counts wrong entries for the whole login; a resend does not reset it, so the limit covers all
   * codes sent.
   */
  private int attempt = 0;
  private OTPGenerator otpGenerator = null;
  private String userName = null;
  /**
   * Overwritten on every send, so only the most recently spoken code can match.
   */
  private String storedOTP;
  /**
   * Epoch milliseconds, set only after the call succeeded and the counter was stored.
   */
  private long storedOTPExpirationTime;
  // ResourceBundle Properties
  private static final String VOICE_NAME = "voiceName";
  private static final String LANGUAGE_CODE = "languageCode";
  private static final String SSML_MESSAGE = "ssmlMessage";
  private static final String SSML_MESSAGE_OTP_SEPARATOR = "ssmlMessageOTPSeparator";
  // Remaining transmissions String ID
  private static final String REMAINING_TRANSMISSIONS = "remaining-transmissions";
  // States
  private static final int STATE_LOGIN_START = 1;
  private static final int STATE_SEND_OTP = 2;
  /**
   * On this page the callbacks are used by index: 0 is the replaced info text, 1 the password
   * field, 2 the confirmation buttons.
   */
  private static final int STATE_VALIDATE_OTP = 3;

  /**
   * Principalを返します。
   * @return Principal
   */
  @Override
  public Principal getPrincipal() {
    // Built from the userName resolved in init, which may be null if every lookup failed.
    return new VoiceOTPPrincipal(userName);
  }

  /**
   * 初期化処理
   */
  @Override
  public void init(Subject subject, Map sharedState, Map options) {

    DEBUG.message("VoiceOTP::init");

    //リソースバンドルの作成
    bundle = amCache.getResBundle(BUNDLE_NAME, getLoginLocale());
    //Principal取得
    userName = (String) sharedState.get(getUserKey());
    // Lookup order is shared state, then the UserToken session property, then the old session;
    // each step runs only if the previous left the name empty.
    if (StringUtils.isEmpty(userName)) {
      try {
        userName = getUserSessionProperty("UserToken");
      } catch (AuthLoginException e) {
        DEBUG.message("VoiceOTP::init: Cannot lookup username.");
      }
    }
    // Fall back to the old session when the shared state has no username.
    if (StringUtils.isEmpty(userName)) {
      userName = getUsernameFromOldSession();
    }
    DEBUG.message("VoiceOTP::init: userName: {}", userName);
    // VoiceOTP config
    if (options != null) {
      // With null options voiceConfig stays unset and the next line dereferences it, so options
      // are expected.
      voiceConfig = new Config(options);
    }
    // Create OTP code
    otpGenerator = new OTPGenerator(voiceConfig.getOtpLength(), DEBUG);
    // 指定ユーザーのエイリアス属性の集合を取得
    try {
      // These alias attributes let getIdentity retry by attribute when no user matches the name
      // itself; on failure the set stays empty and only the plain name search runs.
      userSearchAttributes = getUserAliasList();
    } catch (AuthLoginException e) {
      DEBUG.warning("{}.init: unable to retrieve search attributes", "VoiceOTP", e);
    }
    if (DEBUG.messageEnabled()) {
      DEBUG.message("{}.init : resbundle locale={}, user search attributes={}", "VoiceOTP", getLoginLocale(),
                    userSearchAttributes);
      DEBUG.message(
        "Authentication Level -> " + voiceConfig.getAuthLevel() + "\n" +
        "Access Key ID -> " + voiceConfig.getAccessKeyId() + "\n" +
        "Origination Phone Number -> " + voiceConfig.getOriginationPhoneNumber() + "\n" +
        "AWS Region -> " + voiceConfig.getRegion() + "\n" +
        "Country Code Attribute -> " + voiceConfig.getCountryCodeAttr() + "\n" +
        "Default Country Code -> " + voiceConfig.getCountryCode() + "\n" +
        "Telephone Number Attribute -> " + voiceConfig.getPhoneNumberAttr() + "\n" +
        "Counter Attribute -> " + voiceConfig.getCounterAttr() + "\n" +
        "Max Number of OTP Transmissions -> " + voiceConfig.getTransmissionLimit() + "\n" +
        "OTP Validity Length(min) -> " + voiceConfig.getOtpValidityDurationMin() + "\n" +
        "OTP Length -> " + voiceConfig.getOtpLength() + "\n" +
        "Auto Send OTP Code -> " + voiceConfig.getEnableAutoSendOTP() + "\n" +
        "Max Total Attempts of Validation -> " + voiceConfig.getMaxTotalAttempt() + "\n" +
        "Audit Logging -> " + voiceConfig.getEnableAuditLogging()
      );
    }
  }

  /**
   * Get the username from an OpenAM internal session in current authentication.
   * This helps when the shared state does not hold the username during module chaining.
   *
   * @return username retrieved from an OpenAM internal session. Return null if it is not existed.
   */
  private String getUsernameFromOldSession() {
    InternalSession session = null;
    try {
      // Reads the UserToken property from an SSOToken built on the old session's ID; any missing
      // session or lookup error yields null, which process then rejects.
      session = getLoginState("VoiceOTP").getOldSession();
      if (session == null) {
        DEBUG.error("VoiceOTP.getUsernameFromOldSession(): No internal session.");
        return null;
      }
      // get a session token and lookup username
      SSOTokenManager manager = SSOTokenManager.getInstance();
      SSOToken token = manager.createSSOToken(session.getID().toString());
      return token.getProperty("UserToken");
    } catch (AuthLoginException e) {
      DEBUG.error("VoiceOTP.getUsernameFromOldSession(): ", e);
      return null;
    } catch (SSOException e) {
      DEBUG.error("VoiceOTP.getUsernameFromOldSession(): ", e);
      return null;
    }
  }

  /**
   * process処理
   */
  @Override
  public int process(Callback[] callbacks, int state) throws LoginException {
    DEBUG.message("process: state = {}", state);
    // A null name means no earlier module identified the user, so this one cannot run first in a
    // chain.
    if (userName == null) {
      String message = "Need a authentication module before this in the authentication chain.";
      DEBUG.error("VoiceOTP.process(): {}", message);
      throw new AuthLoginException(message);
    }
    if (id == null) {
      // Null covers not found, repository errors and ambiguous matches alike.
      id = getIdentity();
      if (id == null) {
        DEBUG.error("VoiceOTP.process(): Failed to retrieve AMIdentity instance.");
        throw new MessageLoginException(BUNDLE_NAME, "occurProblem", null);
      }
    }

    HttpServletRequest _request = getHttpServletRequest();
    // Sending and validating need page callbacks, so a request without an HTTP request is refused.
    if (_request == null) {
      DEBUG.error(
        "VoiceOTP.process(): The request was null, this is an interactive module");
      throw new MessageLoginException(BUNDLE_NAME, "occurProblem", null);
    }

    switch (state) {

      case STATE_LOGIN_START:

        // Without auto-send the user lands on the validation page first and must press resend
        // (confirmation index 1) to get a call.
        if (voiceConfig.getEnableAutoSendOTP()) {
          return STATE_SEND_OTP;
        } else {
          return STATE_VALIDATE_OTP;
        }

      // 電話音声でOTPを送信します。with AWS Pinpoint SMS Voice
      case STATE_SEND_OTP: {

        // 電話番号と共に音声メッセージを送信するには、
        // VoiceOTP設定ページの次の設定が必要です。
        List<String> emptyConfigList = new ArrayList<String>();
        // Both settings are checked together so the log names every blank one at once.
        if (StringUtils.isEmpty(voiceConfig.getCounterAttr())) {
          emptyConfigList.add("Counter Attribute");
        }
        if (voiceConfig.getOriginationPhoneNumber().isEmpty()) {
          emptyConfigList.add("Origination Phone Number");
        }
        if (!emptyConfigList.isEmpty()) {
          DEBUG.error("VoiceOTP.process() : The following setting(s) is/are required, but blank or no valid setting: {}. Please reconfigure in the management console.", String.join(", ", emptyConfigList));
          throw new MessageLoginException(BUNDLE_NAME, "occurProblem", null);
        }

        // カウンター属性の値からカウンターを取得。カウンター属性の値が無い場合はnullのまま。
        Counter counter = null;
        String counterValue = null;
        try {
          // counterValue keeps the stored JSON as the before-value for auditing; a missing
          // attribute leaves counter null and a fresh one is made below.
          counterValue = getAttributeValue(voiceConfig.getCounterAttr());
          counter = OBJECT_MAPPER.readValue(counterValue, Counter.class);
        } catch (NoSuchElementException e) {
          DEBUG.message("VoiceOTP.process() : This user does not have a counter attribute: {}.", userName, e);
        } catch (IOException e) {
          DEBUG.error("VoiceOTP.process() : The counter attribute value is invalid.", e);
          throw new MessageLoginException(BUNDLE_NAME, "occurProblem", null);
        }
        // 本日の日付を取得
        Date now = new Date();
        // カウンター属性がある場合の処理
        if (counter != null) {
          // 送信回数が負、または日付が無い場合はException
          if (counter.getNumberOfTimes() < 0 || counter.getDate() == null) {
            DEBUG.error("VoiceOTP.process() : This user's counter attribute value is invalid: {}.", userName);
            throw new MessageLoginException(BUNDLE_NAME, "occurProblem", null);
          }
          // カウンター属性が本日の日付の場合
          if (DateUtils.isSameDay(now, counter.getDate())) {
            // 送信回数が送信回数上限であれば、Exceptionをスロー
            if (counter.getNumberOfTimes() >= voiceConfig.getTransmissionLimit()) {
              DEBUG.error("VoiceOTP.process() : No more messages can be sent to this user: {}.", userName);
              throw new MessageLoginException(BUNDLE_NAME, "reachedLimit", null);
            }
          } else {
            // 本日ではない属性値の場合は0にリセットする
            counter.setNumberOfTimes(0);
          }
        } else {
          // カウンター属性が無い場合の処理
          counter = new Counter();
        }
        // ユーザーの電話番号を取得
        String phoneNumber;
        try {
          // The phone number is mandatory, unlike the country code below.
          phoneNumber = getAttributeValue(voiceConfig.getPhoneNumberAttr());
        } catch (NoSuchElementException e) {
          DEBUG.error("VoiceOTP.process() : This user does not have a phone number attribute: {}.", userName, e);
          throw new MessageLoginException(BUNDLE_NAME, "occurProblem", null);
        }
        String countryCodeAttrValue = null;
        // The per-user country code is optional; when absent null is passed and applyE164Format
        // can use the configured default instead.
        if (!StringUtils.isEmpty(voiceConfig.getCountryCodeAttr())) {
          try {
            countryCodeAttrValue = getAttributeValue(voiceConfig.getCountryCodeAttr());
          } catch (NoSuchElementException e) {
            DEBUG.message("VoiceOTP.process() : This user does not have a country code attribute: {}.", userName);
          }
        }
        // 電話番号からE.164形式の電話番号を生成
        try {
          phoneNumber = E164PhoneNumber.applyE164Format(phoneNumber, countryCodeAttrValue, voiceConfig.getCountryCode());
        } catch (NumberParseException e) {
          DEBUG.error("VoiceOTP.process() : The country code or phone number is not valid.", e);
          throw new MessageLoginException(BUNDLE_NAME, "occurProblem", null);
        }
        // OTPコードを生成
        String _otpCode = otpGenerator.generateOTP();
        // Keep OTP code in order to check.
        storedOTP = _otpCode;
        // 数字の音声をプロパティファイルから読み込み、SSMLの<say-as>向けの設定を行い、OTPコードを設定
        List<String> _otpCodeList = Arrays.asList(_otpCode.split(""));
        int index = 0;
        for (String number : _otpCodeList) {
          _otpCodeList.set(index++, bundle.getString("voice." + number));
        }
        // The bundle's separator goes between spoken digits so the voice reads them one at a time.
        _otpCode = String.join(bundle.getString(SSML_MESSAGE_OTP_SEPARATOR), _otpCodeList);
        // プロパティファイルのSSMLメッセージのプレースホルダーにOTPコードを格納
        String ssmlTemplate = bundle.getString(SSML_MESSAGE);
        // Doubling apostrophes makes MessageFormat keep any quotes in the SSML template literally
        // instead of treating them as quoting, so only {0} is substituted.
        ssmlTemplate = ssmlTemplate.replace("'", "''");
        String message = MessageFormat.format(ssmlTemplate, _otpCode);
        // 音声メッセージに使用するvoiceName、languageCodeを設定
        String voiceName = bundle.getString(VOICE_NAME);
        String languageCode = bundle.getString(LANGUAGE_CODE);
        // 送信先の発信元電話番号を取得
        String originationPhoneNumber = null;
        try {
          // A TimeoutException means no origination number became free and is reported as too many
          // requests; a null result instead points to a wrong setting.
          originationPhoneNumber = new OriginationPhoneNumber(voiceConfig).getOriginationPhoneNumber();
        } catch (TimeoutException e) {
          DEBUG.message("VoiceOTP.process() : No available origination phone number found.");
          throw new MessageLoginException(BUNDLE_NAME, "tooManyRequests", null);
        }
        // 発信元電話番号が取得できなかった場合
        if (originationPhoneNumber == null) {
          DEBUG.message("VoiceOTP.process() : No available origination phone number found. Please make sure that origination phone number setting is correct.");
          throw new MessageLoginException(BUNDLE_NAME, "occurProblem", null);
        }
        DEBUG.message("VoiceOTP.process() : This phone number is used to send message: {}.", originationPhoneNumber);
        // PinpointVoiceのsendOTPメソッドを呼び出し、OTPを送信
        PinpointVoice pinpointVoice = new PinpointVoice(voiceConfig);
        try {
          // Throttling maps to tooManyRequests; bad arguments or SDK client errors map to
          // sendFailure, and in both cases the counter is left unchanged.
          pinpointVoice.sendOTP(message, phoneNumber, originationPhoneNumber, voiceName, languageCode);
        } catch (TooManyRequestsException e) {
          DEBUG.error("VoiceOTP.process() : Too many requests have been received.", e);
          throw new MessageLoginException(BUNDLE_NAME, "tooManyRequests", null);
        } catch (IllegalArgumentException | SdkClientException e) {
          DEBUG.error("VoiceOTP.process() : The AWS setting is wrong or there was some problem during transmission.", e);
          throw new MessageLoginException(BUNDLE_NAME, "sendFailure", null);
        }

        // 送信回数をインクリメントして、JSONにシリアライズ、カウンター属性に設定
        counter.setDate(now);
        counter.setNumberOfTimes(counter.getNumberOfTimes() + 1);
        String json;
        try { // serialize "counter" variable to the JSON string.
          json = OBJECT_MAPPER.writeValueAsString(counter);
        } catch (JsonProcessingException e) {
          DEBUG.error("VoiceOTP.process() : Failed to get the JSON string.", e);
          throw new MessageLoginException(BUNDLE_NAME, "occurProblem", null);
        }
        if (voiceConfig.getEnableAuditLogging()) {
          // Auditing needs the current login session; the audit records the before-value (null on
          // a first send) and the new JSON.
          InternalSession session = getLoginState("VoiceOTP").getSession();
          if (session == null) {
            DEBUG.error("VoiceOTP.process() : Failed to retrieve session.");
            throw new MessageLoginException(BUNDLE_NAME, "occurProblem", null);
          }
          SessionInfo sessionInfo = session.toSessionInfo();
          VoiceAuditor auditor = InjectorHolder.getInstance(VoiceAuditor.class);
          auditor.auditActivity(sessionInfo, id.getRealm(), id.getUniversalId(), counterValue, json);
        }
        // Set the counter attribute
        boolean success = setCounterAttr(json);
        if (!success) {
          DEBUG.error("VoiceOTP.process() : Failed to set the counter attribute.");
          throw new MessageLoginException(BUNDLE_NAME, "occurProblem", null);
        }
        // OTPコード有効期限を設定
        storedOTPExpirationTime = getDefaultExpirationTime();
        // The validation page's header and its info callback at index 0 are rewritten; with limit
        // 5 and count 2, remain is 3.
        substituteHeader(STATE_VALIDATE_OTP,bundle.getString("sendSuccess"));
        int remain = voiceConfig.getTransmissionLimit() - counter.getNumberOfTimes();
        int callbackIndex = 0;
        TextOutputCallback _tc =
          new TextOutputCallback(TextOutputCallback.INFORMATION, MessageFormat.format(bundle.getString(REMAINING_TRANSMISSIONS), remain));
        replaceCallback(STATE_VALIDATE_OTP, callbackIndex, _tc);

        return STATE_VALIDATE_OTP;
      }

      case STATE_VALIDATE_OTP: {

        // Index 1 on the confirmation callback means resend, which skips validation and leaves
        // attempt unchanged.
        ConfirmationCallback _cc = (ConfirmationCallback) callbacks[2];
        boolean isResendOTPCode = _cc.getSelectedIndex() == 1;

        if (isResendOTPCode) {
          return STATE_SEND_OTP;
        } else {
          PasswordCallback _pc = (PasswordCallback) callbacks[1];
          // The entry is compared as plain text with the stored code.
          String _enteredOTPCode = new String(_pc.getPassword());

          // 一致していた場合
          if (!StringUtils.isEmpty(_enteredOTPCode) && _enteredOTPCode.equals(storedOTP)) {
            // 有効期限をチェック
            boolean isExpired = System.currentTimeMillis() > storedOTPExpirationTime;
            if (isExpired) {
              String message = "OTP Code is expired";
              DEBUG.message("VoiceOTP.process(): " + message);

              // Marks this user as the failing identity for OpenAM's failure handling before
              // ending the login.
              setFailureID(userName);
              throw new MessageLoginException(BUNDLE_NAME, "expiredOTP", null);
            }

            // LOGIN_SUCCEED ends the module with success at the configured authentication level.
            setAuthLevel(voiceConfig.getAuthLevel());
            // ログイン成功
            return ISAuthConstants.LOGIN_SUCCEED;

          } else {
            DEBUG.message("VoiceOTP.process(): OTP Code is incorrect");
            // Example with max 3: the first wrong entry leaves 2 tries and redisplays the page;
            // the third makes attempt 3, not below 3, and ends with incorrectOTP.
            attempt++;
            // 検証回数内の場合
            if (attempt < voiceConfig.getMaxTotalAttempt()) {
              DEBUG.message("VoiceOTP.process(): Retry OTP Code validation");
              // 正しくない旨を伝えるためにヘッダーを置き換え
              String _messageFormat = bundle.getString("warning-incorrect-otp");
              int _lastValidationFailureNumber = voiceConfig.getMaxTotalAttempt() - attempt;
              substituteHeader(state, MessageFormat.format(_messageFormat, _lastValidationFailureNumber));

              return STATE_VALIDATE_OTP;

            } else {
              DEBUG.message("VoiceOTP.process(): Max number of validation trial exceeded");

              setFailureID(userName);
              throw new MessageLoginException(BUNDLE_NAME, "incorrectOTP", null);
            }
          }
        }
      }

      default:
        // Any state other than the three defined ones is rejected.
        DEBUG.error("VoiceOTP.process(): Illegal State");
        throw new AuthLoginException(BUNDLE_NAME, "illegalState", null);
    }
  }

  /**
   * OTP有効期限のEpochタイムを返却します。
   *
   * @return OTPのデフォルト有効期限情報をEpochタイム形式で返します
   */
  private long getDefaultExpirationTime() {
    return System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(voiceConfig.getOtpValidityDurationMin());
  }

  /**
   * 指定ユーザーのIDを取得します。
   *
   * @return AMIdentityユーザーインスタンス
   */
  private AMIdentity getIdentity() {

    // The name is searched exactly first; only an empty result with alias attributes configured
    // triggers a wildcard OR search matching the name against each alias.
    AMIdentity _theID = null;

    AMIdentityRepository _amIdRepo = getAMIdentityRepository(getRequestOrg());

    IdSearchControl _idsc = new IdSearchControl();
    _idsc.setAllReturnAttributes(true);
    Set<AMIdentity> _results = Collections.emptySet();
    try {
      IdSearchResults _searchResults = _amIdRepo.searchIdentities(IdType.USER, userName, _idsc);
      if (_searchResults.getSearchResults().isEmpty() && !userSearchAttributes.isEmpty()) {
        if (DEBUG.messageEnabled()) {
          DEBUG.message("{}.getIdentity : searching user identity with alternative attributes {}",
                        "VoiceOTP", userSearchAttributes);
        }
        // search other user aliases
        final Map<String, Set<String>> searchAVP = CollectionUtils.toAvPairMap(userSearchAttributes, userName);
        _idsc.setSearchModifiers(IdSearchOpModifier.OR, searchAVP);
        _searchResults = _amIdRepo.searchIdentities(IdType.USER, "*", _idsc);
      }
      if (_searchResults != null) {
        _results = _searchResults.getSearchResults();
      }
    } catch (SSOException e) {
      DEBUG.error("{}.getIdentity : Error searching Identities with username '{}' ", "VoiceOTP", userName, e);
    } catch (IdRepoException e) {
      DEBUG.error("{}.getIdentity : Module exception", "VoiceOTP", e);
    }
    // Zero or several matches both return null, so an ambiguous alias never picks a user.
    if (_results.isEmpty()) {
      DEBUG.error("{}.getIdentity : User '{}' is not found", "VoiceOTP", userName);
    } else if (_results.size() > 1) {
      DEBUG.error("{}.getIdentity : More than one user found for the userName '{}'", "VoiceOTP", userName);
    } else {
      _theID = _results.iterator().next();
    }
    return _theID;
  }

  /**
   * 指定属性値を取得します。
   *
   * @return 指定属性値（文字列）
   */
  private String getAttributeValue(String attrName) throws NoSuchElementException, MessageLoginException {
    // For a multi-valued attribute the chosen value depends on the iteration order of the returned
    // Set.
    String attrValue = null;
    try {
      // Only the first value of a multi-valued attribute is used. Repository errors are logged and
      // fail the login, while an attribute with no value throws NoSuchElementException from next().
      Set<String> Attribute = id.getAttribute(attrName);
      Iterator<String> iterator = Attribute.iterator();
      attrValue = iterator.next();
    } catch (SSOException | IdRepoException e) {
      DEBUG.error("VoiceOTP.getAttributeValue() : Voice OTP module exception : ", e);
      throw new MessageLoginException(BUNDLE_NAME, "occurProblem", null);
    }
    return attrValue;
  }

  /**
   * カウンター属性をセットします。
   *
   * @return 成功の場合はtrue、失敗の場合はfalse
   */
  private boolean setCounterAttr(String json) {
    // Replaces all values of the counter attribute with the single JSON string and persists it;
    // errors are logged and reported as false so the caller chooses the login message.
    boolean success = false;
    Map<String, Set> attrMap = new HashMap<>();
    Set<String> values = new HashSet<>();
    values.add(json);
    attrMap.put(voiceConfig.getCounterAttr(), values);
    try {
      id.setAttributes(attrMap);
      id.store();
      success = true;
    } catch (SSOException | IdRepoException e) {
      DEBUG.error("VoiceOTP.setCounterAttr() : Voice OTP module exception : ", e);
    }
    return success;
  }

}
