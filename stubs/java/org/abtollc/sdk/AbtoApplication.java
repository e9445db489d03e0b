// Stand-in for the SIP SDK the app imports; SIP is handed to JAIN-SIP.
package org.abtollc.sdk;

public class AbtoApplication extends android.app.Application {
    private AbtoPhone abtoPhone;

    public synchronized AbtoPhone getAbtoPhone() {
        if (abtoPhone == null) {
            abtoPhone = new AbtoPhone(this);
        }
        return abtoPhone;
    }
}
