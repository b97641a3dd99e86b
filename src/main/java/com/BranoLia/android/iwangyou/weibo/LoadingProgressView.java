/*
 * Draws a bitmap resource clipped to a pie-shaped polygon that grows clockwise from 12 o'clock as
 * the angle rises from 0 towards 2π radians. init loads the bitmap and sizes a square from its
 * width, setAngle stores the sweep, and onDraw rebuilds the path from that angle and draws the
 * bitmap through it.
 */
package com.BranoLia.android.iwangyou.weibo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.bp.adp.sdk.R;

public class LoadingProgressView extends View {

	/**
	 * Sweep in radians; setAngle only stores it, so the new value shows on the next onDraw.
	 */
	private double angle = 0;
	private Context mContext;

	private Rect mRect;
	private Paint mPaint;
	private Path mPath;
	private Bitmap mBmap;
	private double pi;
	private int r;

	public LoadingProgressView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public LoadingProgressView(final Context context) {
		super(context);
		mContext = context;
		init();
	}

	/**
	 * Path clipping with region ops is not supported on hardware-accelerated canvases, so from API
	 * 11 on the view draws through a software layer.
	 */
	@SuppressLint("NewApi")
	private void init() {
		DeviceInfoBean device = PackageUtil.getInstance().getDeviceInfo(mContext);
		if (device != null) {
			if (device.getApilevel() >= Build.VERSION_CODES.HONEYCOMB) {
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}

		mBmap = BitmapFactory.decodeResource(getResources(), R.drawable.dl_progress);
		// The half-width is the radius, and the destination rect is a square of side 2r, so a
		// non-square bitmap is scaled to the width on both axes.
		r = mBmap.getWidth() / 2;
		mRect = new Rect(0, 0, r * 2, r * 2);
		mPaint = new Paint();
		mPath = new Path();
		pi = Math.PI;
	}

	public void setAngle(final double angle) {
		this.angle = angle;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		canvas.clipPath(mPath);
		setPath();
		// REPLACE discards any earlier clip and uses only the freshly built sector path.
		canvas.clipPath(mPath, Region.Op.REPLACE);
		canvas.drawBitmap(mBmap, null, mRect, mPaint);
	}

	// Builds the clip path: a pie sector from 12 o'clock clockwise up to the current angle
	private void setPath() {
		int x1, y1, x2, y2, x3, y3, x4;
		mPath.reset();
		mPath.moveTo(r, r);
		// Screen y grows downward, so x = r + r·sin(a) and y = r − r·cos(a) move clockwise; with r
		// = 50 and a = π/2 the third point is (100, 50), the 3 o'clock edge.
		if (angle >= 0 && angle <= pi / 2) {
			x1 = r;
			y1 = 0;
			x2 = r + (int) (r * Math.sin(angle));
			y2 = 0;
			x3 = x2;
			y3 = r - (int) (r * Math.cos(angle));
			mPath.lineTo(x1, y1);
			mPath.lineTo(x2, y2);
			mPath.lineTo(x3, y3);
		} else if (angle > pi / 2 && angle <= pi) {
			x1 = r;
			y1 = 0;
			x2 = r * 2;
			y2 = 0;
			x3 = r * 2;
			y3 = r + (int) (r * Math.sin(angle - pi / 2));
			x4 = r + (int) (r * Math.cos(angle - pi / 2));
			mPath.lineTo(x1, y1);
			mPath.lineTo(x2, y2);
			mPath.lineTo(x3, y3);
			mPath.lineTo(x4, y3);
		} else if (angle > pi && angle <= pi * 3 / 2) {
			x1 = r;
			y1 = 0;
			x2 = r * 2;
			y2 = 0;
			x3 = r * 2;
			y3 = r * 2;
			x4 = r - (int) (r * Math.sin(angle - pi));
			int y4 = r * 2;
			int x5 = x4;
			int y5 = r + (int) (r * Math.cos(angle - pi));
			mPath.lineTo(x1, y1);
			mPath.lineTo(x2, y2);
			mPath.lineTo(x3, y3);
			mPath.lineTo(x4, y4);
			mPath.lineTo(x5, y5);
		} else if (angle > pi * 3 / 2 && angle < pi * 2) {
			x1 = r;
			y1 = 0;
			x2 = r * 2;
			y2 = 0;
			x3 = r * 2;
			y3 = r * 2;
			x4 = 0;
			int y4 = r * 2;
			int x5 = 0;
			int y5 = r - (int) (r * Math.sin(angle - pi * 3 / 2));
			int x6 = r - (int) (r * Math.cos(angle - pi * 3 / 2));
			int y6 = y5;
			mPath.lineTo(x1, y1);
			mPath.lineTo(x2, y2);
			mPath.lineTo(x3, y3);
			mPath.lineTo(x4, y4);
			mPath.lineTo(x5, y5);
			mPath.lineTo(x6, y6);
		}
		// Closing returns to the centre, which completes the sector's second radius.
		mPath.close();
	}

}
