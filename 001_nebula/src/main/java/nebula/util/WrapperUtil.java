package nebula.util;

import java.util.function.Consumer;

public final class WrapperUtil {
    private WrapperUtil() {
    }

    /** A consumer that may throw checked exceptions. */
    public interface ThrowingConsumer<T> {
        void accept(T t) throws Exception;
    }

    /** Wraps the consumer so that a checked exception is rethrown unchecked. */
    public static <T> Consumer<T> wrapperThrowerConsumer(ThrowingConsumer<T> consumer) {
        return t -> {
            try {
                consumer.accept(t);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }
}
