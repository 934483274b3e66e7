/*
 * Holds one installed app's record and can refresh its label, version, description and extends
 * object from the descriptor file in the app's folder. readInfoFromDir reads the whole file into
 * memory, parses it as JSON and overwrites only those four values, so id, path, status and the
 * other stored fields keep what the caller set. equals and hashCode look only at id, so two
 * records of one app count as the same in sets and map keys whatever their other values.
 */
package com.melbevan.fordowners.core.domain;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An installed mobi app, a row of the APP table. Status: 1 not installed, 2 upgrading,
 * 3 installed. Two apps are equal when their ids are.
 */
public class MobiApp {

	/**
	 * The descriptor at the top of an app's folder: label, version, description and an "extends"
	 * object (index, systemBar, orientation, containerVer, minContainerVer).
	 */
	public static final String DESCRIPTOR = "app.json";

	private String id;
	private String label;
	private String lang;
	private String version;
	private String path;
	private String description;
	private String icon;
	private String category;
	private int status;
	private long updateTime;
	private JSONObject jsonExtends;

	/**
	 * Reads the descriptor in dir into app. Keys the descriptor lacks leave the app's values as
	 * they are, and a missing "extends" gives an empty object.
	 *
	 * @throws IOException when dir has no descriptor
	 * @throws JSONException when the descriptor is not a JSON object
	 */
	public static void readInfoFromDir(File dir, MobiApp app) throws IOException, JSONException {
		File descriptor = new File(dir, DESCRIPTOR);
		// The buffer is sized from the file's length; for a missing descriptor length is 0 and the
		// FileInputStream below throws FileNotFoundException, which is an IOException.
		byte[] bytes = new byte[(int) descriptor.length()];
		InputStream in = new FileInputStream(descriptor);
		try {
			int read = 0;
			// A single read may return fewer bytes than asked, so the loop continues until the
			// buffer is full or the stream ends.
			while (read < bytes.length) {
				int n = in.read(bytes, read, bytes.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
		} finally {
			in.close();
		}
		// Decoded as UTF-8 whatever the platform's default charset.
		JSONObject info = new JSONObject(new String(bytes, "utf-8"));
		// The current value serves as the fallback; for example, a descriptor without a version
		// key keeps the app's earlier version.
		app.setLabel(info.optString("label", app.getLabel()));
		app.setVersion(info.optString("version", app.getVersion()));
		app.setDescription(info.optString("description", app.getDescription()));
		JSONObject ext = info.optJSONObject("extends");
		// optJSONObject also gives null when extends is present but not an object, such as a
		// string, so after this call getJsonExtends never returns null.
		app.setJsonExtends(ext != null ? ext : new JSONObject());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof MobiApp)) {
			return false;
		}
		String otherId = ((MobiApp) o).id;
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		// 0 for a null id matches equals, which treats two null ids as equal.
		return id == null ? 0 : id.hashCode();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public JSONObject getJsonExtends() {
		return jsonExtends;
	}

	public void setJsonExtends(JSONObject jsonExtends) {
		this.jsonExtends = jsonExtends;
	}
}
