package com.pelsavio.ds.platform.rest.object.scheduledtask;

// Marker interface for task parameter types.
public interface ITaskParameters {
}
