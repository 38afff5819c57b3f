package com.dranotix.commoncore.webclient.util;

/**
 * A screen or RPC model could not do its work; the servlet sends the user to the error page. A
 * custom error message, when set, is shown there instead of the generic one.
 */
public class ModelException extends Exception {
    private static final long serialVersionUID = 1L;

    private String customErrorMessage;
    private boolean logAsError = true;

    public ModelException(String message) {
        super(message);
    }

    public ModelException(Throwable cause) {
        super(cause);
    }

    public ModelException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getCustomErrorMessage() {
        return customErrorMessage;
    }

    public void setCustomErrorMessage(String customErrorMessage) {
        this.customErrorMessage = customErrorMessage;
    }

    /**
     * @return false when the failure is expected and is logged only at debug level
     */
    public boolean getLogAsError() {
        return logAsError;
    }

    public void setLogAsError(boolean logAsError) {
        this.logAsError = logAsError;
    }
}
