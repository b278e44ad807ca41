/*
 * A unit identified by a resource id, with a factor relative to its category's factor-1 unit;
 * convertTo scales decimal text between two such units.
 */
package org.test.flashtest.unitconverter;

import java.math.BigDecimal;

public class Unit {

	private final int resId;
	private final double factor;

	public Unit(int resId, double factor) {
		this.resId = resId;
		this.factor = factor;
	}

	public static Unit ofResource(int unit) {
		return new Unit(unit, 1.0);
	}

	/**
	 * Multiplies by this factor, divides by the target's, and rounds half-up to 6 places: 1 inch
	 * (2.54) to cm (1.0) gives 2.540000. String.valueOf hands BigDecimal the double's short
	 * decimal form, not its binary expansion. Non-numeric text throws NumberFormatException, and a
	 * zero target factor makes divide throw ArithmeticException.
	 */
	public BigDecimal convertTo(Unit u, String value) {
		final BigDecimal doubleValue = new BigDecimal(value);
		final BigDecimal fromFactor = new BigDecimal(String.valueOf(this.factor));
		final BigDecimal a = doubleValue.multiply(fromFactor);
		final BigDecimal toFactor = new BigDecimal(String.valueOf(u.factor));
		return a.divide(toFactor, 6, BigDecimal.ROUND_HALF_UP);
	}

	public int getResId() {
		return resId;
	}

}
