/*
 * Turns a paged query into a lazy, sequential Stream. An iterator buffers one page at a time and
 * asks the querier for the next page only when the buffer is empty, advancing the offset by the
 * number of rows returned. The caller's Criteria is changed on every fetch, so it must not be
 * reused elsewhere while the stream is consumed.
 */
package com.dranotix.persistence1;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class PersistentPeerStreaming {
    public static final int STREAMING_PAGE_SIZE = 1000;

    @FunctionalInterface
    public interface Querier<T extends PersistentObject,SESSIONTYPE extends IDBSession> {
        List<T> query(Criteria criteria, SESSIONTYPE session) throws SQLException;
    }

    public static class StreamingException extends IllegalStateException {
        private static final long serialVersionUID = 1L;
        public StreamingException(String message) {
            super(message);
        }
        public StreamingException(Throwable cause) {
            super(cause);
        }
        public StreamingException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static <T extends PersistentObject,SESSIONTYPE extends IDBSession> Stream<T> doStream(
            Criteria criteria,
            SESSIONTYPE session,
            Querier<T, SESSIONTYPE> querier
    ) {
        return doStream(criteria, session,  STREAMING_PAGE_SIZE, querier);
    }

    public static <T extends PersistentObject, SESSIONTYPE extends IDBSession> Stream<T> doStream(
            Criteria criteria,
            SESSIONTYPE session,
            int pageSize,
            Querier<T, SESSIONTYPE> querier
    ) {
        int maxRows;
        int initialOffset;
        // An existing limit and offset on the criteria become the overall cap and starting row;
        // otherwise maxRows caps the total and paging starts at row zero.
        if (criteria.isUsingLimitAndOffset()) {
            maxRows = criteria.getLimit();
            initialOffset = criteria.getOffset();
        } else {
            maxRows = criteria.getMaxRows();
            initialOffset = 0;
        }

        Iterator<T> iterator = new Iterator<T>() {
            private final List<T> items = new LinkedList<T>();
            private int nextOffset = initialOffset;

            private void refill() {
                // Each page asks for pageSize rows, or maxRows if that is smaller (maxRows 250
                // with pageSize 1000 fetches 250); maxRows of zero or less means no cap.
                criteria.setLimitAndOffset(maxRows > 0 ? Math.min(maxRows, pageSize) : pageSize, nextOffset);
                try {
                    List<T> results = querier.query(criteria, session);
                    items.addAll(results);
                    // An empty page adds nothing, so the buffer stays empty and hasNext reports
                    // the end of the stream.
                    nextOffset += results.size();
                } catch (SQLException e) {
                    // Iterator methods cannot throw checked exceptions, so the SQLException is
                    // wrapped in the unchecked StreamingException.
                    throw new StreamingException(e);
                }
            }

            @Override
            public boolean hasNext() {
                if (items.isEmpty()) {
                    refill();
                }
                return !items.isEmpty();
            }

            @Override
            public T next() {
                if (items.isEmpty()) {
                    refill();
                }
                if (items.isEmpty()) {
                    throw new NoSuchElementException();
                }
                return items.remove(0);
            }
        };

        Stream<T> stream = StreamSupport.stream(
            Spliterators.spliteratorUnknownSize(
                iterator,
                Spliterator.IMMUTABLE |
                Spliterator.ORDERED
            ),
            false
        );

        // Pages alone do not stop at maxRows: with maxRows 2500 and pageSize 1000, pages of 1000
        // keep coming, so the stream is cut at 2500.
        if (maxRows > 0) {
            stream = stream.limit(maxRows);
        }

        return stream;
    }
}
