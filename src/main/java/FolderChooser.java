/*
 * A file chooser that sets its owner window's icon images on every dialog it creates, so the
 * chooser dialog carries the same icons as the main frame.
 */
import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

/**
 * Class for choosing folder dialog.
 */
final class FolderChooser extends JFileChooser {

	private MainFrame owner;

	FolderChooser(MainFrame owner) {
		this.owner = owner;
	}

	@Override
	protected final JDialog createDialog(Component parentComponent) {
		JDialog dialog = super.createDialog(parentComponent);
		dialog.setIconImages(owner.iconImages);
		return dialog;
	}
}
