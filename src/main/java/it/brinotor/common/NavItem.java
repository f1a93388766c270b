package it.brinotor.common;

import java.util.Vector;

/**
 * A categorised navigation item with a name, icon and optional list of data URLs. Its category id
 * doubles as the stored subtype, and serialize packs the category and URLs into EXTENDED_INFOS.
 */
public class NavItem extends GeoItems{

	private String name;
	private String category;
	private int categoryId;
	private boolean moreInfo;
	private int iconId;
	
	private Vector<String> dataURLs; 


	public NavItem(int xP, int yP,int dbId, String name, String cat, int catId, int iconId){
		super(xP,yP,dbId);
		this.name = name;
		this.category = cat;
		this.categoryId = catId;
		this.moreInfo = false;
		this.iconId = iconId;
	}

	public NavItem(int xP, int yP,int dbId, String name, String cat, int catId, String url, int iconId){
		super(xP,yP,dbId);
		this.name = name;
		this.category = cat;
		this.categoryId = catId;
		moreInfo = true;
		dataURLs = new Vector<String>();
		dataURLs.add(url);
		this.iconId = iconId;
		
	}

	public int getType(){
		return GeoItems.Types.NAVITEM;
	}

	public int getSubType(){
		return getCategoryId();
	}

	public int getIconId(){
		return iconId;
	}

	public String getName(){
		return name;
	}

	public String getCategory() {
		return category;
	}

	public int getCategoryId() {
		return categoryId;
	}

	/**
	 * The first URL creates the list and sets moreInfo; later URLs are appended.
	 */
	public void addURL(String Url){
		if(moreInfo){
			dataURLs.add(Url);
		}
		else {
			dataURLs = new Vector<String>();
			dataURLs.add(Url);
			moreInfo = true;
		}
	}

	public Vector<String> getUrls(){
		return dataURLs;
	}

	@Override
	protected String serialize() {
		// Fields are joined with '^'. For example, category 257, "Marina" and URLs a and b give
		// "257^Marina^a^b".
		String ser = ""+categoryId+"^" + category;
		if(moreInfo)
			for(int i = 0;i< dataURLs.size();i++)
				ser += "^"+dataURLs.elementAt(i);
		return ser;
	}
	
	public boolean hasMoreInfo(){
		return moreInfo;
	}
}
