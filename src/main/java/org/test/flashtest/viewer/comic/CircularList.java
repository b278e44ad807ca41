/*
 * ArrayList that finds an element's neighbours: next and previous locate it by equals and step one
 * place, wrapping from last to first and back.
 */
package org.test.flashtest.viewer.comic;

import java.util.ArrayList;

public class CircularList<T> extends ArrayList<T> {

  private boolean wrapAround = true;

  @Override
  public void clear() {
    super.clear();
  }

  /**
   * Returns the index of the first equal element, so duplicates resolve to the earliest one, or -1
   * when absent; entry must be non-null because equals is called on it.
   */
  public Integer positionOf(final T entry) {
    int result = -1;

    for (int i = 0; i < size(); i++) {
      if (entry.equals(get(i))) {
        result = i;
        break;
      }
    }

    return result;
  }

  /**
   * Returns null when current is not in the list; with [a, b, c], next(c) gives a.
   */
  public T next(final T current) {
    T result = null;
    final Integer position = positionOf(current);

    if (position != -1) {
      Integer posNext = position + 1;

      if (posNext < size()) {
        result = get(posNext);
      } else {
        if (wrapAround && size() > 0) {
          posNext = 0;
          result = get(posNext);
        }
      }
    }

    return result;
  }

  public T previous(final T current) {
    T result = null;
    final Integer position = positionOf(current);

    if (position != -1) {
      Integer posPrev = position - 1;

      if (posPrev >= 0) {
        result = get(posPrev);
      } else {
        if (wrapAround && size() > 0) {
          posPrev = size() - 1;
          result = get(posPrev);
        }
      }
    }

    return result;
  }

}
