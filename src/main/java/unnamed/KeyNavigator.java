package unnamed;

import com.symetix.mobile.NavCanvas;

/**
 * Maps key repeats to moves of the owner's selection grid.
 */
final class KeyNavigator implements RepeatListener
{

    private final SpinWheel owner;

    KeyNavigator(SpinWheel owner)
    {
        this.owner = owner;
    }

    // =========================  REPEAT LISTENER METHODS  =========================
    // the second code also accepts keypad digits 4/6/2/8/5 for left/right/up/down/select
    public final int onRepeat(int keyCode, int digit)
    {

        if (keyCode == NavCanvas.leftKeyCode || digit == 4)
        {
            // The loops skip invisible cells; if every cell in a group is invisible they never
            // end.
            do
            {
                --owner.selection;
                if (owner.selection < 0)
                {
                    // Left from the first cell wraps to the last cell of the same group.
                    owner.selection = ((WidgetGroup) owner.items.elementAt(owner.center)).getChildCount() - 1;
                }
            }
            while (!((WidgetGroup) owner.items.elementAt(owner.center)).getChild(owner.selection).isVisible());
            // actually apply the selection to the underlying box
            owner.applySelection();

        }
        else if (keyCode == NavCanvas.rightKeyCode || digit == 6)
        {
            do
            {
                owner.selection++;
                if (owner.selection >= (((WidgetGroup) (owner.items.elementAt(owner.center))).getChildCount()))
                {
                    owner.selection = 0;
                }
            }
            while (!((WidgetGroup) owner.items.elementAt(owner.center)).getChild(owner.selection).isVisible());

            // actually apply the selection to the underlying box

            owner.applySelection();

        }
        else if (keyCode == NavCanvas.upKeyCode || digit == 2)
        {

            do
            {
                // The old group size is captured before center changes so rescaleSelection can map
                // the selection between groups of different size.
                int sizeOld = ((WidgetGroup) owner.items.elementAt(owner.center)).getChildCount();

                owner.center--;
                if (owner.center < 0)
                {
                    // Up from the first group wraps to the last.
                    owner.center = owner.items.size() - 1;
                }
                SpinWheel.rescaleSelection(owner, sizeOld, ((WidgetGroup) owner.items.elementAt(owner.center)).getChildCount());
            }
            while (!((WidgetGroup) owner.items.elementAt(owner.center)).getChild(owner.selection).isVisible());
            // actually apply the selection to the underlying box

            owner.applySelection();

        }
        else if (keyCode == NavCanvas.downKeyCode || digit == 8)
        {

            do
            {
                int sizeOld = ((WidgetGroup) owner.items.elementAt(owner.center)).getChildCount();

                owner.center++;
                if (owner.center >= owner.items.size())
                {
                    owner.center = 0;
                }
                SpinWheel.rescaleSelection(owner, sizeOld, ((WidgetGroup) owner.items.elementAt(owner.center)).getChildCount());
            }
            while (!((WidgetGroup) owner.items.elementAt(owner.center)).getChild(owner.selection).isVisible());
            // actually apply the selection to the underlying box

            owner.applySelection();

        }
        else if (keyCode == NavCanvas.selectKeyCode || digit == 5)
        {
            // just return code from the currently selected cell
            return owner.getScrollOffset();
        }
        // -1 means the key caused no selection.
        return -1;
    }
}
