import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Class for creating listener of Buy Link.
 */
final class BuyLinkListener extends MouseAdapter {

	BuyLinkListener(MainFrame owner) {
	}

	@Override
	public final void mouseReleased(MouseEvent e) {
		Browser.open("http://www.acmesoft.example/iphone");
	}
    
}
