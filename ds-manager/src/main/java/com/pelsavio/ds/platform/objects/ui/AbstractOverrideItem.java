package com.pelsavio.ds.platform.objects.ui;

import java.sql.SQLException;
import java.util.Locale;

import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.hosts.ISecurityProfile;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

/**
 * One kind of override on the Overrides screen: how many settings of this kind a computer or
 * policy overrides, and how to clear them (the changes are written to the XMLWriter for the audit
 * record).
 */
public abstract class AbstractOverrideItem {

    public abstract Resource getName();

    public abstract int getHostOverrideCount(IHost host, TNSession session) throws SQLException;

    public abstract void clearHostOverrides(IHost host, XMLWriter changes, Locale locale, TNSession session) throws Exception;

    /**
     * The policy's overrides of this kind; by default 0 (for kinds that only computers override,
     * see {@link #isApplicableToSecurityProfiles()}).
     */
    public int getProfileOverrideCount(ISecurityProfile securityProfile, TNSession session) throws SQLException {
        return 0;
    }

    /**
     * Clears the policy's overrides of this kind; by default nothing.
     */
    public void clearProfileOverrides(ISecurityProfile securityProfile, XMLWriter changes, Locale locale,
            TNSession session) throws Exception {
    }

    /**
     * Whether policies can override this kind (else it is listed for computers only); by default
     * true.
     */
    public boolean isApplicableToSecurityProfiles() {
        return true;
    }

    /**
     * Whether the screen shows the number of overrides (else only "overridden"); by default true.
     */
    public boolean isShowCount() {
        return true;
    }
}
