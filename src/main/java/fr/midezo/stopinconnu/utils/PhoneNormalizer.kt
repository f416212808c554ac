package fr.midezo.stopinconnu.utils

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

object PhoneNormalizer {

    private val util = PhoneNumberUtil.getInstance()

    // Returns the number in E.164 form, or null if it cannot be parsed or is not valid
    fun normalize(raw: String, region: String): String? {
        return try {
            // The region applies only to numbers without a leading plus; a number written with +
            // and country code uses its own prefix.
            val number = util.parse(raw, region)
            // Parsing succeeds on many invalid numbers, so validity is checked separately.
            if (!util.isValidNumber(number)) return null
            util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
        } catch (e: NumberParseException) {
            null
        }
    }
}
