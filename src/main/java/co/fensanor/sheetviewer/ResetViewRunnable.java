package co.fensanor.sheetviewer;

class ResetViewRunnable implements Runnable {
	final SheetGraphViewerActivity activity;

	ResetViewRunnable(SheetGraphViewerActivity target)
        {
        	activity = target;
        }

	@Override
	public void run()
	{
		activity.inputToolView.reset();
		activity.inputToolView.attachTo(activity.contentFrame);
		// 4 is View.INVISIBLE, so the tool view stays attached but is not drawn.
		activity.inputToolView.setVisibility(4);
	}
}
