/*
 * Runnable for DriveGraphFinder that rebuilds the activity's drawer list, then redraws the graph
 * view without a null check.
 */
package co.fensanor.sheetviewer;

class GraphCreatedUpdate implements Runnable {
	final DriveGraphFinder parent;

	GraphCreatedUpdate(DriveGraphFinder target)
        {
		parent = target;
        }

	@Override
	public void run()
	{
		parent.activity.refreshDrawerList();
		parent.activity.sheet_graph_view_.invalidate();
	}

}
