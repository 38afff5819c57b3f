/*
 * Context-aware text transform, used by the storage factory for both the encrypt and decrypt
 * callbacks.
 */
package com.pelsavio.ds.events.api;

import com.dranotix.persistence1.IContext;

@FunctionalInterface
public interface ICryptCallback {

    String apply(IContext context, String text) throws Exception;

}
