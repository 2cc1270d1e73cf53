/*
 * Start event variant identified by the type key start_event_rule.
 */
package org.ixvefen.DebetApp.bpmn.model;

public class DpStartEventRuleObject extends DpStartEventObject {

	@Override
	public String getType() {
		return "start_event_rule"; //$NON-NLS-1$
	}
}
