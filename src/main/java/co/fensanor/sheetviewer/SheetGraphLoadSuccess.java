package co.fensanor.sheetviewer;

class SheetGraphLoadSuccess implements Runnable {

	final SheetGraphLoadTask owner;
	
	SheetGraphLoadSuccess(SheetGraphLoadTask owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.activity.viewController.reset();

		owner.activity.configureActionBar();
		owner.activity.getActionBar().setTitle(owner.sheetGraph.getLabel());

		String imageDir = null;
		// The image directory is looked up only when path info was requested; otherwise null is
		// passed.
		if (owner.withPath) {
			imageDir = owner.activity.sheetGraphStore.getImageDir(owner.sheetGraph.getTimestamp());
		}
		// A graph with an unresolved root is still shown, but marked invalid.
		boolean isValid = !owner.sheetGraph.hasUnresolvedRoot();
		owner.activity.sheetGraphView.setSheetGraph(owner.sheetGraph,
				imageDir, isValid);
		// A pending image import waits until a graph is loaded.
		if (owner.activity.pendingImport && owner.activity.imageUri != null) {
			owner.activity.resolveImageUri();
		}
		// syncTask is cleared only after the graph is in the view.
		owner.activity.syncTask = null;
	}

}
