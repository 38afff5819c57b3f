package com.dranotix.commoncore.email;

import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

/**
 * The mail server could not be reached, refused the sign-in, or refused a message. The reason is
 * a localizable resource whose pattern takes the server's URL as {0}.
 */
public class SMTPMailerException extends Exception {
    private static final long serialVersionUID = 1L;

    public static final Resource REASON_CONNECT = new Resource(CoreNamespace.CNS, "error.smtp.connect");
    public static final Resource REASON_AUTHENTICATION = new Resource(CoreNamespace.CNS, "error.smtp.authentication");
    public static final Resource REASON_SEND = new Resource(CoreNamespace.CNS, "error.smtp.send");

    private final Resource reasonResource;

    public SMTPMailerException(String message, Resource reasonResource, Throwable cause) {
        super(message, cause);
        this.reasonResource = reasonResource;
    }

    public Resource getReasonResource() {
        return reasonResource;
    }
}
