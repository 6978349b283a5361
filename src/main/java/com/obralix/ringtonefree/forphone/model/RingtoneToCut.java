/*
 * Holds one ringtone entry (id, name, remote url, local file) and turns it into JSON with Gson.
 * getUrl falls back to the local file when no url is set, and isRingtone reports whether either
 * source is present. The static type helpers give Gson the Type for one entry or for a list of
 * entries.
 */
package com.obralix.ringtonefree.forphone.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class RingtoneToCut {
	private String  id   = "";
	private String  name = "";
	private String  url  = "";
	/**
	 * Local file, used as the url when no url is set
	 */
	private String file  = "";

	public RingtoneToCut(String id, String name, String url) {
		this.id = id;
		this.name = name;
		this.url = url;
	}

	public static Type getListType() {
		return new TypeToken<List<RingtoneToCut>>() {}.getType();
	}

	public static Type getType() {
		return new TypeToken<RingtoneToCut>() {}.getType();
	}

	public static RingtoneToCut newRingtone(String id, String name, String url, String file) {
		return new RingtoneToCut(id, name, url).file(file);
	}

	@Override public boolean equals(Object obj) {
		if (super.equals(obj)) return true;
		if (obj instanceof RingtoneToCut) {
			// Two entries count as equal when either their url fields or their ids match. The url
			// field is read directly, so a file fallback only takes part once getUrl has stored
			// it.
			return url.equals(((RingtoneToCut) obj).url) || getId().equals(((RingtoneToCut) obj).getId());
		}

		return false;
	}

	public RingtoneToCut file(String file) {
		this.file = file;
		return this;
	}

	public String getFile() {
		return file;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		// The fallback is written back into url, so after the first call the stored url stays
		// equal to the file even if the file changes later.
		if (url == null || url.isEmpty())
			url = file;
		return url;
	}

	/**
	 * True for any non-empty url; with no url it depends only on whether a file is set. Unlike
	 * getUrl, this leaves url unchanged.
	 */
	public boolean isRingtone() {
		if (url == null || url.isEmpty())
			return file != null && !file.isEmpty();
		return true;
	}

	public RingtoneToCut name(String name) {
		this.name = name;
		return this;
	}

	public RingtoneToCut setFile(String file) {
		this.file = file;
		return this;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override public String toString() {
		return new Gson().toJson(this, getType());
	}
}
