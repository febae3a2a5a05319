/*
 * A slot reel that stacks picture cells and scrolls them by changing its top padding, adding
 * pictures at the top and dropping them at the bottom. Callers change the speed and call move
 * repeatedly. Near the end, decSpeed shortens the last step so a cell lands in the middle, which
 * isCentered and getCenteredResourceIds then read. Filling needs the roller's height, so it first
 * happens in onLayout.
 */
package com.zalriza.slot_machine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalriza.slot_machine.SlotActivity;
import com.zalriza.slotto.R;

public class Roller extends LinearLayout {

	private static class Pic extends ImageView {

		int imageResource;

		public Pic(Context context) {
			super(context);
			int padding = getResources().getDimensionPixelSize(
					R.dimen.roller_pic_padding);
			setPadding(padding, padding, padding, padding);
			setScaleType(ScaleType.CENTER_INSIDE);
		}

		public int getImageResource() {
			return imageResource;
		}

		@Override
		public void setImageResource(int resId) {
			super.setImageResource(resId);
			imageResource = resId;
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			LinearLayout parent = (LinearLayout) getParent();
			// Each cell gets the parent's height divided by CELLS_COUNT_Y, which needs a laid-out
			// parent; pictures are only added from onLayout onwards.
			setMeasuredDimension(getMeasuredWidth(), parent.getHeight() / SlotActivity.CELLS_COUNT_Y);
		}
	}

	private static final String LOG_TAG = "roller";
	private static final int[] PICTURES = { R.drawable.pic_a1,
			R.drawable.pic_a2, R.drawable.pic_a3, R.drawable.pic_a4,
			R.drawable.pic_cherry, R.drawable.pic_gold, R.drawable.pic_seven,
			R.drawable.pic_shoe };

	/**
	 * j is drawn from 0 to i-1, so each new picture takes an earlier slot, and the picture it
	 * displaces moves to slot i.
	 */
	private static int[] shuffle() {
		int[] shuffled = new int[PICTURES.length];
		shuffled[0] = PICTURES[0];
		for (int i = 1; i < PICTURES.length; i++) {
			int j = (int) (Math.random() * i);
			shuffled[i] = shuffled[j];
			shuffled[j] = PICTURES[i];
		}
		return shuffled;
	}

	private View[] pics;

	/**
	 * A positive speed raises firstY, which moves the pictures down.
	 */
	private float speed;
	/**
	 * firstY is the first child's top offset, used as top padding. lastY is the total height of
	 * the children currently in the stack.
	 */
	private float firstY = 0;
	private float lastY = 0;
	private int firstId = 0;
	private int lastId = -1;

	private boolean filled;

	public Roller(Context context, AttributeSet attrs) {
		super(context, attrs);
		int[] shuffled = shuffle();
		pics = new View[shuffled.length];
		for (int i = 0; i < shuffled.length; i++) {
			Pic im = new Pic(getContext());
			pics[i] = im;
			im.setImageResource(shuffled[i]);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
			im.setLayoutParams(lp);
		}
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!filled) {
			// Starting at the bottom edge, fill stacks pictures upward until the top is covered.
			firstY = getHeight();
			fill();
			center();
			filled = true;
			// The pictures were added during this layout, so they are measured and placed in it.
			measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
			super.onLayout(changed, left, top, right, bottom);
		}
	}

	public float getSpeed() {
		return speed;
	}

	public void incSpeed(float speed) {
		this.speed += speed;
	}

	public void decSpeed(float speed, float min, boolean corrStopping) {
		this.speed -= speed;
		if (this.speed < min) {
			this.speed = min;
			// correcting is the shift that centres the cell now over the middle line. Once that
			// shift is smaller than the minimum speed, the last step takes exactly it, and
			// isCentered becomes true after move. Example: min 10, firstY -105, offset -100 gives
			// a speed of 5.
			float correcting = getCenteringOffset() - firstY;
			if (Math.abs(correcting) < this.speed) {
				this.speed = correcting;
			}
		}
	}

	public void instaStop() {
		speed = 0;
	}

	public void move() {
		firstY += speed;
		fill();
	}

	public void center() {
		firstY = getCenteringOffset();
		setPadding(0, (int) firstY, 0, 0);
	}

	public boolean isCentered() {
		return getCenteringOffset() == firstY;
	}

	public int[] getCenteredResourceIds() {
		// Needs at least three children. With a height of 300, cells of 100 and firstY -100, there
		// are four children, and index 2 is the cell from 100 to 200.
		int id = getChildCount() / 2;
		return new int[] { ((Pic) getChildAt(id - 1)).getImageResource(),
				((Pic) getChildAt(id)).getImageResource(),
				((Pic) getChildAt(id + 1)).getImageResource() };
	}

	// Adds pictures on top while the first one is visible and drops those that scrolled out at the bottom
	private void fill() {
		float cellHeight = (float) getHeight() / SlotActivity.CELLS_COUNT_Y;
		// Each pass puts the next picture in cycle order on top. Example: height 300, cells of 100
		// and firstY 300 take four passes, leaving firstY at -100 and lastY at 400.
		while (firstY > -cellHeight / 2) {
			firstId++;
			if (firstId >= pics.length) {
				firstId = 0;
			}
			firstY -= cellHeight;
			lastY += cellHeight;
			addView(pics[firstId], 0);
		}
		setPadding(0, (int) firstY, 0, 0);
		// Removes children whose top is at or below the bottom edge. Pictures are reused in a
		// cycle and a view can have only one parent, so a picture must be dropped here before its
		// turn to be added again.
		while (lastY + firstY >= getHeight() + cellHeight && getChildCount() >= 1) {
			removeViewAt(getChildCount() - 1);
			lastY -= cellHeight;
			lastId++;
			if (lastId >= pics.length) {
				lastId = 0;
			}
		}
	}

	// Top offset at which a cell sits exactly in the middle of the roller
	private float getCenteringOffset() {
		// Centres the cell that covers the middle line. With a height of 300 and cells of 100,
		// firstY -130 gives a shift of 280, and 2.8 is raised to 3, so match is 250 and the result
		// is -100. firstY -60 also gives -100.
		float cellHeight = (float) getHeight() / SlotActivity.CELLS_COUNT_Y;
		float shift = getHeight() / 2f - firstY;
		float num = shift / cellHeight;
		if (num - (int) num > 0) {
			num += 1;
		}
		float match = ((int) num - 0.5f) * cellHeight;
		return getHeight() / 2f - match;
	}
}
