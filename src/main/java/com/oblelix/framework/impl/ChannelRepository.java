/*
 * Keeps channels by name in a small map: getChannel returns the stored channel or null, and
 * addChannel ignores a null name or channel and replaces any channel already under the same name.
 */
package com.oblelix.framework.impl;

import com.oblelix.framework.Channel;

import java.util.HashMap;

/**
 * Channel的仓库 用于管理一个Thread的所有Channel
 * Channel是线程唯一对象
 * 
 */
public class ChannelRepository {

	private HashMap channelRepository = new HashMap(5);
	
	/**
	 * 加载一个Channel
	 * @param name
	 * @return
	 */
	public Channel getChannel(String name) {
		Channel channel = null;
		
		Object obj = channelRepository.get(name);
		if(obj != null) {
			channel = (Channel)obj;
		}
		
		return channel;
	}
	
	/**
	 * 添加一个Action的Channel
	 * @param name
	 * @param chl
	 */
	public void addChannel(String name, Channel chl) {
		if(chl != null && name != null) {
			channelRepository.put(name, chl);
		}
	}
}
