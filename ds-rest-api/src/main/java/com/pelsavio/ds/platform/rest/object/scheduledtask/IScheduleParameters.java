package com.pelsavio.ds.platform.rest.object.scheduledtask;

// Marker interface for schedule parameter types.
public interface IScheduleParameters {
}
