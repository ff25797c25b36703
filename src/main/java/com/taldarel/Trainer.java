package com.taldarel;

/**
 * One of a client's trainers, as the login reply lists them.
 */
public class Trainer {

	private String name;
	private int id;

	public void setName(String name) {
		this.name = name;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
