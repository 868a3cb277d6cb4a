/*
 * Stand-in for one Youmi points order, which no registry serves: the order an offers-wall task
 * earned, as the points broadcast carries it.
 */
package net.youmi.android.offers;

public class EarnPointsOrderInfo {
	private final String orderID;
	private final String customUserID;
	private final int points;
	private final int status;

	public EarnPointsOrderInfo(String orderID, String customUserID, int points, int status) {
		this.orderID = orderID;
		this.customUserID = customUserID;
		this.points = points;
		this.status = status;
	}

	public String getOrderID() {
		return orderID;
	}

	public String getCustomUserID() {
		return customUserID;
	}

	public int getPoints() {
		return points;
	}

	public int getStatus() {
		return status;
	}
}
