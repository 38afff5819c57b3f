package com.dranotix.manager.core.au;

import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

/**
 * The update components the manager knows by name. A component is identified by its class (the
 * group it belongs to) and its type within the class; rule updates also carry their fixed id.
 */
public class ComponentSignature
{
    /** Component classes and the resource key of their group name (iau.comp.grp.KEY). */
    public static final int CLASS_PATTERN = 1;
    public static final int CLASS_ENGINE = 2;
    public static final int CLASS_RULES = 3;
    public static final int CLASS_WEB = 4;
    public static final int CLASS_PRODUCT = 5;

    /** The class of a component, as its group key: DSRU, malware, web, product or other. */
    public static String getGroupKey(int klass)
    {
        switch (klass)
        {
        case CLASS_PATTERN:
        case CLASS_ENGINE:
            return "malware";
        case CLASS_RULES:
            return "DSRU";
        case CLASS_WEB:
            return "web";
        case CLASS_PRODUCT:
            return "product";
        default:
            return "other";
        }
    }

    public enum AuComponent
    {
        AgentPtn(CLASS_PATTERN, 1, 0, "agentPattern"),
        VirusPtn(CLASS_PATTERN, 2, 0, "virusPattern"),
        IntTrapPtn(CLASS_PATTERN, 3, 0, "intelliTrapPattern"),
        IntTrapExp(CLASS_PATTERN, 4, 0, "intelliTrapExceptionPattern"),
        SpywarePtn(CLASS_PATTERN, 5, 0, "spywarePattern"),
        ScanEng(CLASS_ENGINE, 1, 0, "scanEngine"),
        DsruPtn(CLASS_RULES, 2, 1208221751, "ruleUpdate");

        private final int klass;
        private final int type;
        private final int id;
        private final String key;

        AuComponent(int klass, int type, int id, String key)
        {
            this.klass = klass;
            this.type = type;
            this.id = id;
            this.key = key;
        }

        public int getKlass()
        {
            return klass;
        }

        public int getType()
        {
            return type;
        }

        /** The fixed id of the component, or 0 when it has none. */
        public int getId()
        {
            return id;
        }

        public Resource getNameStr()
        {
            return new Resource(CoreNamespace.CNS, "iau.comp." + key);
        }

        /** Whether a component of this class and type is this one. */
        public boolean matches(int klass, int type)
        {
            return this.klass == klass && this.type == type;
        }

        public static AuComponent find(int klass, int type)
        {
            for (AuComponent c : values())
            {
                if (c.matches(klass, type))
                {
                    return c;
                }
            }
            return null;
        }
    }
}
