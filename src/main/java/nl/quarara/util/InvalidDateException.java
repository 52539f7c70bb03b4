/*
 * Checked exception whose message names the storage format and the date value that could not be
 * parsed with it.
 */
package nl.quarara.util;

import java.math.BigDecimal;

public class InvalidDateException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidDateException(String format, BigDecimal date) {
        super(new StringBuffer("Specified DateFormat ").append(format).append(
                " causes invalid date during pasing ").append(date.toString())
                .toString());
    }

}
