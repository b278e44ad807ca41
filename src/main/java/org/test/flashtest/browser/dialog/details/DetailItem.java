/*
 * Describes one row of the details list: a key/value pair shown as Content, a plain text Label, or
 * a Button that runs a Runnable. Each constructor fills only the fields its kind uses and leaves
 * the other strings empty.
 */
package org.test.flashtest.browser.dialog.details;

public class DetailItem
{
	public String key;
	public String value;
	public String text;
	public ItemType type;
	public Runnable action;

	public enum ItemType
	{
		Content(0),
		Label(1),
		Button(2),
		;
		
		int code;
		ItemType(int code)
		{
			this.code = code;
		}
		
		/**
		 * Returns null for a code that matches no constant, so callers must handle null.
		 */
		public static ItemType fromCode(int code)
		{
			for(ItemType item : ItemType.values())
			{
				if(item.code == code)
					return item;
			}
			return null;
		}
		
		public int getCode()
		{
			return this.code;
		}
		
		/**
		 * The adapter uses this as its view type count, so codes must stay dense from 0 to count
		 * minus one.
		 */
		public static int count()
		{
			return ItemType.values().length;
		}
	}
	
	public DetailItem(String key, String value)
	{
		this.key = "";
		this.value = "";
		this.text = "";
		
		this.key = key;
		this.value = value;
		this.type = ItemType.Content;
	}
	
	public DetailItem(String text)
	{
		this.key = "";
		this.value = "";
		this.text = "";
		
		this.text = text;
		this.type = ItemType.Label;
	}
	
	public DetailItem(String text, Runnable act)
	{
		this.key = "";
		this.value = "";
		this.text = "";
		
		this.text = text;
		this.action = act;
		this.type = ItemType.Button;
	}
	
}
