/*
 * Receives a period type together with its begin and end calendars when the period changes.
 */
package com.garlatro.homefinance.main.interfaces;

import com.garlatro.homefinance.main.enums.TypeOfPeriod;

import java.util.Calendar;

public interface Period {
    void updatePeriod(TypeOfPeriod typePeriod, Calendar calendarBegin, Calendar calendarEnd);
}
