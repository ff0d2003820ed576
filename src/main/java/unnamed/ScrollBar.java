package unnamed;

import com.symetix.mobile.NavCanvas;
import javax.microedition.lcdui.Graphics;

/// A scrollable text area with a vertical scroll bar.
public final class ScrollBar
{
    private final BitmapFont renderer;

    /// Left edge of the area.
    private int left;

    /// Top edge of the area.
    private int top;

    /// Width of the area.
    private int width;

    /// Height of the area.
    private int height;

    /// The width of the scrolling element (the thumb).
    private int thumbWidth;

    /// Horizontal padding around the text.
    private int padding;

    /// Vertical padding around the text.
    private int inset;

    /// Text to be scrolled.
    private byte text[];

    /// The height of the scrolling element (the thumb).
    private int thumbLength;

    /// Width of the text.
    private int textWidth;

    /// Height of the rendered text including the vertical padding.
    private int contentLength;

    /// The offset to start reading the text.
    private int scrollOffset;

    /// The position of the thumb of the scroll bar in the bar, that is,
    /// the offset that the thumb should be drawn at
    private int thumbOffset;

    /// Whether room for the thumb is always reserved (`true`) or only when
    /// the text does not fit (`false`).
    private boolean autoWidth;

    /// State value; set to 0 on creation.
    private byte state;

    /// The background color.
    private int backColor;

    /// The color of the track the thumb moves in.
    private int trackColor;

    /// The color of the thumb.
    private int thumbColor;

    /// Keycode of the key being held down, or -500 if none.  Updated in
    /// {@link #keyPressed}, {@link #keyReleased}, and when the layout is
    /// recalculated.
    private int repeatKey;

    /// The time the key press that initiated the repeat started.
    private long pressTime;

    /// Whether the repeat stage of the key press has kicked in.  That is, set
    /// to `true` after the `repeatDelay` initial period.
    private boolean repeating;

    /// The delay before starting to repeatedly scroll by `scrollSpeed`.
    private long repeatDelay;

    /// The number of units to scroll per second once auto-repeat has started.
    private int scrollSpeed;

    /// Number of milliseconds of key presses that weren't paid in enough units
    /// of scroll speed.
    private int accumulator;

    /**
     * Room for the thumb starts out always reserved, and no key is held (-500).
     */
    public ScrollBar(final BitmapFont renderer)
    {
        this.renderer = renderer;
        this.contentLength = 0;
        this.thumbLength = 0;
        this.autoWidth = true;
        this.state = 0;
        this.repeatKey = -500;
    }

    /// Sets the text to scroll.
    ///
    /// @param label  text to show
    public final void setText(final byte label[])
    {
        this.text = label;
        this.recalculate();
    }

    /// Sets the bounds and location of the area, the width of its scrolling
    /// element, and the spacing within.
    ///
    /// @param left        left position
    /// @param top         top position
    /// @param width       width of the area
    /// @param height      height of the area
    /// @param thumbWidth  horizontal space to reserve for the scrolling element
    /// @param padding     horizontal space around the text
    /// @param inset       vertical spacing around the text
    public final void setBounds(
        final int  left,
        final int  top,
        final int  width,
        final int  height,
        final int  thumbWidth,
        final int  padding,
        final int  inset)
    {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.thumbWidth = thumbWidth;
        this.padding = padding;
        this.inset = inset;
        this.recalculate();
    }

    /// Sets the colors to paint the background, scrollbar, and scroll element.
    ///
    /// @param backColor   the background color
    /// @param trackColor  the color of the track of the scrolling element
    /// @param thumbColor  the color of the scrolling element
    public final void setColors(
        final int  backColor,
        final int  trackColor,
        final int  thumbColor)
    {
        this.backColor = backColor;
        this.trackColor = trackColor;
        this.thumbColor = thumbColor;
    }

