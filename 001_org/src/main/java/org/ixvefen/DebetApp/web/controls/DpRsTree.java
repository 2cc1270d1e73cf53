/*
 * Builds a tree with a hidden root and keeps each item findable by its string id in treeMap. Every
 * addItem and addItemAfter overload passes a white background and, unless one is given, position
 * -1 (append) on to the six-argument addItem. That method resolves the parent, inserts the item,
 * sets its text and icon, and records it under its id. Per-item data is stored on the tree items
 * by id, and control-wide data goes into dataMap.
 */
package org.ixvefen.DebetApp.web.controls;

import java.util.HashMap;
import java.util.List;

import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.swt.graphics.Color;

import thinwire.ui.Component;
import thinwire.ui.Tree;

public class DpRsTree extends org.ixvefen.DebetApp.DpControls.DpRsTree {

	Tree tree;
	
	private HashMap<String, Tree.Item> treeMap = new HashMap<String, Tree.Item>();
	Tree.Item rootItem = null;
	/**
	 * Icon paths keyed by image type 0 to 4, each under the application plug-in location.
	 */
	HashMap<Integer, String> images;
	
	public DpRsTree( ) {
		
	}
	
	/**
	 * Only this constructor builds the tree and the images map that addItem and getTreeCtrl use;
	 * par is not read.
	 */
	public DpRsTree( List<Component> par ) {

		images = new HashMap<Integer, String>();

		images.put(0, DebetApp.getAppPlugLoc() + "icons/openfldr.gif");
		images.put(1, DebetApp.getAppPlugLoc() + "icons/closefldr.gif");
		images.put(2, DebetApp.getAppPlugLoc() + "icons/arrow.gif");
		images.put(3, DebetApp.getAppPlugLoc() + "icons/ti.gif");
		images.put(4, DebetApp.getAppPlugLoc() + "icons/docfldr.gif");

		
		tree = new Tree();
		tree.setRootItemVisible(false);
		rootItem = (Tree.Item)tree.getRootItem();
		
	}
	
	
	/**
	 * Only the first text in txts becomes the label, with image type 1.
	 */
	public void addItem( String parent, String id, String[] txts ) 
	{
		addItem(parent, id, txts[0], 1);
		Tree.Item ti = treeMap.get( id );
		if( ti == null ) return;
	}
	
	public void addItem( String parent, String id, String txt )
	{
		addItem( parent, id, txt, 1 );
	}
	
	public void addItem( String parent, String id, String txt, int iTypeImage )
	{
		Color clr = new Color(null, 255, 255, 255);
		
		addItem(parent, id, txt, iTypeImage, clr);
	}

	public void addItem( String parent, String id, String txt, int iTypeImage, int index )
	{
		Color clr = new Color(null, 255, 255, 255);
		
		addItem(parent, id, txt, iTypeImage, clr, index);
	}
	

	public void addItemAfter( String parent, String id, String ref, String txt, int iTypeImage )
	{
		Color clr = new Color(null, 255, 255, 255);
		
		addItemAfter(parent, id, ref, txt, iTypeImage, clr);
	}
	
 
	/**
	 * The new item goes just after ref among the parent's children: if ref sits at position 2,
	 * index becomes 3. An empty or unknown ref leaves index at -1, which appends.
	 */
	public void addItemAfter( String parent, String id, String ref, String txt, int iTypeImage, Color clrBackground)
	{
		int index = -1;
		
		if( ref != null && !"".equals(ref) )
		{
			Tree.Item refItem = getItemTW( ref );
			Tree.Item parNode = null;
			if( !"0".equals(id) && parent != null && !"".equals(parent) )
				parNode = treeMap.get( parent );
			if( refItem != null )
			{
				int pos = (parNode == null ? rootItem : parNode).getChildren().indexOf( refItem );
				if( pos >= 0 )
					index = pos + 1;
			}
		}

		addItem(parent, id, txt, iTypeImage, clrBackground, index);
	}

	
	public Tree.Item getItemTW( String strNode )
	{
		return treeMap.get(strNode);
	}
	public Object getItem( String strNode )
	{
		return treeMap.get(strNode);
	}
	
	public void addItem( String parent, String id, String txt, int iTypeImage, Color clrBackground )
	{
		addItem(parent, id, txt, iTypeImage, clrBackground, -1);
	}
	
	/**
	 * The item is attached to the parent's children list before it is put into treeMap, so its
	 * parent must already have been added for it to nest under that parent.
	 */
	public void addItem( String parent, String id, String txt, int iTypeImage, Color clrBackground, int index )
	{		
			Tree.Item parNode=null;
			// Id "0", an empty parent, or a parent id not in treeMap all place the item directly
			// under the hidden root.
			if(!"0".equals(id) && parent != null && !"".equals(parent)) //- if node not root
				parNode = treeMap.get( parent );
		
			Tree.Item ti = new Tree.Item();

			if (parNode == null) {
				if (index == -1)
					rootItem.getChildren().add(ti);
				else
					rootItem.getChildren().add(index, ti);
			}
			else {
				if (index == -1)
					parNode.getChildren().add(ti);
				else
					parNode.getChildren().add(index, ti);
			}
			ti.setUserObject(id);
			
			if( txt != null )
				ti.setText(txt);

			// Type -1 gives no icon; any type with no entry in images gets the icon keyed by
			// iCloseFolder.
			if (-1 != iTypeImage) {
				if (!images.containsKey(iTypeImage))	{
					ti.setImage(images.get(iCloseFolder));
				} else
					ti.setImage(images.get(iTypeImage));
			}

			// A repeated id replaces the mapping, so the item added earlier stays in the tree but
			// can no longer be found by that id.
			treeMap.put(id, ti);
	}
	
	public void setBold( String id ) 
	{
	}
	
	
	public void setItemColor( String sItem, int red, int green, int blue )
	{
		if( !treeMap.containsKey( sItem ) ) return;
	}

	@Override
	public void setItemColor(String sItem, int colorLevel) {
	}

	public Tree getTreeCtrl() {
		return tree;
	}
	
	public void setData(Object data) {
		this.data = data;
	}
	/**
	 * Control-wide data, kept apart from the per-item data stored on tree items.
	 */
	Object data = null;
	HashMap<String, Object> dataMap = new HashMap<String, Object>();
	
	public void setData(String key, Object data) {
		dataMap.put(key, data);
		
	}
	@Override
	public boolean setData(String sID, String key, Object data) {
		Tree.Item ti = (Tree.Item)getItemTW(sID);
		if (ti == null)
			return false;
		ti.setData(key, data);
		return true;		
	}
	@Override
	public void setObject(String key, Object data) {
		// Object storage is per-item data under the fixed key "MY_OBJECT", so getObject reads back
		// what setObject stored.
		setData(key, "MY_OBJECT", data);
	}
	@Override
	public Object getObject(String key) {
		return getData(key, "MY_OBJECT");
	}

	@Override
	public Object getData(String sID, String key) {
		Tree.Item ti = (Tree.Item)getItemTW(sID);
		if (ti == null)
			return null;
		return ti.getData(key);		
	}
	public Object getData(String key){
		return dataMap.get(key);
	}
	
}
