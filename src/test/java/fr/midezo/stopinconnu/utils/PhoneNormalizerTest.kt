package fr.midezo.stopinconnu.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PhoneNormalizerTest {
    @Test
    fun validNumbersBecomeE164() {
        assertEquals("+33612345678", PhoneNormalizer.normalize("06 12 34 56 78", "FR"))
        // A number written with + keeps its own country code whatever the region.
        assertEquals("+16502530000", PhoneNormalizer.normalize("+1 650-253-0000", "FR"))
    }

    @Test
    fun invalidOrUnparsableNumbersGiveNull() {
        // Too short to be a valid FR number, so null rather than a partial E.164 form.
        assertNull(PhoneNormalizer.normalize("06 12", "FR"))
        assertNull(PhoneNormalizer.normalize("not a number", "FR"))
    }
}
