/*
 * Converts values between units of one quantity, where a subclass supplies the unit list, the
 * default unit and a reference unit. The constructor indexes the units by resource id, which is
 * both the id callers pass and the string resource of the unit's name. Conversion looks both units
 * up and delegates the arithmetic to the source unit.
 */
package org.test.flashtest.unitconverter;

import android.content.Context;

import java.math.BigDecimal;
import java.util.Hashtable;

public abstract class UnitConverter
{
    private final Hashtable<Integer, Unit> unitsById = new Hashtable<Integer, Unit>();

    private final Unit[] units;

    public int defaultUnitId;

    public UnitConverter()
    {
        // These abstract methods run before the subclass constructor body, so their
        // implementations must not rely on subclass instance fields.
        defaultUnitId = getDefaultUnitId();
        units = createUnits();

        for (int i = 0; i < units.length; i++)
        {
            Unit u = units[i];
            // Duplicate ids keep the last unit in the map while the array keeps both.
            unitsById.put(u.getResId(), u);
        }

        if (!unitsById.containsKey(getReferenceUnitId()))
        {
            throw new IllegalArgumentException("reference unit id could not be found in the units");
        }
    }

    public BigDecimal convert(int fromUnitId, int toUnitId, String value)
    {
        Unit from = unitsById.get(fromUnitId);
        if (from == null)
        {
            throw new IllegalArgumentException("unknown source unit : " + fromUnitId);
        }

        Unit to = unitsById.get(toUnitId);
        if (to == null)
        {
            throw new IllegalArgumentException("unknown target unit : " + toUnitId);
        }

        return from.convertTo(to, value);
    }

    public String convertToText(int fromUnitId, int toUnitId, String value)
    {
        // Rounds half-up to six decimals, e.g. 1.2345678 becomes 1.234568 and 2.5000000 prints as
        // 2.5; any value that rounds to zero prints as "0".
        BigDecimal tmp = convert(fromUnitId, toUnitId, value).setScale(6, BigDecimal.ROUND_HALF_UP);
        String ret = tmp.doubleValue() == 0 ? "0" : tmp.stripTrailingZeros().toPlainString();
        return ret;
    }

    public int[] getUnitIds()
    {
        int[] result = new int[units.length];
        for (int i = 0; i < units.length; i++)
        {
            result[i] = units[i].getResId();
        }
        return result;
    }

    public String[] getUnitNames(Context ctx)
    {
        String[] result = new String[units.length];
        for (int i = 0; i < units.length; i++)
        {
            result[i] = (String) ctx.getText(units[i].getResId());
        }
        return result;
    }

    public int indexOfUnit(int unitId)
    {
        // The index matches the order of getUnitIds and getUnitNames; the result is -1 when the id
        // is absent.
        for (int i = 0; i < units.length; i++)
        {
            if (units[i].getResId() == unitId)
            {
                return i;
            }
        }
        return -1;
    }

    public abstract int getNameResId();

    public abstract int getDescriptionResId();

    public abstract int getDefaultUnitId();

    protected abstract Unit[] createUnits();

    protected abstract int getReferenceUnitId();
}
