package common

/** State of a call to the server, as the view models publish it. */
abstract class ApiResult

class ApiSuccess(val value: Any?) : ApiResult()

class ApiError(val message: String) : ApiResult()

class ApiLoading : ApiResult()
