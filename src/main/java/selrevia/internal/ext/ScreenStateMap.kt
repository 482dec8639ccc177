/*
 * A mutable map that forwards every operation to the wrapped hash map.
 */
package selrevia.internal.ext

internal class ScreenStateMap<K, V>(map: HashMap<K, V>) : MutableMap<K, V> by map
