package co.fensanor.mg.ui.tools.input;

/**
 * Callbacks the picture tool and the switcher's action mode send their host: a picked picture,
 * the camera or gallery item, and the end of the mode.
 */
public interface ToolListener
{
    void onPicturePicked(String path);
    void onActionModeDestroyed();
    void onCameraChosen();
    void onGalleryChosen();
}
