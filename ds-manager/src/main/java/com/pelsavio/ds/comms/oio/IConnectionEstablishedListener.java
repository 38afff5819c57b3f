/*
 * Callback contract that takes an established socket, with a separate shutdown method.
 */
package com.pelsavio.ds.comms.oio;

import java.net.Socket;

public interface IConnectionEstablishedListener {
	public void handle(Socket socket) throws ConnectionEstablishedListenerException;
	public void shutdown();
}
