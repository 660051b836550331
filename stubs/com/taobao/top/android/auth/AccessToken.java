/*
 * Stand-in for the TOP client SDK's AccessToken: the session of a signed-in seller, with the
 * values the sign-in callback gave (taobao_user_id, taobao_user_nick, r2_expires_in, ...).
 */
package com.taobao.top.android.auth;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AccessToken {
	private String value;
	private Long expiresIn = 0L;
	private Date startDate = new Date();
	private RefreshToken refreshToken;
	private final Map<String, String> additionalInformation = new HashMap<String, String>();

	public static class RefreshToken {
		private final String value;
		private final Long reExpiresIn;

		public RefreshToken(String value, Long reExpiresIn) {
			this.value = value;
			this.reExpiresIn = reExpiresIn;
		}

		public String getValue() {
			return value;
		}

		public Long getReExpiresIn() {
			return reExpiresIn;
		}
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Long getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(Long expiresIn) {
		this.expiresIn = expiresIn;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public RefreshToken getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(RefreshToken refreshToken) {
		this.refreshToken = refreshToken;
	}

	public Map<String, String> getAdditionalInformation() {
		return additionalInformation;
	}

	@Override
	public String toString() {
		return "AccessToken[" + value + "," + additionalInformation + "]";
	}
}
