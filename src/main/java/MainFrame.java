/*
 * Builds and runs the main window of a desktop tool that lists device backups, lets the user pick
 * one and a destination folder, and starts recovery on a background thread, with a license
 * registration form below. start() configures the look and feel, reads the license state, sizes
 * and titles the window, then calls buildLayout(), which creates every component and arranges four
 * panels (backup controls, device details, chat counts, registration) with GroupLayout.
 * actionPerformed dispatches each button or combo box event by comparing the event source to the
 * stored components. The value and count labels are static, so other classes in the package can
 * write into them once buildLayout has created them. Because every component field is null until
 * buildLayout runs, start() must be called before any other method is used.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * The object on which start() is called owns every component and listens to their events, while
 * the window actually shown is a second instance from getInstance(); the content panel built here
 * is added into that second frame.
 */
public final class MainFrame extends JFrame implements ActionListener {

	// fonts
	protected static Font smallFont = new Font("Arial", Font.PLAIN, 13);
	private static Font tinyFont = new Font("Arial", Font.PLAIN, 12);
	
	private Font boldTitleFont = new Font("Arial", Font.BOLD, 16);
	
	/**
	 * Replaced in start() by a mailto URI that also carries a subject and a body ending with this
	 * machine's software id.
	 */
	String supportMailto = "mailto:support@salvix.example";

	private JPanel contentPanel;
	private JPanel leftPanel;
	private JPanel deviceInfoPanel;
	private JPanel whatsappPanel;
	private JPanel registrationPanel;
	private JSeparator registerSeparator;
	private JSeparator whatsappSeparator;
	private ImageButton recoverButton;
	private ImageButton exitButton;
	private ImageButton browseButton;
	private ImageButton copySoftwareIdButton;
	private ImageButton registerButton;
	
	/**
	 * Maps display text to a backup path, with one entry whose value is the "OpenBackup" marker
	 * instead of a path.
	 */
	private Hashtable backupFolders;

	private BackupComboBox backupSelector;
	private InputField folderField;
	
	private InputField emailField;
	private InputField serialKeyField;
	private InputField softwareIdField;
	
	private ImageIcon loaderIcon;
	
	private ImageIcon iphoneIcon;
	private ImageIcon ipodIcon;
	private ImageIcon ipadIcon;
	
	private ImageIcon contactsIcon;
	private ImageIcon mediaIcon;
	private ImageIcon groupChatIcon;
	private ImageIcon textIcon;
	
	private JLabel loadingLabel;
	
	private StyledLabel selectBackupLabel;
	private StyledLabel recoverToLabel;
	private StyledLabel defaultFolderLabel;
	private StyledLabel helpLabel;
	
	private StyledLabel deviceLabel;
	private StyledLabel firmwareLabel;
	private StyledLabel imeiLabel;
	private StyledLabel dateLabel;
	
	private StyledLabel registerTitleLabel;
	private StyledLabel emailLabel;
	private StyledLabel serialKeyLabel;
	private StyledLabel softwareIdLabel;
	private StyledLabel buyNowLabel;
	private StyledLabel webLinkLabel;
	private StyledLabel supportEmailLabel;
	
	private StyledLabel statusLabel;
	
	/**
	 * Static like the value labels below, so every one of them is null until buildLayout has run
	 * and is replaced by a new label each time it runs.
	 */
	private static StyledLabel messageLabel;
	
	protected static StyledLabel deviceValue;
	protected static StyledLabel firmwareValue;
	protected static StyledLabel imeiValue;
	protected static StyledLabel dateValue;
	protected static StyledLabel statusValue;
	
	private static JLabel whatsappTitleLabel;
	
	private static JLabel contactsTitleLabel;
	protected static JLabel contactsCount;
	
	private static JLabel mediaTitleLabel;
	protected static JLabel mediaCount;
	
	private static JLabel groupChatTitleLabel;
	protected static JLabel groupChatCount;
	
	private static JLabel textTitleLabel;
	protected static JLabel textCount;
	protected static JLabel attachmentCount;
	protected static JLabel callCount;
	
	protected static JLabel blockedCount;
	protected static JLabel starredCount;
	
	private JLabel deviceImageLabel;
	
	/**
	 * Set in start() and again after a successful activation; it decides the window height and
	 * title, whether registration inputs are hidden, and whether recovery runs in limited mode.
	 */
	private boolean registered = false;
	
	private Icon errorIcon = new ImageIcon(ResourceImages.loadImage("error.png"));
	private Icon warningIcon = new ImageIcon(ResourceImages.loadImage("warning.png"));
	private Icon infoIcon = new ImageIcon(ResourceImages.loadImage("info.png"));
	
	/**
	 * Counts backups whose device name lookup did not return "false"; the automatic selection at
	 * the end of the backup setup only happens when this is above zero.
	 */
	private int backupsFound = 0;
	
	private LimitedDocument serialKeyDocument = new LimitedDocument(100);
	private LimitedDocument emailDocument = new LimitedDocument(100);
	
