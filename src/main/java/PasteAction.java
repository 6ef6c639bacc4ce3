/*
 * Saves the whole current text before pasting, so that Undo can bring it back, and records PASTE,
 * which enables Undo.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class PasteAction extends AbstractAction {
	
	private SelectAllListener owner;

	PasteAction(SelectAllListener inst,String text) {
		super(text);
		this.owner = inst;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		
		this.owner.lastAction = EditAction.PASTE;
		this.owner.clipboardText = this.owner.textComponent.getText();
		this.owner.textComponent.paste();
	}
	
}