    /// Updates the dimensions of the scroller after a change in bounds or
    /// text.
    private void recalculate()
    {
        // If a renderer is present, find out how much space the unscrolled text
        // would use up
        if (this.renderer != null)
        {
            // The text takes the padded width, minus the room for the thumb
            // if that is always reserved.
            this.textWidth = this.width - (this.padding << 1);

            // When the thumb is always reserved, the text is narrowed once here and never
            // remeasured.
            if (this.autoWidth)
            {
                this.textWidth -= thumbWidth;
            }

            // Without text there is nothing to scroll
            this.contentLength = 0;

            // Get the total height of the text and add room at the top and
            // bottom
            // only if there is some text
            if (this.text != null && this.text.length > 0)
            {
                // Passing a null Graphics only measures the wrapped text height, without drawing
                // it.
                this.contentLength = this.renderer.drawText(0, 0,
                    /*width:*/this.textWidth, 0, this.textWidth,
                    (byte)0, 0, 0, this.text, null);

                this.contentLength += this.inset << 1;

                // If the thumb is not always reserved and the text overflows,
                // remeasure the text with room for the thumb
                if (!this.autoWidth && this.contentLength > this.height)
                {
                    // When the text is narrower it can wrap onto more lines, so the height has to
                    // be measured again.
                    this.textWidth -= thumbWidth;

                    this.contentLength = this.renderer.drawText(0, 0,
                        /*width:*/this.textWidth, 0, this.textWidth,
                        (byte)0, 0, 0, this.text, null);

                    this.contentLength += this.inset << 1;
                }
            }
        }
        // Otherwise there is nothing to measure
        else
        {
            this.contentLength = 0;
        }

        // Resize and position the thumb for the current content
        if (this.contentLength != 0)
        {
            // A shorter text keeps the offset within it: at most the content height minus the
            // visible height, and the top when it fits.
            if (this.scrollOffset > this.contentLength - this.height)
            {
                this.scrollOffset = Math.max(0, this.contentLength - this.height);
            }

            // The thumb is as long as the visible fraction of the track; for example, a 100-pixel
            // area over 400 pixels of content gives a 25-pixel thumb.
            this.thumbLength =
                this.height * this.height / this.contentLength;

            this.thumbOffset =
                this.scrollOffset * this.height / this.contentLength;

            // Keeps the thumb inside the track after a change in layout has shrunk the content.
            if (this.thumbOffset + this.thumbLength > this.height)
            {
                this.thumbOffset = this.height - this.thumbLength;
            }
        }
        else
        {
            this.thumbLength = this.height;
            // With nothing to scroll, the thumb fills the whole track and the scroll position
            // returns to the top.
            this.thumbOffset = this.scrollOffset = 0;
        }

        // Forget any held key
        this.repeatKey = -500;
    }

    /// Draws the text at the current scroll position together with the
    /// scroll bar.
    ///
    /// @param g  the {@link Graphics} context to draw on
    public final void paint(final Graphics g)
    {
        // Save the current clip
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        final int color = g.getColor();

        // Clip to the bounds of the area
        g.setClip(this.left, this.top, this.width, this.height);

        // Draw the background
        g.setColor(this.backColor);
        g.fillRect(this.left, this.top, this.width, this.height);

        // If there is text
        if (this.text != null && this.text.length > 0)
        {
            // Draw the text offset by the scroll position
            this.renderer.drawText(
                /*left:*/this.left + this.padding, /*top:*/this.top + this.inset,
                /*width:*/this.textWidth, 0, this.textWidth, (byte)0,
                /*scroll:*/this.scrollOffset, 0,
                /*text:*/this.text, g);
        }

        // Draw the track
        g.setColor(this.trackColor);
        // The track is 4 pixels narrower than the thumb and sits 2 pixels in from it, so the thumb
        // overhangs the track by 2 pixels on each side.
        g.fillRect(
            /*left:*/this.left + this.textWidth + (this.padding << 1) + 2,
            /*top:*/this.top, /*width:*/this.thumbWidth - 4, /*height:*/this.height);

        // Draw the scrolling element
        g.setColor(this.thumbColor);
        g.fillRect(
            /*left:*/this.left + this.textWidth + (this.padding << 1), /*top:*/this.top + this.thumbOffset,
            /*width:*/this.thumbWidth, /*height:*/this.thumbLength);

        // Restore and return
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.setColor(color);
    }

    /// Scrolls when a key of interest is pressed and starts tracking it for
    /// auto-repeat.
    ///
    /// @param keyCode  the virtual keycode of the key currently being held down
    public final void keyPressed(
        final int keyCode)
    {
        // Only the up and down keys scroll; any other key leaves both the scroll position and the
        // repeat state unchanged.
        if (keyCode == NavCanvas.upKeyCode)
        {
            scrollBack();
            this.repeatKey = keyCode;
            this.pressTime = System.currentTimeMillis();
            this.repeating = false;
        }
        else if (keyCode == NavCanvas.downKeyCode)
        {
            scrollForward();
            this.repeatKey = keyCode;
            this.pressTime = System.currentTimeMillis();
            this.repeating = false;
        }
    }

