package com.pelsavio.manager.core.xdr.promotion.models;

import com.google.gson.annotations.SerializedName;

/**
 * The XDR promotion the console may show as a banner: whether it could be read, whether to show
 * it, its text and the button that opens XDR.
 */
public class FlywheelPromotion {
    private transient boolean successful;

    @SerializedName("showNotification")
    private boolean reportedShowNotification;

    @SerializedName("notificationMessage")
    private String notificationMessage;

    @SerializedName("notificationButtonLink")
    private String notificationButtonLink;

    @SerializedName("notificationButtonText")
    private String notificationButtonText;

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public boolean isReportedShowNotification() {
        return reportedShowNotification;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public String getNotificationButtonLink() {
        return notificationButtonLink;
    }

    public String getNotificationButtonText() {
        return notificationButtonText;
    }
}
