/*
 * Maps an experience value to a level from 0 to 12 through fixed ascending thresholds, and formats
 * the value range of a level.
 */
package org.test.flashtest.unitconverter;

import java.util.Arrays;
import java.util.List;

public class LevelTable
{
    private List<Integer> thresholds = Arrays.asList(1, 6, 12, 20, 29, 39, 50, 62, 75, 89, 103, 118);

    public String levelFor(final double exp)
    {
        for (Integer th : thresholds)
        {
            if (exp < th)
            {
                // The level is the index of the first threshold above exp, e.g. exp 15 stops at
                // 20, index 3.
                return String.valueOf(thresholds.indexOf(th));
            }
        }
        return "12";
    }

    public String rangeLabel(double level)
    {
        int start = level <= 0 ? 0 : thresholds.get((int) (level - 1));
        // For level 3, start is thresholds[2] = 12 and end is thresholds[3] - 1 = 19, giving "12 -
        // 19"; level 12 ends at 999.
        int end = level <= 0 ? 1 : level >= 12 ? 999 : thresholds.get((int) level) - 1;
        return start + " - " + end;
    }

    public double clampToRange(double lv)
    {
        if (lv < 0.0)
        {
            lv = 0.0;
        }
        else if (lv > 12.0)
        {
            lv = 12.0;
        }
        return lv;
    }
}
