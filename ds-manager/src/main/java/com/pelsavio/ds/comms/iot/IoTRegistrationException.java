/*
 * Checked exception for IoT registration failures; its two-argument forms turn a registrar
 * function error and status code into a fixed message.
 */
package com.pelsavio.ds.comms.iot;

public class IoTRegistrationException extends Exception {

    public IoTRegistrationException(String functionError, Integer statusCode) {
        super(formErrMsg(functionError, statusCode));
    }

    public IoTRegistrationException(String functionError, Integer statusCode, Throwable t) {
        super(formErrMsg(functionError, statusCode), t);
    }

    public IoTRegistrationException(String msg) {
        super(msg);
    }

    public IoTRegistrationException(Throwable t) {
        super(t);
    }

    /**
     * For example, a null function error with status 500 yields "IoT registration failed with
     * functionError=null, statusCode=500".
     */
    private static String formErrMsg(String functionError, Integer statusCode) {
        return "IoT registration failed with functionError=" + functionError + ", statusCode="
                + (statusCode == null ? "null" : statusCode);
    }

}
