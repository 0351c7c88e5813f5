/*
 * A vertical index bar of "#" and A to Z that scrolls a ListView to the section under the finger.
 * The caller must supply the list, a letter-to-position map and an overlay TextView before touches
 * arrive. Each touch maps its y coordinate to a letter, jumps the list to that letter's position
 * if the map has it, and shows the letter in the overlay while the finger is down. onDraw spreads
 * the letters evenly over the bar's height and highlights the selected one.
 */
package com.ralnozo.sdkdemo.friend.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

public class FriendQuickAlphabeticBar extends ImageButton {
	private String[] letters = {"#", "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z" };
	private ListView listView;
	/**
	 * Maps a letter to the adapter position of its first item; letters missing from the map are
	 * skipped on touch.
	 */
	private HashMap<String, Integer> alphaIndexer;
	private TextView overlayView;
	private float itemHeight;
	private Handler handler;
	Paint paint = new Paint();
	boolean touching = false;
	int selectedIndex = -1;

	public FriendQuickAlphabeticBar(Context paramContext) {
		super(paramContext);
	}

	public FriendQuickAlphabeticBar(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
	}

	public FriendQuickAlphabeticBar(Context paramContext, AttributeSet paramAttributeSet,
									int paramInt) {
		super(paramContext, paramAttributeSet, paramInt);
	}

	/**
	 * The handler is created only here, so without an overlay the show and hide posts are skipped.
	 */
	public void setOverlay(TextView paramTextView) {
		if (paramTextView != null) {
			this.overlayView = paramTextView;
			this.overlayView.setVisibility(View.INVISIBLE);
			this.handler = new Handler();
		}
	}

	public void setListView(ListView paramListView) {
		this.listView = paramListView;
	}

	public void setAlphaIndexer(HashMap<String, Integer> paramHashMap) {
		this.alphaIndexer = paramHashMap;
	}

	public HashMap<String, Integer> getAlphaIndexer() {
		return alphaIndexer;
	}

	public void setHeight(float height) {
		this.itemHeight = height;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float y = event.getY();
		int oldSelectedIndex = selectedIndex;
		// Height is re-read on every touch, overriding any value from setHeight. Example: height
		// 540 with 27 letters gives 20 px per letter, so y = 65 maps to index 3, "C".
		itemHeight = getHeight();
		// map the touch position to a letter and scroll the list to its section
		int itemIndex = (int) (y / (itemHeight / this.letters.length));
		String letter = null;
		Integer position = null;

		if (itemIndex > -1 && itemIndex < this.letters.length) {
			letter = this.letters[itemIndex];
			if (alphaIndexer.containsKey(letter)) {
				position = this.alphaIndexer.get(letter);
				// Header rows come before adapter items in the ListView, so their count is added
				// to the section position.
				if (listView.getHeaderViewsCount() > 0) {
					listView.setSelectionFromTop(
							position + listView.getHeaderViewsCount(), 0);
				} else {
					listView.setSelectionFromTop(position, 0);
				}
				overlayView.setText(this.letters[itemIndex]);
			}
		}

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				touching = true;
				if (oldSelectedIndex != itemIndex) {
					// Redraw happens only when the index changes.
					if (itemIndex >= 0 && itemIndex < letters.length) {
						this.selectedIndex = itemIndex;
						invalidate();
					}
				}
				if (null != handler) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (null != overlayView) {
								overlayView.setVisibility(View.VISIBLE);
							}
						}
					});
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (oldSelectedIndex != itemIndex) {
					if (itemIndex >= 0 && itemIndex < letters.length) {
						this.selectedIndex = itemIndex;
						invalidate();
					}
				}
				break;
			// Lifting the finger clears the highlight and hides the overlay.
			case MotionEvent.ACTION_UP:
				touching = false;
				selectedIndex = -1;
				invalidate();
				if (null != handler) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (null != overlayView) {
								overlayView.setVisibility(View.INVISIBLE);
							}
						}
					});
				}
				break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas paramCanvas) {
		super.onDraw(paramCanvas);
		int height = getHeight();
		int width = getWidth();
		// Integer division. With height 540 each slot is 20 px and letter i's baseline sits at the
		// slot's bottom, so "C" (i = 3) is drawn at y 80.
		int singleHeight = height / this.letters.length;

		for (int i = 0; i < this.letters.length; i++) {
			paint.setColor(Color.BLACK);
			paint.setTextSize(20);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			if (i == this.selectedIndex) {
				paint.setColor(Color.parseColor("#00BFFF"));
				paint.setFakeBoldText(true);
			}
			// Centers each letter horizontally by its measured width.
			float xPos = width / 2 - paint.measureText(this.letters[i]) / 2;
			float yPos = singleHeight * i + singleHeight;
			paramCanvas.drawText(this.letters[i], xPos, yPos, paint);
			// Reset so the highlight color and bold set for the selected letter do not carry into
			// the next letter.
			paint.reset();
		}
	}
}
