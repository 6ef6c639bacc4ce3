/**
 * Entry point: builds MainFrame and hands control to its start method.
 */
public class Launcher {


	public static void main(String[] args) {
		MainFrame frame = new MainFrame();
		frame.start();
	}

	
}
