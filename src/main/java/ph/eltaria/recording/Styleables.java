package ph.eltaria.recording;

/**
 * The styleables that the custom widgets read, taken from the generated R.
 */
public class Styleables {

    /**
     * Index 0 is the typeface attribute: the path of a font file under assets.
     */
    public static final int[] MobTextView = R.styleable.MobTextView;
}
