/*
 * Holds the settings of one client session, which a handler gets through startJardisSession: the
 * protocol kind, user, environment, operating-system user, indexing pattern and workspace folders.
 * Every field is plain and mutable and starts with a default. A session built without options
 * therefore has an empty user and env, the JVM's user name and an RPG file pattern.
 * getUserWorkspaceFoldersPaths turns the folder URIs into file-system paths anew on each call.
 */
package com.telbetix.jardis.core;

import com.telbetix.jardis.core.lsp.model.WorkspaceFolder;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Identity and workspace of one client session. Sessions are compared by identity.
 */
public class JardisSession {

	public enum SessionType {
		lsp, dapRun, dapAttach
	}

	/**
	 * Null until set. JardisUtils.createJardisSession always sets it.
	 */
	private SessionType sessionType;
	private String user = "";
	private String env = "";
	/**
	 * Starts as the JVM's user.name. createJardisSession replaces it with the session user, then
	 * with osUser if the options carry one.
	 */
	private String osUser = System.getProperty("user.name");
	/**
	 * Kept when the options carry no backgroundIndexingFilePattern.
	 */
	private String backgroundIndexingFilePattern = "*.rpgle";
	private List<WorkspaceFolder> userWorkspaceFolders = new ArrayList<>();
	private Function<JardisConsts.LanguageId, String> pathByLanguageId = languageId -> languageId.name().toLowerCase();

	public SessionType getSessionType() {
		return sessionType;
	}

	public void setSessionType(SessionType sessionType) {
		this.sessionType = sessionType;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getEnv() {
		return env;
	}

	public void setEnv(String env) {
		this.env = env;
	}

	public String getOsUser() {
		return osUser;
	}

	public void setOsUser(String osUser) {
		this.osUser = osUser;
	}

	public String getBackgroundIndexingFilePattern() {
		return backgroundIndexingFilePattern;
	}

	public void setBackgroundIndexingFilePattern(String backgroundIndexingFilePattern) {
		this.backgroundIndexingFilePattern = backgroundIndexingFilePattern;
	}

	public List<WorkspaceFolder> getUserWorkspaceFolders() {
		return userWorkspaceFolders;
	}

	public void setUserWorkspaceFolders(List<WorkspaceFolder> userWorkspaceFolders) {
		this.userWorkspaceFolders = userWorkspaceFolders;
	}

	public List<Path> getUserWorkspaceFoldersPaths() {
		return userWorkspaceFolders.stream().map(folder -> Paths.get(URI.create(folder.getUri()))).collect(Collectors.toList());
	}

	/**
	 * The name of the source folders of each language, "rpg" for RPG by default.
	 */
	public Function<JardisConsts.LanguageId, String> getPathByLanguageId() {
		return pathByLanguageId;
	}

	public void setPathByLanguageId(Function<JardisConsts.LanguageId, String> pathByLanguageId) {
		this.pathByLanguageId = pathByLanguageId;
	}

	@Override
	public String toString() {
		return "JardisSession{sessionType=" + sessionType + ", user=" + user + ", env=" + env + ", osUser=" + osUser
				+ ", userWorkspaceFolders=" + userWorkspaceFolders + '}';
	}
}
