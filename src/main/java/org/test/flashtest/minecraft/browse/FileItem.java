/*
 * Holds one entry of a file list: either a file with a folder flag, or a locked entry that has
 * only a title, plus a selected flag and its own list of names. The class also serves as a raw
 * Comparator. Its compare casts both arguments to FileItem and puts locked entries first, then
 * folders, then orders by lowercased absolute path or title.
 */
package org.test.flashtest.minecraft.browse;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

public class FileItem implements Comparator
{
	private File	file;
	private boolean selected;
	private boolean folder;
	private ArrayList<String> names = new ArrayList<String>();
	private boolean	locked = false;
	private String title = "";

	@Override
	public int compare(Object object1, Object object2)
	{
		// Both casts are unchecked, so passing anything that is not a FileItem throws
		// ClassCastException.
		return compareItems((FileItem) object1, (FileItem) object2);
	}

	public FileItem()
	{
	}

	public FileItem(File file)
	{
		this.file = file;
	}
	
	public FileItem(File file, boolean isFolder)
	{
		this.file = file;
		this.folder = isFolder;
	}

	public FileItem(boolean lock, String title)
	{
		locked = lock;
		this.title = title;
	}

	public File getFile()
	{
		return file;
	}

	public boolean getFolder()
	{
		return folder;
	}

	// Locked items first, then folders, then by path ignoring case
	public int compareItems(FileItem object1, FileItem object2)
	{
		int result = -1;
		if (object1.locked && !object2.locked)
		{
			result = -1;
		}
		else if (!object1.locked && object2.locked)
		{
			result = 1;
		}
		else
		{
			// Reached only when both items or neither are locked. If object1 is a folder and
			// object2 is not, the outer else returns -1. The reverse case returns 1 at the inner
			// else. So only items of the same kind reach the name comparison.
			if (!object1.folder || object2.folder)
			{
				if (object1.folder || !object2.folder)
				{
					// Both paths (or titles, for items without a file) are lowercased first, so "A.txt" and "a.txt" compare as 0.
					int comp = sortKey(object1).toLowerCase().compareTo(sortKey(object2).toLowerCase());
					if (comp > 0)
					{
						result = 1;
					}
					else if (comp < 0)
					{
						result = -1;
					}
					else
					{
						result = 0;						
					}
				}
				else
				{
					result = 1;
				}
				
			}
			else
			{
				result = -1;
			}
		}
		return result;
	}

	private static String sortKey(FileItem item)
	{
		if (item.file != null)
		{
			return item.file.getAbsolutePath();
		}
		// Items built with the lock/title constructor have no file, so they sort by title; a null
		// title counts as empty.
		return item.title != null ? item.title : "";
	}
	
	/**
	 * The entries are copied into the item's own list, so later changes to the caller's list do
	 * not show here.
	 */
	public void setNames(ArrayList<String> names)
	{
		this.names.clear();
		this.names.addAll(names);
	}
	
	/**
	 * Returns the internal list itself, so changes made by a caller change this item.
	 */
	public ArrayList<String> getNames()
	{
		return names;
	}

	public boolean getSelected()
	{
		return selected;
	}

	public void setSelected(boolean select)
	{
		this.selected = select;
	}
	
	public boolean getLocked()
	{
		return locked;
	}
	
	public String getTitle()
	{
		return title;
	}

}
