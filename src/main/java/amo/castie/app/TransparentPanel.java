/*
 * Draws a rounded, mostly opaque black background with a solid black border behind its child
 * views. The setters swap either paint, and the change shows on the next draw.
 */
package amo.castie.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TransparentPanel extends LinearLayout 
{
	private Paint innerPaint, borderPaint ;

	public TransparentPanel(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}

	public TransparentPanel(Context context) 
	{
		super(context);
		init();
	}

	private void init() 
	{
		innerPaint = new Paint();
		// An alpha of 0xE1, 225 of 255, is about 88% opaque.
		innerPaint.setARGB(0xE1, 0x00, 0x00, 0x00);
		innerPaint.setAntiAlias(true);

		borderPaint = new Paint();
		borderPaint.setARGB(0xFF, 0x00, 0x00, 0x00);
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		// A 2-pixel stroke, half inside and half outside the rectangle edge.
		borderPaint.setStrokeWidth(2);
	}
	
	public void setInnerPaint(Paint innerPaint) 
	{
		this.innerPaint = innerPaint;
	}

	public void setBorderPaint(Paint borderPaint) 
	{
		this.borderPaint = borderPaint;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) 
	{
		RectF drawRect = new RectF();
		drawRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		// The fill is drawn first and the border over it, both with a corner radius of 5. Calling
		// super afterwards puts the children on top.
		canvas.drawRoundRect(drawRect, 5, 5, innerPaint);
		canvas.drawRoundRect(drawRect, 5, 5, borderPaint);
		super.dispatchDraw(canvas);
	}	
}
