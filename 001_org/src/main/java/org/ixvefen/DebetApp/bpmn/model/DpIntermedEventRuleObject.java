/*
 * Intermediate event variant identified by the type key intermed_event_rule.
 */
package org.ixvefen.DebetApp.bpmn.model;

public class DpIntermedEventRuleObject extends DpIntermedEventObject {

	@Override
	public String getType() {
		return "intermed_event_rule"; //$NON-NLS-1$
	}
}
