/*
 * Mutable holder for the listening port, boss and worker thread counts, and the unpooled-buffer
 * choice, filled through package-private setters. Unset counts and the port stay 0.
 */
package com.pelsavio.ds.comms.nio;

class NettyConfigParams {
    private int port;
    private int bossThreadCount;
    private int workerThreadCount;
    private boolean isUseUnpooledBuffer;

    NettyConfigParams() {
    }

    void setPort(int port) {
        this.port = port;
    }

    void setBossThreadCount(int bossThreadCount) {
        this.bossThreadCount = bossThreadCount;
    }

    void setWorkerThreadCount(int workerThreadCount) {
        this.workerThreadCount = workerThreadCount;
    }

    /**
     * There is no setter to clear the flag, so once this is called it stays true.
     */
    void setUseUnpooledBuffer() {
        this.isUseUnpooledBuffer = true;
    }

    int getPort() {
        return this.port;
    }

    int getBossThreadCount() {
        return this.bossThreadCount;
    }

    int getWorkerThreadCount() {
        return this.workerThreadCount;
    }

    boolean getUseUnpooledBuffer() {
        return this.isUseUnpooledBuffer;
    }
}
