/*
 * Builds a two-item action mode titled with view.toolTitle and forwards item clicks and the mode's
 * end to view.listener. With no listener, clicks are not handled and the end is ignored.
 */
package co.fensanor.mg.ui.tools.input;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import co.fensanor.sheetviewer.R;

/**
 * Action mode of the tool switcher: its items take a photo or open the external picker, and
 * ending it returns to the canvas. Each goes to the switcher's listener.
 */
class ToolActionModeCallback implements ActionMode.Callback {
    /**
     * Menu item ids, given to menu.add and matched in onActionItemClicked.
     */
    static final int ITEM_CAMERA = 1;
    static final int ITEM_EXTERNAL_PICKER = 2;

    final ToolSwitcherView view;

    ToolActionModeCallback(ToolSwitcherView view) {
        this.view = view;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.setTitle(view.toolTitle);
        // Order values 0 and 1 place Camera before Gallery; each goes to the bar when there is
        // room and to the overflow otherwise.
        menu.add(0, ITEM_CAMERA, 0, "Camera").setIcon(R.drawable.ic_input_camera__white)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, ITEM_EXTERNAL_PICKER, 1, "Gallery").setIcon(R.drawable.ic_input_picture__white)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // false: the menu is never changed after creation.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (view.listener == null)
            return false;
        switch (item.getItemId()) {
            case ITEM_CAMERA:
                view.listener.onCameraChosen();
                return true;
            case ITEM_EXTERNAL_PICKER:
                view.listener.onGalleryChosen();
                return true;
        }
        // Any other id is left unhandled.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (view.listener != null)
            view.listener.onActionModeDestroyed();
    }
}
