package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.lsp.handler.Context;
import com.telbetix.jardis.core.lsp.model.DocumentLink;
import com.telbetix.jardis.core.lsp.model.Position;
import com.telbetix.jardis.core.lsp.model.Range;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;
import com.telbetix.jardis.jariko.lsp.model.CopyMetadata;
import com.telbetix.jardis.jariko.lsp.model.DocumentMetadata;
import com.telbetix.rpgparser.parsing.facade.CopyKt;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds links for copy includes and CALL targets in a source. It also records which documents
 * include which copies in the workspace metadata.
 */
public class DocumentLinkProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(DocumentLinkProvider.class);

	private final Context context;

	private final JardisSession jardisSession;

	private final Supplier<WorkspaceMetadata> workspaceMetadata;

	public DocumentLinkProvider(Context context, JardisSession jardisSession,
			Supplier<WorkspaceMetadata> workspaceMetadata) {
		this.context = context;
		this.jardisSession = jardisSession;
		this.workspaceMetadata = workspaceMetadata;
	}

	/**
	 * Create DocumentLinks starting from a source text
	 * 
	 * @param uri
	 * @param text
	 * @return
	 */
	public List<DocumentLink> createDocumentLinks(URI uri, String text) {
		// Only a document that is not a copy follows its includes into the copied sources.
		return createDocumentLinks(uri, text, !JarikoUtils.isCopy(uri), new HashSet<>());
	}

	/**
	 * Create DocumentLinks starting from a source text
	 * 
	 * @param uri
	 * @param text
	 * @param traverseLinks
	 * @param traversedCopies the copies already followed, each followed once
	 * @return
	 */
	private List<DocumentLink> createDocumentLinks(URI uri, String text, boolean traverseLinks, Set<URI> traversedCopies) {
		// CALL + Name
		Pattern callPgmPattern = Pattern.compile(".+\\s+CALL\\s+'((?:\\w|\u00a3)+)'.*");
		// used RPG Parser pattern for load (copy)
		Pattern copyPattern = CopyKt.PATTERN;

		ArrayList<DocumentLink> links = new ArrayList<>();

		// Counter is atomic only because the lambda needs an effectively final holder; it is
		// 0-based to match LSP positions.
		AtomicInteger lineNum = new AtomicInteger(0);
		// Splitting on CRLF or LF keeps a trailing \r out of the matched lines.
		Arrays.asList(text.split("\\r\\n|\\n")).forEach(line -> {
			// Add copy link
			Matcher copyMatcher = copyPattern.matcher(line);
			// Copies use find, so several per line at any column. CALL uses matches and allows one
			// per line.
			while (copyMatcher.find()) {
				if (copyMatcher.group(1) != null) {
					String name = copyMatcher.group(1);
					DocumentLink<String> documentLink = createDocumentLinkOnLoad(name, copyMatcher, lineNum.get());
					if (documentLink != null) {
						links.add(documentLink);

						URI copyURI = createDocumentLinkTarget(name);
						// Manage copies metadata
						// Update parents of copy pointed by the document link
						CopyMetadata copyMetadata = (CopyMetadata) workspaceMetadata.get()
								.getDocumentMetadata(copyURI);
						// The first reference creates the copy metadata. An entry stored for this
						// URI must be a CopyMetadata, or the cast fails.
						if (copyMetadata == null) {
							copyMetadata = new CopyMetadata(copyURI);
						}
						// A copy is no parent of itself, nor of a copy that it includes, so the
						// walks up the parents end
						if (!isSelfOrAncestor(copyURI, uri)) {
							copyMetadata.addParent(uri);
						}
						workspaceMetadata.get().storeDocumentMetadata(copyMetadata);

						// Update included copies of opened document
						DocumentMetadata parentMetadata = workspaceMetadata.get().getDocumentMetadata(uri);
						if (parentMetadata == null) {
							parentMetadata = workspaceMetadata.get().createDocumentMetadata(uri);
						}
						parentMetadata.getIncludedCopyList().add(documentLink);
						workspaceMetadata.get().storeDocumentMetadata(parentMetadata);

						// Read included copy and build its links, only when traversing links
						// is enabled (the starting document is not a copy) and the copy was not
						// followed yet (copies that include each other)
						try {
							if (traverseLinks && traversedCopies.add(copyURI)) {
								createDocumentLinks(copyURI, JarikoUtils.readUri(copyURI), true, traversedCopies);
							}
						} catch (IOException e) {
							// In this case we log an error but without block the elaboration
							LOGGER.error("Error on reading " + copyURI, e);
						}
					}
				}
			}
			// Add call program link
			Matcher callPgmMatcher = callPgmPattern.matcher(line);
			// At least one character must come before CALL, and the name must be quoted word
			// characters or £. Example: "C   CALL 'PGM01'" links PGM01.
			if (callPgmMatcher.matches()) {
				if (callPgmMatcher.group(1) != null) {
					String name = callPgmMatcher.group(1);
					DocumentLink<String> documentLink = createDocumentLinkOnLoad(name, callPgmMatcher, lineNum.get());
					if (documentLink != null) {
						links.add(documentLink);
					}
				}
			}
			lineNum.incrementAndGet();
		});

		return links;
	}

	/**
	 * Whether the copy is the document itself or, up the parents, one of the copies including it
	 */
	private boolean isSelfOrAncestor(URI copyURI, URI uri) {
		if (copyURI.equals(uri)) {
			return true;
		}
		DocumentMetadata metadata = workspaceMetadata.get().getDocumentMetadata(uri);
		return metadata instanceof CopyMetadata
				&& ((CopyMetadata) metadata).getParents().stream().anyMatch(parent -> isSelfOrAncestor(copyURI, parent));
	}

	/**
	 * Create a document link on a "load" block
	 * 
	 * @param name
	 * @param m
	 * @param line
	 * @return the document link, or null if the target cannot be found
	 */
	private DocumentLink<String> createDocumentLinkOnLoad(String name, Matcher m, int line) {

		URI target = createDocumentLinkTarget(name);

		if (target != null) {
			DocumentLink<String> documentLink = new DocumentLink<String>();
			// The range covers only the captured name. Columns come from the matcher because each
			// line was matched separately.
			Range range = new Range(new Position(line, m.start(1)), new Position(line, m.end(1)));
			documentLink.setRange(range);
			documentLink.setData(name);
			return documentLink;
		}

		return null;
	}

	/**
	 * Create document link target for a "load"
	 * 
	 * @param name
	 * @return the target uri, or null if there is no source
	 */
	URI createDocumentLinkTarget(String name) {
		// Evaluate copy url from local workspace paths; if necessary we transform it to
		// the corresponding url in the first user workspace
		JarikoDebugeeContext jarikoDebuggeContext = JarikoLspHandler.getJarikoDebugeeContext(this.context);
		Path localWorkspaceProgramPath = jarikoDebuggeContext.getSourcePathSupplier().apply(name);
		// A null path from the supplier means there is no source, and then no link is created.
		if (localWorkspaceProgramPath != null) {
			Path userWorkspaceProgramPath;
			String localWorkspace = JarikoUtils.getJarikoLanguageConfig(this.context).getLocalWorkspace();
			if (localWorkspace == null) {
				userWorkspaceProgramPath = localWorkspaceProgramPath;
			} else {
				// Local paths are moved into the first user workspace folder. Example: local /ws,
				// program /ws/src/A.rpgle, user folder /u/p gives /u/p/src/A.rpgle. At least one
				// user folder must exist, or get(0) throws.
				Path relativePath = Paths.get(localWorkspace).relativize(localWorkspaceProgramPath);
				userWorkspaceProgramPath = jardisSession.getUserWorkspaceFoldersPaths().get(0).resolve(relativePath);
			}

			return userWorkspaceProgramPath.toUri();
		} else {
			// There isn't copy so we return null;
			return null;
		}
	}

}
