/*
 * A Gallery that turns on static transformations in both constructors, so drawing asks
 * getChildStaticTransformation for each child. The angle grows with the child's distance from
 * centre, which onSizeChanged keeps at the midpoint between the paddings, and transform turns that
 * angle into a camera rotation and depth offset.
 */
package cn.jalvilia.mobile.gui;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A gallery whose side items turn away from the centre one and shrink, as in a cover flow.
 */
public class CoverFlow extends Gallery {

	/** 最大旋转角度 */
	private static final int MAX_ROTATION = 60;
	/** 最大缩放深度 */
	private static final int MAX_ZOOM = -120;

	private Camera camera = new Camera();
	private int centre;

	public CoverFlow(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		centre = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int childCentre = child.getLeft() + child.getWidth() / 2;
		int width = child.getWidth();
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		int rotation = 0;
		if (width != 0 && childCentre != centre) {
			// Distance is measured in child widths: a child one width left of centre turns 60
			// degrees, half a width turns 30, and anything farther is clamped to plus or minus 60.
			rotation = (int) ((float) (centre - childCentre) / width * MAX_ROTATION);
			rotation = Math.max(-MAX_ROTATION, Math.min(MAX_ROTATION, rotation));
		}
		transform(child, t, rotation);
		return true;
	}

	private void transform(View child, Transformation t, int rotation) {
		Matrix matrix = t.getMatrix();
		int width = child.getLayoutParams().width;
		int height = child.getLayoutParams().height;
		camera.save();
		camera.translate(0, 0, 100);
		// The depth offset is 100 plus a share of MAX_ZOOM proportional to the angle: 100 at the
		// centre, 40 at 30 degrees, -20 at 60.
		camera.translate(0, 0, MAX_ZOOM * Math.abs(rotation) / (float) MAX_ROTATION);
		camera.rotateY(rotation);
		camera.getMatrix(matrix);
		// Translating by half the layout size before and after makes the rotation pivot on the
		// child's own centre rather than its top-left corner.
		matrix.preTranslate(-width / 2, -height / 2);
		matrix.postTranslate(width / 2, height / 2);
		camera.restore();
	}
}
