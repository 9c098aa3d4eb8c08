package unnamed;

/**
 * A callable function (object, instance, ...) which
 * can be invoked using parameters and a return value
 * in an unordered, unified manner.
 *
 */
public interface Invokable {

    /**
     * Invokes the method using the given parameters,
     * returning the result - if any, otherwise null.
     */
    public Object invoke(Object[] params);
}
