/*
 * A checked exception that carries a namespace and a message key instead of message text. Without
 * a cause, getMessage is null; with one, it is the cause's toString.
 */
package com.dranotix.persistence1.exceptions;

public class ValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	private String namespace;
	private String key;
	
	public ValidationException(String namespace, String key) {
		this.namespace = namespace;
		this.key = key;
	}
	
	public ValidationException(String namespace, String key, Throwable cause) {
		super(cause);
		this.namespace = namespace;
		this.key = key;
	}
	
	public String getMessageKey() {
		return key;
	}
	
	public String getNamespace() {
		return namespace;
	}
}
