package unnamed;

/**
 * Marks the resource archive.
 */
public interface Resources {
}
