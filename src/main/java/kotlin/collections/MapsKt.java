/*
 * Collects static map helpers into one class, and each method only forwards to the static method
 * of the same name on MapsKt__MapsKt, MapsKt__MapsJVMKt or MapsKt__MapWithDefaultKt. Callers
 * therefore need only this class, which also inherits the members of MapsKt___MapsKt. Parameters
 * named $this or $this$name hold the map, pairs or sequence the call works on.
 */
package kotlin.collections;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

public abstract class MapsKt extends MapsKt___MapsKt {

    /**
     * build and createMapBuilder go to the same delegate class, so a map made by createMapBuilder
     * is the one to pass back to build.
     */
    public static <K, V> Map<K, V> build(Map<K, V> builder) {
        return MapsKt__MapsJVMKt.build(builder);
    }

    @org.jetbrains.annotations.NotNull
    public static <K, V> Map<K, V> createMapBuilder() {
        return MapsKt__MapsJVMKt.createMapBuilder();
    }

    public static <K, V> Map<K, V> emptyMap() {
        return MapsKt__MapsKt.emptyMap();
    }

    public static <K, V> V getValue(@org.jetbrains.annotations.NotNull
            Map<K, ? extends V> $this, K key) {
        return MapsKt__MapsKt.getValue($this, key);
    }

    @SafeVarargs
    @org.jetbrains.annotations.NotNull
    public static <K, V> LinkedHashMap<K, V> linkedMapOf(@org.jetbrains.annotations.NotNull
            Pair<? extends K, ? extends V>... pairs) {
        return MapsKt__MapsKt.linkedMapOf(pairs);
    }

    /**
     * Forwarded like the rest; the capacity comes from the JVM-specific delegate, not from
     * MapsKt__MapsKt.
     */
    public static int mapCapacity(int expectedSize) {
        return MapsKt__MapsJVMKt.mapCapacity(expectedSize);
    }

    @SafeVarargs
    @org.jetbrains.annotations.NotNull
    public static <K, V> Map<K, V> mapOf(@org.jetbrains.annotations.NotNull
            Pair<? extends K, ? extends V>... pairs) {
        return MapsKt__MapsKt.mapOf(pairs);
    }

    public static <K, V> Map<K, V> plus(@org.jetbrains.annotations.NotNull
            Map<? extends K, ? extends V> $this$plus, Pair<? extends K, ? extends V> pair) {
        return MapsKt__MapsKt.plus($this$plus, pair);
    }

    public static <K, V> Map<K, V> toMap(Iterable<? extends Pair<? extends K, ? extends V>> $this$toMap) {
        return MapsKt__MapsKt.toMap($this$toMap);
    }

    /**
     * This overload puts the pairs into the given destination map and returns it, so no new map is
     * made.
     */
    public static <K, V> Map<K, V> toMap(Iterable<? extends Pair<? extends K, ? extends V>> $this$toMap, Map<K, V> destination) {
        return MapsKt__MapsKt.toMap($this$toMap, destination);
    }

    public static <K, V> Map<K, V> toMap(Map<? extends K, ? extends V> $this$toMap) {
        return MapsKt__MapsKt.toMap($this$toMap);
    }

    public static <K, V> Map<K, V> toMap(Sequence<? extends Pair<? extends K, ? extends V>> $this$toMap) {
        return MapsKt__MapsKt.toMap($this$toMap);
    }

    @org.jetbrains.annotations.NotNull
    public static <K, V> Map<K, V> toMutableMap(@org.jetbrains.annotations.NotNull
            Map<? extends K, ? extends V> $this$toMutableMap) {
        return MapsKt__MapsKt.toMutableMap($this$toMutableMap);
    }

    /**
     * The raw Map and SortedMap types keep this signature without generics, so the result is
     * unchecked for callers; the suppression hides those warnings.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static SortedMap toSortedMap(Map $this$toSortedMap) {
        return MapsKt__MapsJVMKt.toSortedMap($this$toSortedMap);
    }

    /**
     * The given function supplies the default for keys the map does not contain; the delegate
     * wraps the receiver map.
     */
    public static <K, V> Map<K, V> withDefaultMutable(@org.jetbrains.annotations.NotNull
            Map<K, V> $this$withDefaultMutable, @org.jetbrains.annotations.NotNull
            Function1<? super K, ? extends V> defaultValue) {
        return MapsKt__MapWithDefaultKt.withDefaultMutable($this$withDefaultMutable, defaultValue);
    }
}
