/*
 * Keeps a text change on an IModelWithText as an undoable GEF command. The caller sets the source,
 * new text and old text before it runs; execute writes the new text and undo writes back the old.
 */
package org.ixvefen.DebetApp.bpmn.model.commands;

import org.ixvefen.DebetApp.bpmn.model.IModelWithText;
import org.eclipse.gef.commands.Command;

public class DpTextChangeCommand extends Command {
    private IModelWithText source;
    private String text;
    private String oldText;

    @Override
    public void execute() {
        source.setText(text);
    }

    public void setText(final String newText) {
        text = newText;
    }

    public void setOldText(final String newOldText) {
        oldText = newOldText;
    }

    public void setSource(final IModelWithText activity) {
        source = activity;
    }

    @Override
    public void undo() {
        source.setText(oldText);
    }

}
