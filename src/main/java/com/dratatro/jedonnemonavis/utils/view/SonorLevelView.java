package com.dratatro.jedonnemonavis.utils.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vumètre : level barres pleines sur 10, du vert au rouge.
 */
public class SonorLevelView extends View {
	private static final int BARS = 10;
	private final Paint paint = new Paint();
	private int level;

	public SonorLevelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLevel(int level) {
		this.level = level;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = (float) getWidth() / BARS;
		float gap = w / 5;
		for (int i = 0; i < level; i++) {
			paint.setColor(i < 6 ? Color.GREEN : i < 8 ? Color.YELLOW : Color.RED);
			canvas.drawRect(i * w + gap / 2, 0, (i + 1) * w - gap / 2, getHeight(), paint);
		}
	}
}
