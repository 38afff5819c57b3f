/*
 * Answers an RPC with a Banner element whose two attributes tell the page whether to show a
 * promotion banner and what HTML to put in it. The promotion is read from a cache only when
 * support is reported for the current context. The banner is shown only when that promotion is
 * present, successful and flagged for notification; otherwise the attributes are "false" and an
 * empty string.
 */
package com.dranotix.manager.webclient.rpcs;

import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.webclient.RPCBean;
import com.pelsavio.ds.utils.io.XMLWriter;
import com.pelsavio.manager.core.xdr.promotion.FlywheelPromotionUtilities;
import com.pelsavio.manager.core.xdr.promotion.models.FlywheelPromotion;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RPC Bean to hold and display the content for the XDR Marketing In-Product Promotion.
 *
 */
public class XDRMarketingPromotionBannerRPCBean extends RPCBean {
    protected static final Logger log = LoggerFactory.getLogger(XDRMarketingPromotionBannerRPCBean.class);

    /**
     * Serves both as the attribute-name prefix and as the element id that the close link hides, so
     * the page's banner element must carry this id.
     */
    private static final String XDR_MARKETING_PROMOTION_BANNER = "xdrMarketingPromotionBanner";

    /**
     * Process the RPC request.
     *
     * @return - whether successful
     * @throws ModelException
     * @throws AuthenticationException
     */
    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {
        try {
            FlywheelPromotion promotion = null;

            if (FlywheelPromotionUtilities.isSupportFlywheelPromotion(context)) {
                promotion = FlywheelPromotionUtilities.fetchCachedPromotionContent(context);
            } else {
                log.trace("Flywheel promotion is not supported.");
            }

            XMLWriter xml = new XMLWriter(false);
            xml.writeStartElement("Banner");

            // A null promotion covers both the unsupported case and an empty cache.
            if (promotion != null && promotion.isSuccessful() && promotion.isReportedShowNotification()) {

                StringBuilder message = new StringBuilder();
                message.append(promotion.getNotificationMessage());

                // The button, which opens the link in an 820x920 window, is added only when both
                // the link and the label are non-empty.
                if (!StringUtils.isEmpty(promotion.getNotificationButtonLink())
                        && !StringUtils.isEmpty(promotion.getNotificationButtonText())) {
                    message.append("<button id=\"open-xdr-console\" class=\"btn\" style=\"margin-left: 10px;\" type=\"button\" onclick=\"window.open('");
                    message.append(promotion.getNotificationButtonLink());
                    message.append("', '_blank', 'width=820,height=920');\">");
                    message.append(promotion.getNotificationButtonText());
                    message.append("</button>");
                }

                // Add a close button at the end. This will hide the div.
                message.append("<span style=\"float:right; padding-top: 5px; padding-right: 5px;\">");
                // The close link only hides the banner on the client side and returns false so
                // that the "#" href is not followed.
                message.append("<a class=\"close\" style=\"color: black;\" href=\"#\" onclick=\"$('#");
                message.append(XDR_MARKETING_PROMOTION_BANNER);
                message.append("').hide(); return false;\">");
                message.append("&times;</a>");
                message.append("</span>");

                // The HTML travels as an attribute value, so the client reads it from the
                // attribute with the _text suffix.
                xml.writeAttributeString(XDR_MARKETING_PROMOTION_BANNER, "true");
                xml.writeAttributeString(XDR_MARKETING_PROMOTION_BANNER + "_text", message.toString());
            } else {
                // If promotion is disabled, hide the notification.
                xml.writeAttributeString(XDR_MARKETING_PROMOTION_BANNER, "false");
                xml.writeAttributeString(XDR_MARKETING_PROMOTION_BANNER + "_text", "");
            }
            xml.writeEndElement();

            response.getWriter().println(xml.toString());
        } catch (IOException ex) {
            // Only IOException is wrapped here; other runtime failures propagate unchanged.
            throw new ModelException("Error on rpc", ex);
        }

        // Returns true whether the banner is shown or hidden.
        return true;
    }
}
