/*
 * Plain record of one sheet row: id, title, right and bottom child sheet ids, layout parameter and
 * tag, stored unchanged.
 */
package co.fensanor.mg.data.exchange.types;

public class SheetTableItemV3 {
	public long id;
	public String title;
	public long right_child_sheet_id;
	public long bottom_child_sheet_id;
	public String layout_param;
	public String tag;
	
	public SheetTableItemV3( long _id, String titl, long right_chd_sht_id, long bottom_chd_sht_id, String layt_prm, String tag_str ) {
		id = _id;
		title = titl;
		right_child_sheet_id = right_chd_sht_id;
		bottom_child_sheet_id = bottom_chd_sht_id;
		layout_param = layt_prm;
		tag = tag_str;
	}
}
