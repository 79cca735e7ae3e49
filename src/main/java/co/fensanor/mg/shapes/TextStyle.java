/*
 * Holds a text item's colors, vertical alignment and spacing ratios, and reads and writes three of
 * them as comma-separated key,value pairs. Gap, margin and the two flags are never written, so
 * parse always gives them their default values.
 */
package co.fensanor.mg.shapes;

import co.fensanor.mg.ui.ColorSets;

public class TextStyle {
    private int colorSetNo;
    int fillColor;
    int strokeColor;
    private int vAlign;
    private double gapRatio;
    private double marginRatio;
    private double minPieceHeightRatio;
    private boolean outlined;
    private boolean reversed;

    private TextStyle() {
    }

    /**
     * setColorSet looks the colors up again rather than copying them.
     */
    public TextStyle(TextStyle s) {
        setColorSet(s.colorSetNo);
        setVAlign(s.vAlign);
        gapRatio = s.gapRatio;
        marginRatio = s.marginRatio;
        minPieceHeightRatio = s.minPieceHeightRatio;
        outlined = s.outlined;
        reversed = s.reversed;
    }

    /**
     * The default vAlign of 0 is drawn centered by the renderer.
     */
    public static TextStyle defaults() {
        TextStyle s = new TextStyle();

        s.setColorSet(21);
        s.setVAlign(0);
        s.gapRatio = 0.008;
        s.marginRatio = 0.07;
        s.minPieceHeightRatio = 1.0;
        s.outlined = false;
        s.reversed = false;

        return s;
    }

    /**
     * Starts from the defaults and applies the known keys, skipping unknown ones. Any exception
     * returns null, such as from null input, an odd pair count, a bad number or a color set
     * outside ColorSets. Example: "v_align,2,color_set_no,5" gives bottom alignment and set 5's
     * colors.
     */
    public static TextStyle parse(String serialized) {
        try {
            TextStyle s = TextStyle.defaults();
            String[] properties = serialized.split(",");
            for (int i = 0; i < properties.length; i += 2) {
                if (properties[i].compareTo("v_align") == 0)
                    s.vAlign = Integer.valueOf(properties[i + 1]);

                else if (properties[i].compareTo("color_set_no") == 0)
                    s.setColorSet(Integer.valueOf(properties[i + 1]));

                else if (properties[i].compareTo("min_piece_height_r") == 0) {
                    s.minPieceHeightRatio = Double.valueOf(properties[i + 1]);
                }
            }

            return s;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Multiplies the ratio, e.g. 1.0 scaled by 1.5 gives 1.5. fitSize multiplies it by the height
     * it is given to get the minimum height.
     */
    public void scaleMinPieceHeight(double scale) {
        minPieceHeightRatio = minPieceHeightRatio * scale;
    }

    /**
     * Fill and text colors come from parallel ColorSets arrays at the same index; an index outside
     * them throws.
     */
    public void setColorSet(int no) {
        colorSetNo = no;
        fillColor = ColorSets.COLORS[colorSetNo];
        strokeColor = ColorSets.TEXT_COLORS[colorSetNo];
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setVAlign(int align) {
        vAlign = align;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public double getGapRatio() {
        return gapRatio;
    }

    public double getMarginRatio() {
        return marginRatio;
    }

    public double getMinPieceHeightRatio() {
        return minPieceHeightRatio;
    }

    public int getVAlign() {
        return vAlign;
    }

    public int getColorSetNo() {
        return colorSetNo;
    }

    /**
     * Writes exactly the keys parse reads.
     */
    @Override
    public String toString() {
        return "v_align," + vAlign +
                ",color_set_no," + colorSetNo +
                ",min_piece_height_r," + minPieceHeightRatio;
    }
}
