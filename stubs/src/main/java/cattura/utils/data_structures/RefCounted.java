/*
 * Stand-in for the maker's RefCounted (no registry serves the cattura.* libraries).
 */
package cattura.utils.data_structures;

/**
 * An object that counts its references and releases what it holds when the last one is dropped.
 * @param <T> The type of the object.
 */
public interface RefCounted<T> {

    /**
     * Takes one more reference.
     */
    void increment();

    /**
     * Drops one reference; at zero the object releases what it holds.
     */
    void decrement();
}
