/*
 * Response wrapper carrying one Expense in data, which is null until set.
 */
package com.melromex.model;

import com.melromex.response.GenericResponse;

public class EmpExpenseGetResponse extends GenericResponse {

    private Expense data;

    public Expense getData() {
        return data;
    }

    public void setData(Expense data) {
        this.data = data;
    }

}
