/*
 * Checks LoadingProgressView's drawing pixel by pixel against its dl_progress source bitmap. A
 * second test checks that DbHelper.onUpgrade turns an old one-column data table into the
 * eight-column table.
 */
package com.bp.adp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.BranoLia.android.iwangyou.weibo.LoadingProgressView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** LoadingProgressView's sector and DbHelper's table. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdpViewDbTest {

	@Test
	public void progressViewDrawsSectorUpToAngle() {
		Application app = RuntimeEnvironment.getApplication();
		Bitmap src = BitmapFactory.decodeResource(app.getResources(), R.drawable.dl_progress);
		// q1 and q3 lie a quarter and three quarters of the way across, giving one sample point
		// inside each quadrant.
		int q1 = src.getWidth() / 4, q3 = src.getWidth() * 3 / 4;
		// angle -> {top right, bottom right, bottom left, top left} quadrant drawn
		double[] angles = { Math.PI / 2, Math.PI, Math.PI * 3 / 2, Math.PI * 1.99 };
		int[][] points = { { q3, q1 }, { q3, q3 }, { q1, q3 }, { q1, q1 } };
		for (int a = 0; a < angles.length; a++) {
			LoadingProgressView view = new LoadingProgressView(app);
			view.setAngle(angles[a]);
			// Under NATIVE graphics mode drawing is real, so the pixels read back from out reflect
			// what the view drew.
			Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(out));
			for (int p = 0; p < points.length; p++) {
				int x = points[p][0], y = points[p][1];
				// A source pixel of 0 would let the check below pass trivially, so every sample
				// point must be opaque in the source.
				assertNotEquals(0, src.getPixel(x, y));
				// Quadrant p is copied from the source once p <= a and stays transparent
				// otherwise. For example, at a = 1 (π) the top-right and bottom-right points match
				// the source and the other two read 0.
				assertEquals("angle " + angles[a] + " point " + p, p <= a ? src.getPixel(x, y) : 0, out.getPixel(x, y));
			}
		}
	}

	@Test
	public void dbHelperCreatesDataTableAndUpgradeReplacesAnOldOne() {
		DbHelper helper = new DbHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("drop table data");
		db.execSQL("create table data (id text)");
		// Run on a table that has only an id column, onUpgrade must leave the full column list
		// checked below.
		helper.onUpgrade(db, 1, 2);
		List<String> columns = new ArrayList<String>();
		// table_info returns one row per column in declared order, so the list below also checks
		// the column order.
		Cursor c = db.rawQuery("PRAGMA table_info(data)", null);
		while (c.moveToNext()) {
			columns.add(c.getString(c.getColumnIndexOrThrow("name")));
		}
		c.close();
		db.close();
		assertEquals(Arrays.asList("_id", "id", "name", "icon_url", "description", "size", "download_url", "package_name"), columns);
	}
}
