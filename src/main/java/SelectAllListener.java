/*
 * Shows a right-click edit menu for text components with Undo, Cut, Copy, Paste and Select All.
 * One listener can serve several components: each right click stores the clicked component in
 * textComponent, enables the actions that fit its state and shows the menu. The action classes
 * work on textComponent and share clipboardText and lastAction with this listener, so the text
 * saved before a cut or paste is what Undo restores.
 */
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

public final class SelectAllListener extends MouseAdapter {

	private JPopupMenu popupMenu = new JPopupMenu();
	private Action cutAction;
	private Action copyAction;
	private Action pasteAction;
	private Action undoAction;
	private Action selectAllAction;
	
	/**
	 * Package-visible so the action classes can reach the component, the saved text and the last
	 * action.
	 */
	JTextComponent textComponent;
	String clipboardText = "";
	EditAction lastAction;

	public SelectAllListener() {
		//	Create the text editing Actions and assign Action properties

		undoAction = new UndoAction(this,"Undo");
		this.popupMenu.add(undoAction);
		popupMenu.addSeparator();
		cutAction = new CutAction(this,"Cut");
		this.popupMenu.add(cutAction);
		copyAction = new CopyAction(this,"Copy");
		this.popupMenu.add(copyAction);
		pasteAction = new PasteAction(this,"Paste");
		this.popupMenu.add(pasteAction);
		this.popupMenu.addSeparator();
		selectAllAction = new SelectAllAction(this,"Select All");
		this.popupMenu.add(selectAllAction);
	}

	/**
	 * Only a right click whose modifiers equal exactly BUTTON3_MASK opens the menu, so holding a
	 * modifier key suppresses it; clicks on anything but a text component are ignored.
	 */
	@Override
	public final void mouseClicked(MouseEvent e) {
		
		// Right mouse button
		if (e.getModifiers() == InputEvent.BUTTON3_MASK) {
			//	Make sure the right JTextComponent is selected 
			if (! (e.getSource() instanceof JTextComponent))
				return;
			this.textComponent = ((JTextComponent)e.getSource());
			this.textComponent.requestFocus();
			
			//	Get information from the source component
			boolean enabled = this.textComponent.isEnabled();
			boolean editable = this.textComponent.isEditable();
			boolean nonempty = (this.textComponent.getText() != null) && (! this.textComponent.getText().equals(""));
			boolean marked = (this.textComponent.getSelectedText() != null);
			// Reads the system clipboard on every right click; Paste is enabled only while the
			// clipboard holds text.
			boolean pasteAvailable = Toolkit.getDefaultToolkit().getSystemClipboard()
			.getContents(null).isDataFlavorSupported(DataFlavor.stringFlavor);
			
			//	Set the properties on the undoAction
			this.undoAction.setEnabled((enabled) && (editable) && ((this.lastAction == EditAction.CUT) ||
			(this.lastAction == EditAction.PASTE)));
			
			//	Set the properties on the cutAction
			this.cutAction.setEnabled((enabled) && (editable) && (marked));
			
			//	Set the properties on the copyAction 
			this.copyAction.setEnabled((enabled) && (marked));
			
		  //	Set the properties on the pasteAction
			this.pasteAction.setEnabled((enabled) && (editable) && (pasteAvailable));
			
		  //	Set the properties on the selectAllAction
			this.selectAllAction.setEnabled((enabled) && (nonempty));
			
			//	Show the popup menu
			
			int x = e.getX();
			// Clicks more than 500 pixels from the left edge open the menu to the left of the
			// pointer, and the menu always opens above the pointer by its own height.
			if (x > 500)
				x -= popupMenu.getPreferredSize().width;
			this.popupMenu.show(e.getComponent(), x, e.getY()-popupMenu.getPreferredSize().height);
		}
		
	}
}
