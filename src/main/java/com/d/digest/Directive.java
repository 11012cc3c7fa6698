package com.d.digest;

/**
 * A single name/value directive parsed from a digest challenge or response.
 */
class Directive {
	private String name;
	private String value;
	private int type;

	/**
	 * Names are matched case-sensitively, because ResponseAuthParser compares them with equals.
	 */
	Directive(String name, String value,int type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}

	String getValue() {
		return value;
	}

	String getName() {
		return name;
	}
}
