package org.ixvefen.DebetApp;

import static org.junit.Assert.*;

import org.junit.Test;

public class DpAPITest {

	// Cyrillic р, і, с become Latin p, i, c (after the lower case), so both spellings compare equal
	@Test
	public void unifyStringMakesCyrillicLettersLatin() {
		// Lower-cased "Сірі" gives "сірі", whose с, р and і are replaced.
		assertEquals("cipi", DpAPI.unifyString("Сірі"));
		assertEquals(DpAPI.unifyString("Рис"), DpAPI.unifyString("pиc"));
	}
}
