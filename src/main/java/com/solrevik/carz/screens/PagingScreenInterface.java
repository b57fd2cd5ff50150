/*
 * Lets a paged screen block or allow going back to the previous view.
 */
package com.solrevik.carz.screens;

public interface PagingScreenInterface 
{
	public void preventPrevView();
	public boolean canShowPrevView();
}
