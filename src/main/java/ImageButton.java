/*
 * Hand-cursor buttons with two setups: a text button whose tooltip falls back to its label, and an
 * icon button whose normal, rollover and pressed images come from ResourceImages. The icon button
 * draws no border, background or focus ring, and places any text under the icon.
 */
import java.awt.Cursor;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * Class for Image Buttons.
 */
public final class ImageButton extends JButton {

	protected ImageButton(	String label,
							Font font,
							String toolTip,
							Long multiClickThreshhold) {
		setText(label);
		setFont(font);
		// A blank tooltip is replaced by the label text.
		if (!Validator.isBlank(toolTip)) {
			setToolTipText(toolTip);
		} else {
			setToolTipText(label);
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setMultiClickThreshhold(multiClickThreshhold);
		setEnabled(true);
	}

	protected ImageButton(	String label,
							String normalImage,
							String mouseInImage,
							String clickImage,
							Font font,
							String toolTip,
							Long multiClickThreshhold) {
		ImageIcon icon = null;
		ImageIcon rollover = null;
		ImageIcon pressed = null;
		// A blank label leaves the button with no text, showing the icon alone.
		if (!Validator.isBlank(label)) {
			setText(label);
		}
		icon = new ImageIcon(ResourceImages.loadImage(normalImage));
		rollover = new ImageIcon(ResourceImages.loadImage(mouseInImage));
		pressed = new ImageIcon(ResourceImages.loadImage(clickImage));
		setFont(font);
		setIcon(icon);
		setRolloverIcon(rollover);
		setPressedIcon(pressed);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setToolTipText(toolTip);
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
		setMultiClickThreshhold(multiClickThreshhold);
		setEnabled(true);
		setFocusPainted(false);
		setBorder(null);
		setContentAreaFilled(false);
		setBorderPainted(false);
		setOpaque(false);
	}
}
