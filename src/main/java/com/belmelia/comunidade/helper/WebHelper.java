/*
 * Gives screens static calls that fetch customer data (splash, info, descriptions, areas) through
 * DataComm, passing the customer id and the other arguments straight on. Each call first routes
 * its callback through getInterface, so callers may pass null when they don't need the result.
 */
package com.belmelia.comunidade.helper;

import com.belmelia.comunidade.application.App;
import com.belmelia.comunidade.connect.DataComm;
import com.belmelia.comunidade.listeners.ICommFeedback;

public class WebHelper {
    /**
     * Returns the callback unchanged, or, when it is null, a new anonymous ICommFeedback whose
     * CommCall ignores its id, success flag and data, so DataComm is never handed a null listener
     * from here.
     */
    private static ICommFeedback getInterface(ICommFeedback callback) {
        return callback == null ? new ICommFeedback() {
            @Override
            public void CommCall(String id, boolean success, Object data) {}
        } : callback;
    }


    public static void grabSplash(ICommFeedback baseActivity, String customerid, String splashVersion) {
        DataComm.getCustomerSplash(getInterface(baseActivity), customerid, splashVersion);
    }

    /**
     * The server argument is accepted here but not passed on.
     */
    public static void grabCustomerInfo(ICommFeedback baseActivity, String customerid, String server) {
        DataComm.getCustomerInfo(App.getAppContext(), getInterface(baseActivity), customerid, null);
    }

    public static void grabDescripts(ICommFeedback baseActivity, String customerid, String descsid) {
        DataComm.getDescripts(getInterface(baseActivity), customerid, descsid);
    }

    public static void grabAreas(ICommFeedback baseActivity, String customerid) {
        DataComm.getCustomerAreas(getInterface(baseActivity), customerid);
    }

}
