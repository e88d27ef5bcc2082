package com.telbetix.kokos.sdk.entity.model.query;

import com.telbetix.kokos.sdk.entity.model.query.enums.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OrderByModel {

	private static final String OAV = "OAV";
	private static final String ORDER = "ORDER";

	private String oav;
	private Order order;
	
	public static final String ORDER_BY = "ORDER_BY";
	private static final String ORDER_BY_FORMAT = "OAV(%s) ORDER(%s)";

	/**
	 * The lazy groups stop at the first ")". The ORDER part is optional and must follow after
	 * exactly one space.
	 */
	private static final String ORDER_BY_EXPRESSION = String.format("%s\\((.*?)\\)(?: %s\\((.*?)\\))?", OAV, ORDER);

	/**
	 * Returns the ordering key.
	 *
	 * @return Order key
	 */
	public String getOav() {
		return oav;
	}

	/**
	 * Sets order key
	 *
	 * @param oav New order key
	 */
	public void setOav(String oav) {
		this.oav = oav;
	}

	/**
	 * Return the order - (ASC or DESC)
	 *
	 * @return Order - (ASC or DESC)
	 */
	public Order getOrder() {
		return order;
	}

	/**
	 * Set order - (ASC or DESC)
	 *
	 * @param order New order - (ASC or DESC)
	 */
	public void setOrder(Order order) {
		this.order = order;
	}

	/**
	 * Blank input gives an empty list. Every OAV(...) in the string becomes an entry, and without
	 * ORDER(...) the order stays null. The order is read in any case; another name throws
	 * IllegalArgumentException.
	 */
	public static List<OrderByModel> parse(String fun) {
		if (fun == null || fun.isBlank()) {
			return new ArrayList<OrderByModel>();
		}

		Pattern p = Pattern.compile(ORDER_BY_EXPRESSION, Pattern.CASE_INSENSITIVE);
		List<OrderByModel> orderByList = new ArrayList<>();
		Matcher m = p.matcher(fun);
		while (m.find()) {
			OrderByModel ob = new OrderByModel();
			ob.setOav(m.group(1));
			if (m.group(2) != null) {
				ob.setOrder(Order.valueOf(m.group(2).toUpperCase()));
			}
			orderByList.add(ob);
		}
		return orderByList;
	}

	/**
	 * Every entry must have an order set, since name() is called on it. Example: A with ASC and B
	 * with ASC give "ORDER_BY(OAV(A) ORDER(ASC);OAV(B) ORDER(ASC))".
	 */
	public static String toFunSyntax(List<OrderByModel> orderByConditions) {
		if (orderByConditions == null || orderByConditions.isEmpty()) {
			return "";
		}

		List<String> orderByExpressions = new ArrayList<>();
		StringBuilder sb = new StringBuilder();

		orderByConditions.forEach(c -> {
			orderByExpressions.add(ORDER_BY_FORMAT.formatted(c.getOav(), c.getOrder().name()));
		});

		sb.append(ORDER_BY).append("(").append(String.join(";", orderByExpressions)).append(")");

		return sb.toString();
	}
}
