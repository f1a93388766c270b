/*
 * Keeps a most-recent-first list of up to ten NavItems, saved in a plain text file with one item
 * per line and fields separated by "|". The constructor creates the file if it is missing and
 * loads it. Callers change the list with addItem or clearItems, then call saveItemsOnFile, because
 * nothing is written back automatically.
 */
package it.brinotor.digitalSearch;

import it.brinotor.common.NavItem;
import it.brinotor.common.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

public class RecentSearch 
{
	private File recentDb;
	private Vector<NavItem> items;
	
	public RecentSearch(String path)
	{
		this.recentDb = new File(path);
		this.items = new Vector<NavItem>();
		if(!recentDb.exists())
		{
			try {
				recentDb.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		fillItems();
	}
	
	public Vector<NavItem> getItems() 
	{
		return items;
	}
	
	/**
	 * Reads lines while the reader reports more input, so an empty file gives an empty list. A
	 * malformed line stops loading but keeps the items read before it.
	 */
	private void fillItems()
	{
		try 
		{
			BufferedReader reader = new BufferedReader(new BufferedReader(new FileReader(recentDb)));
			while(reader.ready())
			{
				String item = reader.readLine();
				items.add(buidItemFromString(item));
			}
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects x|y|name|category|categoryId|url. StringTokenizer skips empty fields, so a line
	 * saved without a URL (ending in "|") has only five tokens. The sixth nextToken then throws,
	 * and the item is built with no URL and icon -1.
	 */
	private NavItem buidItemFromString(String item)
	{
		StringTokenizer tokenizer = new StringTokenizer(item,"|");
		int x = Integer.parseInt(tokenizer.nextToken());
		int y = Integer.parseInt(tokenizer.nextToken());
		String name = tokenizer.nextToken();
		final String cat = tokenizer.nextToken();
		final int catId = Integer.parseInt(tokenizer.nextToken());
		String url = null;
		try
		{
			url = tokenizer.nextToken();
		}
		catch(Exception e)
		{
			return new NavItem(x,y,-1,name,cat,catId,-1);
		}
		final int iconId = Utils.findIconIdForCat(catId, cat, Utils.getCodeFromURL(url));
		return new NavItem(x,y,-1,name,cat,catId,url,iconId);
	}
	
	public void saveItemsOnFile()
	{
		try 
		{
			BufferedWriter writer = new BufferedWriter(new FileWriter(recentDb));
			for(int i=0;i<items.size();i++)
			{
				NavItem item= items.elementAt(i);
				String toWrite;
				try
				{
					// Only the first URL is stored. If taking it throws, as with no URLs, the line
					// ends with a bare separator.
					toWrite = item.getX()+"|"+item.getY()+"|"+item.getName()+"|"+item.getCategory()+"|"+item.getCategoryId()+"|"+item.getUrls().firstElement();
				}
				catch(Exception e)
				{
					toWrite = item.getX()+"|"+item.getY()+"|"+item.getName()+"|"+item.getCategory()+"|"+item.getCategoryId()+"|";
				}
				writer.write(toWrite);
				// No newline follows the last line, so reading never meets an empty trailing line,
				// which would fail to parse.
				if(i!=items.size()-1)
				{
					writer.newLine();
				}
			}
			writer.flush();
			writer.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public void clearItems() 
	{
		items.removeAllElements();
	}
	
	/**
	 * An item that matches an existing one by name, x and y is ignored and keeps its old position.
	 * Otherwise it goes first; for example, adding to ten items makes eleven, and the last
	 * (oldest) is dropped.
	 */
	public void addItem(NavItem item) 
	{
		boolean alreadyExists = false;
		for(int i=0;i<items.size();i++)
		{
			if(item.getName().equals(items.elementAt(i).getName())&&(item.getX()==items.elementAt(i).getX())&&(item.getY()==items.elementAt(i).getY()))
			{
				alreadyExists = true;
			}
		}
		if(!alreadyExists)
		{
			items.add(0,item);
			if(items.size()>10)
			{
				items.remove(items.size()-1);
			}
		}
		
	}
}
