/*
 * ImageView that paints its drawable as a circle centered in the view, optionally framed by an
 * outer and an inner ring whose thickness and colors come from the roundedimageview styleable.
 * onDraw converts the drawable to a bitmap, paints both rings as filled circles, then fills the
 * remaining circle with a scaled bitmap shader; ImageView's own drawing is not used, so its scale
 * type has no effect on the result.
 */
package com.ts.phone.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ts.phone.R;

/**
 * 圆形ImageView，可带内外两层边框
 */
public class RoundImageView extends ImageView {
	private int borderThickness;
	private int insideColor;
	private int outsideColor;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
		borderThickness = a.getDimensionPixelSize(R.styleable.roundedimageview_border_thickness, 0);
		insideColor = a.getColor(R.styleable.roundedimageview_border_inside_color, Color.TRANSPARENT);
		outsideColor = a.getColor(R.styleable.roundedimageview_border_outside_color, Color.TRANSPARENT);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// Nothing is drawn without a drawable or before the view has a size.
		if (drawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		Bitmap bitmap = toBitmap(drawable);
		if (bitmap == null) {
			return;
		}
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// A 200x120 view gives center (100, 60) and radius 60, the largest circle that fits.
		float radius = Math.min(cx, cy);
		if (borderThickness > 0) {
			// The shared paint may still hold the bitmap shader from a previous draw; clearing it
			// lets the rings paint as solid colors.
			paint.setShader(null);
			paint.setColor(outsideColor);
			canvas.drawCircle(cx, cy, radius, paint);
			paint.setColor(insideColor);
			canvas.drawCircle(cx, cy, radius - borderThickness, paint);
			// With thickness 5 and radius 60, the outer color shows from 60 to 55, the inner from
			// 55 to 50, and the image fills radius 50.
			radius -= 2 * borderThickness;
		}
		// A thickness of half the radius or more leaves no room for the image.
		if (radius <= 0) {
			return;
		}
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// The shorter bitmap side is scaled to the diameter so the circle is fully covered: a
		// 400x300 bitmap with radius 50 gets scale 100/300, and the longer side is cut off by the
		// circle.
		float scale = 2 * radius / Math.min(bitmap.getWidth(), bitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		// Shifts the scaled bitmap so its center lands on (cx, cy).
		matrix.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		canvas.drawCircle(cx, cy, radius, paint);
	}

	private Bitmap toBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Other drawables are rendered into a new ARGB_8888 bitmap on every draw; without an
		// intrinsic size, such as a ColorDrawable's -1, the view's size is used.
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(c);
		return bitmap;
	}
}
