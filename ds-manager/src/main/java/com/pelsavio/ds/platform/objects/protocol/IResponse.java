package com.pelsavio.ds.platform.objects.protocol;

/**
 * An agent's answer to a command.
 */
public interface IResponse {
    String getCmd();

    int getCode();

    String getMessage();

    boolean isSuccess();
}
