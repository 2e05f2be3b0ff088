/*
 * Plain bean for a bell's name, description and uid, whose identity for equals and hashCode is the
 * uid alone.
 */
package com.solvodor.zrt.data.bean;

public class BellInfo {
	private String name;
	private String description;
	private String uid;
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		BellInfo other = (BellInfo) o;

		// Two beans with the same uid are equal whatever their names, and two beans with null uids
		// are also equal.
		return !(uid != null ? !uid.equals(other.uid) : other.uid != null);
	}

	@Override
	public int hashCode() {
		return uid != null ? uid.hashCode() : 0;
	}
	
	@Override
	public String toString(){
		// Gives the literal text "null" when no name is set, so the result is never a null
		// reference.
		if(name!=null){
			return name;
		}else{
			return "null";
		}
	}
}
