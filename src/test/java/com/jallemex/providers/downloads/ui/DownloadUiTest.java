/*
 * Seeds download rows through DownloadManager plus direct provider updates, then checks the
 * screens that read them. DownloadList groups tasks into 正在下载 and 历史记录, and turns status taps into
 * pause, resume, open or install. A row tap asks to delete through IWTipsActivity. The list starts
 * one install when a watched task finishes, TasksUIActivity drops installed tasks and reports
 * changes, and DateSortedDownloadAdapter groups rows by status.
 */
package com.jallemex.providers.downloads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jallemex.downloadprovider.R;
import com.jallemex.providers.DownloadManager;
import com.jallemex.providers.dialog.IWTipsActivity;
import com.jallemex.providers.downloads.Downloads;
import com.jallemex.providers.entry.TaskInfo;
import com.jallemex.providers.entry.TasksUIActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** DownloadList, TasksUIActivity (through a subclass), DateSortedDownloadAdapter. */
@RunWith(RobolectricTestRunner.class)
public class DownloadUiTest {
	final Application app = RuntimeEnvironment.getApplication();
	final ContentResolver cr = app.getContentResolver();
	final DownloadManager dm = new DownloadManager(cr, "");

	/**
	 * Enqueues a request for gameid, then overwrites status and byte counts directly in the
	 * provider, so a row can start in any state without a real transfer.
	 */
	long add(String gameid, int status, long bytes, long total) throws InterruptedException {
		long id = dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:9/" + gameid + ".apk"))
				.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/teamtop3/")
				.setTitle("Game " + gameid).setGameid(gameid).setVersion("2.0")
				.setGamePackage("com.example.g" + gameid).setLoadType("1"));
		ContentValues v = new ContentValues();
		v.put("status", status);
		v.put("current_bytes", bytes);
		v.put("total_bytes", total);
		cr.update(ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id), v, null, null);
		Thread.sleep(3); // distinct last-modified times
		return id;
	}

	/**
	 * Reads one column of one download row as text. It returns null once the row is gone, which
	 * the delete checks rely on.
	 */
	String raw(long id, String column) {
		Cursor c = cr.query(ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id),
				new String[] { column }, null, null, null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/**
	 * Registers pkg as installed at version 2.0 with a launcher activity, so the screens see it
	 * installed and its launch intent resolves.
	 */
	void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "2.0";
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void downloadListShowsGroupsRowsAndActions() throws Exception {
		long running = add("31", 192, 512, 2048);
		long paused = add("32", 193, 100, 1000);
		long failed = add("33", 404, 0, 1000);
		long done = add("34", 200, 1000, 1000);
		add("35", 200, 1000, 1000);
		install("com.example.g35");
		ExpandableListView list = Robolectric.buildActivity(DownloadList.class).setup().get()
				.findViewById(R.id.date_ordered_list);
		ExpandableListAdapter ad = list.getExpandableListAdapter();
		View group = ad.getGroupView(0, true, null, list);
		// Games 31 and 32 are counted under 正在下载, and games 33 to 35 under 历史记录.
		assertEquals("正在下载(2)", text(group, R.id.group_item_table) + text(group, R.id.group_item_count));
		group = ad.getGroupView(1, false, null, list);
		assertEquals("历史记录(3)", text(group, R.id.group_item_table) + text(group, R.id.group_item_count));

		// Children are listed newest first: 32 was added after 31, so 31 is child 1.
		View row = ad.getChildView(0, 1, false, null, list);
		assertEquals("Game 31", text(row, R.id.dl_item_name));
		// 512 of 2048 bytes is 25.00%.
		assertEquals("25.00%", text(row, R.id.dl_item_percent));
		assertFalse(text(row, R.id.dl_item_total_size).isEmpty());
		assertEquals("正在下载", text(row, R.id.dl_item_status));
		row.findViewById(R.id.dl_item_status).performClick();
		// The tap writes the new status to the provider at once; the row text follows only after
		// idle.
		assertEquals("193", raw(running, "status"));
		idle(); // the list follows the change
		assertEquals("暂停", text(ad.getChildView(0, 1, false, null, list), R.id.dl_item_status));

		row = ad.getChildView(0, 0, false, null, list);
		assertEquals("暂停", text(row, R.id.dl_item_status));
		row.findViewById(R.id.dl_item_status).performClick();
		assertEquals("190", raw(paused, "status"));
		idle();

		// Group 1 uses the same order: 35 at index 0, 34 at 1 and 33 at 2.
		row = ad.getChildView(1, 0, false, null, list); // installed package: 打开
		assertEquals("打开", text(row, R.id.dl_item_status));
		assertEquals("2.0", text(row, R.id.dl_item_version));
		row.findViewById(R.id.dl_item_status).performClick();
		// The open tap launches the launcher activity of the installed package.
		assertEquals("com.example.g35", nextActivity().getComponent().getPackageName());
		idle();

		row = ad.getChildView(1, 1, false, null, list);
		assertEquals("安装", text(row, R.id.dl_item_status));
		ad.getChildView(1, 2, false, null, list); // a row drawn later: the tap still acts on its own row
		row.findViewById(R.id.dl_item_status).performClick();
		Intent install = nextActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at the APK named after the gameid inside the teamtop3
		// directory.
		assertTrue(install.getData().getPath().endsWith("/teamtop3/34.apk"));

		row = ad.getChildView(1, 2, false, null, list);
		assertEquals("下载失败", text(row, R.id.dl_item_status));
		row.findViewById(R.id.dl_item_status).performClick();
		assertEquals("190", raw(failed, "status"));
		idle();
		// Drains started activities so that the tips activity is the next one read.
		while (nextActivity() != null) {
		}

		// a row tap asks through the tips dialog; 确定 deletes the task and its file
		File apk = new File(raw(done, "_data"));
		// The file is created at the row's _data path so the delete can be seen removing it.
		apk.getParentFile().mkdirs();
		assertTrue(apk.createNewFile());
		row = ad.getChildView(1, 1, false, null, list);
		assertEquals("Game 34", text(row, R.id.dl_item_name));
		ad.getChildView(1, 2, false, null, list);
		row.performClick();
		Intent tips = nextActivity();
		assertEquals(IWTipsActivity.class.getName(), tips.getComponent().getClassName());
		Robolectric.buildActivity(IWTipsActivity.class, tips).setup();
		ShadowDialog.getLatestDialog().findViewById(R.id.iwt_ensure).performClick();
		assertNull(raw(done, "_id"));
		assertFalse(apk.exists());
		idle(); // the deleted task leaves 历史记录
		assertEquals("(1)", text(ad.getGroupView(1, false, null, list), R.id.group_item_count));
	}

	@Test
	public void finishedDownloadStartsItsInstallOnlyOnce() throws Exception {
		long running = add("41", 192, 10, 100);
		add("42", 200, 100, 100);
		// 42 is already finished when the list opens; an install started for it would be read
		// first at the check below and fail it.
		Robolectric.buildActivity(DownloadList.class).setup();
		ContentValues v = new ContentValues();
		v.put("status", 200);
		v.put("current_bytes", 100);
		// Moving 41 to status 200 with all 100 bytes is the change the list treats as a finish.
		cr.update(ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, running), v, null, null);
		idle();
		assertTrue(nextActivity().getData().getPath().endsWith("/41.apk"));
		long next = add("43", 190, 0, 100);
		idle();
		assertNull(nextActivity()); // a new task does not install again
		v = new ContentValues();
		v.put("current_bytes", 50);
		cr.update(ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, next), v, null, null);
		idle();
		assertNull(nextActivity()); // later changes do not install again
	}

	/**
	 * Records each list passed to onDataSetChanged as a copy, so every entry keeps the tasks as
	 * they were at that call.
	 */
	public static class Tasks extends TasksUIActivity {
		final List<ArrayList<TaskInfo>> heard = new ArrayList<ArrayList<TaskInfo>>();

		@Override
		public void onDataSetChanged(ArrayList<TaskInfo> tasks) {
			heard.add(new ArrayList<TaskInfo>(tasks));
		}
	}

	@Test
	public void tasksActivityDropsInstalledAndFollowsChanges() throws Exception {
		long running = add("51", 192, 10, 100);
		long installed = add("52", 200, 100, 100);
		install("com.example.g52");
		Tasks tasks = Robolectric.buildActivity(Tasks.class).setup().get();
		// Opening the activity removes the provider row of the installed task.
		assertNull(raw(installed, "_id"));
		ContentValues v = new ContentValues();
		v.put("current_bytes", 50);
		cr.update(ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, running), v, null, null);
		idle();
		TaskInfo t = tasks.heard.get(tasks.heard.size() - 1).get(0);
		// The first report already holds only game 51.
		assertEquals(1, tasks.heard.get(0).size());
		// getStatus gives 2 for this row, whose provider status is 192, and the loaded bytes
		// follow the update to 50.
		assertEquals("51 Game 51 2 50 100 com.example.g51", t.getAppid() + " " + t.getAppName() + " "
				+ t.getStatus() + " " + t.getLoadBytes() + " " + t.getTotalBytes() + " " + t.getAppPackageName());
	}

	@Test
	public void dateSortedAdapterGroupsByStatus() throws Exception {
		add("61", 190, 0, -1); // total unknown
		add("62", 192, 25, 100);
		add("63", 192, 50, 100);
		add("64", 196, 10, 100);
		add("65", 200, 100, 100);
		add("66", 500, 0, 100);
		// The query orders rows by id, so children appear in the order they were added.
		Cursor c = dm.query(new DownloadManager.Query().orderBy(DownloadManager.COLUMN_ID, 1));
		DateSortedDownloadAdapter ad = new DateSortedDownloadAdapter(app, c);
		// Six tasks fall into five groups, because the two rows with status 192 share one.
		assertEquals(5, ad.getGroupCount());
		StringBuilder seen = new StringBuilder();
		for (int g = 0; g < ad.getGroupCount(); g++) {
			// Views are built without a parent; the group view itself is the TextView that holds
			// the label.
			seen.append(((TextView) ad.getGroupView(g, true, null, null)).getText()).append(':');
			for (int i = 0; i < ad.getChildrenCount(g); i++) {
				View row = ad.getChildView(g, i, false, null, null);
				seen.append(text(row, R.id.dl_item_name)).append(' ').append(text(row, R.id.dl_item_percent))
						.append(' ').append(text(row, R.id.dl_item_status)).append(';');
				assertEquals(View.VISIBLE, row.findViewById(R.id.dl_item_image).getVisibility());
			}
		}
		// The percent text depends on the total: 61's unknown total of -1 gives 0.0%, while 66's 0
		// of 100 gives 0.00%. Status 196 lands under 暂停, and status 200 shows 安装.
		assertEquals("等待中:Game 61 0.0% 等待中;正在下载:Game 62 25.00% 正在下载;Game 63 50.00% 正在下载;"
				+ "暂停:Game 64 10.00% 暂停;下载完成:Game 65 100.00% 安装;下载失败:Game 66 0.00% 下载失败;", seen.toString());
		c.close();
	}
}
