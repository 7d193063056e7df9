package jyt.geconomicus.helper;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class UIMessages {

	private static final String BUNDLE_NAME = "jyt.geconomicus.helper.ui-messages";				 //$NON-NLS-1$
	
	/**
	 * Loaded once when the class initialises.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE =
			ResourceBundle.getBundle(BUNDLE_NAME);

	private UIMessages(){
		// Do nothing
	}

	/**
	 * 
	 * Returns the string associated to pKey.
	 * 
	 * @param pKey The key
	 * @return the string
	 * 
	 * @category Resources
	 */
	public static String getString(String pKey){
		try{
			return RESOURCE_BUNDLE.getString(pKey);
		}catch(MissingResourceException e){
			// A missing key shows up as !key! in the interface rather than raising an error.
			return '!' + pKey + '!';
		}
	}
}
