/*
 * Callbacks for window closing and for other members joining, leaving, activating or deactivating.
 */
package org.eclipse.ecf.example.collab.share;

import org.eclipse.ecf.core.identity.ID;

public interface SharedObjectEventListener {
	void windowClosing();
	void memberAdded(ID other);
	void memberRemoved(ID other);
	void otherActivated(ID other);
	void otherDeactivated(ID other);
}
