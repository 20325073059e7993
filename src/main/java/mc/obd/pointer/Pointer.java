/*
 * View that draws one needle from the centre of a fixed-size dial. onMeasure always reports
 * exactly size. onDraw rotates the canvas by angle around the centre, draws a line pointing left
 * and adds a round hub. The angle is fixed when the view is constructed.
 */
package mc.obd.pointer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * 表盘指针：从中心画出的指针，0度指向左方，按角度顺时针转动
 */
class Pointer extends View {

	/** 表盘大小 宽、高 */
	private int[] size;

	/** 角度 */
	private int angle;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	Pointer(Context context, int[] size, int angle, int color) {
		super(context);
		this.size = size;
		this.angle = angle;
		paint.setColor(color);
		paint.setStrokeWidth(4);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(size[0], size[1]);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = size[0] / 2f;
		float cy = size[1] / 2f;
		// The needle is 80% of half the shorter side; a size of {200, 100} gives a length of 40.
		float length = Math.min(cx, cy) * 0.8f;
		canvas.save();
		// A positive angle turns clockwise on screen, so 90 turns the left-pointing needle to
		// point up.
		canvas.rotate(angle, cx, cy);
		canvas.drawLine(cx, cy, cx - length, cy, paint);
		canvas.drawCircle(cx, cy, 6, paint);
		canvas.restore();
	}
}
