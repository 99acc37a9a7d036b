// Host stand-in: TypesContainer, makes an instance of a type by its no-argument constructor.
package kd.bos.dataentity;

public class TypesContainer {

    public static <T> T createInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
