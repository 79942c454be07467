/*
 * A fixed-capacity object pool that works as a stack. release pushes onto an array, and acquire
 * pops the most recently released instance, returning null when the pool is empty.
 */
package pool

import androidx.core.util.Pools.Pool

open class SimplePool(maxPoolSize: Int) : Pool<Any> {

	private val items: Array<Any?>

	private var size: Int = 0

	init {
		if (maxPoolSize <= 0) {
			throw IllegalArgumentException("The max pool size must be > 0")
		}
		items = arrayOfNulls(maxPoolSize)
	}

	override fun acquire(): Any? {
		if (size > 0) {
			val lastPooledIndex = size - 1
			val instance = items[lastPooledIndex]
			// The slot is cleared so the pool keeps no reference to an instance it has handed out.
			items[lastPooledIndex] = null
			size--
			return instance
		}
		return null
	}

	/**
	 * Releasing an instance that is already pooled throws, and this check compares by identity
	 * with a linear scan. When the pool is full, release returns false and the instance is not
	 * kept.
	 */
	override fun release(instance: Any): Boolean {
		if (isInPool(instance)) {
			throw IllegalStateException("Already in the pool!")
		}
		if (size < items.size) {
			items[size] = instance
			size++
			return true
		}
		return false
	}

	private fun isInPool(instance: Any): Boolean {
		for (i in 0 until size) {
			if (items[i] === instance) {
				return true
			}
		}
		return false
	}
}
