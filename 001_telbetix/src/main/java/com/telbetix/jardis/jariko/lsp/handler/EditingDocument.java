package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.lsp.handler.Context;
import com.telbetix.jardis.core.lsp.handler.LspHandlersUtils;
import com.telbetix.jardis.core.lsp.model.ApplyWorkspaceEditParams;
import com.telbetix.jardis.core.lsp.model.Position;
import com.telbetix.jardis.core.lsp.model.Range;
import com.telbetix.jardis.core.lsp.model.TextEdit;
import com.telbetix.jardis.core.lsp.model.WorkspaceEdit;
import com.telbetix.jardis.jariko.lsp.model.CSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An in-memory copy of an open document with \r removed, so offsets count only \n. It applies
 * incremental changes and formats D and C spec lines.
 */
public abstract class EditingDocument {

	private final String uri;

	private final StringBuilder source = new StringBuilder();

	private static final Logger LOGGER = LoggerFactory.getLogger(EditingDocument.class);

	private static final Pattern DSPEC_PATTERN = Pattern
			.compile("\\s*D\\s+(\\p{Graph}+)\\s+S\\s+(\\d+)(?:\\s+(\\d+))?");

	/**
	 * \p{Print} is ASCII only, so £ is added explicitly.
	 */
	private static final Pattern FACTOR_PATTERN = Pattern.compile("((?:\\p{Print}|\u00a3)+)");

	/**
	 * The opcode alternatives are built once, when the class loads.
	 */
	private static final Pattern OPCODE_PATTERN = Pattern
			.compile("(" + new SnippetsMgr().getOpcodePatternsRegexp() + ")", Pattern.CASE_INSENSITIVE);

	private static final Pattern CSPEC_FACTOR1_OPCODE = Pattern
			.compile("\\s*C\\s+" + FACTOR_PATTERN + "\\s+" + OPCODE_PATTERN + "\\s*", Pattern.CASE_INSENSITIVE);

	private static final Pattern CSPEC_OPCODE_FACTOR2 = Pattern
			.compile("\\s*C\\s+" + OPCODE_PATTERN + "\\s+" + FACTOR_PATTERN + "\\s*", Pattern.CASE_INSENSITIVE);

