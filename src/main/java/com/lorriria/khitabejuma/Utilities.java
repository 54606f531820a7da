package com.lorriria.khitabejuma;

public class Utilities {

    /**
     * How far currentPos is into totalDuration, as a whole percent.
     */
    public int getProgressPercentage(long currentPos, long totalDuration) {
        return (int) (currentPos * 100 / totalDuration);
    }
}
