/*
 * Base class for a tool shown by ToolSwitcherView. attach stores the listener and detach clears
 * it, while onResize does nothing and the title is a placeholder until a subclass overrides them.
 * The four edge values passed in come from the switcher's margin getters.
 */
package co.fensanor.mg.ui.tools.input;

import android.content.Context;
import android.widget.FrameLayout;

import co.fensanor.mg.ui.Theme;

public class Tool
{
    protected ToolListener listener = null;

    public String getTitle() {
        return "tool title";
    }

    public void onResize(Context context,
                         FrameLayout layout,
                         float width,
                         float height,
                         Theme theme,
                         float left,
                         float top,
                         float right,
                         float bottom)
    {
    }

    public void attach(Context context,
                       FrameLayout layout,
                       float width,
                       float height,
                       Theme theme,
                       float left,
                       float top,
                       float right,
                       float bottom,
                       ToolListener listener)
    {
        this.listener = listener;
    }

    public void detach(FrameLayout layout)
    {
        this.listener = null;
    }
}
