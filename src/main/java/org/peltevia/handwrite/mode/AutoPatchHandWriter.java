/*
 * Rebuilds a grid of equal cells whenever the view is resized, using as many columns and rows as
 * fit whole 260 px spans, at least one of each. It also builds the matching grid lines for
 * AFixedPatchHandWriter to draw.
 */
package org.peltevia.handwrite.mode;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import org.peltevia.handwrite.parser.AGestureParseTask;

/**
 * 格子数量随着父类自动进行分配
 * @ClassName: AutoPatchHandWriter
 */
public class AutoPatchHandWriter extends AFixedPatchHandWriter {
	private static final String TAG = AutoPatchHandWriter.class.getSimpleName();
	// 每个格子的最大宽度
	private float PATCH_MAX_WIDTH = 260f;
	// 每个格子的最大高度
	private float PATCH_MAX_HEIGHT = 260f;
	
	
	public AutoPatchHandWriter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AutoPatchHandWriter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}
	public AutoPatchHandWriter(Context context, Class<? extends AGestureParseTask> parser) {
		super(context, parser);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// 计算格子的列数和行数，至少为1
		int x = Double.valueOf(Math.floor(w / PATCH_MAX_WIDTH)).intValue();
		int y = Double.valueOf(Math.floor(h / PATCH_MAX_HEIGHT)).intValue();

		if (x == 0) {
			x = 1;
		}
		if (y == 0) {
			y = 1;
		}
		// Integer division drops the remainder, so a strip of up to x - 1 px at the right (and y -
		// 1 px at the bottom) lies in no cell and maps to -1.
		int width = w / x;
		int height = h / y;

		int index = 0;
		regions = new RectF[x * y];
		// Cells are filled column by column, so the cell in column i, row j has index i * y + j.
		for (int i = 0; i < x; i++) {
			for (int j = 0; j < y; j++) {
				regions[index] = new RectF(i * width, j * height, (i + 1)
						* width, (j + 1) * height);
				index++;
			}
		}

		index = -1;
		// x + 1 vertical and y + 1 horizontal lines, four floats each, including the outer border.
		lineCoords = new float[(x + 1 + y + 1) * 4];

		for (int i = 0; i < x + 1; i++) {

			lineCoords[++index] = i * width;
			lineCoords[++index] = 0;
			lineCoords[++index] = i * width;
			lineCoords[++index] = h;
		}
		for (int i = 0; i < y + 1; i++) {
			lineCoords[++index] = 0;
			lineCoords[++index] = i * height;
			lineCoords[++index] = w;
			lineCoords[++index] = i * height;
		}

	}

}
