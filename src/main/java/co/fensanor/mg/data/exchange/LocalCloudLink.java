/*
 * Holds the local id and a 0/1 found flag; every new link starts at 0, due for deletion until
 * found.
 */
package co.fensanor.mg.data.exchange;

/**
 * The cloud id is the map key, so only the local id is stored.
 */
class LocalCloudLink {
	long local_id_;

	// 0: not found in current graph (need to delete)
	// 1: found (no need to delele)
	int flag_;

	public LocalCloudLink(long local_id, long cloud_id) {
		this.local_id_ = local_id;
		this.flag_ = 0;
	}
}
