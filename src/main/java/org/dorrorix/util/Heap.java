/*
 * Keeps elements in a Vector laid out as a binary tree, ordered by compareTo. The elements need
 * not all be the same class, but each must compare with the others.
 */
package org.dorrorix.util;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Binary min-heap of Comparable objects.
 */
public class Heap {
	/**
	 * The children of index i are at 2i+1 and 2i+2, and its parent is at (i-1)/2.
	 */
	private Vector v = new Vector();

	public void add(Object o) {
		v.addElement(o);
		up(v.size()-1);
	}

	/**
	 * Takes out and returns the least element.
	 */
	public Object remove() {
		// An empty heap throws NoSuchElementException from firstElement.
		Object o = v.firstElement();
		removeAt(0);
		return o;
	}

	/**
	 * Takes out that very object.
	 */
	public void remove(Object o) {
		// The object is found by identity with a linear scan.
		for (int i=0; i<v.size(); i++)
			if (v.elementAt(i) == o) {
				removeAt(i);
				return;
			}
		throw new NoSuchElementException();
	}

	public boolean isEmpty() {
		return v.isEmpty();
	}

	public int size() {
		return v.size();
	}

	public Object elementAt(int i) {
		return v.elementAt(i);
	}

	/**
	 * Restores heap order after costs changed.
	 */
	public void repair() {
		// Sifts down every parent, starting from the last one, which rebuilds the order in linear
		// time.
		for (int i=v.size()/2-1; i>=0; i--)
			down(i);
	}

	/**
	 * The last element fills the hole; it may belong above or below that spot, so it is sifted
	 * both ways.
	 */
	private void removeAt(int i) {
		Object last = v.remove(v.size()-1);
		if (i < v.size()) {
			v.setElementAt(last, i);
			down(i);
			up(i);
		}
	}

	private boolean less(int i, int j) {
		return ((Comparable)v.elementAt(i)).compareTo(v.elementAt(j)) < 0;
	}

	private void swap(int i, int j) {
		Object o = v.elementAt(i);
		v.setElementAt(v.elementAt(j), i);
		v.setElementAt(o, j);
	}

	private void up(int i) {
		while (i > 0 && less(i, (i-1)/2)) {
			swap(i, (i-1)/2);
			i = (i-1)/2;
		}
	}

	private void down(int i) {
		for (;;) {
			int m = i, l = 2*i+1, r = l+1;
			if (l < v.size() && less(l, m))
				m = l;
			if (r < v.size() && less(r, m))
				m = r;
			if (m == i)
				return;
			swap(i, m);
			i = m;
		}
	}
}
