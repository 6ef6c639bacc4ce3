/*
 * Loads images from the images/ folder beside this class on the classpath, resolving names through
 * one static instance.
 */
import java.awt.Image;
import java.awt.Toolkit;

public final class ResourceImages 
{
	private static ResourceImages obInstance = new ResourceImages();
	
	public static Image loadImage(String filename)
	{
		return Toolkit.getDefaultToolkit().getImage(obInstance.getClass().getResource("images/" + filename));
	}
}
