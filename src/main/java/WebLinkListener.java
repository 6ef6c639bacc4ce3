/*
 * Opens a fixed web page through Browser.open each time a mouse button is released over the
 * listened component.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Class for creating Web Link Listener.
 */
final class WebLinkListener extends MouseAdapter {

	WebLinkListener(MainFrame owner) {
	}

	@Override
	public final void mouseReleased(MouseEvent e) {
		Browser.open("http://www.acmesoft.example/encryptedrecovery");
	}
    
}
