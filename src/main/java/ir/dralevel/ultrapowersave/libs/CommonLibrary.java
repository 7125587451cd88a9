/*
 * Lists other apps' running processes by package, ends them through the activity manager, and
 * reports free memory; KillProcess hands the automatic kill count to Setting.
 */
package ir.dralevel.ultrapowersave.libs;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CommonLibrary {

	/**
	 * The running app processes other than this app's. A process named "pkg:remote" counts as pkg.
	 */
	public static ArrayList<ProcessDetailInfo> GetRunningProcess(Context context, ActivityManager am) {
		ArrayList<ProcessDetailInfo> list = new ArrayList<ProcessDetailInfo>();
		List<ActivityManager.RunningAppProcessInfo> running = am.getRunningAppProcesses();
		// A null process list gives an empty result.
		if (running != null) {
			for (ActivityManager.RunningAppProcessInfo info : running) {
				// Only the text before the first colon is kept, so a package that runs several
				// processes appears once per process.
				String packageName = info.processName.split(":")[0];
				if (!packageName.equals(context.getPackageName()))
					list.add(new ProcessDetailInfo(packageName));
			}
		}
		return list;
	}

	/**
	 * Ends the background processes of the listed packages. An automatic kill is reported by
	 * Setting.getAutoKillInfo.
	 */
	public static void KillProcess(Context context, List<ProcessDetailInfo> list, ActivityManager am,
			boolean isAutoKill) {
		for (ProcessDetailInfo info : list) {
			am.killBackgroundProcesses(info.getPackageName());
		}
		// The count is the list size, including duplicates and packages that had nothing to kill.
		if (isAutoKill)
			Setting.setAutoKillCount(list.size());
	}

	public static long getAvaliableMemory(ActivityManager am) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		return info.availMem;
	}

	/**
	 * Whole megabytes, e.g. 536870912 gives "512 MB".
	 */
	public static String MemoryToString(long bytes) {
		return bytes / 1024 / 1024 + " MB";
	}
}
