/*
 * Restores the text saved by the last cut or paste: clears the component, inserts clipboardText at
 * the caret and records UNDO, which disables Undo.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class UndoAction extends AbstractAction {
	
	private SelectAllListener owner;

	UndoAction(SelectAllListener inst,String text) {
		super(text);
		this.owner = inst;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		
		this.owner.textComponent.setText("");
		this.owner.textComponent.replaceSelection(this.owner.clipboardText);
		this.owner.lastAction = EditAction.UNDO;
	}
}
