/*
 * Turns the options a client sends into a JardisSession. The user must not be blank. Each other
 * string field is copied over its default only when the option is present and not JSON null.
 */
package com.telbetix.jardis.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telbetix.jardis.core.lsp.model.WorkspaceFolder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class JardisUtils {

	/**
	 * Builds a session from the options the client sends: initializationOptions for LSP, the
	 * launch or attach arguments for DAP. A client that names no user cannot be identified.
	 */
	public static JardisSession createJardisSession(JsonObject options, JardisSession.SessionType sessionType,
			List<WorkspaceFolder> workspaceFolders) throws AuthenticationError {
		JardisSession jardisSession = new JardisSession();
		jardisSession.setSessionType(sessionType);
		setString(options, "user", jardisSession::setUser);
		if (jardisSession.getUser().isBlank()) {
			throw new AuthenticationError("No user in the session options");
		}
		// osUser falls back to the user. The next step overrides it only if the options carry
		// osUser.
		jardisSession.setOsUser(jardisSession.getUser());
		setString(options, "env", jardisSession::setEnv);
		setString(options, "osUser", jardisSession::setOsUser);
		setString(options, "backgroundIndexingFilePattern", jardisSession::setBackgroundIndexingFilePattern);
		if (workspaceFolders != null) {
			// The list is copied, so later changes to the caller's list don't reach the session.
			jardisSession.setUserWorkspaceFolders(new ArrayList<>(workspaceFolders));
		}
		return jardisSession;
	}

	private static void setString(JsonObject options, String name, Consumer<String> setter) {
		// Null options act like an empty object, so the user check then fails.
		JsonElement value = options == null ? null : options.get(name);
		if (value != null && !value.isJsonNull()) {
			// A number becomes its text, so a user of 42 gives "42". An object value, or an array
			// that is not a single primitive, throws.
			setter.accept(value.getAsString());
		}
	}
}
