/*
 * Maps two plugin class names under the submitbatch package to their counterparts under
 * performance.submitbatch. accept selects exactly those two old names, and transfer returns the
 * matching new name.
 */
package com.fr.write.batch;

import com.fr.general.ComparatorUtils;
import com.fr.stable.fun.impl.AbstractTransferPackageProvider;

/**
 * 插件数据包转包
 * 
 */
public class TransferPackageImpl extends AbstractTransferPackageProvider {
	private static final String OLD_SUBMIT_MAIN = "com.fr.plugin.submitbatch.SubmitMain";
	private static final String NEW_SUBMIT_MAIN = "com.fr.plugin.performance.submitbatch.SubmitMain";
	private static final String OLD_BATCH_COMMIT = "com.fr.plugin.submitbatch.BatchCommit2DBJavaScript";
	private static final String NEW_BATCH_COMMIT = "com.fr.plugin.performance.submitbatch.BatchCommit2DBJavaScript";

	@Override
	public boolean accept(String packageClass) {
		return ComparatorUtils.equals(packageClass, OLD_BATCH_COMMIT) || ComparatorUtils.equals(packageClass, OLD_SUBMIT_MAIN);
	}

	@Override
	public String transfer(String packageClass) {
		if (ComparatorUtils.equals(packageClass, OLD_SUBMIT_MAIN)) {
			return NEW_SUBMIT_MAIN;
		} else if (ComparatorUtils.equals(packageClass, OLD_BATCH_COMMIT)) {
			return NEW_BATCH_COMMIT;
		}
		// Any other name yields an empty string; accept returns false for all of them.
		return "";
	}
}
