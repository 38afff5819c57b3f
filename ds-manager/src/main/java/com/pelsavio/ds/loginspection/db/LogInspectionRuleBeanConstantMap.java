/*
 * Integer codes for log inspection rule templates plus the name string for the basic-rule
 * template; TEMPLATE_DEFAULT shares the value 1 with TEMPLATE_BASICRULE.
 */
package com.pelsavio.ds.loginspection.db;

public class LogInspectionRuleBeanConstantMap
{
    public final static int TEMPLATE_OFF = 0;
    public final static int TEMPLATE_BASICRULE = 1;
    public final static int TEMPLATE_DEFAULT = 1;
    public final static String TEMPLATE_NAME_BASICRULE = "BASICRULE";
}
