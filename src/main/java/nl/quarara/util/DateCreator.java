/*
 * Builds a Date from year, 1-based month, day and optional time through one shared Calendar, with
 * milliseconds cleared; the other overloads call the six-argument one, which is synchronized
 * because all share that Calendar.
 */
package nl.quarara.util;

import java.util.Calendar;
import java.util.Date;

public class DateCreator {
    
    private static Calendar calendar = Calendar.getInstance();
    
    private DateCreator() {
        
    }

    public static Date create(int year, int month, int day) {
        
        return create(year, month, day, 0, 0, 0);
        
    }
    
    public synchronized static Date create(int year, int month, int day, int hours, int minutes) {
        
        return create(year, month, day, hours, minutes, 0);
                
    }
    
    public synchronized static Date create(int year, int month, int day, int hours, int minutes, int seconds) {
        
        // Non-lenient, so a value such as month 13 makes getTime throw IllegalArgumentException.
        calendar.setLenient(false);
        
        // January is 0
        calendar.set(year, month - 1, day, hours, minutes, seconds);
        calendar.set(Calendar.MILLISECOND, 0);
        
        return calendar.getTime();
        
    }
    
}
