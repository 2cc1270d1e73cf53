/*
 * Contract for model elements whose label text can be read and replaced.
 */
package org.ixvefen.DebetApp.bpmn.model;

public interface IModelWithText {
	
	public String getText();
	
	public void setText(String text);
}
