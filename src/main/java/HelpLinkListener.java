import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Class for creating Help Link Mouse Listener.
 */
final class HelpLinkListener extends MouseAdapter {

	HelpLinkListener(MainFrame owner) {
	}

	@Override
	public final void mouseReleased(MouseEvent e) {
		Browser.open("mailto:support@acmesoft.example");
	}
    
}
