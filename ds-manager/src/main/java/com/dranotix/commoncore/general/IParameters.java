package com.dranotix.commoncore.general;

/**
 * Named values read as text, numbers or booleans: a request's parameters, or the extra parameters
 * of a rule editor (ParametersImpl).
 */
public interface IParameters {
    /**
     * @return the value, trimmed, or "" when there is none
     */
    String getParameterAsString(String name);

    boolean getParameterAsBoolean(String name);

    /**
     * @return the value as a number, or 0 when there is none or it is not a number
     */
    int getParameterAsInt(String name);

    /**
     * @return the value as a number, or null when there is none or it is not a number
     */
    Integer getParameterAsInteger(String name);

    Long getParameterAsLongObj(String name);

    boolean isParameterNull(String name);
}
