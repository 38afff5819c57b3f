/*
 * Puts the tenant ID and a cleaned tenant name into the logging MDC under "TID" and "TNAME", so
 * later log lines carry the tenant. The context overload delegates to the tenant overload, and
 * both do nothing on null input.
 */
package com.pelsavio.ds.connector.common.util;

import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.ITenantInfo;
import com.pelsavio.ds.utils.io.SanitizeStringUtils;
import com.pelsavio.ds.utils.log.MDC;

public final class LogUtilities
{
    private LogUtilities()
    {
    }

    public static void setLogContext(IContext context)
    {
        if (context != null) {
            setLogContext(context.getTenantInfo());
        }
    }

    public static void setLogContext(ITenantInfo tenantInfo)
    {
        if (tenantInfo != null) {
            MDC.put("TID", tenantInfo.getID().toString());
            String tname = tenantInfo.getTenantName();
            // Pipes become underscores, e.g. "a|b" turns into "a_b", and names containing "@" are
            // further passed through the e-mail sanitizer.
            if (tname.contains("|")) {
                tname = tname.replaceAll("\\|", "_");
            }
            if (tname.contains("@")) {
                tname = SanitizeStringUtils.sanitizeEmailAddressForLog(tname);
            }
            MDC.put("TNAME", tname);
        }
    }
}
