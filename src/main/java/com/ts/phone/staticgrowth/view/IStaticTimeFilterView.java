/*
 * View contract adding a callback that hands a start and end time to a date picker.
 */
package com.ts.phone.staticgrowth.view;

import com.ts.phone.impl.IBaseListView;

public interface IStaticTimeFilterView extends IBaseListView {
    void setDatePicker(String startTime, String endTime);
}
