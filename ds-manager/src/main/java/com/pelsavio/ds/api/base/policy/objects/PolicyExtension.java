/*
 * Empty common supertype for the per-module policy extension classes.
 */
package com.pelsavio.ds.api.base.policy.objects;

public class PolicyExtension {
}
