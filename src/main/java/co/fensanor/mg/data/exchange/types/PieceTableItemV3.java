/*
 * Plain record of one piece row: id, type, owning sheet id, layout parameter, cut path and two
 * data strings, all stored as received.
 */
package co.fensanor.mg.data.exchange.types;

public class PieceTableItemV3 {
	public long id;
	public String type;
	public long owner_sheet_id;
	public String layout_param;
	public String cut_path;
	public String data_0;
	public String data_1;
	
	public PieceTableItemV3( long _id, String typ, long owner_sht_id, String layt_prm, String cut_pth, String _data_0, String _data_1 ) {
		id = _id;
		type = typ;
		owner_sheet_id = owner_sht_id;
		layout_param = layt_prm;
		cut_path = cut_pth;
		data_0 = _data_0;
		data_1 = _data_1;
	}
}
