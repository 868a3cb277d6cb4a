/*
 * Tracks one package's coin rule. setFirstTime stamps the start time, increaseContinueTime
 * accumulates time, and the two checks compare times in milliseconds with gametime and overdueTime
 * in seconds.
 */
package com.bradevik.gamecenter.vo;

import java.io.Serializable;

/**
 * 趣币的规则
 *
 */
public class LeCoinRuler implements Serializable{
	public String packageName ;
	/**
	 * 持续时间
	 */
	public long  continueTime ;
	/**
	 * 游戏时间
	 */
	public int	 gametime ;
	/**
	 * 过期时间
	 */
	public int   overdueTime ;
	/**
	 * 第一次的时间 ,单位ms
	 */
	public long	 startTime ;
	/**
	 * 判断是否超过规定过期的时间 ,
	 * @return
	 */
	public boolean isOverdue(){
		// E.g. overdueTime 3600 is overdue once 3,600,000 ms have passed since startTime.
		long currentTime = System.currentTimeMillis();
		//如果距第一次的时间超过了过期时间，则返回真
		return currentTime-startTime >=  overdueTime * 1000 ;
	}
	
	/**
	 * 把第一次进入的时间设置为当前系统时间 ,
	 */
	public void setFirstTime(){
		startTime = System.currentTimeMillis() ;
		// An unset overdueTime defaults to 3600 s, one hour.
		if(overdueTime == 0)
			overdueTime = 1 * 60 * 60 ;
	}
	
	/**
	 * 自增连续的时间
	 * @param reduceTime
	 */
	public void increaseContinueTime(long reduceTime){
		continueTime += reduceTime ;
	}
	
	/**
	 * 判断是否应该返回趣币
	 * @return
	 */
	public boolean isShouldReturnLeCoin(){
		// E.g. gametime 60 returns true once continueTime reaches 60,000.
		return continueTime >= gametime * 1000 ;
	}
}
