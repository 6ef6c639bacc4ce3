/*
 * Selects all text in the clicked component and records SELECT_ALL, which disables Undo until the
 * next cut or paste.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class SelectAllAction extends AbstractAction {
	
	private SelectAllListener owner;

	SelectAllAction(SelectAllListener inst,String text) {
		super(text);
		this.owner = inst;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		
		this.owner.lastAction = EditAction.SELECT_ALL;
		this.owner.textComponent.selectAll();
	}
	
}
