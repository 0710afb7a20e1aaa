package com.cyralix.spacewalk;

/**
 * One hour of counted steps: activity_date is the hour's start in milliseconds.
 */
public class ActivityItem {
    public long activity_date;
    public int walking;
    public int running;
}
