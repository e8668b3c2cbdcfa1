package bank;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Builds alert objects with support for deferred creation.
 */
public final class AlertBuilder {
	private String title;
	private String message;
	private Image image;
	private AlertType type;
	private Alert alert=null;
	int timeout;
			
	/**
	 * Constructs a new builder for the given parameters.
	 * 
	 * @param title alert title.
	 * @param message alert text.
	 * @param image ignored; the alert is built without an image.
	 * @param type alert type.
	 */
	public AlertBuilder(String title,String message,Image image,AlertType type){
		this.title=title;
		this.message=message;
		// The image argument is dropped, so the alert is always built without an image.
		this.image=null;
		this.type=type;
		// Default display time is 3000 ms.
		this.timeout=3000;
	}
	
	/**
	 * Sets the display timeout for this alert when the alert
	 * is eventually created by the builder.
	 *
	 * @param timeout time in ms.
	 */
	public final void setTimeout(int timeout){
		this.timeout=timeout;
	}
	
	/**
	 * Retrieves the alert either by returning the previously created alert
	 * or by creating a new alert with the parameters given in the constructor.
	 * After alert creation, the references to all parameters are cleared.
	 *
	 * @return alert instance.
	 */
	public final Alert getAlert(){
		// The alert is created once. setTimeout calls made after the first getAlert no longer
		// affect it.
		if (this.alert==null){
			this.alert=new Alert(null,null,this.image,this.type);
			this.alert.setTitle(this.title);
			this.alert.setString(this.message);
			this.alert.setTimeout(this.timeout);
			this.alert.setImage(this.image);

			// The parameters are no longer needed because later calls return the cached alert.
			this.title=null;
			this.message=null;
			this.image=null;
			this.type=null;
		}
		return this.alert;
	}
}
