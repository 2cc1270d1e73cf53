/*
 * Receiver callbacks for a file: start with its length and size in megabytes, data counts, and
 * completion with an exception argument.
 */
package org.eclipse.ecf.example.collab.share.io;

import java.io.File;

import org.eclipse.ecf.core.identity.ID;

public interface FileReceiverUI {
    void receiveDone(ID sender, File file, Exception e);
    void receiveData(ID sender, File file, int n);
    void receiveStart(ID sender, File file, long fileLength, float sizeMegs);
}
