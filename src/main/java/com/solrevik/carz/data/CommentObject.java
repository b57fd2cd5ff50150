/*
 * Comment record tagged with the Comment type code; its Id starts at 0.
 */
package com.solrevik.carz.data;

public class CommentObject extends DataObject {
	public long Uid;
	public String Date;
	public String Text;
	public int WebsiteUserImage;
	
	public CommentObject() {
		super(DataObject.Comment);
		Id = 0;
    }

}
