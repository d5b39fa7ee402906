/*
 * Small working replacement of SwipeMenuListView (com.baoyz.swipemenulistview), written from the app's
 * calls: the items of one row's menu, in the order they are shown from left to right.
 */
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

	final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	SwipeMenu() {
	}

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}
}
