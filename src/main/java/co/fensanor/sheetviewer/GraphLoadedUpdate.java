package co.fensanor.sheetviewer;

/**
 * Posted after an existing graph is found. It highlights the graph in the drawer and redraws.
 */
class GraphLoadedUpdate implements Runnable {
	final SheetGraphLoader parent;

	GraphLoadedUpdate(SheetGraphLoader target)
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
