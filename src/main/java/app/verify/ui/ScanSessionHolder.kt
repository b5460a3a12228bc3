package app.verify.ui

/** The running verification's session, as the capture, NFC and liveness steps fill it. */
class ScanSessionHolder
