/*
 * Supplies one part of an activation code, looked up by part name.
 */
package com.dranotix.manager.webclient.screens;

public interface IActivationCodeInput {
    String getACPart(String name);
}
