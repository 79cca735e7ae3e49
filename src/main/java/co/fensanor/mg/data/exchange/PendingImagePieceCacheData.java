/*
 * Carries what is needed to finish one cache row later: its id, the private file name to write,
 * the image's original name and its cloud key. The constructor only copies the four values.
 */
package co.fensanor.mg.data.exchange;

/**
 * A cache row created while reading piece items. Its file is filled when the matching
 * ref_image_file entry is read, or the row is removed if that fails.
 */
class PendingImagePieceCacheData {
	long image_cache_id_;
	String dest_file_name_;
	String original_file_name_;
	long image_cache_cloud_ref_id_;

	public PendingImagePieceCacheData(long image_cache_id, String dest_file_name,
		String original_file_name, long image_cache_cloud_ref_id)
	{
		this.image_cache_id_ = image_cache_id;
		this.dest_file_name_ = dest_file_name;
		this.original_file_name_ = original_file_name;
		this.image_cache_cloud_ref_id_ = image_cache_cloud_ref_id;
	}
}
