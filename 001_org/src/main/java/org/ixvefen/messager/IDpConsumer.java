/*
 * Handles one incoming message and returns the message to send back.
 */
package org.ixvefen.messager;

public interface IDpConsumer {
	public IDpSendable consumeMessage(IDpSendable msg);
}
