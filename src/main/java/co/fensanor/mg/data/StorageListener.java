package co.fensanor.mg.data;

/**
 * Listener for the outcome of a cloud sync (DbWriter.syncWithCloud). Every callback receives the
 * local graph id; the two with a String also receive the graph's title.
 */
public interface StorageListener {
	void onSyncConflict(long graphId);
	void onCloudFileNeeded(long graphId, String title);
	void onCheckoutFailed(long graphId);
	void onCloudDataLost(long graphId, String title);
	void onCheckoutSucceeded(long graphId);
	void onCommitFailed(long graphId);
	void onCommitSucceeded(long graphId);
	void onNothingToSync(long graphId);
}
