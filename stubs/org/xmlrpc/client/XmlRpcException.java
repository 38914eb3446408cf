/*
 * Stand-in for the outside XML-RPC library's exception (no registry serves that library): unchecked,
 * thrown by XmlRpcClient for every failed call, refused connection or server fault.
 */
package org.xmlrpc.client;

public class XmlRpcException extends RuntimeException {

	public XmlRpcException(String message) {
		super(message);
	}
}
