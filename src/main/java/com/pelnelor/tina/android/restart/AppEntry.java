/*
 * Describes one app that answered a restart query, with its package, boot action, last run time
 * and version, plus the RestartScheduler whose context identifies this app. Its ordering puts
 * higher versions first, then more recent run times, then this app's own package.
 */
package com.pelnelor.tina.android.restart;

public final class AppEntry implements Comparable {
	
	public String bootAction;
	public long lastRunTime;
	public String packageName;
	public int version;
	final RestartScheduler owner;
	
	
	public AppEntry(RestartScheduler owner, String packageName, String anAction, long lastRunningTime, int versionCode) {
		this.owner = owner;
		this.packageName = packageName;
		this.lastRunTime = lastRunningTime;
		this.bootAction = anAction;
		this.version = versionCode;
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder("pkg: ").append(packageName); 
		builder.append(" lrT: ").append(lastRunTime);
		builder.append(" bootAct: ").append(bootAction);
		builder.append(" ver: ").append(version);
		return builder.toString();
	}

	@Override
	public final int compareTo(Object another) {
		final AppEntry that = (AppEntry) another;
		
		// Example: comparing version 5 with version 3 gives -1, so version 5 sorts first.
		int result = version - that.version > 0 ? -1 : (version - that.version == 0 ? 0 : 1); // 先根据版本，由大到小排序
		if (result == 0) {
			result = lastRunTime - that.lastRunTime > 0 ? -1 : (lastRunTime - that.lastRunTime == 0 ? 0 : 1); // 再根据最后运行时间，由大到小排序
			if (result == 0) {
				// On a full tie, an entry for this app's own package sorts ahead of the other
				// entry.
				if (packageName.equals(owner.context.getPackageName())) result = -1; // 优先检测自己
			}
		}
		
		return result;
	}
}
