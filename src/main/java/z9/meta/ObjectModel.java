/*
 * Unwraps a Hibernate proxy before the instance check, because a proxy's own class may not match
 * the entity's real subclass; the class cannot be instantiated.
 */
package z9.meta;

import org.hibernate.Hibernate;

/** Helpers for working with persistent objects that may be Hibernate proxies. */
public final class ObjectModel {
    private ObjectModel() {
    }

    /** The (unproxied) object when it is an instance of clazz, else null; null in gives null. */
    public static <T> T proxySafeCast(Object o, Class<T> clazz) {
        if (o == null) {
            return null;
        }
        Object real = Hibernate.unproxy(o);
        return clazz.isInstance(real) ? clazz.cast(real) : null;
    }
}
