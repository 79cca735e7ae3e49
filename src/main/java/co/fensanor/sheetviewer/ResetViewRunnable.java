/*
 * Stops the image input tool's cycling, detaches it from the content frame and hides it; INVISIBLE
 * keeps its layout space.
 */
package co.fensanor.sheetviewer;

import android.view.View;

class ResetViewRunnable implements Runnable {
	final SheetGraphViewerActivity activity;

	ResetViewRunnable(SheetGraphViewerActivity target)
        {
        	activity = target;
        }

	@Override
	public void run()
	{
		activity.image_input_tool_.stopCycling();
		activity.image_input_tool_.detach(activity.content_frame_);
		activity.image_input_tool_.setVisibility(View.INVISIBLE);
	}
}
