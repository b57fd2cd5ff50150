/*
 * Builds a headline tile. An article image is downloaded in the background into a white masked
 * frame. A title strip, 60% opaque black, is stacked on top of the image, because FrameLayout
 * draws later children above earlier ones. The inner SpanedTitle does its work in three stages:
 * onMeasure picks a one- or two-line height, onLayout splits the words into at most two lines and
 * cuts the second line short with dots, and onDraw centres those lines and paints a red "Top
 * Story" badge after the last one.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solrevik.carbuzz.R;
import com.solrevik.carz.data.ArticleObject;
import com.solrevik.carz.ui.ASynchImageView;
import com.solrevik.carz.ui.masked.MaskedFrameLayout;
import com.solrevik.carz.utils.FrameUtils;
import com.solrevik.carz.utils.Utils;

import java.util.ArrayList;

public class MainArticleContainer extends MaskedFrameLayout {

	public MainArticleContainer(Context context, ArticleObject obj) {
		super(context);

		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		this.setBackgroundColor(Color.WHITE);

		ASynchImageView image = new ASynchImageView(context);
		image.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		image.setAdjustViewBounds(true);
		// The placeholder is set before the download starts, so the tile has an image and a size
		// from the outset.
		image.setImageResource(R.drawable.void320_240);
		int mainImageId = obj.MainImage;
		// On screens wider than 320 px, the first comma-separated entry of AllImages replaces
		// MainImage; parseInt throws NumberFormatException if that entry is not an integer.
		if (FrameUtils.Width > 320) {
			mainImageId = Integer.parseInt(Utils.split(obj.AllImages, ",")
					.get(0));
		}

		image.startDownloadInBackground(Utils.getBitGravityUrl(mainImageId,
				false));
		addView(image);
		
		SpanedTitle label = new SpanedTitle(context);
		label.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		label.setBackgroundColor(Color.argb(153, 0, 0, 0));
		label.setText(obj.Name);
		// Only horizontal padding is set, and both onLayout and onDraw read it.
		label.setPadding(FrameUtils.transaleDipToPixels(5), 0,FrameUtils.transaleDipToPixels(5),0);
		addView(label);

	}
	
	/**
	 * Text view drawn by hand. setText must be called before the first measure, because onMeasure
	 * and onLayout both read the text.
	 */
	public class	SpanedTitle extends View {
		
		private Paint paint = new Paint();
		/**
		 * These are filled in by onLayout and read by onDraw. A null secondLine means a single
		 * line is drawn.
		 */
		private String firstLine,secondLine;
		/**
		 * The badge text width plus 10dp. onDraw uses it again as the width of the red rectangle.
		 */
		private float topStoryWidth;
		private String text;
		private final static String TopStory = "Top Story";
		private final static String Dots = "... ";
		public void setText(String text) {
			this.text = text;
		}
		
		public SpanedTitle(Context context) {
			super(context);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			paint.setTextSize(FrameUtils.transaleDipToPixels(20));
			paint.setAntiAlias(true);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTypeface(Utils.Helvetica);
			paint.setFakeBoldText(true);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Only the size is used, so the height is fixed at 40dp or 60dp, whatever the spec's
			// mode.
			int width = MeasureSpec.getSize(widthMeasureSpec);
				
			// This is a rough fit test. Example: width 480 px, title 400 px, badge 90 px, 30dp =
			// 45 px at density 1.5, giving 535 > 480, so the 60dp two-line height is used.
			float textWidth = paint.measureText(text + TopStory);
			textWidth+=FrameUtils.transaleDipToPixels(30);
			
			if(textWidth >width)
				setMeasuredDimension(width, FrameUtils.transaleDipToPixels(60));
			else
				setMeasuredDimension(width, FrameUtils.transaleDipToPixels(40));
			
			
			
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			topStoryWidth = paint.measureText(TopStory);
			
			topStoryWidth += FrameUtils.transaleDipToPixels(10);
			ArrayList<String> words = Utils.split(text, " ");
			StringBuilder builder = new StringBuilder();
			float currentWidth = getPaddingLeft();
			int maxWidth =getMeasuredWidth() - getPaddingLeft()-getPaddingRight();
			float spaceW = paint.measureText(" ");
			int i =0;
			
			// The first word is read before any size check, so the word list must not be empty. If
			// the first word is wider than maxWidth, firstLine is left empty.
			do {
				String curWord = words.get(i);
				float tempWidth = paint.measureText(curWord);
				if(currentWidth+ tempWidth >maxWidth) {
					break;
				}
				// Each kept word carries a trailing space, which onDraw includes when it measures
				// where the badge goes.
				builder.append(curWord + " ");
				
				currentWidth+=tempWidth + spaceW;
				i++;
			}while(i<words.size());
			
			firstLine = builder.toString();
			
			// A second line is built when any word is left over.
			if(i < words.size()) {
				
				builder.delete(0, builder.length());
				
				currentWidth = getPaddingLeft();
				// The second line loses the badge's width, because the badge is drawn after the
				// last line.
				maxWidth = (int) (maxWidth-topStoryWidth);
				while(i<words.size()) {
					
					
					String currentWord = words.get(i);
					float curWordWidth = paint.measureText(currentWord);
					
					if(currentWidth + curWordWidth + spaceW > maxWidth) {
						float tempWidth = paint.measureText(Dots);
						// When even "... " does not fit after the text kept so far, characters are
						// removed from the end until text plus dots fits.
						if(currentWidth + tempWidth >maxWidth) {
							do {
								builder.deleteCharAt(builder.length()-1);
							}while(paint.measureText(builder.toString() + Dots)>maxWidth);
							
							secondLine = builder.toString() + Dots;
							break;
						}

						// A word that opens the line has no space before it to drop.
						if(builder.length() > 0) {
							builder.deleteCharAt(builder.length()-1);
							currentWidth-=spaceW;
						}

						for(int j =0 ;j < currentWord.length();j++) {
							String curLetter = currentWord.substring(j, j+1);
							float curLetterWidth = paint.measureText(curLetter);
							if(currentWidth + curLetterWidth + tempWidth>maxWidth) {
								secondLine = builder.toString() + Dots;
								break;
							}
							currentWidth+=curLetterWidth;
							builder.append(curLetter);
						}
						
						
						// Any words after the overflowing one are dropped.
						break;
					}
					
					builder.append(currentWord + " ");
					currentWidth+=curWordWidth+spaceW;
					i++;
				}
				if(secondLine == null)
					secondLine = builder.toString();
				
				
			}
			else {

				// All words fit on the first line, but the badge does not. The empty second line
				// forces a second row that holds only the badge.
				if(currentWidth + topStoryWidth > maxWidth){
					secondLine = "";
				}
			}
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			
			float x = 0;
			float y = 0;
			float yStep = paint.getTextSize();
			
			
			// Shifting up by the descent keeps descenders inside the centred block.
			canvas.translate(x, - paint.getFontMetrics().descent);
			float totalTextHeigh = yStep * (secondLine != null ? 2 : 1);
			// Example: height 90 px, text size 30 px, two lines: total 60, startY 15, first
			// baseline 45, second baseline 45 + 30 + 4 = 79.
			float startY = (getMeasuredHeight() - totalTextHeigh)/2;
			y+= startY;
			y+=yStep;
			x+=getPaddingLeft();
			
			int lines = (secondLine != null ? 2 : 1);
			for(int i =0; i< lines;i++) {
				
				canvas.drawText(i == 0 ? firstLine : secondLine, x, y, paint);
				
				if(i == lines-1) {
					//draw top story
					x+=paint.measureText(i == 0 ? firstLine : secondLine);
					
					
					// The paint is shared, so it is set back to white after the red rectangle.
					// Otherwise the next draw would use red text.
					paint.setColor(Color.RED);
					canvas.drawRect(x, y-yStep + 3, x+topStoryWidth, y + FrameUtils.transaleDipToPixels(5), paint);
					paint.setColor(Color.WHITE);
					canvas.drawText(TopStory, x + FrameUtils.transaleDipToPixels(5), y, paint);
				}
				else {
					y+=yStep;
					// The 4 px gap is left out of totalTextHeigh, so two-line text sits slightly
					// below true centre.
					y+=4;
				}
				
			}
			
			
			
		}
		
		
		
	}

}
