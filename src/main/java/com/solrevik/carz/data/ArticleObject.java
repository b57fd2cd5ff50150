/*
 * Article record whose Flags field is a bit set, with one bit per constant. checkFlag is true if
 * any bit of the given mask is set. DbFlagQuery builds an SQL condition, e.g. (16, true) gives
 * "(Flags & 16) >0" and (16, false) gives "(Flags & 16) =0".
 */
package com.solrevik.carz.data;

public class ArticleObject extends DataObject {
	public static final int FlagAlive  = 8;
	public static final int FlagFeatured = 16;
	public static final int FlagNews = 32;
	public static final int FlagWebOnly = 64;
	public static final int FlagInterview = 128;
	public static final int FlagTopStory = 256;
	public static final int FlagReview = 4;
	public static final int FlagActive = 2;
	public static final int FlagNone = 0;
	public long Date;
	public int Flags;
	public String Label;
	public int MainImage;
	public String AllImages;
	public int CommentsCount;
	
	public ArticleObject() {
		super(DataObject.Article);
	}
	
	public  boolean checkFlag(int flag) { return (Flags & flag)>0; }	
	public  static String DbFlagQuery(int flag, boolean active) { return "(Flags & "+flag+") " +(active ? ">" : "=")+"0"; }
}
