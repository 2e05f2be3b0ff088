/*
 * Holder for one push payload. Several fields have only setters, so they are read back only
 * through equals, hashCode and toString. equals and hashCode cover the same nine fields, which
 * keeps them consistent when payloads are kept in hash sets or used as map keys.
 */
package com.solvodor.zrt.push;

import java.util.Objects;

/**
 * A push payload. fastjson fills it through the setters, so the JSON keys are the property names
 * (received_at, event_type, ...). Equality covers every field, so a repeated delivery of the same
 * payload compares equal.
 */
public class PushMessage {
	private String received_at;
	private String ip;
	private String os;
	private String uid;
	private String udid;
	private String alert;
	private String sound;
	/**
	 * Seconds.
	 */
	private long event_time;
	/**
	 * 1 motion, 2000 call.
	 */
	private int event_type;

	public void setReceived_at(String received_at) {
		this.received_at = received_at;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUdid(String udid) {
		this.udid = udid;
	}

	public String getAlert() {
		return alert;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public long getEvent_time() {
		return event_time;
	}

	public void setEvent_time(long event_time) {
		this.event_time = event_time;
	}

	public int getEvent_type() {
		return event_type;
	}

	public void setEvent_type(int event_type) {
		this.event_type = event_type;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// getClass is compared instead of using instanceof, so an instance of a subclass never
		// equals a plain PushMessage.
		if (o == null || getClass() != o.getClass())
			return false;

		PushMessage that = (PushMessage) o;

		// The two primitives are compared first, which is cheap. Objects.equals treats two null
		// strings as equal, so payloads that both lack a field can still match.
		return event_time == that.event_time
				&& event_type == that.event_type
				&& Objects.equals(received_at, that.received_at)
				&& Objects.equals(ip, that.ip)
				&& Objects.equals(os, that.os)
				&& Objects.equals(uid, that.uid)
				&& Objects.equals(udid, that.udid)
				&& Objects.equals(alert, that.alert)
				&& Objects.equals(sound, that.sound);
	}

	@Override
	public int hashCode() {
		// The fields passed here are exactly the ones equals compares; Objects.hash boxes the long
		// and the int.
		return Objects.hash(received_at, ip, os, uid, udid, alert, sound, event_time, event_type);
	}

	@Override
	public String toString() {
		// Every field is printed, a null string as null.
		return "PushMessage{" +
				"received_at='" + received_at + '\'' +
				", ip='" + ip + '\'' +
				", os='" + os + '\'' +
				", uid='" + uid + '\'' +
				", udid='" + udid + '\'' +
				", alert='" + alert + '\'' +
				", sound='" + sound + '\'' +
				", event_time=" + event_time +
				", event_type=" + event_type +
				'}';
	}
}
