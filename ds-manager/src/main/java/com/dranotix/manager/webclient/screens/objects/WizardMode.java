/*
 * Defines two wizard modes as enum constants: SIMPLE and ADVANCED.
 */
package com.dranotix.manager.webclient.screens.objects;

public enum WizardMode {
	SIMPLE, ADVANCED;
}
