/*
 * Supplies a shared placeholder TagHistory whose comment ID is -1 and whose user, tag set and log
 * date values are null, held in a one-element list.
 */
package com.pelsavio.ds.events.history;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ErrorTagHistory extends TagHistory {

    private static final TagHistory ERROR_HISTORY = new ErrorTagHistory();

    public static final int ERROR_COMMENT = -1;
    public static final List<TagHistory> ERROR_LIST = new ArrayList<>(Arrays.asList(ERROR_HISTORY));

    public ErrorTagHistory() {
        super(ERROR_COMMENT, null, null, null, null);
    }

}
