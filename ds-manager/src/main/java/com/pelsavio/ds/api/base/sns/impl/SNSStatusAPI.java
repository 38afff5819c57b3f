/*
 * Records the outcome of one SNS forwarding attempt and echoes the request body back unchanged.
 * The status becomes a success flag, which is passed with the other reported fields to
 * AbstractSnsSender.updateLastForwardingAttempt under the request's user context.
 */
package com.pelsavio.ds.api.base.sns.impl;

import com.dranotix.manager.core.notifications.AbstractSnsSender;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.base.sns.contract.ISNSStatusAPI;
import com.pelsavio.ds.api.base.sns.objects.SNSStatus;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class SNSStatusAPI extends API<Integer> implements ISNSStatusAPI {

    public SNSStatusAPI() {
        super(null);
    }

    @Override
    public SNSStatus updateSNSStatus(HttpServletRequest request, SNSStatus requestSNSStatus) throws Exception {
        final UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // The attempt time is required because it is turned into a Date below; a missing body or
        // time gives BadRequestException.
        if (requestSNSStatus == null || requestSNSStatus.getLastAttemptTime() == null) {
            throw new BadRequestException();
        }

        // Any status other than SUCCESS, null included, is recorded as a failure.
        boolean isSuccess = requestSNSStatus.getStatus() == SNSStatus.Status.SUCCESS;

        AbstractSnsSender.updateLastForwardingAttempt(isSuccess, requestSNSStatus.getTopicArn(),
                new Date(requestSNSStatus.getLastAttemptTime()), requestSNSStatus.getMessage(), requestSNSStatus.getFailureReason(), context);

        return requestSNSStatus;
    }
}
