/*
 * Builds insertion-ordered maps presized for an expected element count and collects streams into
 * them.
 */
package shz;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * 按预期元素个数创建map
 */
public final class ToMap<K, V> {
    private final int size;

    private ToMap(int size) {
        this.size = size;
    }

    public static <K, V> ToMap<K, V> get(int size) {
        return new ToMap<>(size);
    }

    /**
     * @return 容量足够放下size个元素的空map，保持插入顺序
     */
    public Map<K, V> build() {
        // Dividing by the default 0.75 load factor avoids rehashing: size 3 gives 5, which the map
        // rounds up to 8 with room for 6 entries.
        return new LinkedHashMap<>((int)(size / 0.75f) + 1);
    }

    /**
     * 按流的顺序收集为map，重复的键取后者
     */
    public static <T, K, V> Map<K, V> explicitCollect(Stream<T> stream, Function<? super T, ? extends K> keyMapper,
        Function<? super T, ? extends V> valueMapper, int size) {
        Map<K, V> map = ToMap.<K, V>get(size).build();
        // forEachOrdered keeps encounter order, and put lets a later duplicate key overwrite an
        // earlier one.
        stream.forEachOrdered(t -> map.put(keyMapper.apply(t), valueMapper.apply(t)));
        return map;
    }
}
