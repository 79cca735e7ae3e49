package co.fensanor.mg.data;

/**
 * Listener for storage changes. Most callbacks receive a row timestamp; the cloud-link callbacks
 * receive a graph id instead.
 */
public interface StorageListener {
	void onSheetChanged(long timestamp);
	void onSheetImageChanged(long timestamp, String imagePath);
	void onPieceChanged(long timestamp);
	void onPieceImageChanged(long timestamp, String imagePath);
	void onGraphChanged(long timestamp);
	void onGraphDeleted(long timestamp);
	void onCloudLinkChanged(long graphId);
	void onCloudLinkRemoved(long graphId);
}
