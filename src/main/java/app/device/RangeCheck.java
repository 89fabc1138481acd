/*
 * Accepts finite readings from 0 to 10000 with precision between 0 and 100.
 */
package app.device;

public abstract class RangeCheck {
    public static boolean isValidReading(long value, boolean finite, float precision) {
        return value >= 0 && value <= 10000 && finite && precision >= 0 && precision <= 100;
    }
}
