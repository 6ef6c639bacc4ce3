/*
 * Copies the selection and records COPY, which disables Undo without changing the saved text.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class CopyAction extends AbstractAction {
	
	private SelectAllListener owner;

	CopyAction(SelectAllListener inst,String text) {
		super(text);
		this.owner = inst;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		
		this.owner.lastAction = EditAction.COPY;
		this.owner.textComponent.copy();
	}
}
