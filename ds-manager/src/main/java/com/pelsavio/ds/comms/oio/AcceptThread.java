/*
 * A daemon thread binds a ServerSocket on one port, accepts connections in a loop and submits one
 * task per socket to the worker pool; each task calls the listener's handle and logs any failure.
 * If the pool rejects a task, the socket is closed, and if the pool has been shut down, the thread
 * shuts itself down. shutdown, called from another thread, closes the server socket, which makes
 * the blocked accept throw and ends the loop, and then calls the listener's shutdown. Counters
 * track accepted sockets, tasks, and submit passes and failures.
 */
package com.pelsavio.ds.comms.oio;

import com.netflix.spectator.api.Id;
import com.netflix.spectator.api.Registry;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread that accepts client connections and invokes the {@link IConnectionEstablishedListener}
 */
class AcceptThread extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(AcceptThread.class);

    private final ExecutorService workers;
    private final int listenPort;
    private final IConnectionEstablishedListener connEstablishedListener;
    private final Registry metricsRegistry;
    private final Id socketAcceptMetric;
    private final Id connHandlerMetric;
    private final Id connhandlerSubmitPassMetric;
    private final Id connhandlerSubmitFailMetric;
    /**
     * Null until run binds it. It is volatile because shutdown and isShutdown read it from other
     * threads.
     */
    private volatile ServerSocket serverSocket = null;

    @Override
    public void run() {
        // Refuses to run while this instance already holds a bound server socket.
        checkServerSocketState();
        try {
            serverSocket = new ServerSocket(listenPort);
            logger.info("Server socket bound at port={}", listenPort);
        } catch (IOException e) {
            String errMsg = "Failed to bind server socket at port=" + listenPort;
            logger.warn(errMsg);
            // The thread ends here with serverSocket still null, so isShutdown reports true and
            // shutdown throws IllegalStateException.
            throw new AcceptThreadException(errMsg, e);
        }

        try {
            // The interrupt flag is checked only between accepts; a blocked ServerSocket.accept is
            // not woken by interrupt, only by closing the socket.
            while (!isInterrupted()) {
                Socket socket = serverSocket.accept();
                logger.trace("Got connection; src={}:{}",
                        socket.getInetAddress().getHostAddress(),
                        socket.getPort());
                metricsRegistry.counter(socketAcceptMetric).increment();

                Runnable connectionHandlerTask = createTask(socket);

                logger.trace("Submitting a task to invoke connection handler; src={}:{}",
                        socket.getInetAddress().getHostAddress(),
                        socket.getPort());
                metricsRegistry.counter(connHandlerMetric).increment();

                // On rejection the accepted socket is closed here, since no task will ever handle
                // it.
                if (submitTask(workers, connectionHandlerTask)) {
                    metricsRegistry.counter(connhandlerSubmitPassMetric).increment();

                } else {
                    metricsRegistry.counter(connhandlerSubmitFailMetric).increment();

                    logger.trace("Failed to submit task to invoke connection handler");
                    close(socket);
                    // Other rejections, such as a full queue, leave the loop accepting; only a
                    // shut-down pool ends it.
                    if (workers.isShutdown()) {
                        logger.info("Worker theadpool was shut down; will self-shutdown");
                        // Closing the server socket makes the next accept throw IOException, which
                        // the catch below treats as a normal close.
                        shutdown();
                    }
                }
            }
        } catch (IOException e) {
            // A closed socket means shutdown was requested, so it is logged quietly; any other I/O
            // error is logged as a warning.
            if (serverSocket.isClosed()) {
                logger.trace("Server socket is closed");
            } else {
                logger.warn("An I/O error occurred while waiting for connection", e);
            }
        } finally {
            try {
                // Closes the socket however the loop ended, including by interrupt, unless
                // shutdown already closed it.
                if (!serverSocket.isClosed()) {
                    serverSocket.close();
                    logger.info("Closed server socket");
                }
            } catch (IOException e) {
                logger.warn("Failed to close server socket", e);
            }
        }
    }

    protected int getPort() {
        return listenPort;
    }

    /**
     * Valid only after run has bound the socket; it throws if binding failed or run never ran. The
     * listener is shut down even if the close fails.
     */
    protected void shutdown() {
        if (serverSocket == null) {
            throw new IllegalStateException("AcceptThread was not started");
        }

        logger.debug("Shutting down...");
        try {
            serverSocket.close();
            logger.info("Closed server socket");
        } catch (IOException e) {
            logger.warn("Failed to shutdown by closing server socket", e);
        }
        connEstablishedListener.shutdown();
    }

    /**
     * True before binding and after closing, so a thread whose bind failed also reports shut down.
     */
    protected boolean isShutdown() {
        return serverSocket == null || serverSocket.isClosed();
    }

    protected AcceptThread(ExecutorService workers, int listenPort,
                           IConnectionEstablishedListener connEstablishedListener,
                           Registry metricsRegistry) {
        this.workers = workers;
        this.listenPort = listenPort;
        this.connEstablishedListener = connEstablishedListener;
        this.metricsRegistry = metricsRegistry;

        this.socketAcceptMetric = metricsRegistry.createId("dscomms.acceptthread.accept");
        this.connHandlerMetric = metricsRegistry.createId("dscomms.acceptthread.connhandler");
        this.connhandlerSubmitPassMetric = metricsRegistry.createId("dscomms.acceptthread.connhandler.submit.pass");
        this.connhandlerSubmitFailMetric = metricsRegistry.createId("dscomms.acceptthread.connhandler.submit.fail");

        // A daemon thread does not keep the JVM alive.
        super.setDaemon(true);
        super.setName("comms.oio.AcceptThread");
    }

    private void checkServerSocketState() {
        if (serverSocket != null && serverSocket.isBound()) {
            throw new IllegalStateException("This instance is already bound to port=" + listenPort + "; shutdown it down first");
        }
    }

    /**
     * The exception is caught inside the task because submit would otherwise hold it in a
     * discarded Future, leaving it unseen.
     */
    private Runnable createTask(Socket socket) {
        return () -> {
            try {
                connEstablishedListener.handle(socket);
            } catch (Exception e) {
                logger.debug("Connection handler failed", e);
            }
        };
    }

    private boolean submitTask(ExecutorService workers, Runnable task) {
        try {
            workers.submit(task);
            return true;
        } catch (RejectedExecutionException rejectEx) {
            logger.warn("Worker threadpool rejected task to invoke connection handler", rejectEx);
            return false;
        }
    }

    /**
     * The isClosed check skips sockets that are already closed. After close, the socket still
     * reports the address it was connected to, so it can be logged.
     */
    private void close(Socket socket) {
        try {
            if (!socket.isClosed()) {
                socket.close();
                logger.info("Closed socket; src={}:{}",
                        socket.getInetAddress().getHostAddress(),
                        socket.getPort());
            }
        } catch (Exception e) {
            logger.warn("Failed to close socket; src={}:{}",
                    socket.getInetAddress().getHostAddress(),
                    socket.getPort(),
                    e);
        }
    }

}
