package com.pelsavio.ds.platform.objects.protocol;

import java.util.List;

/**
 * Makes the answer object of a command a module sends to agents, and tells how to read it;
 * modules register theirs (ProtocolManager).
 */
public interface IResponseFactory {

    /**
     * @return the command whose answers the factory reads
     */
    String getCommandName();

    IResponse getResponse();

    List<ProtocolDigesterSet> getProtocolDigesterSets();
}
