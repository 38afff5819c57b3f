package com.pelsavio.ds.api.base.computer.objects;

/**
 * Common supertype of the per-module computer extensions. It adds no fields.
 */
public class ComputerExtension {
}
