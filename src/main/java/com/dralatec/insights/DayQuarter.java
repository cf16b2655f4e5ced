package com.dralatec.insights;

// Quarters of the day from midnight; the ordinal is the JSON key.
public enum DayQuarter {
    NIGHT,      // 00:00-06:00
    MORNING,    // 06:00-12:00
    AFTERNOON,  // 12:00-18:00
    EVENING     // 18:00-24:00
}
