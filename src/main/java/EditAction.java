/**
 * Last edit from the popup menu; SelectAllListener enables Undo only after CUT or PASTE.
 */
enum EditAction {
	
	
	UNDO, // Restores the text stored before the last cut or paste
	CUT, // Stores the current text before cutting
	COPY, // Needs no stored text
	PASTE, // Stores the current text before pasting
	SELECT_ALL; // Needs no stored text
	
}
