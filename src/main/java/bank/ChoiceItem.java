/*
 * Choice item of a form, keeping its ItemData options in a vector.
 */
package bank;

import java.util.Vector;

public final class ChoiceItem extends ContentNode
{
	Vector options;
	String label2, key;
	int choiceType, defaultIndex;
	
	
	
	public ChoiceItem()
	{
		options = new Vector();
	}
}
