/*
 * Labels built in three ways: with a font fallback and an optional clickable look, with a given
 * font and leading alignment, or with the main frame's small font only. The first two pass bounds,
 * tooltip and colour through applyStyle.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Class for Labels.
 */
public final class StyledLabel extends JLabel {

	private Font defaultFont = new Font("Arial", Font.PLAIN, 12);

	protected StyledLabel(	String label,
							Rectangle labelBounds,
							Font font,
							String toolTip,
							Color color,
							boolean isClickable) {
		this.setText(label);
		if (font != null) {
			this.setFont(font);
		} else {
			this.setFont(defaultFont);
		}
		// Clickable labels get a hand cursor and blue text; applyStyle runs after, so a non-null
		// colour replaces the blue.
		if (isClickable) {
			this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			this.setForeground(Color.BLUE);
		}
		applyStyle(labelBounds, toolTip, color);
	}

	protected StyledLabel(	String label,
							Rectangle labelBounds,
							Font font,
							String toolTip,
							Color color,
							boolean isClickable,
							boolean primaryDevice) {
		this.setText(label);
		// No fallback here: the font is set as given, even when null.
		this.setFont(font);
		this.setHorizontalAlignment(SwingConstants.LEADING);
		applyStyle(labelBounds, toolTip, color);
	}

	protected StyledLabel(String label) {
		this.setText(label);
		this.setFont(MainFrame.smallFont);
	}

	/**
	 * Applies the bounds, tool tip and colour that are given; a null one leaves the label's own.
	 */
	private void applyStyle(Rectangle labelBounds, String toolTip, Color color) {
		if (labelBounds != null) {
			this.setBounds(labelBounds);
		}
		if (toolTip != null) {
			this.setToolTipText(toolTip);
		}
		if (color != null) {
			this.setForeground(color);
		}
	}
}
