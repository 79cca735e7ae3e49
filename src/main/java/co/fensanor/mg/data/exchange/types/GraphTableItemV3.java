/*
 * Plain record of one graph-table row: a group id and string fields for type, timestamp, layout
 * and style parameters, title, root sheet id list and saved status, all stored unchanged.
 */
package co.fensanor.mg.data.exchange.types;

public class GraphTableItemV3 {
	public long group_id;
	public String type;
	public String last_updated_timestamp;
	public String layout_sys_param;
	public String style_param;
	public String title;
	public String root_sheet_id_list;
	public String saved_status;
	
	public GraphTableItemV3( long g_id, String typ, String last_updtd_tmstmp, String layt_sys_prm, String styl_prm, String titl, String root_sht_id_list, String saved_stat ) {
		group_id = g_id;
		type = typ;
		last_updated_timestamp = last_updtd_tmstmp;
		layout_sys_param = layt_sys_prm;
		style_param = styl_prm;
		title = titl;
		root_sheet_id_list = root_sht_id_list;
		saved_status = saved_stat;
	}
}
