package co.fensanor.mg.layout;

/** Text placed at a position.
 */
public class Label {
    /**
     * Plain holder with public fields; text is null until the caller sets it.
     */
    public String text;
    public float x;
    public float y;
    public int kind;
}
