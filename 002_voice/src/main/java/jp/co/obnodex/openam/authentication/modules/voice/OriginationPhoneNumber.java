package jp.co.obnodex.openam.authentication.modules.voice;

import com.iplanet.services.naming.WebtopNaming;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

public class OriginationPhoneNumber {

    private final Config voiceConfig;

    // Number of messages allowed per second for one phone number.
    private static int MESSAGES_PER_SECOND = 1;

    // Set the maximum number of times to attempt to get phone number.
    private static int LOOP_TIMES = 10;

    // Phone numbers currently used, with the time until which each is in use.
    private static Map<String, Date> usedPhoneNumber = new ConcurrentHashMap<String, Date>();

    public OriginationPhoneNumber(Config voiceConfig) {
        this.voiceConfig = voiceConfig;
    }

    /**
     * Get origination phone number.
     * @return phone number
     * @throws TimeoutException
     */
    public String getOriginationPhoneNumber() throws TimeoutException {

        String localServerHostName;
        try {
            localServerHostName = new URL(WebtopNaming.getLocalServer()).getHost();
        } catch (MalformedURLException e) {
            // Treat as no key matched.
            localServerHostName = null;
        }

        final Map<String, Set<String>> configMap = voiceConfig.getOriginationPhoneNumber();
        Set<String> originationPhoneNumbers;
        // Host-specific numbers, which already include the shared ones, take priority. Otherwise
        // only the shared set is used.
        if (configMap.containsKey(localServerHostName)) {
            originationPhoneNumbers = configMap.get(localServerHostName);
        } else {
            originationPhoneNumbers = configMap.get(null);
        }

        // Returns null when no number is configured for this host and there are no shared numbers.
        if (originationPhoneNumbers == null) {
            return null;
        }

        // Up to 10 tries with a 500 ms pause each, so it waits about 5 seconds in total before a
        // TimeoutException.
        for (int i = 0; i < LOOP_TIMES; i++) {
            String phoneNumber = getUnusedPhoneNumber(originationPhoneNumbers);
            if (phoneNumber != null) {
                return phoneNumber;
            }
            try {
                // Half of the per-message interval: with one message per second, it sleeps 500 ms.
                Thread.sleep(1000 / MESSAGES_PER_SECOND / 2);
            } catch (InterruptedException e) {
                // Nothing to do.
            }
        }
        throw new TimeoutException();
    }

    /**
     * Get unused phone number.
     *
     * @param originationPhoneNumbers Candidate set of phone numbers.
     * @return phone number not used. <code>null</code> if all phone numbers are being used.
     */
    synchronized private static String getUnusedPhoneNumber(Set<String> originationPhoneNumbers) {
        // isUsed is never reset to true inside the loop, but once it becomes false the method
        // returns, so each candidate is still judged on its own.
        boolean isUsed = true;
        for (String phoneNumber : originationPhoneNumbers) {
            if (usedPhoneNumber.containsKey(phoneNumber)) {
                Date dueDate = usedPhoneNumber.get(phoneNumber);
                // Strictly after the due date; a reservation ending exactly now still counts as in
                // use.
                if (new Date().compareTo(dueDate) > 0) { // If due date expired
                    isUsed = false;
                }
            } else {
                isUsed = false;
            }
            if (!isUsed) {
                Calendar dueDate = Calendar.getInstance();
                // A chosen number is reserved for 1000 / MESSAGES_PER_SECOND ms, which is 1000 ms
                // at the current rate.
                dueDate.add(Calendar.MILLISECOND, (1000 / MESSAGES_PER_SECOND));
                usedPhoneNumber.put(phoneNumber, dueDate.getTime());
                return phoneNumber;
            }
        }
        return null;
    }
}
