/*
 * Listener for both send and receive events of a FileTransferSharedObject; every callback gets
 * that object, and receive start also gets the output file.
 */
package org.eclipse.ecf.example.collab.share.io;

import java.io.File;
import java.io.Serializable;

/**
 * Extending Serializable means implementations can be written with Java serialization.
 */
public interface FileTransferListener extends Serializable {
	void sendDone(FileTransferSharedObject sharedObject, Exception e);
	void sendData(FileTransferSharedObject sharedObject, int count);
	void sendStart(FileTransferSharedObject sharedObject, long fileLength, float sizeMegs);
	void receiveDone(FileTransferSharedObject sharedObject, Exception e);
	void receiveData(FileTransferSharedObject sharedObject, int count);
	void receiveStart(FileTransferSharedObject sharedObject, File outputFile, long fileLength, float sizeMegs);
}
