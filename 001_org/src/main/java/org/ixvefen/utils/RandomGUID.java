package org.ixvefen.utils;

import java.util.UUID;

/**
 * Random globally unique identifier in the form XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX (hex, upper case).
 */
public class RandomGUID {

	private final String value = UUID.randomUUID().toString().toUpperCase();

	@Override
	public String toString() {
		return value;
	}
}
