/*
 * Defines twelve unit categories, each an anonymous UnitConverter. Each one supplies its units,
 * whose factors are relative to one factor-1 unit, plus resource ids for the category, name,
 * description and reference unit. The constructor gathers them into types in a fixed order, and
 * findType looks them up by category id. Most categories convert linearly through Unit.convertTo.
 * Temperature and mileage override convertTo per unit with pair-specific formulas, and wind speed
 * overrides convertToText for the bft unit. The static regionalUnits flag is read whenever area,
 * capacity, distance or mass builds its unit array; when set, extra units are appended to those
 * four.
 */
package org.test.flashtest.unitconverter;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.dalvero.zippertools.R;

public class UnitCategories {
	// When set, traditional regional units are appended to some categories
	public static boolean regionalUnits = false;

	/**
	 * Filled by the constructor; public and mutable, so callers can replace entries that findType
	 * will then see.
	 */
	public UnitConverter[] types;

	public UnitCategories() {
		initTypes();
	}

	/**
	 * Instance field initializers run before the constructor body, so distance, area and the rest
	 * are already non-null here even though they are declared below. The null check keeps a second
	 * call from rebuilding the array.
	 */
	private UnitConverter[] initTypes() {
		if (types == null) {
			types = new UnitConverter[12];
			types[0] = distance;
			types[1] = area;
			types[2] = temperature;
			types[3] = mass;
			types[4] = capacity;
			types[5] = velocity;
			types[6] = windSpeed;
			types[7] = pressure;
			types[8] = power;
			types[9] = mileage;
			types[10] = computerData;
			types[11] = time;
		}
		return types;
	}

	/**
	 * Linear scan comparing category ids from getDefaultUnitId; the first match wins. It returns
	 * null when nothing matches, for example when given a unit id rather than a category id.
	 */
	public UnitConverter findType(int resId) {
		UnitConverter type;
		for (int i = 0; i < types.length; i++) {
			type = types[i];
			if (resId == type.getDefaultUnitId()) {
				return type;
			}
		}
		return null;
	}

