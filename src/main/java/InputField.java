import javax.swing.JTextField;

/**
 * Class for Input Fields.
 */
public final class InputField extends JTextField {
	
	protected InputField(String label){
		this.setText(null);
		this.setFont(MainFrame.smallFont);
	}
}
