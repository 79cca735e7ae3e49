/*
 * One queued job: what holds a RefreshQueue code and payload holds that job's arguments.
 */
package co.fensanor.mg.ui.editor;

class RefreshMessage {
	final RefreshQueue owner;
	int what;
	Object payload;
	
	public RefreshMessage(RefreshQueue owner, int what, Object payload) {
		super();
		this.owner = owner;
		this.what = what;
		this.payload = payload;					
	}	
}
