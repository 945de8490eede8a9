/*
 * Keeps a key-to-value map and a value-to-key map in step so lookups work both ways. With repeats
 * off, put rejects any key or value already present; with repeats on, put overwrites the pairing
 * in each direction.
 */
package com.oblelix.framework.util;

import java.util.HashMap;

public class TowWayMap<K, V>
{
	private boolean repeat = false ;
	private HashMap<K, V> valueByKey = new HashMap<K, V>(1, 1.0f) ;
	private HashMap<V, K> keyByValue = new HashMap<V, K>(1, 1.0f) ;

	public TowWayMap(boolean enableRepeat)
	{
		this.repeat = enableRepeat ;
	}

	public void put(K key, V val) throws Exception
	{
		if (!repeat)
		{
			if (valueByKey.containsKey(key) || keyByValue.containsKey(val))
			{
				throw new Exception("data entry [" + key + "=" + val + "] exist!") ;
			}
		}
		valueByKey.put(key, val) ;
		keyByValue.put(val, key) ;
	}

	public V getVal(K key)
	{
		return valueByKey.get(key) ;
	}

	public K getKey(V val)
	{
		return keyByValue.get(val) ;
	}
}
