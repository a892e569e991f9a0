package jp.co.obnodex.openam.authentication.modules.voice;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Date;

/**
 * Data including counter
 */
@JsonPropertyOrder({"date", "numberOfTimes"})
public class Counter {

    /** date */
    @JsonFormat(pattern="yyyy-MM-dd'T'HH:mm:ssXXX")
    private Date date;

    /** number of times */
    private int numberOfTimes;

    /**
     * Set date.
     * @param date
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Set number of times.
     * @param numberOfTimes
     */
    public void setNumberOfTimes(int numberOfTimes) {
        this.numberOfTimes = numberOfTimes;
    }

    /**
     * Get date.
     * @return date
     */
    public Date getDate() {
        return this.date;
    }

    /**
     * Get number of times.
     * @return number of times
     */
    public int getNumberOfTimes() {
        return this.numberOfTimes;
    }
}
