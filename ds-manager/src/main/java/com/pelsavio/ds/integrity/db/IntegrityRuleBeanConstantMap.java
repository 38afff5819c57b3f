package com.pelsavio.ds.integrity.db;

/**
 * @class IntegrityRuleBeanConstantMap
 * <p>
 * This is where constants related to IntegrityRule and IntegrityRuleBean are stored together.
 */
public class IntegrityRuleBeanConstantMap {

    /** This is persisted into the database in order to indicate that the template in question is OFF */
    public static final int TEMPLATE_OFF = 0;

    /** This is persisted into the database in order to indicate that the template in question is BASE DIRECTORY */
    public static final int TEMPLATE_BASEDIRECTORY = 1;

    /** This is persisted into the database in order to indicate that the template in question is REGISTRY VALUE */
    public static final int TEMPLATE_REGISTRY_VALUE = 2;

    /** The default template is BASE DIRECTORY */
    public static final int TEMPLATE_DEFAULT = TEMPLATE_BASEDIRECTORY;

    /** This is the human readable name of the TEMPLATE_BASEDIRECTORY */
    public static final String TEMPLATE_NAME_BASEDIRECTORY = "BASEDIRECTORY";

    /** This is the human readable name of the TEMPLATE_REGISTRY_VALUE */
    public static final String TEMPLATE_NAME_REGISTRY_VALUE = "REGISTRY_VALUE";
    
    /** The registry base key root of the KEY */
    public static final String HKEY_CLASSES_ROOT = "HKEY_CLASSES_ROOT";
    /**
     * Only these four registry roots are listed in BASE_KEY_ROOTS.
     */
    public static final String HKEY_LOCAL_MACHINE = "HKEY_LOCAL_MACHINE";
    public static final String HKEY_USERS = "HKEY_USERS";
    public static final String HKEY_CURRENT_CONFIG = "HKEY_CURRENT_CONFIG";
    
    /**
     * The default root is also the first entry of BASE_KEY_ROOTS.
     */
    public static final String HKEY_DEFAULT = HKEY_CLASSES_ROOT;
    
    /**
     * The default stays first in this array; code that takes the first entry as the default
     * depends on that order.
     */
    public static final String[] BASE_KEY_ROOTS =
    { HKEY_CLASSES_ROOT, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG };
}
