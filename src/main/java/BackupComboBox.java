/*
 * A combo box whose reported width can exceed its laid-out width, so that wider callers can show
 * the longest item in full. fitWidthToItems measures the items once, and getSize then reports the
 * wider width except while doLayout runs.
 */
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JComboBox;

public final class BackupComboBox extends JComboBox {
	
	
	protected BackupComboBox(Object[] items) {
		super(items);
	}
	
	
	    private boolean resizing = false;
	    private int preferredWidth = 0;
	    private boolean widthComputed = false;
	 
	    /**
	     * Measures the toString of every non-null item in the current font and keeps the widest
	     * plus 5 pixels; the width changes only when this is called again, for example after the
	     * items or the font change.
	     */
	    public final void fitWidthToItems(boolean fit) {
	        widthComputed = true;
	         
	        int c = getItemCount();
	        FontMetrics fm = getFontMetrics(getFont());
	        int maxWidth = 0;
	         
	        for (int i=0;i<c;++i) {
	            Object item = getItemAt(i);
	             
	            if (item != null) {
	                int width = fm.stringWidth(item.toString());
	                maxWidth = Math.max(maxWidth, width);
	            }
	        }
	         
	        preferredWidth = maxWidth + 5;
	    }
	     
	    @Override
	    public final Dimension getSize() {
	        Dimension result = super.getSize();
	         
	        // During doLayout the real size is returned, so the box's own children are laid out at
	        // its actual width.
	        if (!resizing) {
	            if (widthComputed) {
	                result.width = Math.max(preferredWidth, result.width);
	            }
	        }
	         
	        return result;
	    }
	 
	    @Override
	    public final void doLayout() {
	        try {
	            resizing = true;
	            super.doLayout();
	        }
	        finally {
	            resizing = false;
	        }
	    }
}
