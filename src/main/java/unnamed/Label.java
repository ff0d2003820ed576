package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One marker label from the style file: up to three icon sheets, each with the name of a region in
 * that sheet. Only the region of the first pair is kept as the marker image.
 */
public final class Label {
    public final String iconA;
    public final String textA;
    public final String iconB;
    public final String textB;
    public final String iconC;
    public final String textC;
    private Image image;

    public Label(String iconA, String textA, String iconB, String textB, String iconC, String textC) {
        this.iconA = iconA;
        this.textA = textA;
        this.iconB = iconB;
        this.textB = textB;
        this.iconC = iconC;
        this.textC = textC;
    }

    public final void setImageRegion(Image sheet, int x, int y, int w, int h) {
        // Transform 0 copies the region untransformed into a new image. The region must lie inside
        // the sheet.
        this.image = Image.createImage(sheet, x, y, w, h, 0);
    }

    /**
     * Returns null until a region is set, or after releaseImages.
     */
    public final Image getImage() {
        return this.image;
    }

    public final void releaseImages() {
        // Dropping the reference lets the image be collected; getImage gives null until the region
        // is set again.
        this.image = null;
    }
}