	private static final Pattern CSPEC_FACTOR1_OPCODE_FACTOR2 = Pattern.compile(
			"\\s*C\\s+" + FACTOR_PATTERN + "\\s+" + OPCODE_PATTERN + "\\s+" + FACTOR_PATTERN + "\\s*",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern CSPEC_OPCODE = Pattern.compile("\\s*C\\s+" + OPCODE_PATTERN + "\\s*",
			Pattern.CASE_INSENSITIVE);

	private boolean checkingSyntax = false;

	public static enum EditingStatus {
		None, StartEditing, ContinueEditing
	};

	/**
	 * Service variable used with didChange lsp message. See onTextDocumentChange
	 * code for details
	 */
	private EditingStatus editingStatus = EditingStatus.None;

	public EditingDocument(String uri, String source) {
		this.uri = uri;
		this.source.append(LspHandlersUtils.removeCarriageReturn(source));
	}

	public String getUri() {
		return uri;
	}

	public StringBuilder getSource() {
		return source;
	}

	public boolean isCheckingSyntax() {
		return checkingSyntax;
	}

	public void setCheckingSyntax(boolean checkingSyntax) {
		this.checkingSyntax = checkingSyntax;
	}

	public EditingStatus getEditingStatus() {
		return editingStatus;
	}

	public void restoreEditingStatus() {
		this.editingStatus = EditingStatus.None;
	}

	public void onTextDocumentContentChangeEvent(Context context, Range range, String text) throws IOException {
		// Currently is running changes so we indicate this and we avoid to run a
		// checkSyntax
		checkingSyntax = false;
		switch (editingStatus) {
		case None:
			// Is not running changes so we set we start them
			editingStatus = EditingStatus.StartEditing;
			break;
		case StartEditing:
			// Is running changes so we keep setting we are doing changes
			editingStatus = EditingStatus.ContinueEditing;
			break;
		default:
		}
		String newText = LspHandlersUtils.removeCarriageReturn(text);
		// Each line counts one extra for its \n. Trailing empty lines are kept, so that an edit on
		// them lands where the client made it.
		List<Integer> lengths = Arrays.asList(source.toString().split("\n", -1)).stream()
				.map(line -> line.length() + 1 /* add the end of line */)
				.collect(Collectors.toList());
		// Adjust start offset
		int start = range.getStart().getCharacter();
		// Example: in "ab\ncd", position (1,1) gives 1 + 3 = 4, which points at 'd'.
		for (int line = 0; line < lengths.size() && line < range.getStart().getLine(); line++) {
			start += lengths.get(line);
		}
		// Adjust end offset
		int end = range.getEnd().getCharacter();
		for (int line = 0; line < lengths.size() && line < range.getEnd().getLine(); line++) {
			end += lengths.get(line);
		}
		LOGGER.info("range: {}, newText: {} ", range, newText);
		// Empty text means the range is deleted.
		if (newText.equals("")) {
			// Remove lines
			source.delete(start, end);
			LOGGER.info("deleted");
			LOGGER.debug("document: {}", source);
		} else {
			// Replace lines
			source.replace(start, end, newText);
			LOGGER.info("replaced");
			LOGGER.debug("document: {}", source);
			// Enter is recognised as text that starts with \n and holds only whitespace, e.g. "\n
			// " from auto-indent.
			boolean pressedEnter = newText.indexOf("\n") == 0 && newText.trim().equals("");
			// Here we can add more autoformat triggers
			boolean autoformatTrigger = pressedEnter;

			// Check if we need to autoformat on some chars that clashing with smart strategy of vscode
			if (newText.matches("[()<>'\"{}]") == false && autoformatTrigger) {
				// Reformats from the start line through one line per inserted \n. Example: "\n  "
				// on line 4 formats lines 4 and 5.
				if (newText.contains("\n")) {
					// This is a complex change that modifies the number of lines in the doc so we have to reformat
					// from the begin of the change to the end where the changes are always done at the beginning of
					// line
					int numberOfLineFeed = (int) newText.codePoints().filter(ch -> ch == '\n').count();
					formatLines(context, range.getStart().getLine(), range.getStart().getLine() + numberOfLineFeed);
				} else {
					// This is a simple change
					formatLines(context, range.getStart().getLine(), range.getEnd().getLine());
				}
			}
		}
	}

	public String formatLine(int line) {
		return formatString(getSource(line));
	}

	/**
	 * 
	 * @param line (0-based)
	 * @return
	 */
	public String getSource(int line) {
		// Keep trailing empty lines so that a line just added at the end exists
		return Arrays.asList(source.toString().split("\n", -1)).get(line);
	}

	/**
	 * Format a string containing a D spec or a C spec
	 * 
	 * @param string
	 * @return if string is a D spec or a correctly formed C spec returns
	 *         formatted string, otherwise returns the original string
	 */
	public static String formatString(String string) {
		// Clean \r if exists
		string = LspHandlersUtils.removeCarriageReturn(string);
		// Check if is a D spec
		Matcher m = DSPEC_PATTERN.matcher(string);
		// Columns are 7 + 16 + 1 + 15, plus 3 when a precision is present. Example: "D X S 10 2"
		// gives a 42-character line.
		if (m.matches()) {
			String variable = m.group(1);
			String size = m.group(2);
			String precision = m.group(3);
			StringBuilder sb = new StringBuilder();
			// Apply format
			sb.append(String.format("%1$6s", "D")).append(" "); // 7
			sb.append(String.format("%1$-16s", variable)); // 16
			sb.append("S"); // 1
			sb.append(String.format("%1$15s", size)); // 15
			if (precision != null) {
				sb.append(String.format("%1$3s", precision)); // 3
			}
			return sb.toString();
		}

		// Check if a C spec is correctly formed
		m = CSPEC_FACTOR1_OPCODE_FACTOR2.matcher(string);
		if (m.matches()) {
			return "     " + new CSpec(m.group(1), m.group(2), m.group(3)).format();
		}
		m = CSPEC_FACTOR1_OPCODE.matcher(string);
		if (m.matches()) {
			return "     " + new CSpec(m.group(1), m.group(2), "").format();
		}
		m = CSPEC_OPCODE_FACTOR2.matcher(string);
		if (m.matches()) {
			return "     " + new CSpec("", m.group(1), m.group(2)).format();
		}
		m = CSPEC_OPCODE.matcher(string);
		if (m.matches()) {
			return "     " + new CSpec("", m.group(1), "").format();
		}

		return string;
	}

	public void formatLines(Context context, int start, int end) throws IOException {

		LOGGER.info("Formatting lines, start: {}, end: {}", start, end);

		ApplyWorkspaceEditParams applyWorkspaceEditParams = new ApplyWorkspaceEditParams();

		WorkspaceEdit workspaceEdit = new WorkspaceEdit();
		applyWorkspaceEditParams.setEdit(workspaceEdit);

		Map<String, List<TextEdit>> changes = new HashMap<>();
		workspaceEdit.setChanges(changes);

		List<TextEdit> textEdits = new ArrayList<>();
		changes.put(uri, textEdits);

		// end is inclusive.
		for (int line = start; line <= end; line++) {
			String original = getSource(line);
			String formatted = formatLine(line);
			// Only lines that change produce edits; the request is sent even when the list is
			// empty.
			if (original.equals(formatted) == false) {
				TextEdit textEdit = new TextEdit();
				textEdits.add(textEdit);
				textEdit.setNewText(formatted);
				textEdit.setRange(new Range(new Position(line, 0),
						// Text edit must set correctly the end position
						new Position(line, Integer.max(original.length(), formatted.length()))));
			}
		}

		// The client's reply is ignored.
		context.sendRequestMessage("workspace/applyEdit", applyWorkspaceEditParams, t -> {
		});
	}
}
