package com.pelsavio.ds.platform.objects;

/**
 * Gives the file system path of a path of the web application (the servlet context's real path),
 * so that the plug-in manager can find plug-in jars in WEB-INF/lib.
 */
public interface IPathProvider {
    String getRealPath(String path);
}
