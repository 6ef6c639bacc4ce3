/*
 * Plain text document that rejects any insert which would push its length past maxLength.
 */
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document that limits the length of its text.
 */
public final class LimitedDocument extends PlainDocument {
	
	private int maxLength = 100;
	
	protected LimitedDocument(int maxLength){
		this.maxLength = maxLength;
	}

	@Override
	public final void insertString(int offs, String str, AttributeSet a) {
		try {
			// The whole insert is dropped, not cut: with maxLength 10 and 8 characters present,
			// pasting "abc" (8 + 3 = 11) adds nothing.
			if ((getLength() + str.length()) > maxLength) {
				//exceeded.
			} else {
				super.insertString(offs, str, a);
			}
		} catch (BadLocationException ble) {
		}
	}
}
