// Play services' app set ID storage failure: thrown when the preferences cannot be written.
package app.holder

class StorageFailureException(message: String) : Exception(message)
