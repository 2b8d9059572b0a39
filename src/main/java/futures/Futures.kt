// The future, listener and waiter types of a concurrent future; CompatHelper names them only as types.
package futures

abstract class AsyncResult

class ListenerNode

class WaiterNode
