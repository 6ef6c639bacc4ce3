/*
 * Modal result dialog shown after a recovery run: the constructor picks the message from the
 * succeeded and registered flags, logs the outcome, and places buttons at absolute positions under
 * a null layout. Registered users get a narrower dialog with Close and Open; others get the wide
 * dialog with Close, Get full version and Open. actionPerformed dispatches on which button fired:
 * Close disposes the dialog, Open hands outputPath to the system file browser, and the third opens
 * a product web page.
 */
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

/**
 * Class for showing dialog to view folder.
 */
public final class FolderViewer extends JDialog implements ActionListener {

	private StyledLabel messageLabel;

	private ImageButton fullVersionButton;
    private ImageButton openButton;
	private ImageButton closeButton;
	private String outputPath = null;
	private boolean registered = false;
	private boolean succeeded = true;

	protected FolderViewer(final MainFrame owner, final String outputPath,
			final boolean registered, final boolean succeeded) {
		super(owner, "WhatsApp Extractor - AcmeSoft", true);
		this.succeeded = succeeded;
		this.outputPath = outputPath;
		this.registered = registered;
		this.setLayout(null);
		this.setBounds(20, 50, 440, 130);
		this.setResizable(false);
		Dimension desktopSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the dialog, e.g. a 1920x1080 screen and the 440x130 size give x = 960 - 220 =
		// 740 and y = 540 - 65 = 475.
		int x = desktopSize.width / 2 - this.getSize().width / 2;
		int y = desktopSize.height / 2 - this.getSize().height / 2;
		this.setLocation(x, y);
		if (this.succeeded) {
			if (this.registered) {
				this.messageLabel = new StyledLabel("Data Recovered Successfully",
						null,
						MainFrame.smallFont,
						null,
						null,
						false);
			} else {
				this.messageLabel = new StyledLabel(
						"<html>Data Recovered Successfully.<br/>"
						+"Unregistered version will recover only 1 of each backup details</html>",
						null,
						MainFrame.smallFont,
						null,
						null,
						false);
			}
			ErrorReporter.log("Data Recovery completed successfully");
		} else {
			this.messageLabel = new StyledLabel("Data Recovered",
					null,
					MainFrame.smallFont,
					null,
					null,
					false);
			ErrorReporter.log("Data Recovery could not be completed successfully");
		}
		this.closeButton = new ImageButton("Close", null,
				"Close this window",
				Long.valueOf(1000L));
		this.closeButton.setBounds(10, 60, 80, 25);
		this.closeButton.addActionListener(this);
		this.openButton = new ImageButton("Open recovered data", null,
				"Open recovered data",
				Long.valueOf(1000L));
		this.openButton.setBounds(260, 60, 170, 25);
		this.openButton.addActionListener(this);
		this.fullVersionButton = new ImageButton("Get full version", null,
				"Get full version",
				Long.valueOf(1000L));
		this.fullVersionButton.setBounds(90, 60, 170, 25);
		this.fullVersionButton.addActionListener(this);
		// The registered layout shrinks the width to 270 and moves Open to x 90, the slot the
		// full-version button takes otherwise; the size changed, so the dialog is centered again.
		if (this.registered) {
			this.add(messageLabel);
			this.add(closeButton);
            this.setBounds(20, 50, 270, 130);
			this.messageLabel.setBounds(50, 20, 400, 25);
            this.openButton.setBounds(90, 60, 170, 25);
			this.add(openButton);
			desktopSize = Toolkit.getDefaultToolkit().getScreenSize();
			x = desktopSize.width / 2 - this.getSize().width / 2;
			y = desktopSize.height / 2 - this.getSize().height / 2;
			this.setLocation(x, y);
		} else {
			this.add(messageLabel);
			// The taller label area fits the two-line HTML message; the buttons keep the positions
			// set above, side by side at x 10, 90 and 260 across the 440-wide dialog.
			this.messageLabel.setBounds(10, 5, 400, 45);
			this.add(closeButton);
			this.add(openButton);			
			this.add(fullVersionButton);
			desktopSize = Toolkit.getDefaultToolkit().getScreenSize();
			x = desktopSize.width / 2 - this.getSize().width / 2;
			y = desktopSize.height / 2 - this.getSize().height / 2;
			this.setLocation(x, y);
		}
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// Buttons are told apart by the identity of the event source; all three share this
		// listener.
		if (e.getSource() == closeButton) {
			this.setVisible(false);
			this.dispose();
		} else if (e.getSource() == openButton) {
			try {
				// On Windows, Explorer is launched without waiting; elsewhere the open command
				// runs and the event thread waits for it to finish. Failures are only logged.
				if (AppSettings.isWindows()) {
					Runtime.getRuntime().exec(new String[] {"Explorer.exe", outputPath});
				} else {
					ProcessBuilder processBuilder = new ProcessBuilder("open",
							this.outputPath);
					Process process = processBuilder.start();
					process.waitFor();
				}
			} catch (Exception ex) {
				ErrorReporter.log("Could not open " + outputPath + ": " + ex.getMessage());
			}
		} else if (e.getSource() == fullVersionButton) {
			Browser.open("http://www.acmesoft.example/iphone");
		}
	}
}
