package com.pelsavio.ds.api.message.error;

/**
 * This is a marker interface for all ErrorBody implementations
 */
public interface ErrorBody{
}
