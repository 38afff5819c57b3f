/*
 * Checked exception for publish failures, made either by wrapping a cause or from a message alone.
 */
package com.pelsavio.ds.events.stream.api;

public class StreamPublishException extends Exception
{
	private static final long serialVersionUID = 1L;

	public StreamPublishException( Exception e )
	{
		super( e );
	}
	
	public StreamPublishException( String msg )
	{
		super( msg );
	}
}
