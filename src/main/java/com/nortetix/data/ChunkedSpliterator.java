package com.nortetix.data;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * Walks results that come in pages: the page function is called with null for the first page,
 * then with the token each page gives, until a page gives no token.
 */
public class ChunkedSpliterator<T, Token> implements Spliterator<T> {

    public record Chunk<T, Token>(Collection<T> items, @Nullable Token nextToken) {
    }

    private final Function<Token, Chunk<T, Token>> pageFunction;
    private final Deque<T> buffer = new ArrayDeque<>();
    private @Nullable Token nextToken;
    private boolean lastPageRead;

    public ChunkedSpliterator(Function<Token, Chunk<T, Token>> pageFunction) {
        this.pageFunction = pageFunction;
    }

    @Override
    public boolean tryAdvance(Consumer<? super T> action) {
        while (buffer.isEmpty() && !lastPageRead) {
            Chunk<T, Token> chunk = pageFunction.apply(nextToken);
            buffer.addAll(chunk.items());
            nextToken = chunk.nextToken();
            lastPageRead = nextToken == null;
        }
        if (buffer.isEmpty()) {
            return false;
        }
        action.accept(buffer.poll());
        return true;
    }

    @Override
    public @Nullable Spliterator<T> trySplit() {
        return null;
    }

    @Override
    public long estimateSize() {
        return Long.MAX_VALUE;
    }

    @Override
    public int characteristics() {
        return ORDERED;
    }
}
