package passport

/** The chip's access key (BAC): the document number and the dates of birth and expiry (YYMMDD). */
data class PassportData(
    val documentNumber: String?,
    val dateOfBirth: String?,
    val dateOfExpiry: String?,
)
