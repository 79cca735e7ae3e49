/*
 * Groups four untyped collections that start empty in the constructor and are filled by code in
 * this package, so readers must cast their entries. Sheet and piece entries are kept apart.
 */
package co.fensanor.mg.data.exchange;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Checkout snapshot: maps keyed by cloud id hold links for linked sheets and pieces, and the lists
 * hold local ids without a link.
 */
class EnumSheetAndPieceArgs {
	HashMap cur_local_sheet_list_;
	ArrayList cur_local_sheet_id_list_not_having_cloud_id_;
	HashMap cur_local_piece_list_;
	ArrayList cur_local_piece_id_list_not_having_cloud_id_;

	public EnumSheetAndPieceArgs() {
		cur_local_sheet_list_ = new HashMap();
		cur_local_sheet_id_list_not_having_cloud_id_ = new ArrayList();
		cur_local_piece_list_ = new HashMap();
		cur_local_piece_id_list_not_having_cloud_id_ = new ArrayList();
	}
}
