/*
 * Runnable for DriveGraphFinder that marks the current graph in the drawer, then redraws the graph
 * view without a null check.
 */
package co.fensanor.sheetviewer;

class GraphLoadedUpdate implements Runnable {
	final DriveGraphFinder parent;

	GraphLoadedUpdate(DriveGraphFinder target)
        {
		parent = target;
        }

	@Override
	public void run()
	{
		parent.activity.selectCurrentInDrawer();
		parent.activity.sheet_graph_view_.invalidate();
	}

}
