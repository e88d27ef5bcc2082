/*
 * Parameters of a capability registration request, with one Registration per capability.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class RegistrationParams {
	private List<Registration> registrations;

	public void setRegistrations(List<Registration> registrations) {
		this.registrations = registrations;
	}
}
