/*
 * Sender callbacks per file: start with its length and megabytes, count progress, and completion.
 */
package org.eclipse.ecf.example.collab.share.io;

import java.io.File;

public interface FileSenderUI {
    void sendDone(File file, Exception e);
    void sendData(File file, long count);
    void sendStart(File file, long length, float sizeMegs);
}