	/**
	 * A numeric test, so "0", "0.0", "-0" and "0E+3" all count as zero, unlike InputUtils.isZero.
	 * Text BigDecimal cannot parse returns false, so the caller's own new BigDecimal(value) is
	 * what throws NumberFormatException.
	 */
	private static boolean isZero(String value) {
		try {
			return new BigDecimal(value).signum() == 0;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Factors are relative to m2 (factor 1): 2 km2 to ha gives 2 × 1000000 / 10000 = 200.000000.
	 */
	final UnitConverter area = new UnitConverter() {

		@Override
		protected Unit[] createUnits() {
			Unit[] units = { new Unit(R.string.converter_unit_mm2, 0.000001),
					new Unit(R.string.converter_unit_cm2, 0.0001),
					Unit.ofResource(R.string.converter_unit_m2),
					new Unit(R.string.converter_unit_km2, 1000000D),
					new Unit(R.string.converter_unit_mi2, 2589988.11034),
					new Unit(R.string.converter_unit_yd2, 0.836127360001),
					new Unit(R.string.converter_unit_ft2, 0.0929030400001),
					new Unit(R.string.converter_unit_in2, 0.000645160000001),
					new Unit(R.string.converter_unit_are, 100D),
					new Unit(R.string.converter_unit_ha, 10000),
					new Unit(R.string.converter_unit_ac, 4046.85642) };

			Unit[] result;
			if (regionalUnits) {
				// The base units are copied first so they keep their indices; the four regional
				// units then fill positions idx to idx+3.
				result = new Unit[units.length + 4];
				for (int i = 0; i < units.length; i++) {
					result[i] = units[i];
				}
				int idx = units.length;
				result[idx] = new Unit(R.string.converter_unit_area_pyeong_bang_ja, 0.091827);
				result[idx + 1] = new Unit(R.string.converter_unit_area_pyeong, 3.305785);
				result[idx + 2] = new Unit(R.string.converter_unit_area_danbo, 991.735537);
				result[idx + 3] = new Unit(R.string.converter_unit_area_jungbo, 9917.35537);
			} else {
				result = units;
			}
			return result;
		}

		@Override
		public int getDefaultUnitId() {
			// The category id that findType matches against, distinct from the unit ids returned
			// below.
			return R.string.converter_type_area;
		}

		@Override
		public int getNameResId() {
			return R.string.converter_unit_cm2;
		}

		@Override
		public int getDescriptionResId() {
			return R.string.converter_unit_m2;
		}

		@Override
		protected int getReferenceUnitId() {
			return R.string.converter_unit_m2;
		}

	};

	final UnitConverter capacity = new UnitConverter() {

		@Override
		protected Unit[] createUnits() {
			// Factors are relative to cm3; ml also has factor 1, so cm3 and ml convert 1:1. For
			// example, 2 l to dl gives 2 × 1000 / 100 = 20.000000.
			Unit[] units = { Unit.ofResource(R.string.converter_unit_cm3),

			new Unit(R.string.converter_unit_m3, 1000000D),
					new Unit(R.string.converter_unit_ft3, 28316.846592),
					new Unit(R.string.converter_unit_in3, 16.387064),
					new Unit(R.string.converter_unit_yd3, 764554.858), new Unit(R.string.converter_unit_l, 1000D),
					new Unit(R.string.converter_unit_dl, 100D), new Unit(R.string.converter_unit_cl, 10D),
					new Unit(R.string.converter_unit_ml, 1D), 
					new Unit(R.string.converter_unit_gal, 3785.411784),
					new Unit(R.string.converter_unit_gal_uk, 4546.09), new Unit(R.string.converter_unit_pt, 568.26125),
					new Unit(R.string.converter_unit_floz, 28.4130625),
					new Unit(R.string.converter_unit_bbl, 158900) };

			Unit[] result;
			if (regionalUnits) {
				// Three regional units are appended after the base units, which keep their
				// original indices.
				result = new Unit[units.length + 3];
				for (int i = 0; i < units.length; i++) {
					result[i] = units[i];
				}
				int idx = units.length;
				result[idx] = new Unit(R.string.converter_unit_volume_hop, 180.39);
				result[idx + 1] = new Unit(R.string.converter_unit_volume_doe, 1803.9);
				result[idx + 2] = new Unit(R.string.converter_unit_volume_mal, 18039);
			} else {
				result = units;
			}
			return result;
		}

		@Override
		public int getDefaultUnitId() {
			return R.string.converter_type_capacity;
		}

		@Override
		public int getNameResId() {
			return R.string.converter_unit_cm3;
		}

		@Override
		public int getDescriptionResId() {
			return R.string.converter_unit_m3;
		}

		@Override
		protected int getReferenceUnitId() {
			return R.string.converter_unit_cm3;
		}
	};

	final UnitConverter distance = new UnitConverter() {

		@Override
		protected Unit[] createUnits() {
			// Factors are relative to cm: 1 mile to km gives 160934.4 / 100000 = 1.609344.
			Unit[] units = { new Unit(R.string.converter_unit_mm, 0.1),
					Unit.ofResource(R.string.converter_unit_cm),
					new Unit(R.string.converter_unit_m, 100D),
					new Unit(R.string.converter_unit_km, 100000D),
					new Unit(R.string.converter_unit_inch, 2.54),
					new Unit(R.string.converter_unit_foot, 30.48),
					new Unit(R.string.converter_unit_mile, 160934.4),
					new Unit(R.string.converter_unit_yard, 91.44)
			};

			Unit[] result;
			if (regionalUnits) {
				// Five regional units follow the eight base units, at indices 8 to 12.
				result = new Unit[units.length + 5];
				for (int i = 0; i < units.length; i++) {
					result[i] = units[i];
				}
				int idx = units.length;
				result[idx] = new Unit(R.string.converter_unit_distance_ja, 30.30303);
				result[idx + 1] = new Unit(R.string.converter_unit_distance_gan, 181.818182);
				result[idx + 2] = new Unit(R.string.converter_unit_distance_jung, 10909.0909);
				result[idx + 3] = new Unit(R.string.converter_unit_distance_ri, 39272.7273);
				result[idx + 4] = new Unit(R.string.converter_unit_distance_heri, 185200);
			} else {
				result = units;
			}
			return result;
		}

		@Override
		public int getDefaultUnitId() {
			return R.string.converter_type_distance;
		}

		@Override
		public int getNameResId() {
			return R.string.converter_unit_cm;
		}

		@Override
		public int getDescriptionResId() {
			return R.string.converter_unit_m;
		}

		@Override
		protected int getReferenceUnitId() {
			return R.string.converter_unit_m;
		}
	};

	final UnitConverter power = new UnitConverter() {

		@Override
		protected Unit[] createUnits() {
			// Factors are relative to W: 1 kW to ps gives 1000 / 745.69987158 = 1.341022 after
			// half-up rounding.
			return new Unit[] { Unit.ofResource(R.string.converter_unit_w),
					new Unit(R.string.converter_unit_ps, 745.69987158), new Unit(R.string.converter_unit_kw, 1000D),
					new Unit(R.string.converter_unit_mw, 1000000) };
		}

		@Override
		public int getDefaultUnitId() {
			return R.string.converter_type_power;
		}

		@Override
		public int getNameResId() {
			return R.string.converter_unit_w;
		}

		@Override
		public int getDescriptionResId() {
			return R.string.converter_unit_ps;
		}

		@Override
		protected int getReferenceUnitId() {
			return R.string.converter_unit_w;
		}
	};

	final UnitConverter mileage = new UnitConverter() {

		@Override
		protected Unit[] createUnits() {
			// All four mileage units have factor 1.0, so the linear super.convertTo only serves
			// pairs not listed in these overrides, such as converting a unit to itself, which
			// returns the value at 6 decimals. The cross-unit formulas are mostly reciprocal, not
			// proportional, which is why factors cannot express them.
			return new Unit[] { new Unit(R.string.converter_unit_l100km, 1.0) {
				@Override
				public BigDecimal convertTo(Unit unit, String value) {
					// Any zero value, such as "0" or "0.0", is caught here before divide.
					if (isZero(value)) {
						return new BigDecimal("0");
					} else if (unit.getResId() == R.string.converter_unit_mpg) {
						// l/100km and mpg are inversely related: 10 l/100km gives 282.4809363 / 10
						// = 28.248094.
						return new BigDecimal("282.4809363").divide(new BigDecimal(value), 6, BigDecimal.ROUND_HALF_UP);
					} else if (unit.getResId() == R.string.converter_unit_mpg_us) {
						return new BigDecimal("235.215").divide(new BigDecimal(value), 6, BigDecimal.ROUND_HALF_UP);
					} else if (unit.getResId() == R.string.converter_unit_kml) {
						// For example, 5 l/100km gives 100 / 5 = 20.000000 km/l.
						return new BigDecimal("100").divide(new BigDecimal(value), 6, BigDecimal.ROUND_HALF_UP);
					} else {
						return super.convertTo(unit, value);
					}
				}
			}, new Unit(R.string.converter_unit_mpg, 1.0) {
				@Override
				public BigDecimal convertTo(Unit unit, String value) {

					// The same zero guard applies here; without it, the l/100km branch would
					// divide by zero.
					if (isZero(value)) {
						return new BigDecimal("0");
					} else if (unit.getResId() == R.string.converter_unit_l100km) {
						return new BigDecimal("282.4809363").divide(new BigDecimal(value), 6, BigDecimal.ROUND_HALF_UP);
					} else if (unit.getResId() == R.string.converter_unit_kml) {
						// multiply has no rounding step, so the scale is the sum of the operands'
						// scales: "10" gives 3.54006189974530 (scale 14).
						return new BigDecimal("0.35400618997453").multiply(new BigDecimal(value));
					} else if (unit.getResId() == R.string.converter_unit_mpg_us) {
						// Multiplying before dividing keeps rounding to a single step: 10 gives
						// 37854.11784 / 4546.09 = 8.326742.
						return new BigDecimal(value).multiply(new BigDecimal("3785.411784")).divide(
								new BigDecimal("4546.09"), 6, BigDecimal.ROUND_HALF_UP);
					} else {
						return super.convertTo(unit, value);
					}
				}
			}, new Unit(R.string.converter_unit_mpg_us, 1.0) {
				@Override
				public BigDecimal convertTo(Unit unit, String value) {

					if (isZero(value)) {
						return new BigDecimal("0");
					} else if (unit.getResId() == R.string.converter_unit_l100km) {
						return new BigDecimal("235.215").divide(new BigDecimal(value), 6, BigDecimal.ROUND_HALF_UP);
					} else if (unit.getResId() == R.string.converter_unit_kml) {
						return new BigDecimal("0.42514370749052").multiply(new BigDecimal(value));
					} else if (unit.getResId() == R.string.converter_unit_mpg) {
						// The inverse of the mpg-to-mpg_us ratio, again rounded once at the end:
						// 10 gives 12.009499.
						return new BigDecimal(value).multiply(new BigDecimal("4546.09")).divide(
								new BigDecimal("3785.411784"), 6, BigDecimal.ROUND_HALF_UP);
					} else {
						return super.convertTo(unit, value);
					}
				}
			}, new Unit(R.string.converter_unit_kml, 1.0) {
				@Override
				public BigDecimal convertTo(Unit unit, String value) {

					// A zero km/l value would otherwise reach the divide in the l/100km branch.
					if (isZero(value)) {
						return new BigDecimal("0");
					} else if (unit.getResId() == R.string.converter_unit_l100km) {
						return new BigDecimal("100").divide(new BigDecimal(value), 6, BigDecimal.ROUND_HALF_UP);
					} else if (unit.getResId() == R.string.converter_unit_mpg) {
						// Proportional, with no rounding, so the scale follows the operands, as in
						// the mpg-to-kml branch.
						return new BigDecimal("2.824809363").multiply(new BigDecimal(value));
					} else if (unit.getResId() == R.string.converter_unit_mpg_us) {
						return new BigDecimal("2.352145833").multiply(new BigDecimal(value));
					} else {
						return super.convertTo(unit, value);
					}
				}
			} };

		}

		@Override
		public int getDefaultUnitId() {
			return R.string.converter_type_mileage;
		}

		@Override
		public int getNameResId() {
			return R.string.converter_unit_l100km;
		}

		@Override
		public int getDescriptionResId() {
			return R.string.converter_unit_mpg;
		}

		@Override
		protected int getReferenceUnitId() {
			return R.string.converter_unit_l100km;
		}
	};

	final UnitConverter pressure = new UnitConverter() {

		@Override
		protected Unit[] createUnits() {
			// Factors are relative to bar: 1 atm to kPa gives 1.01325 / 0.01 = 101.325000.
			return new Unit[] { Unit.ofResource(R.string.converter_unit_bar), new Unit(R.string.converter_unit_pa, 0.00001),
					new Unit(R.string.converter_unit_hpa, 0.001), new Unit(R.string.converter_unit_kpa, 0.01),
					new Unit(R.string.converter_unit_mpa, 10D), new Unit(R.string.converter_unit_mws, 0.0980665),
					new Unit(R.string.converter_unit_inws, 0.0024884), new Unit(R.string.converter_unit_atm, 1.01325),
					new Unit(R.string.converter_unit_dyne, 0.000001), new Unit(R.string.converter_unit_mb, 0.001),
					new Unit(R.string.converter_unit_kgf, 0.980665), new Unit(R.string.converter_unit_psi, 0.068947),
					new Unit(R.string.converter_unit_inchhg, 0.033864) };
		}

		@Override
		public int getDefaultUnitId() {
			return R.string.converter_type_pressure;
		}

		@Override
		public int getNameResId() {
			return R.string.converter_unit_bar;
		}

		@Override
		public int getDescriptionResId() {
			return R.string.converter_unit_pa;
		}

		@Override
		protected int getReferenceUnitId() {
			return R.string.converter_unit_bar;
		}
	};

	final UnitConverter temperature = new UnitConverter() {

		@Override
		protected Unit[] createUnits() {
			// Every temperature unit has factor 1.0, so the super.convertTo fallback only handles
			// same-unit conversion, returning the value at 6 decimals. Each cross-unit pair needs
			// an offset, so each has its own formula.
			return new Unit[] { new Unit(R.string.converter_unit_f, 1.0) {
				@Override
				public BigDecimal convertTo(Unit unit, String value) {
					if (unit.getResId() == R.string.converter_unit_c) {
						// The value is parsed and reduced by 32 in double, then passed to
						// BigDecimal through String.valueOf. For 212 this gives 180.0 × 5.0 / 9.0
						// = 100.000000.
						return new BigDecimal(String.valueOf(Double.parseDouble(value) - 32)).multiply(new BigDecimal(
								String.valueOf(5D))).divide(new BigDecimal(String.valueOf(9D)), 6,
								RoundingMode.HALF_UP);
					} else if (unit.getResId() == R.string.converter_unit_k) {
						// 273.15 is added after the 6-place rounding, so 212 gives 373.150000.
						return new BigDecimal(String.valueOf(Double.parseDouble(value) - 32))
								.multiply(new BigDecimal(String.valueOf(5D)))
								.divide(new BigDecimal(String.valueOf(9D)), 6, RoundingMode.HALF_UP)
								.add(new BigDecimal(String.valueOf(273.15D)));
					} else if (unit.getResId() == R.string.converter_unit_rankin) {
						// The Kelvin result times 1.8, which adds a decimal place: 212 gives
						// 671.6700000.
						return new BigDecimal(String.valueOf(Double.parseDouble(value) - 32))
								.multiply(new BigDecimal(String.valueOf(5D)))
								.divide(new BigDecimal(String.valueOf(9D)), 6, RoundingMode.HALF_UP)
								.add(new BigDecimal(String.valueOf(273.15D)))
								.multiply(new BigDecimal(String.valueOf("1.8")));
					} else {
						return super.convertTo(unit, value);
					}
				}
			}, new Unit(R.string.converter_unit_c, 1.0) {
				@Override
				public BigDecimal convertTo(Unit unit, String value) {
					if (unit.getResId() == R.string.converter_unit_f) {
						// Rounding happens on the division before 32 is added: 100 gives 900.0 /
						// 5.0 = 180.000000, then 212.000000.
						return new BigDecimal(value).multiply(new BigDecimal(String.valueOf(9D))).divide(
								new BigDecimal(String.valueOf(5D)), 6, RoundingMode.HALF_UP)
								.add(new BigDecimal(String.valueOf(32D)));
					} else if (unit.getResId() == R.string.converter_unit_k) {
						// Exact addition with no rounding; the scale comes from the input and
						// 273.15, so "25" gives 298.15.
						return new BigDecimal(value).add(new BigDecimal(String.valueOf(273.15D)));
					} else if (unit.getResId() == R.string.converter_unit_rankin) {
						return new BigDecimal(value).add(new BigDecimal(String.valueOf(273.15D))).multiply(
								new BigDecimal(String.valueOf("1.8")));
					} else {
						return super.convertTo(unit, value);
					}
				}
			}, new Unit(R.string.converter_unit_k, 1.0) {
				@Override
				public BigDecimal convertTo(Unit unit, String value) {
					if (unit.getResId() == R.string.converter_unit_f) {
						// Subtracts in double before the exact BigDecimal steps, with no rounding
						// step; the result's scale depends on the string the double produces.
						return new BigDecimal(String.valueOf(Double.parseDouble(value) - 273.15D)).multiply(
								new BigDecimal(String.valueOf("1.8"))).add(new BigDecimal(32));
					} else if (unit.getResId() == R.string.converter_unit_c) {
						// Exact subtraction: "300" gives 26.85.
						return new BigDecimal(value).subtract(new BigDecimal(String.valueOf(273.15D)));
					} else if (unit.getResId() == R.string.converter_unit_rankin) {
						// No rounding, so 300 gives 540.0.
						return new BigDecimal(value).multiply(new BigDecimal(String.valueOf("1.8")));
					} else {
						return super.convertTo(unit, value);
					}
				}
			}, new Unit(R.string.converter_unit_rankin, 1.0) {
				@Override
				public BigDecimal convertTo(Unit unit, String value) {
					if (unit.getResId() == R.string.converter_unit_f) {
						// Goes through Kelvin: 671.67 / 1.8 = 373.150000, minus 273.15 gives
						// 100.000000, times 1.8 and plus 32 gives 212.0000000.
						return new BigDecimal(value).divide(new BigDecimal(String.valueOf("1.8")), 6,
								RoundingMode.HALF_UP).subtract(new BigDecimal(String.valueOf(273.15D))).multiply(
								new BigDecimal(String.valueOf("1.8"))).add(new BigDecimal(32));
					} else if (unit.getResId() == R.string.converter_unit_c) {
						// Only the division is rounded: 671.67 gives 373.150000 − 273.15 =
						// 100.000000.
						return new BigDecimal(value).divide(new BigDecimal(String.valueOf("1.8")), 6,
								RoundingMode.HALF_UP).subtract(new BigDecimal(String.valueOf(273.15D)));
					} else if (unit.getResId() == R.string.converter_unit_k) {
						return new BigDecimal(value).divide(new BigDecimal(String.valueOf("1.8")), 6,
								RoundingMode.HALF_UP);
					} else {
						return super.convertTo(unit, value);
					}
				}
			} };
		}

		@Override
		public int getDefaultUnitId() {
			return R.string.converter_type_temperature;
		}

		@Override
		public int getNameResId() {
			return R.string.converter_unit_c;
		}

		@Override
		public int getDescriptionResId() {
			return R.string.converter_unit_f;
		}

		@Override
		protected int getReferenceUnitId() {
			return R.string.converter_unit_f;
		}
	};

	final UnitConverter velocity = new UnitConverter() {

		@Override
		protected Unit[] createUnits() {
			// Factors are relative to km/h: 10 m/s gives 10 × 3.6 / 1 = 36.000000.
			return new Unit[] { new Unit(R.string.converter_unit_ms, 3.6), new Unit(R.string.converter_unit_mh, 0.001),
					new Unit(R.string.converter_unit_kms, 3600D),
					Unit.ofResource(R.string.converter_unit_kmh),
					new Unit(R.string.converter_unit_ins, 0.09143999992684),
					new Unit(R.string.converter_unit_inh, 0.0000253999990), new Unit(R.string.converter_unit_fts, 1.09728),
					new Unit(R.string.converter_unit_fth, 0.0003048), new Unit(R.string.converter_unit_mps, 5793.6384),
					new Unit(R.string.converter_unit_mph, 1.609344), new Unit(R.string.converter_unit_kn, 1.852),
					new Unit(R.string.converter_unit_mach, 1224) };
		}

		@Override
		public int getDefaultUnitId() {
			return R.string.converter_type_velocity;
		}

		@Override
		public int getNameResId() {
			return R.string.converter_unit_kmh;
		}

		@Override
		public int getDescriptionResId() {
			return R.string.converter_unit_mph;
		}

		@Override
		protected int getReferenceUnitId() {
			return R.string.converter_unit_kmh;
		}
	};

	final UnitConverter windSpeed = new UnitConverter() {

		@Override
		protected Unit[] createUnits() {
			// The bft unit has factor 0, so text conversions involving it go through convertToText
			// below rather than the factor arithmetic.
			return new Unit[] {Unit.ofResource(R.string.converter_unit_kmh),
				new Unit(R.string.converter_unit_bft, 0)};
		}

		@Override
		public int getDefaultUnitId() {
			return R.string.converter_type_windSpeed;
		}

		@Override
		public int getNameResId() {
			return R.string.converter_unit_kmh;
		}

		@Override
		public int getDescriptionResId() {
			return R.string.converter_unit_bft;
		}

		@Override
		protected int getReferenceUnitId() {
			return R.string.converter_unit_kmh;
		}

		// Parses with Double.parseDouble first, so non-numeric text throws NumberFormatException
		// before any branch runs. The from-bft test comes before the to-bft test, so bft to bft
		// takes the clampToRange and rangeLabel path. Any other unit to bft calls levelFor with
		// the raw number, and so does the first branch, so both give the same result. Pairs
		// without bft are passed to the superclass.
		@Override
		public String convertToText(int fromResId, int toResId, String value) {
			Double speed = Double.parseDouble(value);
			if (fromResId == R.string.converter_unit_kmh && toResId == R.string.converter_unit_bft) {
				LevelTable table = new LevelTable();
				return table.levelFor(speed);
			}
			if (fromResId == R.string.converter_unit_bft) {
				LevelTable table = new LevelTable();
				return table.rangeLabel(table.clampToRange(speed));
			}
			if (toResId == R.string.converter_unit_bft) {
				LevelTable table = new LevelTable();
				return table.levelFor(speed);
			}
			return super.convertToText(fromResId, toResId, value);
		}
	};

	final UnitConverter computerData = new UnitConverter() {

		@Override
		protected Unit[] createUnits() {
			// Factors are relative to bit: 1 megabyte to kb gives 8388608 / 8192 = 1024.000000.
			// The factors from gb upward have five significant digits, so 1 gb to megabyte gives
			// 8589900000 / 8388608 = 1023.995876.
			return new Unit[] {Unit.ofResource(R.string.converter_unit_bit),
					new Unit(R.string.converter_unit_byte, 8),
					new Unit(R.string.converter_unit_kb, 8192),
					new Unit(R.string.converter_unit_megabyte, 8388608),
					new Unit(R.string.converter_unit_gb, 8.5899E09),
					new Unit(R.string.converter_unit_tb, 8.7961E12),
					new Unit(R.string.converter_unit_pb, 9.0072E15),
					new Unit(R.string.converter_unit_eb, 9.2234E18) };
		}

		@Override
		public int getDefaultUnitId() {
			return R.string.converter_type_computer_data;
		}

		@Override
		public int getNameResId() {
			return R.string.converter_unit_megabyte;
		}

		@Override
		public int getDescriptionResId() {
			return R.string.converter_unit_kb;
		}

		@Override
		protected int getReferenceUnitId() {
			return R.string.converter_unit_bit;
		}
	};

	final UnitConverter mass = new UnitConverter() {

		@Override
		protected Unit[] createUnits() {
			// Factors are relative to g: 1 lb to kg gives 453.59237 / 1000 = 0.453592 after
			// half-up rounding.
			Unit[] units = { new Unit(R.string.converter_unit_mg, 0.001),
					Unit.ofResource(R.string.converter_unit_g),
					new Unit(R.string.converter_unit_kg, 1000D),
					new Unit(R.string.converter_unit_lb, 453.59237),
					new Unit(R.string.converter_unit_oz, 28.349523125),
					new Unit(R.string.converter_unit_ton, 1000000D),
					new Unit(R.string.converter_unit_kton, 1000000000D),
					new Unit(R.string.converter_unit_gr, 0.064799) };

			Unit[] result;
			if (regionalUnits) {
				// Four regional units are appended at idx to idx+3, after the eight base units.
				result = new Unit[units.length + 4];
				for (int i = 0; i < units.length; i++) {
					result[i] = units[i];
				}
				int idx = units.length;
				result[idx] = new Unit(R.string.converter_unit_weight_don, 3.75);
				result[idx + 1] = new Unit(R.string.converter_unit_weight_nang, 37.5);
				result[idx + 2] = new Unit(R.string.converter_unit_weight_gun, 600D);
				result[idx + 3] = new Unit(R.string.converter_unit_weight_kan, 3750D);
			} else {
				result = units;
			}
			return result;
		}

		@Override
		public int getDefaultUnitId() {
			return R.string.converter_type_mass;
		}

		@Override
		public int getNameResId() {
			return R.string.converter_unit_g;
		}

		@Override
		public int getDescriptionResId() {
			return R.string.converter_unit_kg;
		}

		@Override
		protected int getReferenceUnitId() {
			return R.string.converter_unit_g;
		}

	};

	final UnitConverter time = new UnitConverter() {

		@Override
		protected Unit[] createUnits() {
			// Factors are in seconds; month is 2592000 / 86400 = 30 days and year is 365 days. For
			// example, 1 year to week gives 31536000 / 604800 = 52.142857.
			return new Unit[] { Unit.ofResource(R.string.converter_unit_sec),
					new Unit(R.string.converter_unit_msec, 0.001),
					new Unit(R.string.converter_unit_min, 60D),
					new Unit(R.string.converter_unit_hour, 3600D),
					new Unit(R.string.converter_unit_day, 86400D),
					new Unit(R.string.converter_unit_week, 604800D),
					new Unit(R.string.converter_unit_month, 2592000D),
					new Unit(R.string.converter_unit_year, 31536000D) };
		}

		@Override
		public int getDefaultUnitId() {
			return R.string.converter_type_time;
		}

		@Override
		public int getNameResId() {
			return R.string.converter_unit_min;
		}

		@Override
		public int getDescriptionResId() {
			return R.string.converter_unit_hour;
		}

		@Override
		protected int getReferenceUnitId() {
			return R.string.converter_unit_sec;
		}

	};

}
