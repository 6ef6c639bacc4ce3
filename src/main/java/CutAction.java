/*
 * Saves the whole current text in clipboardText before cutting, so that Undo can restore it, and
 * records CUT, which enables Undo.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class CutAction extends AbstractAction {
	
	private SelectAllListener owner;

	CutAction(SelectAllListener inst,String text) {
		super(text);
		this.owner = inst;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		
		this.owner.lastAction = EditAction.CUT;
		this.owner.clipboardText = this.owner.textComponent.getText();
		this.owner.textComponent.cut();
	}
}
