package com.pelsavio.ds.platform.api;

/**
 * Base manager class with common elements.
 */
public abstract class AbstractManager {
    
    /**
     * Platform object.
     */
    protected Platform platform;
    
    /**
     * Subclasses register and deregister their hooks under this platform's namespace.
     */
    public AbstractManager(Platform platform) {
        this.platform = platform;
    }

    /**
     * Cleans up any hooks or resources that the module registered.
     */
    public abstract void deregisterAll();
}
