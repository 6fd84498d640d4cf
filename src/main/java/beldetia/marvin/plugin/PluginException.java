package beldetia.marvin.plugin;

/**
 * Thrown when a plugin cannot take its parameters or input, or cannot calculate a result.
 */
public class PluginException extends Exception {

    /**
     * Constructs an exception.
     *
     * @param message what went wrong
     */
    public PluginException(String message) {
        // The message is what the example prints after "Error: ".
        super(message);
    }
}
