/*
 * Wraps a java.util.stream pipeline: each ordering call adds a sorted step by the key, and toList
 * collects it.
 */
package br.com.zbra.androidlinq;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Stand-in for the android-linq library (not served here): the members the app calls, handing on to
 * java.util.stream.
 */
public final class Linq {

    private Linq() {
    }

    public static <T> Stream<T> stream(Collection<T> source) {
        return new Stream<>(source.stream());
    }

    public static final class Stream<T> {
        private final java.util.stream.Stream<T> stream;

        Stream(java.util.stream.Stream<T> stream) {
            this.stream = stream;
        }

        public <R extends Comparable<R>> Stream<T> orderBy(Function<T, R> keySelector) {
            return new Stream<>(stream.sorted(Comparator.comparing(keySelector)));
        }

        public <R extends Comparable<R>> Stream<T> orderByDescending(Function<T, R> keySelector) {
            return new Stream<>(stream.sorted(Comparator.comparing(keySelector).reversed()));
        }

        public List<T> toList() {
            return stream.collect(Collectors.toList());
        }
    }
}
