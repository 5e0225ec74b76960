package app.model;

/** One config value of the config list the server returns. */
public class ConfigEntry<T> {
    public T value;

    public T getValue() {
        return value;
    }
}
