// Stand-in for WebLogic's class of this name: only the members BRIMERO Admin Handler calls.
package com.bea.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {

    private static final DateFormatter DEFAULT = new DateFormatter();

    public static DateFormatter getDefaultInstance() {
        return DEFAULT;
    }

    public String formatDate(Date date) {
        // A new format each call: SimpleDateFormat is not safe across the check and mail threads.
        return new SimpleDateFormat("MMM d, yyyy h:mm:ss,SSS a z").format(date);
    }
}