	/**
	 * Reads registered, so start() sets that field before calling this; it also calls
	 * applyRegisteredState, which needs instance to be non-null already.
	 */
	private void buildLayout() {
		contentPanel = new JPanel();
		contentPanel.setBorder(null);
		contentPanel.setSize(650, 600);
		contentPanel.setLocation(0, 0);
		contentPanel.setBackground(new Color(0xf7f7f7));
		
		leftPanel = new JPanel();
		leftPanel.setBorder(null);
		leftPanel.setSize(350, 200);
		leftPanel.setLocation(0, 0);
		leftPanel.setBackground(new Color(0xf7f7f7));
		
		// Reset before it is used in the "has N backups" text further down; nothing between here
		// and that text changes it, so the label reads "has no backups".
		backupCount = 0;
		String[] backups = AppSettings.listBackupFolders();
		backupFolders = new Hashtable();
		// "OpenBackup" is the marker key meaning no real backup is chosen; the combo box
		// placeholder uses the same key.
		backupFolders.put("Select a backup folder from your computer", "OpenBackup");
		if (backups != null && backups.length > 0) {
			String backupRoot = AppSettings.getBackupRoot();
			for (String s: backups) {
				backupFolders.put(s, backupRoot + "/" + s);
			}
		}
		
		// Index 0 is always this placeholder, so real backups start at index 1; the selection and
		// recover handlers test for the "OpenBackup" key to detect it.
		ComboItem[] items = new ComboItem[1];
		items[0] = new ComboItem("--Select a backup--", "OpenBackup");		
		backupSelector = new BackupComboBox(items);
		// Unlike the map above, these keys join the root and folder name with no separator, and
		// they are the paths passed on to the loader and recovery threads.
		for (String folder: backups) {	
			String deviceName = AppSettings.getBackupDeviceName(folder, false);
			// The device name lookup signals an unusable backup with the literal text "false",
			// compared case-insensitively; such folders are left out of the selector and not
			// counted.
			if (!deviceName.equalsIgnoreCase("false")) {
				backupsFound++;
				backupSelector.addItem(new ComboItem(AppSettings.getBackupDeviceName(folder, true), AppSettings.getBackupRoot() + folder));
			}	
		}
		// Sizing follows the items just added, so it has to come after the loop.
		backupSelector.fitWidthToItems(true);
		backupSelector.setLocation(0, 20);
		backupSelector.setSize(100, 100);
		backupSelector.setFont(smallFont);
		backupSelector.addActionListener(this);
		
		// Image buttons take idle, hover and pressed images plus a tooltip text; text buttons such
		// as Browse take a label instead of images.
		recoverButton = new ImageButton(null, "recover-idle.png", "recover-over.png", "recover-click.png", smallFont, "Recover data", 1000l);
		recoverButton.addActionListener(this);

		exitButton = new ImageButton(null, "exit-idle.png", "exit-over.png", "exit-click.png", smallFont, "Exit application", 2000l);
		exitButton.addActionListener(this);
		
		browseButton = new ImageButton("Browse..", smallFont, "Select a folder to recover data", 2000l);
		browseButton.addActionListener(this);
		
		loaderIcon = new ImageIcon(ResourceImages.loadImage("loader.gif"));
		loadingLabel = new JLabel("", loaderIcon, SwingConstants.CENTER);
		loadingLabel.setVisible(false);
		
		messageLabel = new StyledLabel("");		
		
		folderField = new InputField(null);
		folderField.setEditable(false);
		folderField.setBackground(Color.WHITE);
		
		Font labelFont = new Font("Arial", Font.PLAIN, 14);
		selectBackupLabel = new StyledLabel("Please select your iPhone's backup", null, labelFont, null, null, false);
		recoverToLabel = new StyledLabel("Recover Data to", null, labelFont, null, null, false);
		
		defaultFolderLabel = new StyledLabel("Default backup folder", null, null, null, null, false);
		helpLabel = new StyledLabel("<html><u>Need help?</u></html>", null, null, null, null, true);
		helpLabel.addMouseListener(new HelpLinkListener(this));
		
		// Appends the count to the existing text: with backupCount 0 it reads "Default backup
		// folder has no backups", with 3 it would read "Default backup folder has 3 backups".
		String txt = defaultFolderLabel.getText();
		txt += (" has " + (backupCount == 0 ? "no" : backupCount) + " backups");		
		defaultFolderLabel.setText(txt);
		
		//right
		if (AppSettings.isWindows()) {
			copySoftwareIdButton = new ImageButton("Copy Software Id", tinyFont, "Copy the Software Id to clipboard", 1000l);
		}
		else {
			copySoftwareIdButton = new ImageButton("Copy Software Id", smallFont, "Copy the Software Id to clipboard", 1000l);
		}
		copySoftwareIdButton.addActionListener(this);
		
		registerButton = new ImageButton(null, "register-idle.png", "register-over.png", "register-click.png", smallFont, "Register application", 2000l);
		registerButton.addActionListener(this);
		
		registerTitleLabel = new StyledLabel("Register", null, boldTitleFont, null, null, false);
		registerTitleLabel.setForeground(new Color(0x212121));
		
		emailLabel = new StyledLabel("Email Id");
		serialKeyLabel = new StyledLabel("Serial Key");
		softwareIdLabel = new StyledLabel("Software Id");
		buyNowLabel = new StyledLabel("<html><u>Buy Now</u></html>", null, boldTitleFont, null, null, true);
		buyNowLabel.addMouseListener(new BuyLinkListener(this));
		
		webLinkLabel = new StyledLabel("http://www.salvix.example/encryptedrecovery", null, smallFont, null, null, true);
		webLinkLabel.addMouseListener(new WebLinkListener(this));
		
		supportEmailLabel = new StyledLabel("support@salvix.example", null, smallFont, null, null, true);
		supportEmailLabel.addMouseListener(new EmailLinkListener(this));		
		
		// Each input selects its whole text when clicked, and the email and serial key fields each
		// get their own document instance, created with 100, in place of the default document.
		emailField = new InputField(null);
		emailField.addMouseListener(new SelectAllListener());
		emailField.setDocument(emailDocument);
		
		serialKeyField = new InputField(null);
		serialKeyField.addMouseListener(new SelectAllListener());
		serialKeyField.setDocument(serialKeyDocument);

		softwareIdField = new InputField(null);
		// Read-only and filled once from the computed device id; the copy button puts this text on
		// the clipboard and registration refuses to proceed if it is blank.
		softwareIdField.setText(AppSettings.computeDeviceId());
		softwareIdField.setEditable(false);
		softwareIdField.setBackground(Color.WHITE);
		softwareIdField.addMouseListener(new SelectAllListener());
		
		registerSeparator = new JSeparator();
		registerSeparator.setForeground(new Color(0xc0c0c0));
		
		whatsappSeparator = new JSeparator();
		
		//images
		try {
			iphoneIcon = new ImageIcon(ResourceImages.loadImage("iphone.png"));
			ipodIcon = new ImageIcon(ResourceImages.loadImage("ipod.png"));
			ipadIcon = new ImageIcon(ResourceImages.loadImage("ipad.png"));
			
			contactsIcon = new ImageIcon(ResourceImages.loadImage("mpd-contacts.png"));
			mediaIcon = new ImageIcon(ResourceImages.loadImage("mpd-media.png"));
			groupChatIcon = new ImageIcon(ResourceImages.loadImage("mpd-groupchat.png"));
			textIcon = new ImageIcon(ResourceImages.loadImage("mpd-text.png"));
		}
		catch (Exception ex) {}
		deviceImageLabel = new JLabel(iphoneIcon);
		
		// Horizontally the selector stretches from 264 pixels, Recover and Exit are fixed at 100
		// and pushed apart by a flexible gap of at least 35, the read-only folder path is fixed at
		// 182 beside Browse, and the help link sits 205 pixels in.
		GroupLayout leftLayout = new GroupLayout(leftPanel);
		leftPanel.setLayout(leftLayout);
		leftPanel.setSize(250, 350);
		leftLayout.setHorizontalGroup(
			leftLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(leftLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(leftLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(backupSelector, 0, 264, Short.MAX_VALUE)
						.addGroup(Alignment.TRAILING, leftLayout.createSequentialGroup()
							.addComponent(recoverButton, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED, 35, Short.MAX_VALUE)
							.addComponent(exitButton, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
						.addGroup(leftLayout.createSequentialGroup()
							.addComponent(folderField, GroupLayout.PREFERRED_SIZE, 182, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(browseButton))
						.addComponent(loadingLabel, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)
						.addComponent(selectBackupLabel)
						.addComponent(defaultFolderLabel)
						.addComponent(recoverToLabel)
						.addComponent(messageLabel))
					.addContainerGap())
					.addGroup(leftLayout.createSequentialGroup()
						.addGap(205)
						.addGroup(leftLayout.createParallelGroup(Alignment.LEADING)
							.addComponent(helpLabel))));
		// Top to bottom: prompt, selector, backup count text, destination prompt, path and Browse
		// row centred together, message line, the 40-pixel Recover and Exit row, help link, then
		// the 70-pixel loader area.
		leftLayout.setVerticalGroup(
			leftLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, leftLayout.createSequentialGroup()
					.addGap(2, 2, 2)					
					.addComponent(selectBackupLabel)					
					.addGap(5, 5, 5)
					.addComponent(backupSelector, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGap(5)
					.addComponent(defaultFolderLabel)					
					.addGap(18, 18, 18)
					.addComponent(recoverToLabel)					
					.addGap(5, 5, 5)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(leftLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(browseButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(folderField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(5, 5, 5)
					.addComponent(messageLabel)
					.addGroup(leftLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(exitButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
						.addComponent(recoverButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
						.addGap(5, 5, 5))
					.addGroup(leftLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(helpLabel)
						.addGap(5, 5, 5))
					.addGroup(leftLayout.createParallelGroup(Alignment.BASELINE)
						.addGap(5, 5, 5)
						.addComponent(loadingLabel, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))));
		
		//right -----------------------------------------------
		
		Font boldFont = new Font("Arial", Font.BOLD, 12);		
		// Bold captions for the device details; the plain labels created next hold the values and
		// start empty.
		deviceLabel = new StyledLabel("Device:", null, boldFont, null, null, false);
		firmwareLabel = new StyledLabel("Firmware:", null, boldFont, null, null, false);
		imeiLabel = new StyledLabel("IMEI:", null, boldFont, null, null, false);
		dateLabel = new StyledLabel("Date:", null, boldFont, null, null, false);	
		statusLabel = new StyledLabel("Status:", null, boldFont, null, null, false);	
		
		Font plainFont = new Font("Arial", Font.PLAIN, 12);		
		deviceValue = new StyledLabel("", null, plainFont, null, null, false);
		firmwareValue = new StyledLabel("", null, plainFont, null, null, false);
		imeiValue = new StyledLabel("", null, plainFont, null, null, false);
		dateValue = new StyledLabel("", null, plainFont, null, null, false);
		statusValue = new StyledLabel("", null, plainFont, null, null, false);	
		
		//whatsappPanel		
		Font titleFont = new Font("Arial", Font.BOLD, 16);
		
		whatsappTitleLabel = new StyledLabel("WhatsApp Details", null, titleFont, null, null, false);
		whatsappTitleLabel.setForeground(new Color(0x212121));
		
		contactsTitleLabel = new JLabel(contactsIcon);
		textTitleLabel = new JLabel(textIcon);
		mediaTitleLabel = new JLabel(mediaIcon);
		groupChatTitleLabel = new JLabel(groupChatIcon);		
		
		// Count labels start empty and are filled later through the static fields.
		contactsCount = new StyledLabel("", null, plainFont, null, null, false, false);
		textCount = new StyledLabel("", null, plainFont, null, null, false, false);
		mediaCount = new StyledLabel("", null, plainFont, null, null, false, false);
		groupChatCount = new StyledLabel("", null, plainFont, null, null, false, false);
		
		attachmentCount = new StyledLabel("", null, plainFont, null, null, false, false);
		callCount = new StyledLabel("", null, plainFont, null, null, false, false);
		starredCount = new StyledLabel("", null, plainFont, null, null, false, false);
		blockedCount = new StyledLabel("", null, plainFont, null, null, false, false);		
		
		// When at least one usable backup exists, index 1, the first real backup after the
		// placeholder, is selected and its details are shown; an unregistered copy also opens a
		// web page in the browser.
		if ((backups != null) && (backups.length > 0) && (backupsFound > 0)) {
			if (!this.registered) {
				Browser.open("http://www.salvix.example/iphone?ref=WhatsAppExtractor");
			}			
			backupSelector.setSelectedIndex(1);			
			ComboItem item = (ComboItem) backupSelector.getItemAt(1);
			AppSettings.showBackupDetails(item.key);
		}
		
		deviceInfoPanel = new JPanel();
		deviceInfoPanel.setBackground(new Color(0xf7f7f7));
		
		// Two columns: bold captions on the left and values on the right, 5 pixels apart, under a
		// device image 139 pixels wide and 175 tall.
		GroupLayout deviceLayout = new GroupLayout(deviceInfoPanel);
		deviceInfoPanel.setLayout(deviceLayout);		
		deviceLayout.setHorizontalGroup(
			deviceLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(deviceLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(deviceLayout.createParallelGroup(Alignment.LEADING)						
						.addGroup(deviceLayout.createSequentialGroup()
							.addGap(20)
							.addComponent(deviceImageLabel, GroupLayout.PREFERRED_SIZE, 139, GroupLayout.PREFERRED_SIZE))
							.addGroup(deviceLayout.createSequentialGroup()
								.addGroup(deviceLayout.createParallelGroup(Alignment.LEADING)
									.addComponent(deviceLabel)
									.addComponent(firmwareLabel)
									.addComponent(imeiLabel)
									.addComponent(dateLabel)
									.addComponent(statusLabel))
								.addPreferredGap(ComponentPlacement.RELATED, 5, 5)
								.addGroup(deviceLayout.createParallelGroup(Alignment.LEADING)
									.addComponent(deviceValue)
									.addComponent(firmwareValue)
									.addComponent(imeiValue)
									.addComponent(dateValue)
									.addComponent(statusValue))))));
		// Each caption and its value share a baseline row, rows are 1 pixel apart, and a gap of at
		// least 17 pixels closes the panel.
		deviceLayout.setVerticalGroup(
			deviceLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(deviceLayout.createSequentialGroup()
					.addComponent(deviceImageLabel, GroupLayout.PREFERRED_SIZE, 175, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(deviceLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(deviceLabel)
						.addComponent(deviceValue))
					.addGap(1)
					.addGroup(deviceLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(firmwareLabel)
						.addComponent(firmwareValue))
					.addGap(1)
					.addGroup(deviceLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(imeiLabel)
						.addComponent(imeiValue))
					.addGap(1)
					.addGroup(deviceLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(dateLabel)
						.addComponent(dateValue))
					.addGap(1)
					.addGroup(deviceLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(statusLabel)
						.addComponent(statusValue))
					.addContainerGap(17, Short.MAX_VALUE)));	
		
		//whatsapp panel----------------------		
		whatsappPanel = new JPanel();
		whatsappPanel.setBackground(new Color(0xf7f7f7));
		
		GroupLayout whatsappLayout = new GroupLayout(whatsappPanel);
		whatsappPanel.setLayout(whatsappLayout);
		// Two columns of icon and count pairs, contacts over text on the left and media over group
		// chats on the right; -2 is GroupLayout.PREFERRED_SIZE, so the gap between columns is
		// fixed at 150 pixels, and a 600-pixel separator spans the top.
		whatsappLayout.setHorizontalGroup(
			whatsappLayout.createParallelGroup(Alignment.LEADING)					
				.addGroup(whatsappLayout.createSequentialGroup()
					.addGap(10, 10, 10)					
					.addGroup(whatsappLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(whatsappTitleLabel)
						.addGroup(whatsappLayout.createSequentialGroup()							
							.addGroup(whatsappLayout.createParallelGroup(Alignment.LEADING)								
								.addGroup(whatsappLayout.createSequentialGroup()
									.addComponent(contactsTitleLabel)
									.addGap(5, 5, 5)
									.addComponent(contactsCount))
								.addGroup(whatsappLayout.createSequentialGroup()
									.addComponent(textTitleLabel)
									.addGap(5, 5, 5)
									.addComponent(textCount)))
							.addGap(-2, 150, -2)
							.addGroup(whatsappLayout.createParallelGroup(Alignment.LEADING)
								.addGroup(whatsappLayout.createSequentialGroup()
									.addComponent(mediaTitleLabel)
									.addGap(5, 5, 5)
									.addComponent(mediaCount))
								.addGroup(whatsappLayout.createSequentialGroup()
									.addComponent(groupChatTitleLabel)
									.addGap(5, 5, 5)
									.addComponent(groupChatCount)))))
					.addGap(-2, 50, -2))	
				.addGroup(Alignment.LEADING, whatsappLayout.createSequentialGroup()
					.addComponent(whatsappSeparator, GroupLayout.PREFERRED_SIZE, 600, GroupLayout.PREFERRED_SIZE)
					.addGap(10, 10, 10)));
		// The text and group-chat row is laid out above the contacts and media row, although
		// horizontally contacts sits above text.
		whatsappLayout.setVerticalGroup(
			whatsappLayout.createParallelGroup(Alignment.LEADING)					
					.addGroup(whatsappLayout.createSequentialGroup()
						.addComponent(whatsappSeparator)
						.addGap(5, 5, 5)
						.addComponent(whatsappTitleLabel)						
						.addGap(10, 10, 10)
						.addGroup(whatsappLayout.createParallelGroup(Alignment.CENTER)
							.addComponent(textTitleLabel)
							.addComponent(textCount)
							.addComponent(groupChatTitleLabel)
							.addComponent(groupChatCount))						
						.addGap(5, 5, 5)
						.addGroup(whatsappLayout.createParallelGroup(Alignment.CENTER)
							.addComponent(contactsTitleLabel)
							.addComponent(contactsCount)
							.addComponent(mediaTitleLabel)
							.addComponent(mediaCount))
						
						.addGap(5, 5, 5)
						.addContainerGap(15, Short.MAX_VALUE)));		
		
		//registration panel ----------------------------
		registrationPanel = new JPanel();		
		registrationPanel.setBackground(new Color(0xf7f7f7));
		
		GroupLayout registerLayout = new GroupLayout(registrationPanel);
		registrationPanel.setLayout(registerLayout);
		// The three label and field rows are right-aligned so the 255-pixel fields line up; the
		// register button sits under the software id field, and the copy button and Buy Now link
		// form a right-hand column.
		registerLayout.setHorizontalGroup(
			registerLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(registerLayout.createSequentialGroup()
					.addGap(10)
					.addComponent(registerTitleLabel))
				.addGroup(registerLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(registerLayout.createParallelGroup(Alignment.TRAILING, false)
						.addGroup(registerLayout.createSequentialGroup()
							.addComponent(serialKeyLabel)
							.addGap(10, 10, 10)
							.addComponent(serialKeyField, GroupLayout.PREFERRED_SIZE, 255, GroupLayout.PREFERRED_SIZE))
						.addGroup(registerLayout.createSequentialGroup()
							.addComponent(emailLabel)
							.addGap(10, 10, 10)
							.addComponent(emailField, GroupLayout.PREFERRED_SIZE, 255, GroupLayout.PREFERRED_SIZE))
						.addGroup(registerLayout.createSequentialGroup()
							.addComponent(softwareIdLabel)
							.addGap(10, 10, 10)
							.addGroup(registerLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(softwareIdField, GroupLayout.PREFERRED_SIZE, 255, GroupLayout.PREFERRED_SIZE)								
								.addComponent(registerButton, GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE))))
					.addGroup(registerLayout.createParallelGroup(Alignment.LEADING)
							.addGroup(registerLayout.createSequentialGroup()
								.addGap(10, 10, 10)
								.addComponent(copySoftwareIdButton, GroupLayout.PREFERRED_SIZE, 126, GroupLayout.PREFERRED_SIZE))
							.addGroup(registerLayout.createSequentialGroup()
								.addGap(48, 48, 48)
								.addComponent(buyNowLabel, GroupLayout.PREFERRED_SIZE, 104, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap(35, Short.MAX_VALUE))
				.addGroup(registerLayout.createSequentialGroup()
					.addComponent(registerSeparator, GroupLayout.PREFERRED_SIZE, 600, GroupLayout.PREFERRED_SIZE)
					.addGap(0, 0, 0))); 			
		// Separator, title row with the Buy Now link on its baseline, then the email, serial key
		// and software id rows 8 pixels apart, then a register button fixed at 40 pixels high.
		registerLayout.setVerticalGroup(
			registerLayout.createParallelGroup(Alignment.LEADING)					
					.addGroup(registerLayout.createSequentialGroup()
						.addComponent(registerSeparator, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)					
					.addGroup(registerLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(registerTitleLabel)
						.addComponent(buyNowLabel))
						.addGap(10, 10, 10)
					.addGroup(registerLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(emailLabel)
						.addComponent(emailField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(8, 8, 8)
					.addGroup(registerLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(serialKeyLabel)
						.addComponent(serialKeyField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(8, 8, 8)
					.addGroup(registerLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(softwareIdLabel)
						.addComponent(softwareIdField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(copySoftwareIdButton))
					.addGap(5, 5, 5)
					.addComponent(registerButton, 40, 40, 40)));
		
		// The backup controls and device details sit side by side, and the chat panel and
		// registration panel, each 505 pixels wide, stack below them.
		GroupLayout contentLayout = new GroupLayout(contentPanel);
		contentPanel.setLayout(contentLayout);
		contentLayout.setHorizontalGroup(
			contentLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(contentLayout.createSequentialGroup()
					.addGap(5)
					.addGroup(contentLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(contentLayout.createSequentialGroup()							
							.addComponent(leftPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)							
							.addGap(10, 10, 10)
							.addComponent(deviceInfoPanel, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE))						
						.addGroup(contentLayout.createSequentialGroup()
							.addComponent(whatsappPanel, GroupLayout.PREFERRED_SIZE, 505, GroupLayout.PREFERRED_SIZE)							
							.addContainerGap())
						.addGroup(contentLayout.createSequentialGroup()							
							.addComponent(registrationPanel, GroupLayout.PREFERRED_SIZE, 505, GroupLayout.PREFERRED_SIZE)							
							.addContainerGap(30, Short.MAX_VALUE)))));
		contentLayout.setVerticalGroup(
				contentLayout.createParallelGroup(Alignment.LEADING)
					.addGroup(contentLayout.createSequentialGroup()
						.addGap(5)
						.addGroup(contentLayout.createParallelGroup(Alignment.LEADING)
							.addComponent(leftPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(deviceInfoPanel, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE))						
						.addGap(2)
						.addComponent(whatsappPanel, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
						.addComponent(registrationPanel, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
						.addContainerGap()));
		
		// Lets a frame that is already licensed at startup hide the registration inputs at once;
		// without this they would only be hidden after activation inside this session.
		if (registered) applyRegisteredState();
	}
	
	/**
	 * All setup happens in start() and buildLayout(), so a frame made here has no components;
	 * getInstance() relies on this to create the bare window frame.
	 */
	public MainFrame(){
	}
	
	//methods --- 	
	protected final void setLoadingMessage(final String message) {
		loadingLabel.setText("<html><br/>&nbsp;&nbsp;" + message + "</html>");
	}
	
	protected final void setLoadingVisible(final boolean visible) {
		loadingLabel.setVisible(visible);
	}
	
	/**
	 * The recover handler disables both buttons before starting its thread; this is the way to
	 * turn them back on.
	 */
	protected final void setRecoveryEnabled(final boolean enabled) {
		recoverButton.setEnabled(enabled);
		browseButton.setEnabled(enabled);
	}
	
	/**
	 * Static and reset by every buildLayout run; the count text is built from it.
	 */
	protected static int backupCount = 0;
	
	/**
	 * Order matters: instance is created first so applyRegisteredState has a target, the license
	 * state is read before buildLayout, and the content panel can only be added once buildLayout
	 * has created it.
	 */
	protected final void start() {
		final MainFrame window = getInstance();
		try {
			// A failure to set the system look and feel stops startup with an unchecked exception
			// instead of falling back to the default.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (final Exception e) {
			throw new RuntimeException("Unable to configure User Interface.", e);
		}	
		// Turns off the bold default fonts of Swing's Metal look and feel.
		UIManager.put("swing.boldMetal", Boolean.FALSE);
		
		LicenseManager.initLicensePath();
		
		AppSettings.updateSidPath();
		// The subject and body are percent-encoded for a mailto URI, with %20 for spaces and
		// %0D%0A for line breaks, and the software id is appended last.
		supportMailto = "mailto:support@salvix.example?subject=Registration%20Unsuccessful&body=Hi,%0D%0A%0D%0AI%20have%20been%20unable%20to%20register%20the%20WhatsApp%20Extractor%20software.%0D%0ASoftware%20Id:%20" + AppSettings.computeDeviceId();	
		registered = LicenseManager.hasValidLicense();
		
		// With no layout manager the content panel keeps the size and location set in buildLayout,
		// 650 by 600 at the top-left corner.
		window.setLayout(null);
		try {
			//icon
			iconImages = new ArrayList<Image>();
			iconImages.add(ResourceImages.loadImage("whatsappextractor16x16.png"));
			iconImages.add(ResourceImages.loadImage("whatsappextractor32x32.png"));
			iconImages.add(ResourceImages.loadImage("whatsappextractor64x64.png"));
			iconImages.add(ResourceImages.loadImage("whatsappextractor128x128.png"));
			iconImages.add(ResourceImages.loadImage("whatsappextractor256x256.png"));
			window.setIconImages(iconImages);				
		}
		catch (Exception ex) {
			
		}
		
		// Unregistered windows are 600 pixels tall to leave room for the registration panel;
		// registered ones are 410.
		if (!registered) {
			window.setBounds(0, 0, 515, 600);
		}
		else {
			window.setBounds(0, 0, 515, 410);
		}
		window.setResizable(false);
		// Setting EXIT_ON_CLOSE throws a SecurityException when exiting the JVM is not permitted,
		// in which case closing only disposes the window.
		try {
			window.setDefaultCloseOperation(EXIT_ON_CLOSE);
		}
		catch (Exception ex) {
			window.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		}	
		
		if (!registered) {
			window.setTitle("Salvix - WhatsApp Extractor (Unregistered) v" +  AppSettings.versionMajor);
		}
		else {
			window.setTitle("Salvix - WhatsApp Extractor v" +  AppSettings.versionMajor);
		}
		window.getContentPane().setBackground(Color.WHITE);
		
		buildLayout();
		
		window.add(contentPanel);
		// Centres the window: on a 1920 by 1080 screen a 515 by 600 window goes to x = 960 - 257 =
		// 703 and y = 540 - 300 = 240.
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize(); 		
		window.setLocation(d.width/2 - window.getSize().width/2, d.height/2 - window.getSize().height/2);
		window.setVisible(true);
	}

	private MainFrame instance = null;
	
	// the frame that is actually shown is a separate, lazily created instance
	private MainFrame getInstance() {
		// Created once on first use; later calls return the same frame, which start(), the exit
		// handler, applyRegisteredState and the folder viewer all act on.
		if (instance == null) {
			instance = new MainFrame();
		}
		return instance;
	}	
	
	/**
	 * Created on the first Browse click and reused afterwards, so the chooser keeps the directory
	 * it last showed.
	 */
	private JFileChooser folderChooser = null;
	
	@Override
	public final void actionPerformed(final ActionEvent event) {
		//check event actions
		if (event.getSource() == exitButton) {
			// Hides and disposes the shown frame, then ends the JVM whatever other windows are
			// open.
			final MainFrame frame = getInstance();
			frame.setVisible(false);
			frame.dispose();
			System.exit(0);
		}
		else if (event.getSource() == browseButton) {
			if (folderChooser == null) {
				folderChooser = new FolderChooser(this);
				folderChooser.setDialogTitle("Choose directory");
				folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				folderChooser.setAcceptAllFileFilterUsed(false);
				folderChooser.setFileHidingEnabled(false);
				folderChooser.setMultiSelectionEnabled(false);
			}
			int result = folderChooser.showOpenDialog(this);
			File file = null;
			// Cancelling or closing the dialog leaves file null, so the destination field keeps
			// its earlier text.
			if (result == JFileChooser.APPROVE_OPTION) {
				file = folderChooser.getSelectedFile();
			}
			if (file != null) folderField.setText(file.getPath());
		}
		else if (event.getSource() == copySoftwareIdButton) {
			String id = softwareIdField.getText();
			StringSelection selection = new StringSelection(id);
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		    // The StringSelection is passed as both the contents and the clipboard owner.
		    clipboard.setContents(selection, selection);
		}
		else if (event.getSource() == registerButton) {
			
			// Earlier highlights are cleared first, so only the field failing this attempt is
			// marked pale yellow with a red label.
			emailField.setBackground(Color.WHITE);
			serialKeyField.setBackground(Color.WHITE);
			softwareIdField.setBackground(Color.WHITE);
			
			emailLabel.setForeground(Color.BLACK);
			serialKeyLabel.setForeground(Color.BLACK);
			softwareIdLabel.setForeground(Color.BLACK);
			
			// Checks run in order email, serial key, software id; the first blank one is
			// highlighted, a warning is shown and nothing further happens.
			if (Validator.isBlank(emailField.getText())) {
				emailField.setBackground(new Color(0xfff9dd));
				emailLabel.setForeground(Color.RED);
				JOptionPane.showMessageDialog(this, "Please enter your email address", "Salvix - Registration", JOptionPane.WARNING_MESSAGE, warningIcon);
				return;
			}
			else if (Validator.isBlank(serialKeyField.getText())) {
				serialKeyField.setBackground(new Color(0xfff9dd));
				serialKeyLabel.setForeground(Color.RED);
				JOptionPane.showMessageDialog(this, "Please enter the Serial Key", "Salvix - Registration", JOptionPane.WARNING_MESSAGE, warningIcon);
				return;
			}
			else if (Validator.isBlank(softwareIdField.getText())) {
				softwareIdField.setBackground(new Color(0xfff9dd));
				softwareIdLabel.setForeground(Color.RED);
				JOptionPane.showMessageDialog(this, "<html>The software Id seems to be invalid.<br/>Please contact support@salvix.example</html>", 
						"Salvix - Registration", JOptionPane.WARNING_MESSAGE, warningIcon);
				return;
			}
			else {
				// Both inputs are escaped with AppSettings.escapeJavaString before being handed to
				// activation.
				String email = AppSettings.escapeJavaString(emailField.getText());
				String serialkey = AppSettings.escapeJavaString(serialKeyField.getText());				
				boolean activated = LicenseManager.activateLicense(email, serialkey);
				
				if (!activated) {
					// The failure dialog reuses the clickable support address label from the
					// registration panel.
					JPanel panel = new JPanel(new GridLayout(0, 1));		
					JLabel label = new JLabel("<html>Registration unsuccessful.<br/>Click the link below to send us an email</html>");
					panel.add(label);
					panel.add(supportEmailLabel);
					JOptionPane.showMessageDialog(this, panel, "Salvix - Registration", JOptionPane.PLAIN_MESSAGE, errorIcon);		
					return;
				}
				else {
					// The license state is read back from LicenseManager rather than taken from
					// the activation result; the success dialog appears only after the fields are
					// hidden.
					registered = LicenseManager.hasValidLicense();
					applyRegisteredState();
				}
				JOptionPane.showMessageDialog(this, "Registration successful", "Salvix - Registration", JOptionPane.INFORMATION_MESSAGE, infoIcon);
			}
		}
		else if (event.getSource() == backupSelector) {			
			// Choosing the placeholder does nothing; a real backup shows its details at once and
			// is loaded on a new thread so the event thread is not blocked.
			ComboItem item = (ComboItem) backupSelector.getSelectedItem();
			String folder = item.key;					
			
			if (!folder.equalsIgnoreCase("OpenBackup")) {
				AppSettings.showBackupDetails(folder);
				BackupLoader loader = new BackupLoader(folder, this);
				new Thread(loader).start();
			}
		}
		else if (event.getSource() == recoverButton) {
			// Highlights from a previous attempt are cleared before the four checks: a real backup
			// chosen, an Info.plist present in it, a destination given, and that destination
			// existing as a directory.
			folderField.setBackground(Color.WHITE);
			recoverToLabel.setForeground(Color.BLACK);
			selectBackupLabel.setForeground(Color.BLACK);
			ComboItem item = (ComboItem) backupSelector.getSelectedItem();
			String folder = item.key;			
			if (folder.equalsIgnoreCase("OpenBackup")) {				
				selectBackupLabel.setForeground(Color.RED);
				JOptionPane.showMessageDialog(this, "Please select a backup", "Salvix - Recovery", JOptionPane.WARNING_MESSAGE, warningIcon);				
				return;
			}
			if (!AppSettings.hasInfoPlist(folder)) {
				selectBackupLabel.setForeground(Color.RED);
				JOptionPane.showMessageDialog(this, "Please select a backup", "Salvix - Recovery", JOptionPane.WARNING_MESSAGE, warningIcon);				
				return;
			}
			if (folderField.getText().isEmpty()) {
				folderField.setBackground(new Color(0xfff9dd));
				recoverToLabel.setForeground(Color.RED);
				JOptionPane.showMessageDialog(this, "Please select a folder to extract the data to", "Salvix - Recovery", JOptionPane.WARNING_MESSAGE, warningIcon);
				return;
			}
			File dir = new File(folderField.getText());
			if (!dir.exists() || !dir.isDirectory()) {
				folderField.setBackground(new Color(0xfff9dd));
				recoverToLabel.setForeground(Color.RED);
				JOptionPane.showMessageDialog(this, "Please select a folder to extract the data to", "Salvix - Recovery", JOptionPane.WARNING_MESSAGE, warningIcon);
				return;
			}
			// Both buttons are disabled before the thread starts so recovery cannot be started a
			// second time while it runs; an unregistered copy is passed true as the third
			// argument.
			recoverButton.setEnabled(false);
			browseButton.setEnabled(false);
			WhatsAppRecovery loader = new WhatsAppRecovery(folder, folderField.getText(), !registered, this);
			new Thread(loader).start();			
		}
	}
	
	/**
	 * Reuses the clickable web link label from the registration panel inside the warning dialog.
	 */
	protected final void showEncryptedBackupWarning() {
		JPanel panel = new JPanel(new GridLayout(0, 1));		
		JLabel label = new JLabel("<html>This iPhone's backup is encrypted.<br/>WhatsApp Extractor can recover from unencrypted backups.</html>");
		panel.add(label);
		panel.add(webLinkLabel);
		JOptionPane.showMessageDialog(this, panel, "Salvix - Encrypted Backup", JOptionPane.PLAIN_MESSAGE, warningIcon);		
	}
	
	/**
	 * Acts on the shown frame, not on this object: when registered it retitles the window, shrinks
	 * it to 410 pixels and recentres it, then hides and disables the registration inputs and
	 * buttons; when not registered it does nothing.
	 */
	private void applyRegisteredState() {
		if (registered) {
			instance.setTitle("Salvix - WhatsApp Extractor v" +  AppSettings.versionMajor);
			instance.setBounds(0, 0, 515, 410);
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();	        
	        instance.setLocation(d.width/2 - instance.getSize().width/2, d.height/2 - instance.getSize().height/2); 
			emailField.setVisible(false);
			emailField.setEnabled(false);
			emailField.setEditable(false);

			serialKeyField.setVisible(false);
			serialKeyField.setEnabled(false);
			serialKeyField.setEditable(false);
			
			softwareIdField.setVisible(false);
			softwareIdField.setEnabled(false);
			softwareIdField.setEditable(false);
			copySoftwareIdButton.setEnabled(false);
			copySoftwareIdButton.setVisible(false);
			
			registerButton.setEnabled(false);
			registerButton.setVisible(false);
		}
	}
	
	/**
	 * Holds the window icons loaded in start().
	 */
	List iconImages;
	
	/**
	 * Matching ignores case; any device type other than the three named ones gets the same image
	 * as the first case, and a null type throws NullPointerException at the first comparison.
	 */
	protected final void setDeviceIcon(String deviceType) {
		if (deviceType.equalsIgnoreCase("iphone")) {
			deviceImageLabel.setIcon(iphoneIcon);
		}
		else if (deviceType.equalsIgnoreCase("ipod")) {
			deviceImageLabel.setIcon(ipodIcon);
		}
		else if (deviceType.equalsIgnoreCase("ipad")) {
			deviceImageLabel.setIcon(ipadIcon);
		}
		else {
			deviceImageLabel.setIcon(iphoneIcon);
		}
	}
	
	/**
	 * The second flag is inverted before being passed on, so a limited run reaches FolderViewer as
	 * false.
	 */
	protected final void showFolderViewer(final String folder, final boolean limited, final boolean succeeded) {
		FolderViewer fv = new FolderViewer(getInstance(), folder, !limited, succeeded);
		fv.setVisible(true);
	}
	
}
