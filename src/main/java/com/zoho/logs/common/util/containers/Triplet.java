/*
 * Holds three values by extending the two-value Tuple with a third field, t3. Equality and hashing
 * combine the inherited result with t3.
 */
package com.zoho.logs.common.util.containers;

import com.zoho.logs.shaded.com.google.common.base.Objects;

public class Triplet<T1, T2, T3> extends Tuple<T1, T2> {

    public final T3 t3;

    public Triplet(T1 t1, T2 t2, T3 t3) {
        super(t1, t2);
        this.t3 = t3;
    }

    public T3 t3() {
        return t3;
    }

    @Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Because getClass is compared, a Triplet never equals a plain Tuple or any subclass
		// instance.
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		@SuppressWarnings("rawtypes")
        Triplet triplet = (Triplet) o;
		return Objects.equal(t3, triplet.t3);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(super.hashCode(), t3);
	}

	@Override
	public String toString() {
		// Null parts print as "null", for example "a : 1 : null".
		return String.valueOf(t1) + " : " + String.valueOf(t2) + " : " + String.valueOf(t3);
	}
}
