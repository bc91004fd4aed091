package co.tallatia.soltag.ext;

/**
 * <p>
 * Tag Layout mode. This mode determine how tags views are laid out and behave in user selection
 *
 */
public enum LayouMode {

    /**
     * Default, preserve original behaviour
     */
    DEFAULT,

    /***
     * Single Choice mode, treat tag view as radio button, only one tag could be selected
     */
    SINGLE_CHOICE,

    /***
     * Multiple Choice mode, treat tag view as checkbox or toggle button, multiple tags could be selected
     */
    MULTIPLE_CHOICE
}
