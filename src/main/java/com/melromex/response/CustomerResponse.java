/*
 * Extends GenericResponse with two separate Customer lists, customers and data, each starting as
 * its own empty list, plus hm and showCustomerContact flags.
 */
package com.melromex.response;

import com.melromex.model.Customer;

import java.util.ArrayList;
import java.util.List;

public class CustomerResponse extends GenericResponse {

	private boolean showCustomerContact;
	private List<Customer> customers = new ArrayList<>();
	private List<Customer> data = new ArrayList<>();
	private boolean hm;

	public List<Customer> getCustomers() {
		return customers;
	}

	public List<Customer> getData() {
		return data;
	}

	public boolean isHm() {
		return hm;
	}

	public boolean isShowCustomerContact() {
		return showCustomerContact;
	}

}
