/*
 * Small working replacement of SwipeMenuListView (com.baoyz.swipemenulistview), written from the app's
 * calls: fills the menu of a row the first time that row is swiped.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
