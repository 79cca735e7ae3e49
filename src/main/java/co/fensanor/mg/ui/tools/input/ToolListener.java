package co.fensanor.mg.ui.tools.input;

/**
 * Callbacks a tool sends its host about its title and open or closed state.
 */
public interface ToolListener
{
    void onTitleChanged(String title);
    void onToolOpened();
    void onToolClosed();
    void onToolUpdated();
}
