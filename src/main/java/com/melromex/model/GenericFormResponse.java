/*
 * Extends GenericResponse with one Form, exposed through a getter only.
 */
package com.melromex.model;

import com.melromex.response.GenericResponse;

public class GenericFormResponse extends GenericResponse {
    private Form form;

    public Form getForm() {
        return form;
    }
}
