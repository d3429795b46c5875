package com.velrovia.standby_vanilla.backend_entities;

import java.io.Serializable;

/**
 * A group (role) as the backend sends it: {"id","name"}.
 */
public class Group implements Serializable {

	private String id;
	private String name;

	public Group() {
	}

	public Group(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
