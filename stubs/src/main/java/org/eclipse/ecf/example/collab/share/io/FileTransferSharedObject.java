// Stand-in for the ECF collaboration example's file-transfer shared object (not served):
// only the type that the example's FileTransferListener interface names.
package org.eclipse.ecf.example.collab.share.io;

public class FileTransferSharedObject {
}
