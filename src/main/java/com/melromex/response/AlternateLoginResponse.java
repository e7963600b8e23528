/*
 * Extends GenericResponse with one AlternateLogin field, which has a getter only and starts null.
 */
package com.melromex.response;

import com.melromex.request.AlternateLogin;

public class AlternateLoginResponse extends GenericResponse{
	private AlternateLogin alternateLogin;
	
	public AlternateLogin getAlternateLogin(){
		return alternateLogin;
	}	
	
}
