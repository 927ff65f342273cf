// Stub of the outside com.talbero.xpscache library: splits keys into batches, written from its callers.
package com.talbero.xpscache.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Consecutive batches of at most batchSize keys that together hold every key, in order. */
public class BatchKeys<T> implements Iterable<T[]> {

  private final T[] _keys;
  private final int _batchSize;

  public BatchKeys(T[] inKeys, int inBatchSize) {
    _keys = inKeys;
    _batchSize = inBatchSize;
  }

  @Override
  public Iterator<T[]> iterator() {
    return new Iterator<T[]>() {
      private int _next;

      @Override
      public boolean hasNext() {
        return _next < _keys.length;
      }

      @Override
      public T[] next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        int end = Math.min(_next + _batchSize, _keys.length);
        T[] batch = Arrays.copyOfRange(_keys, _next, end);
        _next = end;
        return batch;
      }
    };
  }
}
