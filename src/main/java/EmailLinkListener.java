/*
 * Passes the owner window's supportMailto value to Browser.open each time a mouse button is
 * released over the listened component.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Class for creating Email Listener.
 */
final class EmailLinkListener extends MouseAdapter {

	private MainFrame owner;

	EmailLinkListener(MainFrame owner) {
		this.owner = owner;
	}

	@Override
	public final void mouseReleased(MouseEvent e) {
		Browser.open(owner.supportMailto);
	}
}