    private void scrollForward()
    {
        // If there is a font to use…
        if (this.renderer != null)
        {
            // …and the text wouldn't fit on screen…
            if (this.contentLength > this.height)
            {
                // it can scroll down by one line
                scrollOffset += renderer.lineHeight;

                // but not past the end of the text
                if (scrollOffset + this.height > this.contentLength)
                {
                    // The largest offset is the content height minus the visible height, so the
                    // last page fills the area.
                    this.scrollOffset = this.contentLength - this.height;
                }
            }
        }

        updateThumb();
    }

    private void scrollBack()
    {
        // If there is a font to use…
        if (this.renderer != null)
        {
            // …and the text wouldn't fit on screen…
            if (this.contentLength > this.height)
            {
                // it can scroll up by one line
                scrollOffset -= renderer.lineHeight;

                // but not over the top
                if (this.scrollOffset < 0)
                {
                    this.scrollOffset = 0;
                }
            }
        }

        updateThumb();
    }

    private void updateThumb()
    {
        // Without content the thumb stays as set by the layout
        if (this.contentLength == 0)
        {
            return;
        }

        // The thumb position is the scroll offset scaled down to the track; for example, an offset
        // of 200 in 400 pixels of content over a 100-pixel track puts it at 50.
        this.thumbOffset = this.scrollOffset * this.height / this.contentLength;

        if (this.thumbOffset + this.thumbLength > this.height)
        {
            this.thumbOffset = this.height - this.thumbLength;
        }
    }

    /// Stops auto-repeat if the released key is the one being held.
    ///
    /// @param keyCode  the virtual keycode of the released key
    public final void keyReleased(final int keyCode)
    {
        if (keyCode == this.repeatKey)
        {
            this.repeatKey = -500;
        }
    }

    /// Sets the delay before auto-repeat starts to 500 milliseconds; the
    /// argument is ignored.
    public final void resetRepeatDelay(final int delay)
    {
        // Auto-repeat uses this value; until this method is called the delay is 0, so repeating
        // begins on the first update.
        this.repeatDelay = 500;
    }

    /// Sets the auto-repeat speed to 8 lines per second; the argument is
    /// ignored.
    public final void setScrollSpeed(final int speed)
    {
        // Until this method is called the speed is 0, so once repeating starts no further
        // scrolling happens.
        this.scrollSpeed = 8;
    }

    /// Scrolls back to the top of the text.
    public final void resetScroll()
    {
        // The thumb is not moved here; it catches up on the next scroll or relayout.
        this.scrollOffset = 0;
    }

    /// Performs the repeated scrolling logic while a key is held.
    ///
    /// @param elapsed  the number of milliseconds since the previous update
    public final void update(final long elapsed)
    {
        // The value -500 means no key is held.
        if (this.repeatKey > -500)
        {
            if (!this.repeating)
            {
                // The first repeat waits for the delay measured from the initial press, and then
                // switches to the timed rate.
                if (System.currentTimeMillis() - this.pressTime >
                    this.repeatDelay)
                {
                    if (this.repeatKey == NavCanvas.upKeyCode)
                    {
                        scrollBack();
                    }
                    else if (this.repeatKey == NavCanvas.downKeyCode)
                    {
                        scrollForward();
                    }

                    this.repeating = true;
                    this.accumulator = 0;
                }
            }
            else
            {
                // This accumulates milliseconds multiplied by lines per second; each 1000 units is
                // one line. For example, 8 lines per second over 60 ms adds 480, so a line scrolls
                // on every third update.
                this.accumulator += (int)(elapsed * this.scrollSpeed);
                final int lines = this.accumulator / 1000;

                if (this.repeatKey == NavCanvas.upKeyCode)
                {
                    for (int i = 0; i < lines; i++)
                    {
                        scrollBack();
                    }
                }
                else if (this.repeatKey == NavCanvas.downKeyCode)
                {
                    for (int i = 0; i < lines; i++)
                    {
                        scrollForward();
                    }
                }

                if (lines != 0)
                {
                    // Only whole lines are used up; the leftover fraction is kept, so the rate
                    // stays steady over uneven frame times.
                    this.accumulator %= 1000;
                }
            }
        }
    }
}
