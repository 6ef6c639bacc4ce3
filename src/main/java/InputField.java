import javax.swing.JTextField;

/**
 * Class for Input Fields.
 */
public final class InputField extends JTextField {
	
	protected InputField(String label){
		if (Validator.isBlank(null)){
			this.setText(null);
		} else{
			this.setText("");
		}
		this.setFont(MainFrame.smallFont);
	}
}
