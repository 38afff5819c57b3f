package com.dranotix.manager.core.protocol.objects;

/**
 * A file a relay should fetch and serve to the agents that update from it. It is described as a
 * {@link PackageItem} is, but sent to relays as {@code <Package .../>}.
 */
public class Package extends PackageItem {

    @Override
    protected String getElementName() {
        return "Package";
    }
}
