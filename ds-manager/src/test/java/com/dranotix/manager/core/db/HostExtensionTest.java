/*
 * Exercises getEffectivePropertyValue through a minimal HostExtension subclass whose own value is
 * a plain field and whose global value is fixed at 7. Each call passes the own value and the
 * policy chain's value as suppliers. The test can therefore show which of them is read, and in
 * what order the search falls through.
 */
package com.dranotix.manager.core.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/**
 * A module setting of a computer (the module host extensions' getEffective... methods): the
 * computer's own value, else its policy chain's, else the global setting; -1 and null inherit.
 */
class HostExtensionTest
{
    /**
     * A minimal concrete extension with one HostID column and an empty reinitialize, just enough
     * to build one in memory.
     */
    static class ModuleHost extends HostExtension
    {
        private static final long serialVersionUID = 1L;

        Integer own;

        public SchemaTable getSchemaTable()
        {
            return new SchemaTable("modulehosts", new SchemaColumn[] { new SchemaColumn("HostID") });
        }

        public void reinitialize()
        {
        }

        public Integer getHostID()
        {
            return getPropertyAsInteger("HostID");
        }

        public void setHostID(Integer hostID)
        {
            setProperty("HostID", hostID);
        }

        Integer effective(Supplier<Integer> chain)
            throws Exception
        {
            // The own value is read through a lambda at call time, so each step can change the
            // field before calling; the first and last arguments are passed as null.
            return getEffectivePropertyValue(null, () -> own, chain, Integer.valueOf(7), null);
        }
    }

    @Test
    void theComputersOwnValueThenThePolicyChainThenTheGlobalSetting()
        throws Exception
    {
        ModuleHost host = new ModuleHost();
        host.own = Integer.valueOf(2);
        // The chain supplier fails the test if it is called, which shows that an own value of 2
        // ends the search before the chain is read.
        assertEquals(Integer.valueOf(2), host.effective(() -> fail("the chain is read only when the computer inherits")));

        host.own = Integer.valueOf(-1);
        assertEquals(Integer.valueOf(1), host.effective(() -> Integer.valueOf(1)));
        host.own = null;
        assertEquals(Integer.valueOf(1), host.effective(() -> Integer.valueOf(1)));

        // When the chain itself inherits, with -1 or null, the search falls through to the global
        // 7.
        assertEquals(Integer.valueOf(7), host.effective(() -> Integer.valueOf(-1)));
        assertEquals(Integer.valueOf(7), host.effective(() -> null));
    }
}
